/*
 * Gives each install one random UUID, kept in private preferences so that later calls return the
 * same id.
 */
package app.example.video

import android.content.Context
import java.util.UUID

object DeviceIdProvider {
  private const val PREFS = "device"
  private const val KEY = "device_id"

  // This install's id: made on first use, then read back from the app's preferences
  fun get(context: Context): String {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // A blank stored value counts as missing and gets replaced.
    prefs.getString(KEY, "")?.trim()?.ifEmpty { null }?.let { return it }
    val id = UUID.randomUUID().toString()
    prefs.edit().putString(KEY, id).apply()
    return id
  }
}
