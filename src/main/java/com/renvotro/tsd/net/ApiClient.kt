/*
 * Builds Retrofit ApiService instances for the server URL in TsdPrefs and keeps one per normalized
 * URL in a shared map, so a changed URL gets a new service while the old one stays cached. Every
 * service uses the same OkHttpClient, which clientLocked builds once under the services lock. Its
 * interceptor reads the decrypted Basic credentials on each request and copies any X-Auth-Token
 * header into a token query parameter. On a 401 for a request that carried a session token, it
 * either starts SessionHealer or clears the session and opens LoginActivity. parseError reduces an
 * error body to a short code.
 */
package com.renvotro.tsd.net

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.google.gson.Gson
import com.renvotro.tsd.LoginActivity
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import app.prefs.TsdPrefs
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Creates Retrofit services, cached per base URL. All of them share one HTTP client that
 * adds Basic auth, passes the session token as the "token" query parameter and reacts to
 * 401 responses of a logged-in session.
 */
class ApiClient(private val prefs: TsdPrefs) {

    val gson = Gson()

    private fun normalizeBaseUrl(value: String): String {
        val trimmed = value.trim()
        return if (trimmed.endsWith("/")) trimmed else "$trimmed/"
    }

    fun createService(): ApiService {
        val baseUrl = normalizeBaseUrl(prefs.serverUrl)
        // Lock-free fast path for a URL whose service is already built.
        services[baseUrl]?.let { return it }

        synchronized(services) {
            // Checked again under the lock so two threads asking for a new URL at once do not each
            // build a service.
            services[baseUrl]?.let { return it }

            val api = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(clientLocked(prefs.context.applicationContext))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(ApiService::class.java)

            services[baseUrl] = api
            return api
        }
    }

    /**
     * Null or empty input gives "unknown_error", JSON with a non-empty error field gives that
     * field, and an empty error field or any exception while parsing gives the raw text back.
     */
    fun parseError(raw: String?): String {
        val value = raw ?: return "unknown_error"
        if (value.isEmpty()) return "unknown_error"
        return try {
            val env = gson.fromJson(value, ApiError::class.java)
            env.error.ifEmpty { value }
        } catch (_: Exception) {
            value
        }
    }

    companion object {
        /**
         * Set while a login redirect is queued, so a burst of 401 responses posts only one
         * redirect.
         */
        private val redirectInFlight = AtomicBoolean(false)
        @Volatile private var authClient: OkHttpClient? = null
        /**
         * Keyed by normalized base URL; this class never removes entries.
         */
        private val services = ConcurrentHashMap<String, ApiService>()

        /**
         * Called from createService inside synchronized(services), which keeps two clients from
         * being built. The interceptor captures the first context passed, and later calls reuse
         * that client.
         */
        private fun clientLocked(context: Context): OkHttpClient {
            authClient?.let { return it }


            // Added after the auth interceptor, so it sees the request with the added headers.
            val extraInterceptor = HttpLoggingInterceptor()


            // Credentials are read from these prefs on every request, so a changed login applies
            // without rebuilding the client.
            val credentialsPrefs = TsdPrefs(context.applicationContext)
            val builder = HttpClientFactory.apiBuilder(context)
                .addInterceptor(object : Interceptor {
                    override fun intercept(chain: Interceptor.Chain): Response {

                        val credentials = credentialsPrefs.getDecryptedPref("basic_login") + ":" +
                                credentialsPrefs.getDecryptedPref("basic_password")
                        // NO_WRAP keeps the Base64 text on one line, since a line break is not
                        // valid inside a header value.
                        val basicAuth = "Basic " + Base64.encodeToString(
                            credentials.toByteArray(Charsets.UTF_8),
                            Base64.NO_WRAP
                        )
                        // header() replaces any Authorization or Content-Type value the request
                        // already had.
                        val builder = chain.request().newBuilder()
                            .header("Authorization", basicAuth)
                            .header("Content-Type", "application/json")
                        val request = builder.build()


                        // The session token also goes into the "token" query parameter
                        val sessionToken = request.header("X-Auth-Token")
                        // With X-Auth-Token "abc", the URL gets token=abc, replacing any existing
                        // token parameter; without the header the request goes out unchanged.
                        val authed = if (!sessionToken.isNullOrEmpty()) {
                            val url = request.httpUrl().newBuilder()
                                .setQueryParameter("token", sessionToken)
                                .build()
                            request.newBuilder().url(url).build()
                        } else {
                            request
                        }
                        val response = chain.proceed( authed )
                        if (response.httpCode() == 401) {
                            // Only requests that carried a session token react to a 401; one
                            // without the header simply gets the 401 back.
                            val session = request.header("X-Auth-Token")
                            if (!session.isNullOrEmpty()) {
                                val path = request.httpUrl().httpEncodedPath()
                                // Paths ending in /auth or /users start SessionHealer instead of
                                // forcing a new login.
                                val isAuthPath = path.endsWith("/auth") ||
                                        path.endsWith("/users")


                                if (isAuthPath ){
                                    SessionHealer.start( context )
                                } else if (redirectInFlight.compareAndSet(false, true)) {
                                    // Posted to the main thread. FLAG_ACTIVITY_NEW_TASK is
                                    // required because the context here is the application
                                    // context, not an Activity, and CLEAR_TASK drops the screens
                                    // already in that task.
                                    Handler(Looper.getMainLooper() ).post {
                                        try {
                                            credentialsPrefs.clearUserSession()
                                            context.startActivity(
                                                Intent(context, LoginActivity::class.java)
                                                    .addFlags(
                                                        Intent.FLAG_ACTIVITY_NEW_TASK or
                                                                Intent.FLAG_ACTIVITY_CLEAR_TASK
                                                    )
                                            )

                                        } finally {
                                            // Reset in finally so a failed start cannot block
                                            // every later redirect.
                                            redirectInFlight.set(false)
                                        }
                                    }
                                }
                            }
                        }
                        // The response, 401 included, is returned to the caller in every branch.
                        return response

                    }
                } )
                .addInterceptor( extraInterceptor )
            val authClient1 = builder.build()
            authClient = authClient1
            return authClient1
        }
    }
}
