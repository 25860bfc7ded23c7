/*
 * Shows an "updating" screen that installs the newest content version and then restarts into the
 * dashboard. A caller builds the launching intent with createIntent, which parcels a manifest and
 * a version. onViewCreated unwraps both and hands them to checkAndLoadVersion, which resolves the
 * latest version and passes its string to loadVersion. loadVersion shows a progress dialog and
 * runs the install completable, bound to this activity. On success it opens the dashboard and
 * finishes; on failure, or with no network, it shows a toast and finishes.
 */
package com.cyriro.feature.version

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.cyriro.App
import com.cyriro.R
import com.cyriro.base.BaseActivity
import com.cyriro.extensions.bindCompletableToActivity
import com.cyriro.extensions.setNewTaskFlags
import com.cyriro.feature.dashboard.DashboardActivity
import com.cyriro.loading.LoadingDialog
import com.cyriro.support.NetworkUtils
import com.cyriro.ui.Dialogs
import com.cyriro.update.Version
import com.cyriro.update.VersionManifest
import com.cyriro.update.VersionUpdater
import timber.log.Timber
import org.parceler.Parcels

class RemoteContentUpdateActivity : BaseActivity() {

  companion object {

    /**
     * Both extras are wrapped with Parceler under the keys that onViewCreated reads back, so the
     * keys here and there must stay in step.
     */
    fun createIntent(context: Context,
                     versionManifest: VersionManifest,
                     version: Version): Intent {
      return Intent(context, RemoteContentUpdateActivity::class.java).apply {
        putExtra("version_manifest", Parcels.wrap(versionManifest))
        putExtra("version", Parcels.wrap(version))
      }
    }
  }

  private var progressDialog: LoadingDialog? = null

  private fun checkAndLoadVersion(manifest: VersionManifest, version: Version) {
    if (NetworkUtils.isConnected(this@RemoteContentUpdateActivity)){
      // resolveLatest picks from the manifest's version list, and the picked entry's version
      // string is asserted non-null, so an entry without one throws here.
      val latestVersion = VersionUpdater.resolveLatest(version, manifest.versions)
      loadVersion(latestVersion.version!!)
    } else {
      Toast.makeText(this, "You must be connected to the internet to update versions",
          Toast.LENGTH_SHORT)
          .show()
      finish()
    }
  }

  private fun loadVersion(version: String) {
    Timber.d("Loading version %s", version)
    showProgressDialog()

    // The install runs only after the dialog is up, so both callbacks can dismiss it.
    val downloadVersion = App.getInstance().versionChecker.installVersion(version)
    downloadVersion.bindCompletableToActivity(this).subscribe({
      hideProgressDialog()

      val intent = DashboardActivity.createIntent(this)
      intent.setNewTaskFlags()

      startActivity(intent)
      finish()
    }, { error ->
      showLoadError(error)
    })
  }

  private fun showLoadError(error: Throwable) {
    Timber.e(error)
    hideProgressDialog()

    Toast.makeText(this, "Unable to update content", Toast.LENGTH_SHORT)
        .show()
    finish()
  }

  private fun showProgressDialog() {
    // The dialog is kept in a field so that the success and error paths can dismiss it later.
    progressDialog = Dialogs.showProgress(this, getString(R.string.updating), false)
  }

  private fun hideProgressDialog() {
    // The field is null until showProgressDialog has run, and then this does nothing.
    progressDialog?.dismiss()
  }

  override fun onCreateView(inflater: LayoutInflater,
                            container: ViewGroup?,
                            savedInstanceState: Bundle?): View {
    return inflater.inflate(R.layout.activity_remote_content_update, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    Timber.d("Loading remote content")

    // Tapping anywhere on the root view finishes the activity, even while an install is still
    // running.
    rootView().setOnClickListener { finish() }

    // Both extras are required, and a missing one fails the non-null assertion as soon as the view
    // is created.
    val versionManifest = Parcels.unwrap<VersionManifest>(intent.getParcelableExtra<Parcelable>("version_manifest"))!!
    val version = Parcels.unwrap<Version>(intent.getParcelableExtra<Parcelable>("version"))!!
    checkAndLoadVersion(versionManifest, version)
  }

  /**
   * Every exit path here calls finish, so each one gets the fade-out transition in place of the
   * default.
   */
  override fun finish() {
    super.finish()
    overridePendingTransition(
        R.anim.do_nothing,
        R.anim.fade_out
    )
  }
}
