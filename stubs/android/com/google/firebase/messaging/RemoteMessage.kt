// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging), whose
// artifacts the package registry here does not fully serve. NOT the real library: a message built
// from a Bundle whose entries are the push's data payload.
package com.google.firebase.messaging

import android.os.Bundle

/**
 * Keeps non-string values as text; Firebase's getData drops them.
 */
class RemoteMessage(private val bundle: Bundle) {

    /**
     * The data payload: every entry of the bundle with a non-null value, as strings, except the
     * keys the real transport reserves for itself (google.*, gcm.*, from, message_type,
     * collapse_key).
     */
    val data: Map<String, String>
        get() = bundle.keySet()
            .filterNot { it.startsWith("google.") || it.startsWith("gcm.") || it in RESERVED }
            .mapNotNull { key -> @Suppress("DEPRECATION") bundle.get(key)?.let { key to it.toString() } }
            .toMap()

    private companion object {
        val RESERVED = setOf("from", "message_type", "collapse_key")
    }
}
