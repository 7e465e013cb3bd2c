/*
 * Logging helper that writes every message under one tag, and only when the app is debuggable.
 * Each message is prefixed with the calling file and method.
 */
package kr.co.elririx.utils

import android.util.Log

object Dlog {
    private val TAG = "hydok"

    fun e(message: String) {
        // DEBUG_MODE is set in GlobalApplication.onCreate, so GlobalApplication.INSTANCE must
        // already be initialized here.
        if (GlobalApplication.INSTANCE.DEBUG_MODE)
            Log.e(TAG, buildLogMsg(message))
    }

    fun w(message: String) {
        if (GlobalApplication.INSTANCE.DEBUG_MODE)
            Log.w(TAG, buildLogMsg(message))
    }

    fun i(message: String) {
        if (GlobalApplication.INSTANCE.DEBUG_MODE)
            Log.i(TAG, buildLogMsg(message))
    }

    fun d(message: String) {
        if (GlobalApplication.INSTANCE.DEBUG_MODE)
            Log.d(TAG, buildLogMsg(message))
    }

    fun v(message: String) {
        if (GlobalApplication.INSTANCE.DEBUG_MODE)
            Log.v(TAG, buildLogMsg(message))
    }

    fun buildLogMsg(message: String): String {

        // Index 4 skips the stack-walk frames, buildLogMsg and the level method, landing on their
        // caller. It is correct only when called through e, w, i, d or v. For example, a call from
        // onCreate in MainActivity.java gives "[MainActivity::onCreate]message".
        val ste = Thread.currentThread().stackTrace[4]
        var log = ste.fileName.replace(".java", "") + "::" + ste.methodName + "]" + message

        return "[" + log
    }

}
