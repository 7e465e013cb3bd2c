// Stand-in for the Firebase SDK's instance ID (stubs/, named in the README): with no Google push server
// here, the device makes its own token, once a process, and hands it out as a completed Task.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

interface InstanceIdResult {
    val token: String
}

class FirebaseInstanceId private constructor() {
    private val result = object : InstanceIdResult {
        override val token = UUID.randomUUID().toString()
    }

    val instanceId: Task<InstanceIdResult>
        get() = Tasks.forResult(result)

    companion object {
        private var instance: FirebaseInstanceId? = null

        fun getInstance(): FirebaseInstanceId {
            FirebaseApp.getInstance()
            return instance ?: FirebaseInstanceId().also { instance = it }
        }
    }
}
