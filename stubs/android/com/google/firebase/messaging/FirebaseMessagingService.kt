// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (Firebase Cloud Messaging),
// whose artifacts the package registry here does not fully serve. NOT the real library: nothing
// connects to Firebase, so nothing calls these callbacks except code (or a test) that calls them
// directly, e.g. onMessageReceived(RemoteMessage(bundle)).
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {

    /** Called with a new push token for this install. */
    open fun onNewToken(token: String) {}

    /** Called with a received push message. */
    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
