// Stand-in for the Facebook SDK's Sharer and its Result (the service is not rebuilt).
package com.facebook.share

interface Sharer {
    class Result(val postId: String?)
}
