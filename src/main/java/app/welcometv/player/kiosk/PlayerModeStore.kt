/*
 * Persists the mode as its wire string in a private SharedPreferences file, and read maps missing
 * or unknown values to UNSET. save and clear use synchronous commit and report success. clear
 * removes every key in the file.
 */
package app.welcometv.player.kiosk

import android.content.Context
import android.content.SharedPreferences

/** Durable local-only operator intent. */
class PlayerModeStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun read(): PlayerMode = PlayerMode.fromWire(prefs.getString(KEY_MODE, null))

    fun save(mode: PlayerMode): Boolean = prefs.edit().putString(KEY_MODE, mode.wireValue).commit()

    fun clear(): Boolean = prefs.edit().clear().commit()

    companion object {
        const val PREFS_NAME = "wtv_android_operating_mode_v1"
        private const val KEY_MODE = "player_mode"
    }
}
