/*
 * Wraps three Parse Cloud functions behind RxJava types: fetching tutors, checking tutor
 * availability, and sending a contact request. Each call is deferred, so nothing is sent until
 * subscription. Once subscribed, the call blocks the subscribing thread in waitForCompletion. The
 * tutor list and availability status are cached on the instance and reused by later subscriptions.
 * Fetch and availability failures are logged and become an empty list or UNKNOWN, while
 * contactTutor emits the error.
 */
package com.cyriro.support

import com.parse.ParseCloud
import com.cyriro.exam.SessionManager
import com.cyriro.model.WyzantTutor
import timber.log.Timber
import io.reactivex.Completable
import io.reactivex.Single

class TutorService(val appId: String, val appName: String) {
    private var status = TutorAvailability.UNKNOWN
    private val tutors = ArrayList<WyzantTutor>()

    /**
     * Built once and sent with both fetchTutors and checkAvailability; it carries only the appId.
     */
    private val parameters: Map<String, String> by lazy {
        hashMapOf<String, String>().apply {
            put("id", appId)
        }
    }

    fun clearTutors() {
        tutors.clear()
    }

    /**
     * Sends a request to Parse Cloud to fetch the list of available tutors. The cached list is
     * returned when it isn't empty.
     */
    fun fetchTutors(): Single<List<WyzantTutor>> {
        return Single.defer<List<WyzantTutor>> {
            if (tutors.isNotEmpty())
                // The cached ArrayList itself is emitted, not a copy, so a later clearTutors or
                // refetch changes the list that earlier subscribers hold.
                return@defer Single.just(tutors)

            val cloudFunctionTask = ParseCloud.callFunctionInBackground<Any>("fetchTutors", parameters)
            cloudFunctionTask.waitForCompletion()

            // A result that isn't a list throws ClassCastException inside defer, which the Single
            // delivers as an error.
            val response = cloudFunctionTask.result as ArrayList<*>?
            if (response != null) {
                clearTutors()

                val responseTutors = WyzantTutor.fromList(response)
                // Tutors with null or empty subjects are dropped. If every tutor is dropped, the
                // cache stays empty and the next subscription fetches again.
                this.tutors += responseTutors.filter { !it.subjects.isNullOrEmpty() }

                return@defer Single.just(tutors)
            } else {
                val error = cloudFunctionTask.error
                if (error != null)
                    Timber.e(error)
                else
                    Timber.e("Invalid response (fetchTutors)")
            }

            // No error is emitted on failure; the cache is still empty, so the next subscription
            // retries the call.
            return@defer Single.just(ArrayList<WyzantTutor>())
        }
    }

    enum class TutorAvailability {
        UNKNOWN, AVAILABLE, UNAVAILABLE
    }

    /**
     * Sends a request to Parse Cloud to check if tutors are available. A cached value is returned
     * once this method has already been called successfully.
     */
    fun checkAvailability(): Single<TutorAvailability> {
        return Single.defer<TutorAvailability> {
            // Avoids a network call when we already have the status
            if (status != TutorAvailability.UNKNOWN)
                // Only AVAILABLE or UNAVAILABLE is ever stored, so after a failure the status
                // stays UNKNOWN and the next subscription asks the server again.
                return@defer Single.just(status)

            val cloudFunctionTask = ParseCloud.callFunctionInBackground<Any>("areTutorsAvailable", parameters)
            cloudFunctionTask.waitForCompletion()

            val response = cloudFunctionTask.result as Boolean?
            if (response != null) {
                status = if (response)
                    TutorAvailability.AVAILABLE
                else
                    TutorAvailability.UNAVAILABLE

                return@defer Single.just(status)
            } else {
                val error = cloudFunctionTask.error
                if (error != null)
                    Timber.e(error)
                else
                    Timber.e("Invalid response (areTutorsAvailable)")
            }

            return@defer Single.just(TutorAvailability.UNKNOWN)
        }
    }

    /**
     * Sends a request to Parse Cloud to contact a tutor.
     */
    fun contactTutor(tutor: WyzantTutor, firstName: String, lastName: String, emailAddress: String, phone: String, zipCode: String): Completable {
        return Completable.defer {
            val params = mapOf(
                    "tutorId" to tutor.id.toString(),
                    "firstName" to firstName,
                    "lastName" to lastName,
                    "emailAddress" to emailAddress,
                    "phone" to phone,
                    "zipCode" to zipCode,
                    "appName" to appName,
                    // Falls back to "tutor" when the name is missing or blank
                    "tutorName" to (tutor.name?.takeIf { it.isNotBlank() } ?: "tutor")
            )

            // Keep user info
            SessionManager.currentUser?.let {
                // Only the current user's fields that are still null are filled from the form, and
                // the user is saved once if any changed. For example, a user with an email but no
                // names gets both names and a single save. This happens before the cloud call, so
                // the details are kept even if contacting fails.
                var modified = false

                if (it.firstName == null) {
                    it.firstName = firstName; modified = true
                }
                if (it.lastName == null) {
                    it.lastName = lastName; modified = true
                }
                if (it.email == null) {
                    it.email = emailAddress; modified = true
                }

                if (modified)
                    SessionManager.saveUser(it)
            }

            val cloudFunctionTask = ParseCloud.callFunctionInBackground<Any>("contactTutor", params)
            cloudFunctionTask.waitForCompletion()

            val error = cloudFunctionTask.error
            if (error != null) {
                // Throwing inside Completable.defer is delivered to the subscriber as onError;
                // without an error the Completable completes.
                throw error
            }

            Completable.complete()
        }
    }

    companion object
}
