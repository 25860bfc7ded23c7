/*
 * Covers the tutor screens: the tutor list, a tutor's detail page and the contact form. Each test
 * starts from a fresh anonymous launch. The tutors helper builds the list activity, reads the
 * tutor names and returns a function that clicks a tutor's row and gives back the intent it
 * starts. The detail helper opens that intent and returns the detail rows. The contact test checks
 * that the form's input checks run before anything is stored, that the contact request is saved to
 * the server, and that the first name is saved on the current user.
 */
package com.cyriro.feature.wyzant

import android.app.Activity
import android.content.Intent
import android.support.design.widget.TextInputLayout
import android.view.View
import android.widget.TextView
import com.cyriro.AppStart
import com.cyriro.AppStart.rows
import com.cyriro.AppStart.waitFor
import com.cyriro.ParseStandIn.eventually
import com.cyriro.R
import com.cyriro.exam.SessionManager
import com.parse.ParseObject
import com.parse.ParseQuery
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TutorsTest {

    @Before
    fun anonymousUser() {
        AppStart.freshInstall()
        AppStart.launch()
    }

    /**
     * Uses safe calls because rows use different layouts, so a missing view yields null instead of
     * throwing.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id)?.text?.toString()

    /**
     * Waits, since a click may start its activity only after later work on the looper.
     */
    private fun Activity.next() = waitFor { shadowOf(this).nextStartedActivity }

    private fun Activity.shows(text: String) = waitFor { AppStart.shows(window.decorView, text).takeIf { it } }

    /** The tutor list, and the intent its row for the given tutor starts. */
    private fun tutors(): Pair<List<String?>, (String) -> Intent> {
        val activity = Robolectric.buildActivity(WyzantTutorActivity::class.java).setup().get()
        // Row 0 is not a tutor, so names skip it and the click adds one back: the third name is at
        // row 3. An unknown name gives indexOf -1 and clicks row 0.
        val rows = waitFor { rows(activity.findViewById(R.id.list)).takeIf { it.size > 1 } }
        val names = rows.drop(1).map { it.text(R.id.textName) }
        return names to { name -> rows[names.indexOf(name) + 1].performClick(); activity.next() }
    }

    @Test
    fun tutorListShowsTheAppsTutorsWhoTeachSubjects() {
        val (names, open) = tutors()
        assertEquals(listOf("Dana Whitfield", "Marcus Oyelaran", "Priya Raman", "Tomás Alvarez"), names)
        assertEquals(WyzantTutorDetailActivity::class.java.name, open("Priya Raman").component!!.className)
    }

    private fun detail(name: String): Pair<WyzantTutorDetailActivity, List<View>> {
        val detail = AppStart.open<WyzantTutorDetailActivity>(tutors().second(name))
        return detail to rows(detail.findViewById(R.id.list))
    }

    @Test
    fun tutorProfileShowsSubjectsAndLeadsToTheFullProfileAndContact() {
        val (detail, rows) = detail("Dana Whitfield")
        // Row 0 holds name and hourly rate, rows 1 and 2 the subjects, and row 3 the contact
        // controls.
        assertEquals(listOf("Dana Whitfield", "$65", "Internal Audit Basics", "Risk Management", "Contact Dana Whitfield"),
                listOf(rows[0].text(R.id.textName), rows[0].text(R.id.textHourly), rows[1].text(R.id.textTitle), rows[2].text(R.id.textTitle), rows[3].text(R.id.buttonContact)))
        rows[3].findViewById<View>(R.id.textViewProfile).performClick()
        assertEquals("http://127.0.0.1:1337/stub/tutors/101", detail.next().dataString)
        rows[3].findViewById<View>(R.id.buttonContact).performClick()
        val contact = detail.next()
        assertEquals(WyzantContactTutorActivity::class.java.name, contact.component!!.className)
        // The contact screen's result is delivered by hand, since the test never runs that screen;
        // RESULT_OK makes the detail page confirm the message.
        shadowOf(detail).receiveResult(contact, Activity.RESULT_OK, null)
        detail.shows(detail.getString(R.string.tutor_message_sent))
    }

    @Test
    fun contactRequestIsStoredOnceTheEmailAndZipAreValid() {
        val (detail, rows) = detail("Marcus Oyelaran")
        rows.last().findViewById<View>(R.id.buttonContact).performClick()
        val contact = AppStart.open<WyzantContactTutorActivity>(detail.next())
        val email = "ada${System.nanoTime()}@example.com"
        // Both the email and the four-digit zip are invalid, yet only the email error is shown
        // first, so the email is checked before the zip.
        mapOf(R.id.textFirstName to "Ada", R.id.textLastName to "Lovelace", R.id.textEmail to "ada@", R.id.textZipCode to "6060").forEach { (field, text) ->
            contact.findViewById<TextInputLayout>(field).editText!!.setText(text)
        }
        contact.findViewById<View>(R.id.buttonContact).performClick()
        contact.shows("A valid email address is required. Please update it and try again.")
        contact.findViewById<TextInputLayout>(R.id.textEmail).editText!!.setText(email)
        contact.findViewById<View>(R.id.buttonContact).performClick()
        contact.shows("A valid zip code is required. Please update it and try again.")
        // A failed check keeps the form open.
        assertFalse(contact.isFinishing)

        contact.findViewById<TextInputLayout>(R.id.textZipCode).editText!!.setText("60601")
        contact.findViewById<View>(R.id.buttonContact).performClick()
        waitFor { contact.isFinishing.takeIf { it } }
        assertEquals(Activity.RESULT_OK, shadowOf(contact).resultCode)
        // Polls the server for the request saved under this run's unique email.
        val request = eventually { ParseQuery.getQuery<ParseObject>("TutorContactRequest").whereEqualTo("emailAddress", email).find().firstOrNull() }
        // Tutor id and name come from the chosen tutor; the phone is stored as a fixed value
        // though the test never enters one.
        assertEquals(listOf("102", "Marcus Oyelaran", "Ada", "Lovelace", "60601", "0000000000"),
                listOf("tutorId", "tutorName", "firstName", "lastName", "zipCode", "phone").map { request.getString(it) })
        assertEquals("Ada", SessionManager.currentUser!!.firstName)
    }
}
