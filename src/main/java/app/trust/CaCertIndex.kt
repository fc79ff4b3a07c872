/*
 * Finds, for OkHttp's trust-root lookup, which given CA certificate issued a certificate.
 * Candidates are grouped by subject name; those whose subject equals the certificate's issuer are
 * tried in turn, and the first whose public key verifies its signature is returned.
 */
package app.trust

import java.security.cert.X509Certificate

import javax.security.auth.x500.X500Principal

import okhttp3.internal.tls.TrustRootIndex

class CaCertIndex(vararg caCerts: X509Certificate) : TrustRootIndex {
    // CA certificates grouped by their subject principal
    private val candidates: Map<X500Principal, Set<X509Certificate>> =
        caCerts.groupBy { it.subjectX500Principal }.mapValues { it.value.toSet() }

    override fun findByIssuerAndSignature(cert: X509Certificate): X509Certificate? {
        for (candidate in candidates[cert.issuerX500Principal].orEmpty()) {
            try {
                // verify throws when the signature does not match, so a failure just moves on to
                // the next candidate.
                cert.verify(candidate.publicKey)
                return candidate
            } catch (e: Exception) { /* not this one; try the next */ }
        }
        return null
    }

    override fun equals(other: Any?): Boolean = other === this || (other is CaCertIndex && other.candidates == candidates)
    override fun hashCode(): Int = candidates.hashCode()
}
