/*
 * Encrypts and decrypts byte arrays with a 256-bit AES key, which is stored in the default shared
 * preferences after being encrypted with an RSA key pair held in the Android Keystore. The
 * constructor loads the keystore, creates the RSA pair under a fixed alias if it is missing, then
 * creates and stores the wrapped AES key if it is missing. Each encrypt or decrypt call reads the
 * wrapped key from the preferences, decrypts it with the RSA private key and runs AES with the
 * result. Ciphertext can only be decrypted while both the keystore entry and the stored preference
 * survive.
 */
package dorberix.verbtex.common.encryption;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public class Encryption {
    private static final String
            TAG = "Encryption",
            RSA = "RSA",
            RSA_MODE = "RSA/ECB/PKCS1Padding",
            AES_MODE = "AES/ECB/PKCS5Padding",
            PREF_NAME_KEYS = "Keys",
            PREF_NAME_KEYS_ENCRYPTED_KEY = "EncryptedKey",
            AES = "AES",
            ANDROID_KEYSTORE = "AndroidKeyStore";
    /**
     * KEY_LENGTH is 256 / 8 = 32 bytes, the raw AES key size.
     */
    private static final int
            CERTIFICATE_VALIDITY_IN_YEARS = 30,
    KEY_LENGTH = 256 / 8;

    private KeyStore keyStore = null;
    private Context context = null;

    public Encryption(Context context) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException,
            CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        this.context = context;

        keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        // The Android keystore must be loaded before its entries can be read; it takes no stream
        // or password.
        keyStore.load(null);
        // The order matters: the RSA pair must exist before generateAndStoreAesKey, because
        // encryptRsa reads that entry.
        setupKeyStore();
        generateAndStoreAesKey();
    }

    /**
     * With PKCS5 padding, the output is rounded up to the next whole 16-byte block. For example,
     * 20 bytes become 32, and 16 bytes also become 32, because a full padding block is added.
     */
    public byte[] encrypt(byte[] clear) throws InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableEntryException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        var cipher = getCipher(AES_MODE);
        cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(context));
        return cipher.doFinal(clear);
    }

    /**
     * Input must come from encrypt under the same stored key; a length that is not a multiple of
     * 16 makes doFinal throw IllegalBlockSizeException.
     */
    public byte[] decrypt(byte[] encrypted) throws InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableEntryException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        var cipher = getCipher(AES_MODE);
        cipher.init(Cipher.DECRYPT_MODE, getSecretKey(context));
        return cipher.doFinal(encrypted);
    }

    private static final String KEY_TAG = "KEY_CLOUD_FREE";

    private void setupKeyStore() throws InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {

        // Check if the key already exists
        if (!keyStore.containsAlias(KEY_TAG)) {

            final Calendar start = Calendar.getInstance();
            final Calendar end = Calendar.getInstance();
            // The self-signed certificate is valid from now until 30 years later.
            end.add(Calendar.YEAR, CERTIFICATE_VALIDITY_IN_YEARS);

            // Generate key
            KeyPairGeneratorSpec keySpec = new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(KEY_TAG)
                    .setSubject(new X500Principal("CN=" + KEY_TAG))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build();

            KeyPairGenerator kpg = KeyPairGenerator.getInstance(RSA, ANDROID_KEYSTORE);
            kpg.initialize(keySpec);
            // The generated pair is stored in the keystore under KEY_TAG; the returned object
            // itself is not needed.
            kpg.generateKeyPair();
        }
    }

    /**
     * Returns the stored Base64 string, or creates one by wrapping 32 random bytes with the RSA
     * public key. The constructor ignores the return value, while getSecretKey uses it.
     */
    private String generateAndStoreAesKey() throws InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String encryptedKeyBase64encoded = sp.getString(PREF_NAME_KEYS_ENCRYPTED_KEY, null);

        if (encryptedKeyBase64encoded == null) {

            // Encrypt the raw AES key
            var key = new byte[KEY_LENGTH];
            var secureRandom = new SecureRandom();
            secureRandom.nextBytes(key);
            var encryptedKey = encryptRsa(key);
            encryptedKeyBase64encoded = Base64.encodeToString(encryptedKey, Base64.DEFAULT);

            // Store the encrypted AES key
            SharedPreferences.Editor edit = sp.edit();
            edit.putString(PREF_NAME_KEYS_ENCRYPTED_KEY, encryptedKeyBase64encoded);
            edit.apply();
        }
        return encryptedKeyBase64encoded;
    }

    /**
     * The AES key is rebuilt on every call, which costs one RSA decryption. If the preference was
     * removed since construction, a new key is generated here, and data encrypted under the old
     * key no longer decrypts.
     */
    private Key getSecretKey(Context context) throws InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableEntryException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String encryptedKeyBase64Encoded = sp.getString(PREF_NAME_KEYS_ENCRYPTED_KEY, null);
        if (encryptedKeyBase64Encoded == null) {
            encryptedKeyBase64Encoded = generateAndStoreAesKey();
        }

        // Decrypt the raw AES key
        var encryptedKey = Base64.decode(encryptedKeyBase64Encoded, Base64.DEFAULT);
        var rawKey = decryptRsa(encryptedKey);
        return new SecretKeySpec(rawKey, AES);
    }

    private byte[] encryptRsa(byte[] input) throws InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableEntryException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // The cast requires the alias to hold a private-key entry, which setupKeyStore creates.
        // Encryption uses the certificate's public key.
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(KEY_TAG, null);
        var cipher = getCipher(RSA_MODE);
        cipher.init(Cipher.ENCRYPT_MODE, privateKeyEntry.getCertificate().getPublicKey());
        return cipher.doFinal(input);
    }

    private byte[] decryptRsa(byte[] encrypted) throws InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableEntryException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(KEY_TAG, null);
        var cipher = getCipher(RSA_MODE);
        cipher.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
        return cipher.doFinal(encrypted);
    }

    /**
     * A new Cipher is returned each time, so no cipher state is shared between calls.
     */
    private Cipher getCipher(String mode) throws NoSuchAlgorithmException, NoSuchPaddingException {
        return Cipher.getInstance(mode);
    }
}
