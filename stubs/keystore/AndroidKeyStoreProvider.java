// Stand-in for Android's key store, provider "AndroidKeyStore" (a part of the device, which Robolectric lacks):
// a KeyStore and an RSA KeyPairGenerator. The generator makes real RSA key pairs with the JDK's own generator
// and keeps them under their alias for the life of the process, as the device keeps them.
package keystore;

import android.security.KeyPairGeneratorSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Generator.generateKeyPair puts each pair in the static entries map under its alias, replacing
 * any earlier pair, and every Store reads that same map, so a key must be generated before
 * containsAlias or getEntry finds it.
 */
public class AndroidKeyStoreProvider extends Provider {
	public static final String NAME = "AndroidKeyStore";

	private static final Map<String, KeyPair> entries = new ConcurrentHashMap<String, KeyPair>();

	public AndroidKeyStoreProvider() {
		super(NAME, "1.0", "Stand-in for Android's key store");
		putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
			@Override
			public Object newInstance(Object constructorParameter) {
				return new Store();
			}
		});
		putService(new Service(this, "KeyPairGenerator", "RSA", Generator.class.getName(), null, null) {
			@Override
			public Object newInstance(Object constructorParameter) {
				return new Generator();
			}
		});
	}

	/** Takes a KeyPairGeneratorSpec's alias and key size (2048 where it gives none). */
	public static class Generator extends KeyPairGeneratorSpi {
		private String alias;
		private int keySize;

		@Override
		public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
			// Only KeyPairGeneratorSpec is taken here, while Android's generator also accepts
			// KeyGenParameterSpec.
			if (!(params instanceof KeyPairGeneratorSpec))
				throw new InvalidAlgorithmParameterException("a KeyPairGeneratorSpec is needed");
			KeyPairGeneratorSpec spec = (KeyPairGeneratorSpec) params;
			alias = spec.getKeystoreAlias();
			keySize = spec.getKeySize() > 0 ? spec.getKeySize() : 2048;
		}

		@Override
		public void initialize(int keysize, SecureRandom random) {
			throw new UnsupportedOperationException("a KeyPairGeneratorSpec is needed");
		}

		@Override
		public KeyPair generateKeyPair() {
			if (alias == null)
				throw new IllegalStateException("not initialized");
			try {
				KeyPairGenerator jdk = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
				jdk.initialize(keySize);
				// The JDK's private key gives out its encoded bytes, while a device key's private
				// material stays inside the key store.
				KeyPair pair = jdk.generateKeyPair();
				entries.put(alias, pair);
				return pair;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Answers load(null), containsAlias, and getEntry(alias, null) with a PrivateKeyEntry. */
	public static class Store extends KeyStoreSpi {
		@Override
		public void engineLoad(InputStream stream, char[] password) {
			if (stream != null)
				throw new UnsupportedOperationException("the key store loads from no stream");
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return entries.containsKey(alias);
		}

		@Override
		public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
			KeyPair pair = entries.get(alias);
			if (pair == null)
				return null;
			// Android gives a self-signed X.509 certificate here; this one carries the public key
			// but throws on getEncoded and verify.
			return new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[] {new PublicKeyCertificate(pair.getPublic())});
		}

		// The rest is called by no caller: the key store is kept by the device, and keys come from the generator.

		@Override
		public Enumeration<String> engineAliases() {
			throw unsupported();
		}

		@Override
		public int engineSize() {
			throw unsupported();
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			throw unsupported();
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			throw unsupported();
		}

		@Override
		public void engineDeleteEntry(String alias) {
			throw unsupported();
		}

		@Override
		public Key engineGetKey(String alias, char[] password) {
			throw unsupported();
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			throw unsupported();
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			throw unsupported();
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			throw unsupported();
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			throw unsupported();
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			throw unsupported();
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw unsupported();
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw unsupported();
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw unsupported();
		}

		private static UnsupportedOperationException unsupported() {
			return new UnsupportedOperationException("not in the stand-in key store");
		}
	}

	/** A certificate that gives its key pair's public key; it has no encoded form. */
	static class PublicKeyCertificate extends Certificate {
		private final PublicKey publicKey;

		PublicKeyCertificate(PublicKey publicKey) {
			super("X.509");
			this.publicKey = publicKey;
		}

		@Override
		public PublicKey getPublicKey() {
			return publicKey;
		}

		@Override
		public byte[] getEncoded() throws CertificateEncodingException {
			throw new CertificateEncodingException("the stand-in certificate has no encoded form");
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
			return "Certificate of " + publicKey;
		}
	}
}
