package robolectric;

import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Host stand-in for Robolectric, not app code: the device's "AndroidKeyStore" JCA provider, which the
 * host JVM lacks. KeyStore "AndroidKeyStore" is an in-memory store of private key entries, and
 * KeyPairGenerator "RSA" of this provider, initialised with an android.security.KeyPairGeneratorSpec,
 * makes an RSA pair and stores it under the spec's alias. The entry's certificate only carries the
 * public key (it is no X509Certificate). Installed for every run by TestVelaraApplication.
 */
public class AndroidKeyStoreProvider extends Provider {
    private static final Map<String, KeyStore.PrivateKeyEntry> entries = new HashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "host stand-in for Android's key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", Generator.class.getName());
    }

    /**
     * Replaces the provider of an earlier test (JCA providers outlive it, and it may come from another
     * sandbox's class loader) and empties the store, as a fresh install of the app would have it.
     */
    public static void install() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        entries.clear();
    }

    public static class Store extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            return entries.get(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(entries.keySet());
        }

        @Override
        public int engineSize() {
            return entries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }

    public static class Generator extends KeyPairGeneratorSpi {
        private String alias;

        /** The spec is an android.security.KeyPairGeneratorSpec, read by reflection so the provider names no Android class. */
        @Override
        public void initialize(AlgorithmParameterSpec spec, SecureRandom random) {
            alias = ReflectionHelpers.callInstanceMethod(spec, "getKeystoreAlias");
        }

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("the key store needs a KeyPairGeneratorSpec");
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048); // the device's default for RSA; the app sets no size
                KeyPair pair = generator.generateKeyPair();
                entries.put(alias, new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[]{new KeyCertificate(pair.getPublic())}));
                return pair;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static class KeyCertificate extends Certificate {
        private final PublicKey key;

        KeyCertificate(PublicKey key) {
            super("X.509");
            this.key = key;
        }

        @Override
        public PublicKey getPublicKey() {
            return key;
        }

        @Override
        public byte[] getEncoded() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void verify(PublicKey key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            return "certificate of " + key;
        }
    }
}
