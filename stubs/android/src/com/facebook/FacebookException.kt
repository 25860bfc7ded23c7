// Stand-in for the Facebook SDK's FacebookException (the service is not rebuilt).
package com.facebook

open class FacebookException(message: String?) : RuntimeException(message)
