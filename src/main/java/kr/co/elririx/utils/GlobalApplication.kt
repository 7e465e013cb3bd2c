/*
 * Application class that publishes itself as the static INSTANCE when it is constructed. At
 * startup it records whether the build is debuggable, initializes Firebase and fetches the push
 * token into fcmToken. Dlog reads DEBUG_MODE and the messaging service writes fcmToken, so both
 * rely on this object existing first.
 */
package kr.co.elririx.utils

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult

//Firebase FCM START 설정 
class GlobalApplication : Application {
    constructor() {
        // Assigned in the constructor, before onCreate, so INSTANCE is usable as soon as the
        // process creates the application.
        INSTANCE = this
    }

    /**
     * Empty until the token fetch succeeds or onNewToken delivers a token; a later token
     * overwrites an earlier one.
     */
    var fcmToken = ""
    var DEBUG_MODE = false

    companion object {
        lateinit var INSTANCE: GlobalApplication
    }

    override fun onCreate() {
        super.onCreate()

        // Dlog drops every message until this is set.
        DEBUG_MODE = isDebuggable(this)

        FirebaseApp.initializeApp(this)

        FirebaseInstanceId.getInstance().instanceId
                .addOnSuccessListener(object : OnSuccessListener<InstanceIdResult> {
                    override fun onSuccess(result: InstanceIdResult?) {
                        var token = result?.token
                        Dlog.d("fcm token : " + token )
                        // A null or empty token leaves the previous value in place.
                        if (!token.isNullOrEmpty())
                            fcmToken = token

                    }
                })
    }

    private fun isDebuggable(context: Context): Boolean {
        try {
            var pm: PackageManager = context.getPackageManager()
            var ai: ApplicationInfo = pm.getApplicationInfo(context.getPackageName(), 0)
            // Tests a single bit: flags with FLAG_DEBUGGABLE (2) set give true, and all other bits
            // are ignored.
            return 0 != ai.flags and ApplicationInfo.FLAG_DEBUGGABLE
        } catch (e: PackageManager.NameNotFoundException) {
            // shouldn't happen
        }

        // Reached only when the package lookup fails, which is treated as not debuggable.
        return false
    }
}
//Firebase FCM END 설정
