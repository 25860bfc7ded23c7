/*
 * Shows one tutor's profile as a list, with actions to open the tutor's web profile and to contact
 * them. The tutor arrives as a Parceler-wrapped extra that createIntent writes and onViewCreated
 * reads back, so both must use the same key. Contacting starts WyzantContactTutorActivity for a
 * result with request code 1. onActivityResult acts only on that code with RESULT_OK: it scrolls
 * to the top and shows a confirmation snackbar.
 */
package com.cyriro.feature.wyzant

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cyriro.R
import com.cyriro.base.BaseActivity
import com.cyriro.model.WyzantTutor
import com.cyriro.support.UrlOpener
import kotlinx.android.synthetic.main.activity_wyzant_tutor_detail.*
import org.parceler.Parcels

class WyzantTutorDetailActivity : BaseActivity() {
    lateinit var tutor: WyzantTutor
    lateinit var adapter: WyzantTutorDetailAdapter
    lateinit var urlOpener: UrlOpener

    companion object {
        fun createIntent(context: Context, tutor: WyzantTutor): Intent {
            return Intent(context, WyzantTutorDetailActivity::class.java).apply {
                putExtra("tutor_details", Parcels.wrap(tutor))
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.activity_wyzant_tutor_detail, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The !! throws if the extra is missing, so this screen must be started through
        // createIntent.
        tutor = Parcels.unwrap<WyzantTutor>(intent.getParcelableExtra("tutor_details"))!!
        urlOpener = UrlOpener(this)
        toolbar.setTitle(R.string.profile)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        list.layoutManager = LinearLayoutManager(this)
        adapter = WyzantTutorDetailAdapter(tutor, { urlOpener.openTutorProfile(it) }) {
            startActivityForResult(WyzantContactTutorActivity.createIntent(this, it), 1)
        }
        list.adapter = adapter
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        when (requestCode) {
            1 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Scrolls back to the header so the top of the profile is in view when the
                    // confirmation appears.
                    list.layoutManager!!.scrollToPosition(0)
                    val snackbar = Snackbar.make(contentView, R.string.tutor_message_sent, Snackbar.LENGTH_LONG)
                    val snackbarTextId = android.support.design.R.id.snackbar_text
                    // Raises the snackbar text's line limit to 5 so that a long sent-message
                    // string is not cut off.
                    snackbar.view.findViewById<TextView>(snackbarTextId).maxLines = 5
                    snackbar.show()
                }
            }
        }
    }
}
