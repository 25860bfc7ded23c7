/*
 * Parses version strings into major, minor, patch and a code value, and runs the install flow for
 * content versions from a fetched manifest. The pure helpers filter, dedupe and pick versions, and
 * several of them change the passed Version objects in place to fill an empty name, description or
 * update message. checkForUpdates fetches the manifest and dedupes it to one entry per major. It
 * installs directly when one entry remains and shows a picker when several do, and the private
 * consumer and action classes end each path by dismissing their dialog and calling moveOn. Every
 * Version passed in needs a non-null version string, since each is read with !!.
 */
package com.cyriro.update

import android.app.Dialog
import com.cyriro.App
import com.cyriro.base.BaseActivity
import com.cyriro.extensions.bindCompletableToActivity
import com.cyriro.extensions.bindSingleToActivity
import com.cyriro.loading.LoadingDialog
import com.cyriro.sort.VersionComparator
import com.cyriro.ui.Dialogs
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

object VersionUpdater {

  val minVersion = "1.0.0"
  val maxVersion = "999.999.999"

  /**
   * Keeps the versions whose parsed code is greater than that of currentVersion. A null list
   * yields null rather than an empty list, unlike the other helpers.
   */
  fun getNewerVersions(currentVersion: String, versions: List<Version>?): List<Version>? {
    versions ?: return null
    val current = VersionNumber.parse(currentVersion)
    return versions.filterTo(ArrayList()) { isHigherBuild(current, VersionNumber.parse(it.version!!)) }
  }

  /**
   * Dedupe list of versions, keeping one version per major version and filling
   * its missing fields from the other versions of that major version
   */
  fun dedupeVersions(versions: List<Version>?) : List<Version> {
    versions ?: return ArrayList()
    val sortedVersions = versions.sortedWith(VersionComparator()).toList()
    // Keyed by major number. The first entry seen for each major in VersionComparator order is
    // kept, and later entries only supply its empty fields.
    val acc = HashMap<Int, Version>()
    sortedVersions.forEach {
      val number = VersionNumber.parse(it.version!!)
      // The run block stores the first entry of a new major and skips to the next element, so
      // fields are only merged into an entry already kept. Example: if 2.0.0 with no name sorts
      // before 2.1.0 named B, 2.0.0 is kept and takes the name B.
      val kept = acc[number.major] ?: run {
        acc[number.major] = it
        return@forEach
      }

      if (kept.name.isNullOrEmpty() && !it.name.isNullOrEmpty())
        kept.name = it.name

      if (kept.description.isNullOrEmpty() && !it.description.isNullOrEmpty())
        kept.description = it.description


      if (kept.updateMessage.isNullOrEmpty() &&
          it.updateMessage != null &&
          !it.updateMessage!!.isEmpty())
        kept.updateMessage = it.updateMessage

    }

    // Only a null name falls back to the version string, so an empty name stays empty. The result
    // order follows HashMap iteration, not the sorted order.
    acc.values.forEach {
      if (it.name == null)
        it.name = it.version
    }
    return acc.values.toList()
  }

  /**
   * An upgrade needs a higher code and also a higher major, or the same major with a higher minor,
   * so a patch-only bump is excluded. From 1.2.3, 1.2.9 is dropped, while 1.3.0 passes if its code
   * is higher.
   */
  private fun filterUpgrades(currentVersion: String, versions: List<Version>?) : List<Version> {
    versions ?: return ArrayList()
    return versions.filterTo(ArrayList()) { isNewer(currentVersion, it.version!!) && isNewerVersion(currentVersion, it.version!!) }
  }

  /**
   * True only within the same major and minor: 1.2.3 to 1.2.5 gives true, and 1.2.3 to 1.3.0 gives
   * false.
   */
  fun isPatchUpdate(currentVersion: String, nextVersion: String) : Boolean {
    val curr = VersionNumber.parse(currentVersion)
    val other = VersionNumber.parse(nextVersion)
    return other.major == curr.major && other.minor == curr.minor && other.patch > curr.patch
  }

  fun findLatestUpgrade(currentVersion: String, versions: List<Version>?) : Version? {
    val filtered = filterUpgrades(currentVersion, versions)
    if (filtered.isEmpty()) return null
    val sorted = filtered.sortedWith(VersionComparator())
    // Takes the last element in VersionComparator order.
    return sorted[sorted.size - 1]
  }

  private fun isNewerVersion(currentVersion: String, otherVersion: String) =
      isNewerThan(VersionNumber.parse(currentVersion), VersionNumber.parse(otherVersion))

  fun isNewer(currentVersion: String, otherVersion: String) =
      isHigherBuild(VersionNumber.parse(currentVersion), VersionNumber.parse(otherVersion))

  /**
   * Picks the highest build within the major version of [majorVersion] and fills
   * its missing description, name and update message
   */
  fun resolveLatest(majorVersion: Version, versions: List<Version>?): Version {
    versions ?: return majorVersion

    // acc tracks the highest code found so far and starts from majorVersion itself, so
    // majorVersion is kept when no version of the same major has a higher code. Because the
    // comparison is strict, the earliest of equal codes wins.
    var acc = VersionNumber.parse(majorVersion.version!!)
    val target = VersionNumber.parse(majorVersion.version!!)
    var inst = majorVersion
    versions.forEach {
      val number = VersionNumber.parse(it.version!!)
      if (isHigherBuild(acc, number) && target.major == number.major) {
        acc = VersionNumber.parse(it.version!!)
        inst = it

      }
    }

    val installing = VersionNumber.parse(inst.version!!)

    // Fields are copied onto inst, which may be an element of versions, so the caller's objects
    // are changed.
    if (inst.description.isNullOrEmpty() && !majorVersion.description.isNullOrEmpty())
      inst.description = majorVersion.description

    if (inst.name.isNullOrEmpty() && !majorVersion.name.isNullOrEmpty())
      inst.name = majorVersion.name

    if (inst.updateMessage.isNullOrEmpty() && !majorVersion.updateMessage.isNullOrEmpty())
      inst.updateMessage = majorVersion.updateMessage


    // The loop stops once the name and the update message are both set, and the description may
    // still be empty at that point.
    for (v in versions) {
      if (!inst.name.isNullOrEmpty() && !inst.updateMessage.isNullOrEmpty()) {
        break
      }

      val number = VersionNumber.parse(v.version!!)

      // Only versions of the chosen version's major and minor number
      if (installing.major != number.major || installing.minor != number.minor) {
        continue
      }

      if (inst.description.isNullOrEmpty() && !v.description.isNullOrEmpty())
        inst.description = v.description

      if (inst.name.isNullOrEmpty() && !v.name.isNullOrEmpty())
        inst.name = v.name


      if (inst.updateMessage.isNullOrEmpty()) {
        if (v.updateMessage != null && !v.updateMessage!!.isEmpty()) {
          inst.updateMessage = v.updateMessage
        }
      }
    }

    return inst
  }

  /**
   * Returns the first match in list order, not the smallest patch. A match shares major and minor
   * with currentVersion and has a higher code.
   */
  fun findFirstUpgrade(currentVersion: String, versions: List<Version>?): Version? {
    versions ?: return null
    for (v in versions) {
      if (isNewer(currentVersion, v.version!!) && isPatchUpdate(currentVersion, v.version!!)) {
        return v
      }
    }
    return null
  }

  /**
   * Plain string equality, so 1.0 and 1.0.0 count as different.
   */
  fun isSameVersion(currentVersion: String, otherVersion: String) =
      currentVersion == otherVersion

  /**
   * Compares only major and minor, and ignores patch and code.
   */
  private fun isNewerThan(currentVersion: VersionNumber, otherVersion: VersionNumber) =
      otherVersion.major > currentVersion.major ||
          (otherVersion.major == currentVersion.major && otherVersion.minor > currentVersion.minor)

  private fun isHigherBuild(currentVersion: VersionNumber, otherVersion: VersionNumber) =
      otherVersion.code > currentVersion.code


  /**
   * Returns the first version in list order with the same major and minor, and patch is not
   * compared.
   */
  fun findSameMinor(currentVersion: String, versions: List<Version>?): Version? {
    if (versions == null || versions.isEmpty()) return null

    val target = VersionNumber.parse(currentVersion)

    for (v in versions) {
      val inc = VersionNumber.parse(v.version!!)
      if (target.major == inc.major && target.minor == inc.minor)
        return v
    }

    return null
  }

  fun checkForUpdates(context: BaseActivity, dialog: Dialog?, moveOn: () -> Unit) {
    timber.log.Timber.d("loading manifest")
    val contentUpdater = App.getInstance().versionChecker
    // When several versions remain after deduping, moveOn runs only after the user picks one and
    // its install finishes.
    contentUpdater.fetchManifest()
        .bindSingleToActivity(context)
        .subscribe(
            ManifestSuccessConsumer(
                dialog,
                moveOn,
                context
            ),
            ManifestErrorConsumer(
                dialog,
                moveOn
            )
        )
  }

  private fun installVersion(context: BaseActivity, selectedVersion: Version, moveOn: () -> Unit) {
    val dialog = Dialogs.showProgress(context, "Installing version", false)
    context.loadingSubject.onNext(true)
    val prefs = App.getInstance().prefs
    // The flag is written before the import starts, so it stays set even if the import fails.
    prefs.setHasAskedAboutMajorVersion(selectedVersion.version!!, true)
    val contentUpdater = App.getInstance().versionChecker

    contentUpdater.importVersionWithFallback(selectedVersion.version!!)
        .bindCompletableToActivity(context)
        .subscribe(
            InstallCompleteAction(
                dialog,
                moveOn
            ),
            InstallErrorConsumer(dialog, moveOn)
        )
  }

  /**
   * Handles a fetched manifest. If no version is left after deduping, the flow moves on at once;
   * exactly one version is installed without asking; several open the picker.
   */
  private class ManifestSuccessConsumer(
      private val progress: Dialog?,
      private val moveOn: () -> Unit,
      private val context: BaseActivity
  ) : Consumer<VersionManifest> {

    override fun accept(manifest: VersionManifest) {
      progress?.dismiss()

      val versions = dedupeVersions(
          manifest.versions
      )

      if (versions.isEmpty()) {
        moveOn()
      } else if (versions.size == 1) {
        progress?.dismiss()
        installVersion(context, versions.single(), moveOn)
      } else {
        progress?.dismiss()
        // The picker receives the whole manifest, not the deduped list.
        Dialogs.showVersionPicker(context, manifest) { version ->
          installVersion(context, version, moveOn)
        }
      }
    }
  }

  /**
   * A failed fetch is logged, and the flow continues as if no versions existed.
   */
  private class ManifestErrorConsumer(
      private val progress: Dialog?,
      private val moveOn: () -> Unit
  ) : Consumer<Throwable> {

    override fun accept(t: Throwable) {
      timber.log.Timber.e(t)
      progress?.dismiss()
      moveOn()
    }

  }

  /**
   * Both install outcomes dismiss the progress dialog and continue through moveOn. A failed import
   * therefore still lets the flow proceed, and its error goes only to the log.
   */
  private class InstallCompleteAction(
      private val progress: LoadingDialog,
      private val moveOn: () -> Unit
  ) : Action {

    override fun run() {
      progress.dismiss()
      moveOn()
    }

  }

  private class InstallErrorConsumer(
      private val progress: LoadingDialog,
      private val moveOn: () -> Unit
  ) : Consumer<Throwable> {

    override fun accept(t: Throwable) {
      timber.log.Timber.e(t)
      progress.dismiss()
      moveOn()
    }

  }

}
