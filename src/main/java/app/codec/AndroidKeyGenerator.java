package app.codec;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import javax.security.auth.x500.X500Principal;

/**
 * Generates a key pair for an alias and returns the encoded public key.
 */
public class AndroidKeyGenerator {

    public static final String DECODED_VALUE;

    static {
        DECODED_VALUE = StringDecoder.decodeString("", '\u00bb', '\u0001');
    }

    @SuppressWarnings("javadoc")
    public static byte[] generatePublicKey(Context context, String alias)
            throws NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException,
            InvalidAlgorithmParameterException, IOException, CertificateException {

        KeyStore keyStore = KeyStore.getInstance(StringDecoder.decodeString("", '\u00fb', '\u0000'));
        keyStore.load(null);

        String subjectString = StringDecoder.decodeChars("", '\u001d', '\u002b', '\u0003');
        KeyPairGeneratorSpec.Builder builder = new KeyPairGeneratorSpec.Builder(context);
        builder = builder.setAlias(alias).setSubject(new X500Principal(subjectString + alias));

        KeyPairGeneratorSpec spec = builder.build();
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(
                StringDecoder.decodeString("", '\u000e', '\u0005'),
                StringDecoder.decodeString("", '\u00c5', '\u0000'));
        kpg.initialize(spec);
        KeyPair keyPair = kpg.generateKeyPair();

        return keyPair.getPublic().getEncoded();
    }

}
