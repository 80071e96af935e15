/*
 * Produces a Base64 SHA256withRSA signature of a challenge, using a private key read from a
 * classpath resource and kept in the signer after the first read. The shared instance is the one
 * callers get; sign() is synchronized, so calls made at the same time before the key exists read
 * it only once.
 */
package tv.zalvetra.console.internal;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import tv.zalvetra.console.internal.util.StreamUtils;

/**
 * Signs achievement challenges with the game's RSA private key (SHA256withRSA, Base64). The key is
 * a PKCS#8 DER classpath resource that the game ships; it is read on the first signing.
 */
public class ChallengeSigner {
    /** Classpath resource holding the game's private key. */
    public static final String KEY_RESOURCE = "zalvetra-game-key.der";

    /**
     * Bound to KEY_RESOURCE; the package-private constructor lets code in this package build
     * signers that read other resources.
     */
    private static ChallengeSigner instance = new ChallengeSigner(KEY_RESOURCE);

    private final String keyResource;
    private PrivateKey key;

    ChallengeSigner(String keyResource) {
        this.keyResource = keyResource;
    }

    public static ChallengeSigner getInstance() {
        return instance;
    }

    public synchronized String sign(byte[] challenge) throws GeneralSecurityException {
        // A failed read throws before the assignment, leaving key null, so the next sign() tries
        // the read again.
        if (key == null) {
            key = readKey();
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(challenge);
        // NO_WRAP keeps the whole signature on one line with no line breaks.
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    private PrivateKey readKey() throws GeneralSecurityException {
        InputStream in = ChallengeSigner.class.getClassLoader().getResourceAsStream(keyResource);
        // A missing resource is reported as a GeneralSecurityException, the same type sign()
        // throws for key and algorithm errors, so callers catch one type.
        if (in == null) {
            throw new GeneralSecurityException("No signing key: " + keyResource);
        }
        try {
            return KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(StreamUtils.readBytes(in)));
        } catch (IOException e) {
            throw new GeneralSecurityException("Unable to read " + keyResource, e);
        } finally {
            // Runs after both a successful parse and a failure, so the resource stream is closed
            // either way.
            StreamUtils.closeQuietly(in);
        }
    }
}
