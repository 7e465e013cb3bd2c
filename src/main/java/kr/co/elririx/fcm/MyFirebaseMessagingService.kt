/*
 * Handles incoming push messages and token refreshes. Each message's data map is converted to JSON
 * and handed to the shared ChatListener, if one is set. It is then shown as a system notification
 * unless its code is 3001 or 3002. A new token is stored on the application object, where other
 * code reads it.
 */
package kr.co.elririx.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kr.co.elririx.MainActivity
import kr.co.elririx.R
import kr.co.elririx.constract.ChatListener
import kr.co.elririx.utils.Dlog
import kr.co.elririx.utils.GlobalApplication
import org.json.JSONObject

public class MyFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        /**
         * A single listener shared by all instances; it is set from outside, and while it is null,
         * messages reach no listener.
         */
        var chatListener : ChatListener? = null
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // A missing "code" key becomes the string "null", which is not excluded, so such messages
        // still raise a notification.
        val code = remoteMessage.data.get("code").toString()

        val json = JSONObject(remoteMessage.data)
        Dlog.d("JSON = " +json)
        chatListener?.onReviceChat(json.toString())

        // 3001, 3002 코드는 알림을 띄우지 않음
        if(!(code.equals("3001")) && !(code.equals("3002")))
            sendNotification(remoteMessage)
    }


    override fun onNewToken(token: String) {
        Dlog.d("Refreshed token: $token")
        sendRegistrationToServer(token)
    }

    private fun sendRegistrationToServer(token: String) {
        GlobalApplication.INSTANCE.fcmToken = token
    }

    private fun sendNotification(remoteMessage: RemoteMessage) {

        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Tapping the notification opens MainActivity, clearing any activities above it in the
        // task.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT)

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val channelId = "Dcro"
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.app_icon_512)
                .setContentTitle(remoteMessage.notification?.title)
                .setContentText(remoteMessage.notification?.body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(remoteMessage.notification?.body))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an id that already exists does not duplicate it, so doing
            // this for every message is harmless.
            val channel = NotificationChannel(
                    channelId, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }

        // The id is fixed at 0, so each notification replaces the one shown before it.
        notificationManager.notify(0, notificationBuilder.build())
    }
}
