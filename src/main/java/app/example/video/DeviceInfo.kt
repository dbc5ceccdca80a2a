/*
 * Builds the device fields for a request body: the given id, the model name and the SDK level,
 * kept in insertion order.
 */
package app.example.video

import android.content.Context
import android.os.Build

object DeviceInfo {
  // Sent in the body of every request; the server takes device_id from it to check the signature
  fun fields(context: Context, deviceId: String): LinkedHashMap<String, String> {
    return LinkedHashMap<String, String>().apply {
      put("device_id", deviceId)
      put("device_model", Build.MODEL)
      put("sdk_int", Build.VERSION.SDK_INT.toString())
    }
  }
}
