/*
 * Stand-in for FirebaseMessaging of firebase-messaging. The real token comes from Google Play
 * services and Firebase's servers, which can't be had here. This one is made at random once for
 * this app instance and kept, and is handed out, like the real one, as a play-services-tasks Task
 * whose listeners run on the main thread.
 */
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    private val instanceToken = "fcm-" + UUID.randomUUID()

    val token: Task<String>
        get() = Tasks.forResult(instanceToken)

    companion object {
        private val messaging = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = messaging
    }
}
