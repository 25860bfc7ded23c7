/*
 * Works out which app store the app belongs to. getStore first maps the installer package name
 * reported by PackageManager to GOOGLE or AMAZON. When there is no installer or it is
 * unrecognized, detectStore instead probes which store client packages are installed on the
 * device. It tries Google Play before Amazon and returns UNKNOWN when neither is found.
 */
package com.cyriro.support

import android.content.Context
import android.content.pm.PackageManager

object StoreDetector {
    enum class Store {
        GOOGLE, AMAZON, UNKNOWN
    }

    fun getStore(context: Context): Store {
        // Check which app store we were installed by.
        val installerPackageName = context.packageManager.getInstallerPackageName(context.packageName)

        if (installerPackageName == null) {
            // We were not installed via an app store.

            // "DEFAULT" means that no preferred store is configured
            val defaultStore = "DEFAULT"

            if (defaultStore != "DEFAULT") {
                when (defaultStore) {
                    "GOOGLE" -> return Store.GOOGLE
                    "AMAZON" -> return Store.AMAZON
                }
            }

            // Try to detect the store
            return detectStore(context)
        }

        when (installerPackageName) {
            "com.android.vending" -> return Store.GOOGLE
            "com.amazon.mShop.android", "com.amazon.venezia" -> return Store.AMAZON
        }

        // Unrecognized installer, so try to detect the store
        return detectStore(context)
    }

    private fun isPackageInstalled(name: String, manager: PackageManager): Boolean {
        try {
            // getPackageInfo throws NameNotFoundException for a package that isn't installed, so
            // the exception is the "absent" signal and the returned info is ignored.
            manager.getPackageInfo(name,
                    PackageManager.GET_ACTIVITIES)

            return true
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
    }

    private fun detectStore(context: Context): Store {

        // Order matters: a device with both Google Play and an Amazon store installed is reported
        // as GOOGLE.
        if (isGooglePlayInstalled(context)) {
            return Store.GOOGLE
        }

        if (isAmazonAppstoreInstalled(context)) {
            return Store.AMAZON
        }

        return Store.UNKNOWN
    }

    private fun isGooglePlayInstalled(context: Context): Boolean =
            isPackageInstalled("com.android.vending", context.packageManager)

    private fun isAmazonAppstoreInstalled(context: Context): Boolean =
            isPackageInstalled("com.amazon.venezia", context.packageManager) || isPackageInstalled("com.amazon.mShop.android", context.packageManager)

}
