// Stand-in for the Facebook SDK's FacebookCallback (the service is not rebuilt).
package com.facebook

interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT)

    fun onCancel()

    fun onError(error: FacebookException)
}
