package play.me.hihello.app.data.provider

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** The session: the signed-in user of the sign-in service, its token for the server, this device. */
class SessionDataProvider(private val context: Context, private val auth: FirebaseAuth) {

    fun getUserId(): String? = auth.currentUser?.uid

    fun getEmail(): String? = auth.currentUser?.email

    /** The Authorization header for the server, null with nobody signed in. Blocks: not on the main thread. */
    fun authorization(): String? = auth.currentUser?.let { "Bearer " + Tasks.await(it.getIdToken(false)).token }

    @get:SuppressLint("HardwareIds")
    val deviceId: String
        get() = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
}

/** Waits for a task without a thread switch (its listener runs where the task completes). */
suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { continuation ->
    addOnCompleteListener({ it.run() }) { task ->
        val error = task.exception
        if (error == null) continuation.resume(task.result) else continuation.resumeWithException(error)
    }
}
