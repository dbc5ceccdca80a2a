/*
 * Sends signed form POSTs to PHP endpoints under baseUrl/api_mobile and turns the replies into
 * small result classes. Each public call builds an ordered parameter map and passes it to
 * requestJson, or to requestText in fetchLastSite's case. requestText adds DeviceInfo fields,
 * form-encodes the body and signs token, device id, timestamp, nonce and body hash with
 * HMAC-SHA256, sending the signature in X-ST headers. A non-2xx status or a non-JSON body throws
 * RuntimeException, while a JSON reply whose ok is false or missing becomes a result with ok false
 * and the server's error text. The calls block on network I/O, so Android requires callers to run
 * them off the main thread.
 */
package app.example.video

import android.content.Context
import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object ApiClient {
  /**
   * Outcome of login. On failure only error is set, and fields the server omits or sends out of
   * range come back as null rather than as sentinel numbers.
   */
  data class LoginResult(
    val ok: Boolean,
    val token: String? = null,
    val userId: Int? = null,
    val username: String? = null,
    val money: String? = null,
    val onlineCount: Int? = null,
    val expiresAt: Long? = null,
    val error: String? = null
  )

  data class AppVersionResult(
    val ok: Boolean,
    val latestVersionCode: Int? = null,
    val latestVersionName: String? = null,
    val downloadUrl: String? = null,
    val updatedAt: Long? = null,
    val error: String? = null
  )

  data class PingResult(
    val ok: Boolean,
    val money: String? = null,
    val onlineCount: Int? = null,
    val error: String? = null
  )

  data class LogoutResult(
    val ok: Boolean,
    val error: String? = null
  )

  data class TodayStatsResult(
    val ok: Boolean,
    val viewed: Int? = null,
    val earned: String? = null,
    val error: String? = null
  )

  /**
   * Timing fields are null whenever the server sends zero, a negative number or nothing, so
   * callers must supply their own fallback.
   */
  data class ViewStartedResult(
    val ok: Boolean,
    val viewId: Int? = null,
    val requiredSeconds: Int? = null,
    val timerSeconds: Int? = null,
    val durationSeconds: Int? = null,
    val error: String? = null
  )

  /**
   * Unlike LoginResult, a failed completion keeps both error and message, each null when blank.
   */
  data class ViewCompletedResult(
    val ok: Boolean,
    val error: String? = null,
    val message: String? = null
  )

  data class AbuseTimerStuckResult(
    val ok: Boolean,
    val error: String? = null,
    val message: String? = null
  )

  fun appVersion(context: Context, baseUrl: String): AppVersionResult {
    val endpoint = baseUrl.trimEnd('/') + "/api_mobile/app_version.php"
    /**
     * No parameters of its own are sent, only DeviceInfo fields, and the token passed for signing
     * is empty.
     */
    val json = requestJson(context, endpoint, LinkedHashMap(), "", DeviceIdProvider.get(context), "application/json")
    if (!json.optBoolean("ok", false)) {
      return AppVersionResult(
        ok = false,
        error = json.optString("error", "")
      )
    }
    /**
     * A missing version code defaults to -1 and becomes null, while 0 is kept. updated_at must be
     * above 0 to survive.
     */
    return AppVersionResult(
      ok = true,
      latestVersionCode = json.optInt("latest_version_code", -1).takeIf { it >= 0 },
      latestVersionName = json.optString("latest_version_name", "").trim().ifEmpty { null },
      downloadUrl = json.optString("download_url", "").trim().ifEmpty { null },
      updatedAt = json.optLong("updated_at", 0L).takeIf { it > 0L },
      error = null
    )
  }

  fun login(
    context: Context,
    baseUrl: String,
    login: String,
    password: String,
    deviceId: String,
    googleEmail: String
  ): LoginResult {
    val endpoint = baseUrl.trimEnd('/') + "/api_mobile/mobile_login.php"
    // LinkedHashMap keeps insertion order, so the encoded body always lists login, password,
    // google_email, version_code, version_name before the device fields.
    val params = LinkedHashMap<String, String>().apply {
      put("login", login)
      put("password", password)
      put("google_email", googleEmail)
      put("version_code", BuildConfig.VERSION_CODE.toString())
      put("version_name", BuildConfig.VERSION_NAME)
    }
    // Login signs with the caller's deviceId, whereas every later call reads
    // DeviceIdProvider.get(context).
    val json = requestJson(context, endpoint, params, "", deviceId, "application/json")
    if (!json.optBoolean("ok", false)) {
      return LoginResult(
        ok = false,
        error = json.optString("error", "")
      )
    }
    
    // user_id must be positive, else null. expiresAt is passed through unfiltered, so a missing
    // value arrives as 0L rather than null.
    return LoginResult(
      ok = true,
      token = json.optString("token", "").trim().ifEmpty { null },
      userId = json.optInt("user_id", -1).takeIf { it > 0 },
      username = json.optString("username", "").trim().ifEmpty { null },
      money = json.optString("money", "").trim().ifEmpty { null },
      onlineCount = json.optInt("online_count", -1).takeIf { it >= 0 },
      expiresAt = json.optLong("expires_at", 0L),
      error = null
    )
  }

  fun ping(context: Context, baseUrl: String, token: String, googleEmail: String): PingResult {
    val endpoint = baseUrl.trimEnd('/') + "/api_mobile/ping.php"
    val params = LinkedHashMap<String, String>().apply { put("token", token); put("google_email", googleEmail) }
    // The token goes out twice, as a form field and as the first line of the signed payload.
    val json = requestJson(context, endpoint, params, token, DeviceIdProvider.get(context), "application/json")
    if (!json.optBoolean("ok", false)) {
      return PingResult(
        ok = false,
        error = json.optString("error", "")
      )
    }
    
    return PingResult(
      ok = true,
      money = json.optString("money", "").trim().ifEmpty { null },
      onlineCount = json.optInt("online_count", -1).takeIf { it >= 0 },
      error = null
    )
  }

  fun logout(context: Context, baseUrl: String, token: String, googleEmail: String): LogoutResult {
    val endpoint = baseUrl.trimEnd('/') + "/api_mobile/logout.php"
    val params = LinkedHashMap<String, String>().apply { put("token", token); put("google_email", googleEmail) }
    val json = requestJson(context, endpoint, params, token, DeviceIdProvider.get(context), "application/json")
    if (!json.optBoolean("ok", false)) {
      // Positional arguments are ok, then error.
      return LogoutResult(false, json.optString("error", ""))
    }
    
    return LogoutResult(true, null)
  }

  fun todayStats(context: Context, baseUrl: String, token: String, googleEmail: String): TodayStatsResult {
    val endpoint = baseUrl.trimEnd('/') + "/api_mobile/today_stats.php"
    val params = LinkedHashMap<String, String>().apply { put("token", token); put("google_email", googleEmail) }
    val json = requestJson(context, endpoint, params, token, DeviceIdProvider.get(context), "application/json")
    if (!json.optBoolean("ok", false)) {
      return TodayStatsResult(
        ok = false,
        viewed = null,
        earned = null,
        error = json.optString("error", "")
      )
    }
    
    // Here a missing count defaults to -1 and becomes null, but a real 0 views stays 0.
    return TodayStatsResult(
      ok = true,
      viewed = json.optInt("viewed", -1).takeIf { it >= 0 },
      earned = json.optString("earned", "").trim().ifEmpty { null },
      error = null
    )
  }

  fun viewStarted(context: Context, baseUrl: String, token: String, googleEmail: String, siteId: Int, reward: String, seconds: Int, url: String): ViewStartedResult {
    val endpoint = baseUrl.trimEnd('/') + "/api_mobile/view_started.php"
    val params = LinkedHashMap<String, String>().apply {
      put("token", token); put("google_email", googleEmail); put("site_id", siteId.toString()); put("reward", reward); put("seconds", seconds.toString()); put("url", url)
    }
    val json = requestJson(context, endpoint, params, token, DeviceIdProvider.get(context), "application/json")
    if (!json.optBoolean("ok", false)) {
      return ViewStartedResult(
        ok = false,
        viewId = null,
        requiredSeconds = null,
        timerSeconds = null,
        durationSeconds = null,
        error = json.optString("error", "")
      )
    }
    
    // All four numbers default to 0 and are kept only when positive, e.g. required_seconds 0 gives
    // null.
    return ViewStartedResult(
      ok = true,
      viewId = json.optInt("view_id", 0).takeIf { it > 0 },
      requiredSeconds = json.optInt("required_seconds", 0).takeIf { it > 0 },
      timerSeconds = json.optInt("timer_seconds", 0).takeIf { it > 0 },
      durationSeconds = json.optInt("duration_seconds", 0).takeIf { it > 0 },
      error = null
    )
  }

  fun viewCompleted(
    context: Context,
    baseUrl: String,
    token: String,
    googleEmail: String,
    siteId: Int,
    viewId: Int
  ): ViewCompletedResult {
    val endpoint = baseUrl.trimEnd('/') + "/api_mobile/view_completed.php"
    val params = LinkedHashMap<String, String>().apply {
      put("token", token)
      put("google_email", googleEmail)
      put("site_id", siteId.toString())
      put("view_id", viewId.toString())
    }
    val json = requestJson(context, endpoint, params, token, DeviceIdProvider.get(context), "application/json")
    if (!json.optBoolean("ok", false)) {
      // ifBlank turns whitespace-only text into null, so "  " yields null as well.
      val err = json.optString("error", "").trim().ifBlank { null }
      val msg = json.optString("message", "").trim().ifBlank { null }
      return ViewCompletedResult(false, err, msg)
    }
    return ViewCompletedResult(ok = true)
  }

  fun abuseTimerStuck(
    context: Context,
    baseUrl: String,
    token: String,
    googleEmail: String,
    siteId: Int,
    url: String
  ): AbuseTimerStuckResult {
    val endpoint = baseUrl.trimEnd('/') + "/api_mobile/abuse_timer_stuck.php"
    val params = LinkedHashMap<String, String>().apply {
      put("token", token)
      put("google_email", googleEmail)
      put("site_id", siteId.toString())
      put("url", url)
    }
    val json = requestJson(context, endpoint, params, token, DeviceIdProvider.get(context), "application/json")
    if (!json.optBoolean("ok", false)) {
      val err = json.optString("error", "").trim().ifBlank { null }
      val msg = json.optString("message", "").trim().ifBlank { null }
      return AbuseTimerStuckResult(false, err, msg)
    }
    // A successful report may still carry a message for the user.
    val msg = json.optString("message", "").trim().ifBlank { null }
    return AbuseTimerStuckResult(ok = true, message = msg)
  }

  fun fetchLastSite(context: Context, baseUrl: String, token: String, userId: Int): String {
    // token and user_id are URL-encoded into the query string and are also sent again in the
    // signed form body.
    val endpoint = baseUrl.trimEnd('/') + "/api_mobile/last_site.php?token=" + enc(token) + "&user_id=" + enc(userId.toString())
    val params = LinkedHashMap<String, String>().apply {
      put("token", token)
      put("user_id", userId.toString())
    }
    // The reply is returned as raw text with no JSON check, and HTML is accepted.
    return requestText(context, endpoint, params, token, DeviceIdProvider.get(context), "text/html, */*")
  }

  private fun requestJson(
    context: Context,
    endpoint: String,
    params: LinkedHashMap<String, String>,
    token: String,
    deviceId: String,
    accept: String
  ): JSONObject {
    val trimmed = requestText(context, endpoint, params, token, deviceId, accept).trim()
    // Only the first character is checked: an HTML error page throws with its first 200
    // characters. A body that starts with { but is malformed still fails inside JSONObject.
    if (!trimmed.startsWith("{")) {
      throw RuntimeException(trimmed.take(200))
    }
    return JSONObject(trimmed)
  }

  private fun requestText(
    context: Context,
    endpoint: String,
    params: LinkedHashMap<String, String>,
    token: String,
    deviceId: String,
    accept: String
  ): String {
    // Device fields are added after the caller's params, so on a key clash the DeviceInfo value
    // wins.
    val mergedParams = LinkedHashMap<String, String>().apply {
      putAll(params)
      DeviceInfo.fields(context, deviceId).forEach { (k, v) -> put(k, v) }
    }
    // The body is built once and then both hashed for the signature and written to the socket, so
    // the signed bytes are exactly the sent bytes.
    val body = formEncode(mergedParams)
    // Whole seconds, e.g. 12345678 ms gives "12345".
    val ts = (System.currentTimeMillis() / 1000L).toString()
    // A UUID has 36 characters, and removing its four hyphens leaves 32 hex characters.
    val nonce = UUID.randomUUID().toString().replace("-", "")
    val sig = sign(token, deviceId, ts, nonce, body)

    // Timeouts are in milliseconds, so each connect or read may wait 15 s.
    val conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
      requestMethod = "POST"
      connectTimeout = 15000
      readTimeout = 15000
      doOutput = true
      setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
      setRequestProperty("Accept", accept)
      setRequestProperty("User-Agent", "SeoTimeApp/" + BuildConfig.VERSION_NAME)

      setRequestProperty("X-ST-Client", "SeoTimeApp")
      setRequestProperty("X-ST-Package", BuildConfig.APPLICATION_ID)
      setRequestProperty("X-ST-Version-Code", BuildConfig.VERSION_CODE.toString())
      setRequestProperty("X-ST-Version-Name", BuildConfig.VERSION_NAME)
      setRequestProperty("X-ST-Timestamp", ts)
      setRequestProperty("X-ST-Nonce", nonce)
      setRequestProperty("X-ST-Signature", sig)
    }

    // Writing the body and closing the stream happen before responseCode, which sends the request
    // and waits for the status line.
    conn.outputStream.use { os ->
      os.write(body.toByteArray(Charsets.UTF_8))
    }

    val code = conn.responseCode
    // Without an error stream the input stream is read instead
    val stream = (if (code in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream))
    val resp = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }

    // The message comes from a JSON error field when there is one. For example, a 503 with an HTML
    // body, or with JSON lacking error, throws "HTTP 503".
    if (code !in 200..299) {
      val trimmed = resp.trim()
      val msg = try {
        if (trimmed.startsWith("{")) {
          JSONObject(trimmed).optString("error", "").trim()
        } else ""
      } catch (_: Exception) {
        ""
      }.ifEmpty { "HTTP $code" }
      throw RuntimeException(msg)
    }

    return resp
  }

  // HMAC-SHA256 over token, device id, timestamp, nonce and the body's SHA-256
  private fun sign(token: String, device: String, ts: String, nonce: String, body: String): String {
    // The body is reduced to a 64-character lowercase hex digest, so the payload's size does not
    // grow with the body.
    val bodyHash = sha256Hex(body.toByteArray(Charsets.UTF_8))
    // Fields are joined by newlines in a fixed order, and the verifier has to rebuild exactly this
    // string for the signature to match.
    val payload = token + "\n" + device + "\n" + ts + "\n" + nonce + "\n" + bodyHash
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(SecretKeySpec("API_SIGNING_KEY_PLACEHOLDER".toByteArray(Charsets.UTF_8), "HmacSHA256"))
    val bin = mac.doFinal(payload.toByteArray(Charsets.UTF_8))
    // A 32-byte MAC becomes 43 URL-safe characters with no padding or line break, which fits in a
    // single header value.
    return Base64.encodeToString(bin, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
  }

  private fun sha256Hex(bytes: ByteArray): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
    val sb = StringBuilder(digest.size * 2)
    for (b in digest) {
      // %02x prints a negative byte as its unsigned value, e.g. -1 gives "ff", and 32 digest bytes
      // give 64 characters.
      sb.append(String.format("%02x", b))
    }
    return sb.toString()
  }

  private fun formEncode(params: LinkedHashMap<String, String>): String {
    // Keys and values are encoded separately, e.g. key "a b" with value "x&y" gives "a+b=x%26y".
    return params.entries.joinToString("&") { (k, v) -> enc(k) + "=" + enc(v) }
  }

  private fun enc(v: String): String {
    // URLEncoder produces form encoding, so a space becomes "+" rather than "%20".
    return URLEncoder.encode(v, "UTF-8")
  }
}
