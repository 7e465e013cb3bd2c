// Stand-in for the Firebase SDK (stubs/, named in the README): its messaging needs Google Play services
// and Google's push servers, which this host lacks. This part keeps the default app of the process.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor() {
    companion object {
        private var defaultApp: FirebaseApp? = null

        fun initializeApp(context: Context): FirebaseApp? {
            if (defaultApp == null) defaultApp = FirebaseApp()
            return defaultApp
        }

        fun getInstance(): FirebaseApp =
            defaultApp ?: throw IllegalStateException("Default FirebaseApp is not initialized in this process")
    }
}
