// Stand-in for the Firebase SDK's messaging (stubs/, named in the README): Google's push servers can't be
// reached here, so the device keeps its topic subscriptions itself, and the host (a test) builds the
// service and hands it messages and tokens as the push service does on a device.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp

class FirebaseMessaging private constructor() {
    private val subscribed = LinkedHashSet<String>()

    /** The topics this device is subscribed to. */
    val topics: Set<String>
        get() = subscribed.toSet()

    fun subscribeToTopic(topic: String): Task<Void> {
        subscribed.add(topic)
        return Tasks.forResult(null)
    }

    fun unsubscribeFromTopic(topic: String): Task<Void> {
        subscribed.remove(topic)
        return Tasks.forResult(null)
    }

    companion object {
        private var instance: FirebaseMessaging? = null

        fun getInstance(): FirebaseMessaging {
            FirebaseApp.getInstance()
            return instance ?: FirebaseMessaging().also { instance = it }
        }
    }
}

open class FirebaseMessagingService : Service() {
    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}

class RemoteMessage(val data: Map<String, String>, val notification: Notification? = null) {
    class Notification(val title: String?, val body: String?)
}
