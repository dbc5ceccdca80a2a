/*
 * Tests each ApiClient call end to end against one shared server process. The class starts the
 * process once, and each test logs in again to get its own token. Assertions compare parsed result
 * objects, or read a value before a call and after it and compare the two. Money strings are
 * turned into BigDecimal so that the sums are exact.
 */
package app.example.video

import android.content.Context
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.math.BigDecimal

// Runs ApiClient against stubs/api_server.py, started on a free port for this class
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
  companion object {
    private lateinit var server: Process
    private lateinit var base: String

    @BeforeClass @JvmStatic
    fun startServer() {
      // Stderr is discarded so that an unread pipe can't fill up and stall the server.
      server = ProcessBuilder("python3", "stubs/api_server.py", "0").redirectError(ProcessBuilder.Redirect.DISCARD).start()
      // Blocks until the server's first stdout line arrives and takes the base URL after "serving
      // on "; if the marker is absent, substringAfter returns the whole line.
      base = server.inputStream.bufferedReader().readLine().substringAfter("serving on ")
    }

    @AfterClass @JvmStatic
    fun stopServer() {
      // Stops the server process once every test in the class has run.
      server.destroy()
    }
  }

  private val context: Context = RuntimeEnvironment.getApplication()

  /**
   * The password defaults to the user name plus "-pass", so viewer gives viewer-pass; the same
   * device id is sent every time.
   */
  private fun login(user: String = "viewer", password: String = "$user-pass") =
    ApiClient.login(context, base, user, password, DeviceIdProvider.get(context), "")

  /**
   * Throws a NullPointerException when the login returns no token.
   */
  private fun token(user: String = "viewer") = login(user).token!!

  @Test
  fun appVersionReadsTheLatestVersion() {
    // Here the base ends in a slash, so the result must come out the same with it.
    val result = ApiClient.appVersion(context, "$base/")
    assertEquals(ApiClient.AppVersionResult(true, 12, "1.4.5", "https://api.video-service.example/download/app.apk", 1785542400L), result)
  }

  @Test
  fun loginReadsTheUser() {
    val result = login("demo")
    assertTrue(result.ok)
    assertEquals(1, result.userId)
    assertEquals("Demo", result.username)
    assertNotNull(result.token)
    // expiresAt is in epoch seconds, so it is compared with the current milliseconds divided by
    // 1000.
    assertTrue(result.expiresAt!! > System.currentTimeMillis() / 1000L)
  }

  @Test
  fun loginWithAWrongPasswordGivesTheServersError() {
    assertEquals(ApiClient.LoginResult(ok = false, error = "wrong login or password"), login("demo", "nope"))
  }

  @Test
  fun pingReadsMoneyAndOnlineCount() {
    val result = ApiClient.ping(context, base, token(), "")
    assertTrue(result.ok)
    assertNotNull(result.money)
    assertTrue(result.onlineCount!! >= 1)
  }

  @Test
  fun logoutEndsTheToken() {
    val token = token()
    assertEquals(ApiClient.LogoutResult(true), ApiClient.logout(context, base, token, ""))
    // Once logged out, the same token must be refused by ping.
    assertEquals(ApiClient.PingResult(ok = false, error = "invalid token"), ApiClient.ping(context, base, token, ""))
  }

  @Test
  fun todayStatsReadsViewedAndEarned() {
    val result = ApiClient.todayStats(context, base, token(), "")
    assertTrue(result.ok)
    assertTrue(result.viewed!! >= 0)
    assertNotNull(result.earned)
  }

  @Test
  fun viewStartedReadsTheView() {
    val result = ApiClient.viewStarted(context, base, token(), "", 7, "0.25", 1, "https://video.example/a")
    assertTrue(result.ok)
    assertNotNull(result.viewId)
    assertEquals(1, result.requiredSeconds)
    assertEquals(1, result.timerSeconds)
  }

  @Test
  fun viewCompletedPaysOnlyAfterTheRequiredSeconds() {
    val token = token()
    // The balance and stats are read before the view so that the payout can be checked as a
    // difference.
    val money = BigDecimal(ApiClient.ping(context, base, token, "").money)
    val stats = ApiClient.todayStats(context, base, token, "")
    val view = ApiClient.viewStarted(context, base, token, "", 7, "0.25", 1, "https://video.example/b")

    // Completing at once, before the 1 required second has passed, must fail with the server's
    // countdown message.
    val early = ApiClient.viewCompleted(context, base, token, "", 7, view.viewId!!)
    assertFalse(early.ok)
    assertEquals("1 more seconds are needed", early.message)

    // 1100 ms covers the 1-second requirement with 100 ms to spare.
    Thread.sleep(1100)
    assertTrue(ApiClient.viewCompleted(context, base, token, "", 7, view.viewId!!).ok)
    // The balance must rise by exactly the reward passed to viewStarted, 0.25.
    assertEquals(money + BigDecimal("0.25"), BigDecimal(ApiClient.ping(context, base, token, "").money))
    val after = ApiClient.todayStats(context, base, token, "")
    // The view count grows by one, and earned grows by the same 0.25.
    assertEquals(stats.viewed!! + 1, after.viewed)
    assertEquals(BigDecimal(stats.earned) + BigDecimal("0.25"), BigDecimal(after.earned))
  }

  @Test
  fun abuseTimerStuckIsReported() {
    val result = ApiClient.abuseTimerStuck(context, base, token(), "", 7, "https://video.example/c")
    assertTrue(result.ok)
    assertTrue(result.message!!.startsWith("Report #"))
  }

  @Test
  fun fetchLastSiteReadsTheLastStartedUrl() {
    val user = login("demo")
    ApiClient.viewStarted(context, base, user.token!!, "", 3, "0.10", 1, "https://video.example/last")
    // Reads back the URL of this user's most recently started view as a plain string.
    assertEquals("https://video.example/last", ApiClient.fetchLastSite(context, base, user.token!!, user.userId!!))
  }

  @Test
  fun aNon2xxAnswerThrowsTheServersError() {
    // Demo is user 1 here, so asking for user 2's last site is refused, and ApiClient throws with
    // the server's error text as the message.
    val error = runCatching { ApiClient.fetchLastSite(context, base, token("demo"), 2) }.exceptionOrNull()
    assertEquals("forbidden", error?.message)
  }
}
