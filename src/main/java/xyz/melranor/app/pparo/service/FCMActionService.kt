/*
 * Receives Firebase Cloud Messaging data messages, saves refreshed registration tokens and turns
 * each handled message into a system notification. onMessageReceived reads the payload fields,
 * picks a branch by FcmAction and, for the info and message actions, first refreshes whichever
 * screen is on top while the app is in the foreground. createWakeupIntent builds what a tap opens,
 * and sendNotification posts it under an id from getNotificationId. Info and message actions reuse
 * fixed ids, so a newer one replaces the older notification.
 */
package xyz.melranor.app.pparo.service

import android.app.PendingIntent
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.util.concurrent.atomic.AtomicInteger

import xyz.melranor.app.pparo.R
import xyz.melranor.app.pparo.enumerate.FcmAction
import xyz.melranor.app.pparo.myApp
import xyz.melranor.app.pparo.ui.activity.InformationActivity
import xyz.melranor.app.pparo.ui.activity.MainActivity
import xyz.melranor.app.pparo.ui.activity.MessageActivity
import xyz.melranor.app.pparo.ui.activity.SplashActivity
import xyz.melranor.app.pparo.ui.fragment.ChatFragment
import xyz.melranor.app.pparo.ui.fragment.MypageFragment

class FCMActionService: FirebaseMessagingService() {
    /**
     * Keys looked up in the message's data map.
     */
    private val fcmTitle: String = "title"
    private val fcmMessage: String = "message"
    private val fcmUrl: String = "url"
    private val fcmActionId: String = "action_id"
    private var fcmTargetId: String = "target_id"

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Stores the new token in preferences under a key taken from a string resource.
        this.myApp.savePrefAs(this.myApp.getString(R.string.registration_token), token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // A missing action id becomes NONE. A present but non-numeric action or target id makes
        // toInt or toLong throw.
        val actionId: Int = remoteMessage.data[fcmActionId]?.toInt() ?: FcmAction.NONE.id
        val targetId: Long? = remoteMessage.data[fcmTargetId]?.toLong()
        val title: String = remoteMessage.data[fcmTitle] ?: getString(R.string.app_name)
        val message: String = remoteMessage.data[fcmMessage] ?: ""
        val url: String? = remoteMessage.data[fcmUrl]

        // NONE posts a notification with no tap action. TOP_OPEN opens the app with execute false.
        // Actions outside the four cases post nothing.
        when(FcmAction.fromId(actionId)) {
            FcmAction.NONE -> { sendNotification(actionId, targetId, title, message) }
            FcmAction.TOP_OPEN -> { sendNotification(actionId, targetId, title, message, createWakeupIntent(execute = false, actionId = actionId))}
            FcmAction.INFO_OPEN -> {
                // The screen is refreshed only while the app is in the foreground; the
                // notification below is posted either way.
                if (this.myApp.isForeground) {
                    this.myApp.topActivity?.also {
                        if (it is MainActivity) {
                            it.reloadMain()
                            (it.myApp.topFragment as? MypageFragment)?.reloadPageCode()
                        } else if (it is InformationActivity) {
                            it.reloadInformation()
                        }
                    }
                }

                sendNotification(actionId, targetId, title, message, createWakeupIntent(execute = true, actionId = actionId))
            }
            FcmAction.MSG_OPEN -> {
                if (this.myApp.isForeground) {
                    this.myApp.topActivity?.also {
                        if (it is MainActivity) {
                            it.reloadMain()
                            (it.myApp.topFragment)?.let { fragment ->
                                if (fragment is MypageFragment) {
                                    fragment.reloadPageCode()
                                } else if (fragment is ChatFragment) {
                                    fragment.callMsgListUser()
                                }
                            }
                        } else if (it is MessageActivity) {
                            // Only the conversation already open for the same target reloads its
                            // log; a null target never matches.
                            if (targetId != null && it.target == targetId) it.reloadMessageLog()
                        }
                    }
                }

                // The target id rides along so that tapping can open that conversation.
                sendNotification(actionId, targetId, title, message, createWakeupIntent(execute = true, actionId = actionId, targetId = targetId))
            }
            else -> {}
        }
    }

    /**
     * Info and message actions always get ids 0 and 1. Any other action takes the next value of
     * the shared counter on every call.
     */
    private fun getNotificationId(actionId: Int, targetId: Long?): Int {
        return when(FcmAction.fromId(actionId)) {
            FcmAction.INFO_OPEN -> 0
            FcmAction.MSG_OPEN -> 1
            else -> uniqueId.incrementAndGet()
        }
    }

    private fun createWakeupIntent(
        execute: Boolean,
        actionId: Int,
        targetId: Long? = null
    ): PendingIntent {
        // With no activity on top, the package's launch intent is used. Otherwise SplashActivity
        // is started explicitly. Both carry the same extras, whose keys come from string
        // resources.
        val notifyIntent: Intent? = if (this.myApp.topActivity == null) {
            packageManager.getLaunchIntentForPackage(this.myApp.packageName)?.apply {
                putExtra(getString(R.string.fcm_action_exec), execute)
                putExtra(getString(R.string.fcm_action_id), actionId)
                if (targetId != null) putExtra(getString(R.string.fcm_target_id), targetId)
            }
        } else {
            Intent(this.myApp.applicationContext, SplashActivity::class.java).apply {
                putExtra(getString(R.string.fcm_action_exec), execute)
                putExtra(getString(R.string.fcm_action_id), actionId)
                if (targetId != null) putExtra(getString(R.string.fcm_target_id), targetId)

                // Assigning flags replaces any flags already on the intent rather than adding to
                // them.
                flags = Intent.FLAG_FROM_BACKGROUND
            }
        }

        // Request code shares the notification id
        return PendingIntent.getActivity(
            this,
            getNotificationId(actionId, targetId),
            notifyIntent,
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // FLAG_UPDATE_CURRENT overwrites the extras of a pending intent with the same
                // request code. For example, a second MSG_OPEN for another target reuses code 1,
                // so the earlier notification now opens the new target.
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            })
        )
    }

    /**
     * Create Notification from Data json
     */
    private fun sendNotification(
        actionId: Int,
        targetId: Long?,
        title: String,
        message: String,
        intent: PendingIntent? = null
    ) {
        // The channel id is read from a string resource.
        val builder = NotificationCompat.Builder(this, getString(R.string.fcm_push_channel_id))
            .setSmallIcon(R.mipmap.ic_app_statusbar)
            .setColor(ContextCompat.getColor(this, R.color.bg_notification))
            .setContentTitle(title)
            .setContentText(message)
            // Set priority for Interruption notification (ignored on API 26+)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)

        // Without an intent, tapping only dismisses the notification through auto-cancel.
        if (intent != null) builder.setContentIntent(intent)

        val notificationManager = NotificationManagerCompat.from(this)
        // Posting again with an id that is already shown replaces that notification.
        notificationManager.notify(getNotificationId(actionId, targetId), builder.build())
    }

    companion object {
        /**
         * Held in the companion, so the counter is shared by all instances in the process and
         * starts again at 0 when the process restarts.
         */
        private val uniqueId = AtomicInteger(0)
    }
}
