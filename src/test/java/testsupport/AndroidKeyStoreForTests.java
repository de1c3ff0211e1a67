/*
 * Test support: stands in for Android's hardware-backed key store ("AndroidKeyStore" JCA provider),
 * which Robolectric does not have. It offers only what Tink 1.7's AndroidKeystoreKmsClient and
 * AndroidKeystoreAesGcm use: a KeyStore (load(null), containsAlias, getKey, deleteEntry) kept in
 * memory, and an "AES" KeyGenerator initialised with a KeyGenParameterSpec whose generateKey() stores
 * a fresh 256-bit AES key under the spec's alias. AES/GCM/NoPadding then runs on the standard JCE.
 */
package testsupport;

import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Registered as a JCA Provider under the same name the platform key store uses, so lookups that
 * name this provider resolve to the nested classes below.
 */
public final class AndroidKeyStoreForTests extends Provider {
    private static final String NAME = "AndroidKeyStore";
    /**
     * Shared by Store and AesGenerator, and static, so keys outlive any one KeyStore instance for
     * as long as this class stays loaded; ConcurrentHashMap rejects null, so a null alias throws
     * NullPointerException.
     */
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    private AndroidKeyStoreForTests() {
        super(NAME, "1.0", "In-memory stand-in for Android's key store, for tests");
        // The services are named by class name, so the JCA creates them through their implicit
        // public no-arg constructors.
        put("KeyStore." + NAME, Store.class.getName());
        // Only AES key generation is offered by this provider.
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    /** Registers the provider once; a copy left by another Robolectric sandbox class loader is replaced. */
    public static synchronized void install() {
        Provider current = Security.getProvider(NAME);
        // getClass() is compared rather than instanceof, because a copy from another sandbox
        // loader has the same name but a different Class.
        if (current != null && current.getClass() == AndroidKeyStoreForTests.class) return;
        if (current != null) Security.removeProvider(NAME);
        // addProvider appends at the lowest priority, so lookups that name no provider still find
        // the standard providers first.
        Security.addProvider(new AndroidKeyStoreForTests());
    }

    public static final class Store extends KeyStoreSpi {
        /**
         * The password is ignored, and an unknown alias gives null.
         */
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        /**
         * Entries are secret keys only, so every certificate query answers null or false.
         */
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // The cast throws ClassCastException for a non-secret key, and an existing alias is
            // overwritten.
            KEYS.put(alias, (SecretKey) key);
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
        /**
         * Removing an absent alias does nothing.
         */
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        /**
         * Enumerates the map's live key set; the concurrent map's iteration does not throw if keys
         * change meanwhile.
         */
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        /**
         * Every stored entry is a key entry.
         */
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Store and load do nothing, so load(null) succeeds and all state lives only in KEYS.
         */
        @Override public void engineStore(OutputStream stream, char[] password) {}
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;
        /**
         * The default source, used unless init supplies a non-null SecureRandom.
         */
        private SecureRandom random = new SecureRandom();

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom r)
                throws InvalidAlgorithmParameterException {
            // Anything other than a KeyGenParameterSpec is refused, since the alias comes only
            // from that spec.
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            // Only the alias is read from the spec; its key size and other settings are not, so
            // every generated key has the same length.
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
            if (r != null) random = r;
        }
        @Override protected void engineInit(SecureRandom r) {
            // Init without a spec is refused, because there would be no alias to store the key
            // under.
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }
        @Override protected void engineInit(int keySize, SecureRandom r) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }
        @Override protected SecretKey engineGenerateKey() {
            // Generating before a spec-based init fails instead of storing under a null alias.
            if (alias == null) throw new IllegalStateException("not initialised");
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            // Generating again under the same alias replaces the earlier key in the store.
            KEYS.put(alias, key);
            return key;
        }
    }
}
