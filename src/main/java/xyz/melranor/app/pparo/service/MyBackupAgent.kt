/*
 * Registers the my_pref shared preferences with Android backup under the key pref_backup, so they
 * are backed up and restored.
 */
package xyz.melranor.app.pparo.service

import android.app.backup.BackupAgentHelper
import android.app.backup.SharedPreferencesBackupHelper

class MyBackupAgent: BackupAgentHelper() {
    val PREFS_TARGET_NAME = "my_pref"
    val PREFS_BACKUP_KEY = "pref_backup"

    override fun onCreate() {
        SharedPreferencesBackupHelper(this, PREFS_TARGET_NAME).also {
            addHelper(PREFS_BACKUP_KEY, it)
        }
    }
}
