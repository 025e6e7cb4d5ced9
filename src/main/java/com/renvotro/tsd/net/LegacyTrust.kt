/*
 * Builds one process-wide X509TrustManager that checks server chains against the platform trust
 * store first and, on rejection, against a single root certificate read from a raw resource.
 * trustManager creates the Composite lazily under double-checked locking and caches it in a
 * volatile field, so later calls return the same instance whatever Context they pass. Client
 * chains use only the system manager, and accepted issuers list the system roots followed by the
 * bundled one.
 */
package com.renvotro.tsd.net

import android.content.Context
import com.renvotro.tsd.R
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Arrays
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object LegacyTrust {

    /**
     * Written only inside the synchronized block; volatile lets the unlocked read in trustManager
     * see a fully built instance.
     */
    @Volatile private var cached: X509TrustManager? = null

    class Composite(
        private val system: X509TrustManager,
        private val bundled: X509TrustManager?,
    ) : X509TrustManager {
        @Throws(CertificateException::class)
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
            // Client chains are never checked against the bundled root.
            system.checkClientTrusted(chain, authType)
        }
        /** Falls back to the bundled roots when the system rejects the chain; the system error is rethrown if both fail. */
        @Throws(CertificateException::class)
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
            try {
                system.checkServerTrusted(chain, authType)
            } catch (e: Exception) {
                if (bundled == null) throw e
                try {
                    bundled.checkServerTrusted(chain, authType)
                } catch (e2: Exception) {
                    throw e
                }
            }
        }
        override fun getAcceptedIssuers(): Array<X509Certificate> {
            // A null bundled manager yields an empty array here, so the system list is returned
            // unchanged.
            val bundledIssuers = bundled?.acceptedIssuers.orEmpty()
            if (bundledIssuers.isEmpty()) return system.acceptedIssuers
            val sysIssuers = system.acceptedIssuers
            // copyOf pads with nulls up to the combined length; with 150 system and 1 bundled
            // issuers, out has 151 slots and the arraycopy fills index 150.
            val out = Arrays.copyOf(sysIssuers, sysIssuers.size + bundledIssuers.size)
            System.arraycopy(bundledIssuers, 0, out, sysIssuers.size, bundledIssuers.size)
            return out
        }
    }

    @Throws(KeyStoreException::class, NoSuchAlgorithmException::class)
    fun trustManager(context: Context): X509TrustManager {
        cached?.let { return it }
        synchronized(this) {
            // The second check under the lock keeps two threads that both passed the first check
            // from each building a Composite.
            cached?.let { return it }
            val composite = Composite(
                system = TlsCompat.defaultTrustManager(),
                bundled = bundledTrustManager(context),
            )
            // A Composite whose bundled manager failed to load is cached too, so loading is not
            // retried in this process.
            cached = composite
            return composite
        }
    }

    /** Trust manager backed only by the bundled ISRG Root X1 certificate; null if it can't be loaded. */
    private fun bundledTrustManager(context: Context): X509TrustManager? =
        try {
            val cert = context.resources.openRawResource(R.raw.isrg_root_x1).use { stream ->
                CertificateFactory.getInstance("X.509").generateCertificate(stream) as X509Certificate
            }
            val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                // Loading with null input initializes an empty key store, which must happen before
                // entries are added.
                load(null, null)
                setCertificateEntry("isrg-root-x1", cert)
            }
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(keyStore) }
                .trustManagers.first { it is X509TrustManager } as X509TrustManager
        } catch (e: Exception) {
            // Any failure, including a missing resource, an unparsable certificate or no X509
            // manager for first to find, leaves Composite with system trust only.
            null
        }
}
