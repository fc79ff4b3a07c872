/*
 * Defines an abstract certificate-chain cleaner plus a factory that builds OkHttp's platform
 * cleaner for a trust manager and returns a wrapper forwarding each cleanChain call, with the
 * unverified chain and hostname unchanged, to that cleaner.
 */
package app.trust

import java.security.cert.Certificate

import javax.net.ssl.X509TrustManager

import okhttp3.internal.platform.Platform

abstract class CertificateCleaner {
    abstract fun cleanChain(unverifiedChain: List<Certificate>, hostname: String): List<Certificate>

    companion object {
        fun create(trustManager: X509TrustManager): CertificateCleaner {
            // OkHttp's platform builds its own cleaner type; this one delegates to it.
            val cleaner = Platform.get().buildCertificateChainCleaner(trustManager)
            return object : CertificateCleaner() {
                override fun cleanChain(unverifiedChain: List<Certificate>, hostname: String) = cleaner.clean(unverifiedChain, hostname)
            }
        }
    }
}
