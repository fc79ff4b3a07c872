// Stand-in for the vendor's backend (which can't be had): its own key material (see make-keys.sh).
package com.calvator.dawnvpn.stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** The stand-in's RSA pair (signs config documents, opens the login DesKey) and its TLS keystore. */
final class Keys {
    static final String KEYSTORE_PASSWORD = "dawnvpn";
    private final PrivateKey privateKey;

    Keys() throws IOException, GeneralSecurityException {
        String pem = new String(resource("backend-private.pem"), StandardCharsets.US_ASCII)
            .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
    }

    static byte[] resource(String name) throws IOException {
        try (InputStream in = Keys.class.getResourceAsStream("/" + name)) {
            if (in == null) throw new IOException("missing resource " + name);
            return in.readAllBytes();
        }
    }

    /** Base64 SHA1withRSA signature of the UTF-8 bytes of text, as CipherHelper.verifySignature checks it. */
    String sign(String text) throws GeneralSecurityException {
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(privateKey);
        s.update(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(s.sign());
    }

    /** Opens a DesKey (Base64, line breaks allowed) that CipherHelper.encryptRsa made with the public key. */
    byte[] decryptDesKey(String b64) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.DECRYPT_MODE, privateKey);
        return c.doFinal(Base64.getMimeDecoder().decode(b64));
    }

    SSLContext tls() throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Keys.class.getResourceAsStream("/backend.p12")) { ks.load(in, KEYSTORE_PASSWORD.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }
}
