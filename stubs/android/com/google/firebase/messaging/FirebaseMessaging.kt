// Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging), whose
// artifacts the package registry here does not fully serve. NOT the real library: it talks to no
// server. `token` is a completed play-services Task holding a token made up for this install: a
// UUID kept in a private SharedPreferences file of this stub when the application Context can be
// found, otherwise one UUID for the life of the process.
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    /** The push token of this install (always already completed). */
    val token: Task<String>
        get() = Tasks.forResult(installToken())

    private fun installToken(): String {
        val context = applicationContext() ?: return processToken
        val pref = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
        return pref.getString(PREF_KEY_TOKEN, null) ?: processToken.also {
            pref.edit().putString(PREF_KEY_TOKEN, it).apply()
        }
    }

    /** The running Application, taken without a caller-supplied Context; null if unavailable. */
    private fun applicationContext(): Context? = try {
        Class.forName("android.app.ActivityThread")
            .getMethod("currentApplication")
            .invoke(null) as? Context
    } catch (e: Exception) {
        null
    }

    companion object {
        private const val PREF_FILE = "firebase_messaging_stub"
        private const val PREF_KEY_TOKEN = "token"

        private val processToken: String by lazy { UUID.randomUUID().toString() }

        private val shared: FirebaseMessaging by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = shared
    }
}
