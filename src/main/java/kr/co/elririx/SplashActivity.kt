/*
 * Shows the splash layout for 1.5 seconds and then opens MainActivity. It copies every extra on
 * the launching intent into one JSON object and passes it as the string extra "json". Destroying
 * the activity early cancels the pending launch.
 */
package kr.co.elririx

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONException
import org.json.JSONObject

class SplashActivity : AppCompatActivity() {
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        var switchKey = JSONObject()

        val extrasbundle = intent.extras

        if (extrasbundle != null) {
            val keys = extrasbundle.keySet()
            val it = keys.iterator()

            while (it.hasNext()) {
                val key = it.next()

                try {
                    // wrap turns a value it cannot convert into null, and put with null drops that
                    // key. A JSONException is swallowed so the remaining keys are still copied.
                    switchKey.put(key, JSONObject.wrap(extrasbundle.get(key)))
                }
                catch (e: JSONException) {
                }

            }

            Log.d("hydok", "" + switchKey.toString())

        }

        handler.postDelayed(Runnable() {
            // With no extras, "json" carries "{}".
            val main = Intent(this, MainActivity::class.java).putExtra("json", switchKey.toString())
            startActivity(main)
            finish()
        }, 1500)

    }

    override fun onDestroy() {
        // Removes the delayed launch, so a destroyed splash never starts MainActivity.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
