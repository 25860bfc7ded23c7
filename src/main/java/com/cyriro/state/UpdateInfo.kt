/*
 * Pairs a VersionManifest with a Version in one read-only holder.
 */
package com.cyriro.state

import com.cyriro.update.Version
import com.cyriro.update.VersionManifest

class UpdateInfo(val manifest: VersionManifest, val version: Version)
