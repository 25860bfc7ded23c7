package com.cyriro.apps

/**
 * The brand's other apps, offered after a passed exam.
 */
object OtherApps {

    class OtherApp(val packageName: String?, val name: String?, val iconUrl: String?)
}
