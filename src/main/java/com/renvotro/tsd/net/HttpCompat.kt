/*
 * Gives OkHttp builder settings and property reads one set of function names, covering timeouts,
 * TLS setup, response fields and request bodies. Builder extensions return the same builder for
 * chaining, and HttpClientFactory uses httpTimeouts and tlsCompat19 when it builds its shared
 * clients. The plain functions below each delegate to the matching receiver extension.
 */
package com.renvotro.tsd.net

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.internal.connection.RealCall
import okhttp3.logging.HttpLoggingInterceptor

/** Sets connect and read timeouts in seconds. */
fun OkHttpClient.Builder.httpTimeouts(
    connectSeconds: Int,
    readSeconds: Int,
): OkHttpClient.Builder = this
    .connectTimeout(connectSeconds.toLong(), TimeUnit.SECONDS)
    .readTimeout(readSeconds.toLong(), TimeUnit.SECONDS)

/** Sets the WebSocket ping interval in seconds. */
fun OkHttpClient.Builder.httpPingIntervalSeconds(seconds: Int): OkHttpClient.Builder = this
    .pingInterval(seconds.toLong(), TimeUnit.SECONDS)

/** Applies [TlsCompat] to the builder; [context] is not used. */
fun OkHttpClient.Builder.tlsCompat19(context: Context? = null): OkHttpClient.Builder =
    TlsCompat.apply(this)

/** Accessors for OkHttp response, request and URL properties. */
fun Response.httpCode(): Int = code

fun Response.httpSuccessful(): Boolean = isSuccessful

fun Response.httpBody(): ResponseBody? = body

/**
 * Returns -1 when the body length is unknown, as with chunked responses.
 */
fun ResponseBody.httpContentLength(): Long = contentLength()

/**
 * The call must be a RealCall, as made by OkHttpClient.newCall; any other Call implementation
 * makes this cast throw ClassCastException.
 */
fun Call.httpRequest(): Request = (this as RealCall).originalRequest

fun Request.httpUrl(): HttpUrl = url

fun HttpUrl.httpEncodedPath(): String = encodedPath

fun String.httpJsonBody(mediaType: MediaType?): RequestBody =
    this.toRequestBody(mediaType)

/**
 * Returns null instead of throwing when the text is not a valid media type, for example a value
 * without a slash.
 */
fun String.httpMediaTypeOrNull(): MediaType? =
    this.toMediaTypeOrNull()

/** The same accessors in call form, as most callers use them. */
@JvmName("httpCodeOf")
fun httpCode(response: Response): Int = response.httpCode()

@JvmName("httpSuccessfulOf")
fun httpSuccessful(response: Response): Boolean = response.httpSuccessful()

@JvmName("httpBodyOf")
fun httpBody(response: Response): ResponseBody? = response.httpBody()

@JvmName("httpJsonBodyOf")
fun httpJsonBody(text: String, mediaType: MediaType?): RequestBody = text.httpJsonBody(mediaType)

@JvmName("httpMediaTypeOrNullOf")
fun httpMediaTypeOrNull(text: String): MediaType? = text.httpMediaTypeOrNull()

/**
 * BASIC logs only request and response lines, without headers or bodies.
 */
fun HttpLoggingInterceptor.httpLevelBasic(): HttpLoggingInterceptor = this.apply {
    level = HttpLoggingInterceptor.Level.BASIC
}
