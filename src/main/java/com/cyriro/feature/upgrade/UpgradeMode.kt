/*
 * The context a plan card was opened in, passed to its perk list and to continue logging.
 */
package com.cyriro.feature.upgrade

enum class UpgradeMode {
    ONBOARDING, UPGRADE
}
