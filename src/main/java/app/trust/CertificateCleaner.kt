package app.trust

import java.security.cert.Certificate

import javax.net.ssl.X509TrustManager

import app.platform.TrustRegistry

abstract class CertificateCleaner {
    abstract fun cleanChain(unverifiedChain: List<Certificate>, hostname: String): List<Certificate>

    companion object {
        fun create(trustManager: X509TrustManager): CertificateCleaner {
            return TrustRegistry.Companion.get().buildCertificateCleaner(trustManager)
        }
    }
}
