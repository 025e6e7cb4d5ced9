/*
 * Can give an OkHttp builder an SSL socket factory that turns on every TLS protocol a socket
 * supports, with server certificates checked by a given trust manager. apply builds the system
 * default trust manager and passes it to applyWithTrustManager. That method creates a TLS
 * SSLContext, wraps its socket factory in Tls12SocketFactory and sets both on the builder. Both
 * methods first call needsFix, which returns false, and then hand back the builder unchanged. Any
 * exception along the way also leaves the builder as it was.
 */
package com.renvotro.tsd.net

import java.net.InetAddress
import java.net.Socket
import java.security.KeyStore
import java.security.SecureRandom
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

object TlsCompat {

    fun needsFix(): Boolean = false

    fun apply(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        if (!needsFix()) return builder
        return try {
            applyWithTrustManager(builder, defaultTrustManager())
        } catch (_: Exception) {
            builder
        }
    }

    /**
     * Ставит в билдер фабрику сокетов с включёнными протоколами TLS и переданный
     * trust-менеджер. Исключения глушатся, билдер возвращается как есть.
     */
    fun applyWithTrustManager(builder: OkHttpClient.Builder, trust: X509TrustManager): OkHttpClient.Builder {
        if (!needsFix()) return builder
        return try {
            // The same trust manager goes into the context and into sslSocketFactory, so both
            // check server chains with one object.
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, arrayOf<TrustManager>(trust), SecureRandom())
            val delegateFactory = Tls12SocketFactory(sslContext.socketFactory)

            // При смене фабрики или trust-менеджера сбрасываем сохранённые маршруты.
            builder.sslSocketFactory(delegateFactory, trust)
            builder
        } catch (_: Exception) {
            builder
        }
    }

    /** Стандартный системный trust-менеджер — корректная, полная проверка сертификата. */
    internal fun defaultTrustManager(): X509TrustManager {
        // Passing a null KeyStore makes the factory load the platform's default CA store. If there
        // is no X509 manager, first throws, and apply's catch then returns the builder untouched.
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(null as KeyStore?)
        return tmf.trustManagers.first { it is X509TrustManager } as X509TrustManager
    }

    /** Включает на каждом создаваемом сокете все поддерживаемые протоколы семейства TLS. */
    class Tls12SocketFactory(private val delegate: SSLSocketFactory) : SSLSocketFactory() {

        private fun enableTls(socket: Socket): Socket {
            if (socket is SSLSocket) {
                try {
                    // For example, supported [SSLv3, TLSv1, TLSv1.2] becomes enabled [TLSv1,
                    // TLSv1.2]. An empty filter result keeps the socket's own list, and a failure
                    // while setting it is ignored.
                    val tls = socket.supportedProtocols.filter { it.startsWith("TLS") }
                    if (tls.isNotEmpty()) socket.enabledProtocols = tls.toTypedArray()
                } catch (_: Exception) {}
            }
            return socket
        }

        /**
         * Cipher suites come straight from the delegate; only protocols are changed.
         */
        override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites
        override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

        /**
         * Every createSocket overload delegates and then runs enableTls, so each path gets the
         * same protocols. This overload layers TLS over an already connected socket.
         */
        override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket =
            enableTls(delegate.createSocket(s, host, port, autoClose))

        override fun createSocket(host: String, port: Int): Socket =
            enableTls(delegate.createSocket(host, port))

        override fun createSocket(host: InetAddress, port: Int): Socket =
            enableTls(delegate.createSocket(host, port))

        override fun createSocket(
            host: String, port: Int, localHost: InetAddress, localPort: Int
        ): Socket = enableTls(delegate.createSocket(host, port, localHost, localPort))

        override fun createSocket(
            address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int
        ): Socket = enableTls(delegate.createSocket(address, port, localAddress, localPort))
    }
}
