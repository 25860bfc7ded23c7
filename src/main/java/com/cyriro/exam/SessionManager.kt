/*
 * Holds the signed-in Parse user and that user's per-app metadata in memory, filling both lazily
 * from Parse's local pin "UserAppMetadata" or from the server. Most operations are wrapped in
 * Single or Completable.defer, so their blocking Parse calls run only on subscription, on the
 * subscriber's thread. ensureLoaded, getUserOrFetch and getUserAppMetadataOrCreate chain
 * observeCurrentUser and getLocalUserAppMetadata and store results through the two setters.
 * createCurrentUserSingle makes an anonymous user with fresh metadata when Parse has none.
 * Metadata is matched to a user by objectId plus the app id from readAppId.
 */
package com.cyriro.exam

import android.content.Context
import com.commit451.result.Result
import com.parse.ParseAnonymousUtils
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseFile
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.cyriro.App
import com.cyriro.exceptions.NoConnectionException
import com.cyriro.exceptions.NoUserException
import com.cyriro.exceptions.NullUserException
import com.cyriro.extensions.getFirstOptional
import com.cyriro.extensions.getFirstOptionalSingle
import com.cyriro.extensions.isAllLowerCase
import com.cyriro.support.NetworkUtils
import com.cyriro.support.ParseSync
import io.reactivex.Completable
import io.reactivex.Single
import timber.log.Timber
import java.io.File
import java.util.Date

object SessionManager {
  /**
   * Taken only by getLocalUserAppMetadata around its check-then-load of the metadata; the setters
   * and other readers don't synchronize on it.
   */
  private val lock: Any = Any()
  /**
   * The JvmName keeps this property's getter from clashing on the JVM with the explicit
   * getCurrentUser method below; the same applies to userAppMetadata and getUserAppMetadata.
   */
  @get:JvmName("currentUser") var currentUser: UserAccount? = null
    private set
  @get:JvmName("userAppMetadata") var userAppMetadata: AppUserMetadata? = null
    private set

  fun getUserAppMetadata() = userAppMetadata

  /**
   * Completes at once when both caches are set. Otherwise it loads without creating anything: it
   * errors with "No user" when Parse has no current user and with "No metadata" when nothing is
   * pinned.
   */
  fun ensureLoaded(): Completable {
    if (currentUser != null && userAppMetadata != null) {
      return Completable.complete()
    }

    return Completable.defer {
      val user = observeCurrentUser().blockingGet()
      if (user.isSuccess) {
        setCurrentUser(user.value)
        val metadata = getLocalUserAppMetadata().blockingGet()
        if (metadata.isSuccess) {
          setUserAppMetadata(metadata.value)
          Completable.complete()
        } else {
          Completable.error(Exception("No metadata"))
        }
      } else {
        Completable.error(Exception("No user"))
      }
    }
  }

  /**
   * A cached value is returned without a lookup. Otherwise the pin is read, and only a successful
   * lookup is cached, so a miss is looked up again on the next call.
   */
  fun getLocalUserAppMetadata(): Single<Result<AppUserMetadata>> {
    return Single.defer {
      synchronized(lock) {
        if (userAppMetadata == null) {
          val query = ParseQuery.getQuery<AppUserMetadata>("TEUserAppMetadata")
          // fromPin limits the query to objects pinned under this label in the local datastore, so
          // it makes no network request.
          query.fromPin("UserAppMetadata")

          val userAppMetadata = query.getFirstOptional()

          if (userAppMetadata.isSuccess) {
            setUserAppMetadata(userAppMetadata.value)
          }
          Timber.d("Returning pin user app metadata")
          Single.just(userAppMetadata)
        } else {
          Timber.d("Returning cached user app metadata")
          Single.just(Result(userAppMetadata))
        }

      }
    }
  }

  /**
   * A local miss builds new metadata, pins it and caches it. The server is not consulted, unlike
   * fetchUserAppMetadata.
   */
  fun getUserAppMetadataOrCreate(user: UserAccount): Single<AppUserMetadata> {
    return getLocalUserAppMetadata()
        .flatMap {
          if (it.isSuccess) {
            Single.just(it.value)
          } else {
            Timber.d("user app metadata not found. Creating...")
            val metadata = newUserAppMetadata(user)
            ParseSync.pinItem("UserAppMetadata", metadata)
            setUserAppMetadata(metadata)
            Single.just(metadata)
          }
        }
  }

  /**
   * The server result is returned without being cached or pinned; syncUserAppMetadata does that.
   */
  fun fetchUserAppMetadataResult(user: UserAccount): Single<Result<AppUserMetadata>> {
    return Single.defer {
      user.objectId.let {
        AppUserMetadata.queryForUserAndApp(user.objectId, readAppId()).getFirstOptionalSingle()
      }
    }
  }

  fun pinUserAppMetadata(metadata: AppUserMetadata) {
    ParseSync.pinItem("UserAppMetadata", metadata)
  }

  /**
   * A null user is emitted as NullUserException. A user without an objectId is saved first so the
   * query has an id to match. OBJECT_NOT_FOUND from query.first produces new pinned metadata,
   * which isn't stored in the cache; any other ParseException reaches the subscriber.
   */
  fun fetchUserAppMetadata(user: UserAccount?): Single<AppUserMetadata> {
    return Single.defer {
      if (user == null) {
        throw NullUserException()
      }
      if (user.objectId == null) {
        user.save()
      }

      val query = AppUserMetadata.queryForUserAndApp(user.objectId, readAppId())
      try {
        Single.just(query.first)
      } catch (e: ParseException) {
        if (e.code == ParseException.OBJECT_NOT_FOUND) {
          val newUserAppMetadata = newUserAppMetadata(user)
          ParseSync.pinItem("UserAppMetadata", newUserAppMetadata)
          Single.just(newUserAppMetadata)
        } else {
          throw e
        }
      }
    }
  }

  fun setCurrentUser(user: UserAccount?) {
    this.currentUser = user
  }

  /**
   * Records the current app id and the given version on the user, then saves through ParseSync.
   */
  fun updateVersion(user: UserAccount, version: String) {
    user.currentApp = App.getInstance().cyriRo.currentAppId
    user.version = version
    saveUser(user)
  }

  fun setUserAppMetadata(userAppMetadata: AppUserMetadata?) {
    this.userAppMetadata = userAppMetadata
  }

  fun saveUser(user: UserAccount) {
    ParseSync.saveItem(user)
  }

  /**
   * The cloud function "userType" is asked about the address; only the answer "email" sends a
   * reset, and every other answer fails with PasswordResetException.
   */
  fun requestPasswordReset(email: String): Completable {
    return Completable.defer {
      val result = ParseCloud.callFunction<String>("userType", mapOf("email" to email))
      if (result == "email") {
        ParseUser.requestPasswordReset(email)
        Completable.complete()
      } else {
        throw PasswordResetException()
      }
    }
  }

  fun login(context: Context, username: String, password: String): Single<UserAccount> {
    return Single.defer {
      // Offline logins fail before any Parse call is made.
      if (!NetworkUtils.isConnected(context)) {
        throw NoConnectionException()
      }

      var user: ParseUser?
      try {
        user = ParseUser.logIn(username, password)
      } catch (e: ParseException) {
        // try the cloud to get their email
        val result = ParseCloud.callFunction<String?>("hasAccountForEmail", mapOf("email" to username))

        // main account not found
        if (result == null) {
          throw ParseException(ParseException.EMAIL_NOT_FOUND, "Email not found")
        }

        // the username is the primary email. Failed to login with email
        if (result == username) {
          throw e
        }

        // try again with the correct email
        val newUser = ParseUser.logIn(result, password)

        // the email has uppercase letters. Convert their record to lowercase
        if (!result.isAllLowerCase()) {
          newUser.email = result.toLowerCase()
          newUser.username = result.toLowerCase()
          newUser.save()
        }

        user = newUser
      }

      // The cached currentUser is not updated by login.
      Single.just(user as UserAccount)
    }
  }

  /**
   * Unlike observeCurrentUser, this reads Parse right away. A null or non-UserAccount Parse user
   * leaves the cache null, so the next call reads again.
   */
  fun getCurrentUser(): UserAccount? {
    if (currentUser == null) {
      currentUser = ParseUser.getCurrentUser() as? UserAccount
    }
    return currentUser
  }

  /**
   * Emits true even when no user is signed in, since the query is then skipped; emits false after
   * logging any exception.
   */
  fun refreshUser(): Single<Boolean> {
    return Single.defer {
      try {
        val currentUser = ParseUser.getCurrentUser()
        // A query reads the user into the same object; fetch() would first wait for the user's
        // queued save, which waits for every save queued before it.
        currentUser?.let { ParseUser.getQuery().get(it.objectId) }
        Single.just(true)
      } catch (e: Exception) {
        Timber.e(e)
        Single.just(false)
      }
    }
  }

  /**
   * Any exception, including one from an unset currentUser, is logged and emitted as false. A
   * server miss keeps the cache and pin unchanged and still emits true. The background pin is not
   * awaited before true is emitted.
   */
  fun syncUserAppMetadata(): Single<Boolean> {
    return Single.defer {
      try {
        val time = System.currentTimeMillis()
        val metadata = fetchUserAppMetadataResult(currentUser!!).blockingGet()
        metadata.value?.let {
          setUserAppMetadata(it)
          it.pinInBackground("UserAppMetadata")
        }

        Timber.tag("PerfMatters")
        Timber.d("Sync user app metadata - ${System.currentTimeMillis() - time}ms")
        Single.just(true)
      } catch (e: Exception) {
        Timber.e(e)
        Single.just(false)
      }
    }
  }

  /**
   * Zeroes the question counters and flags and clears the QotD answer date. studyTimeFrequency,
   * questionsOfTheDay and the launch fields are kept. The change is only re-pinned locally.
   */
  fun resetMetadata(metadata: AppUserMetadata) {
    metadata.attemptedQotDAnswers = 0
    metadata.correctQotDAnswers = 0
    metadata.experiencedAllFreeQuestions = false
    metadata.flaggedQuestions = false
    metadata.clearQotdAnswerDate()
    metadata.questionsSeen = 0
    pinUserAppMetadata(metadata)
  }

  /**
   * Falls back to creating an anonymous user, which also replaces the pinned metadata.
   */
  fun getUserOrFetch(): Single<UserAccount> {
    return observeCurrentUser().flatMap {
      if (it.isSuccess) {
        Single.just(it.value)
      } else {
        Single.just(createCurrentUserSingle().blockingGet())
      }
    }
  }

  fun observeCurrentUser(): Single<Result<UserAccount>> {
    return Single.defer {
      if (currentUser != null) {
        return@defer Single.just(Result(currentUser))
      }

      currentUser = ParseUser.getCurrentUser() as? UserAccount
      Single.just(Result(currentUser))
    }
  }

  //region Private Helpers
  private fun newUserAppMetadata(user: UserAccount): AppUserMetadata {
    // New metadata starts with zeroed counters and false flags, a launch date of now and the
    // first-launch message on.
    val metadata = AppUserMetadata()
    metadata.userId = user.objectId
    // appId is SyncManager's currentAppId, the same one updateVersion stores as currentApp.
    metadata.appId = readAppId()
    metadata.studyTimeFrequency = 0
    metadata.questionsSeen = 0
    metadata.correctQotDAnswers = 0
    metadata.attemptedQotDAnswers = 0
    metadata.experiencedAllFreeQuestions = false
    metadata.questionsOfTheDay = false
    metadata.flaggedQuestions = false
    metadata.initialLaunchDate = Date()
    metadata.isLaunchedAppBefore = true
    metadata.shouldShowFirstLaunchMessage = true
    return metadata
  }

  private fun readAppId(): String {
    return App.getInstance().cyriRo.currentAppId
  }

  /**
   * Blocks on the anonymous login task and emits its error, if any. The new user is saved and
   * cached before its metadata is built. The old label is unpinned before the new metadata is
   * pinned, so that label then holds only this metadata.
   */
  private fun createCurrentUserSingle(): Single<UserAccount> {
    return Single.defer {
      Timber.d("Creating anonymous user")
      val task = ParseAnonymousUtils.logInInBackground()
      task.waitForCompletion()
      if (task.error != null) {
        throw task.error
      }

      val user = (task.result as? UserAccount) ?: throw NoUserException()

      ParseSync.saveItem(user)
      setCurrentUser(user)
      val metadata = newUserAppMetadata(user)
      // The previous user's app metadata, after a log out, goes.
      ParseObject.unpinAll("UserAppMetadata")
      ParseSync.pinItem("UserAppMetadata", metadata)
      setUserAppMetadata(metadata)

      ParseSync.setCurrentUser(user)

      Single.just(user)
    }
  }
  //endregion

  fun uploadAvatar(user: UserAccount, image: File): Completable {
    // The ParseFile wraps the image and is attached before the blocking save, which runs on
    // subscription; a failed save becomes the Completable's error.
    return Completable.defer {
      val parseFile = ParseFile(image)

      user.apply {
        avatarImageFile = parseFile
        save()
      }

      Completable.complete()
    }
  }
}
