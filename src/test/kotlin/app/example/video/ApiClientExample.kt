/*
 * Makes one pass through every ApiClient call in a realistic order against a live server and
 * prints each result. Settings come from system properties, each with a default.
 */
package app.example.video

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// The caller's part, against a running server:
// mvn -q test -Dtest=ApiClientExample -Dapi.base.url=http://127.0.0.1:8080 -Dapi.login=demo -Dapi.password=demo-pass
@RunWith(RobolectricTestRunner::class)
class ApiClientExample {
  /**
   * If a property is missing or only whitespace, the default is used, so passing -Dapi.site.id=
   * still gives 1.
   */
  private fun setting(name: String, default: String) = System.getProperty(name, default).trim().ifEmpty { default }

  @Test
  fun run() {
    val context = RuntimeEnvironment.getApplication()
    val base = setting("api.base.url", BuildConfig.API_BASE_URL)
    val siteId = setting("api.site.id", "1").toInt()
    val seconds = setting("api.seconds", "3").toInt()
    val url = setting("api.url", "https://video.example/watch")

    println(ApiClient.appVersion(context, base))
    val login = ApiClient.login(context, base, setting("api.login", ""), setting("api.password", ""), DeviceIdProvider.get(context), "")
    println(login)
    // Without a token nothing below can run, so a failed login ends the test early and it still
    // passes.
    val token = login.token ?: return
    println(ApiClient.ping(context, base, token, ""))
    println(ApiClient.todayStats(context, base, token, ""))
    val view = ApiClient.viewStarted(context, base, token, "", siteId, setting("api.reward", "0.10"), seconds, url)
    println(view)
    // Waits the server's required seconds, or api.seconds if the server sent none, so the
    // completion below is not early; 3 gives 3000 ms.
    Thread.sleep((view.requiredSeconds ?: seconds) * 1000L)
    println(ApiClient.viewCompleted(context, base, token, "", siteId, view.viewId ?: 0))
    println(ApiClient.todayStats(context, base, token, ""))
    println(ApiClient.abuseTimerStuck(context, base, token, "", siteId, url))
    println(ApiClient.fetchLastSite(context, base, token, login.userId ?: 0))
    println(ApiClient.logout(context, base, token, ""))
  }
}
