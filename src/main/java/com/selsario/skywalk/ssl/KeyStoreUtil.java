package com.selsario.skywalk.ssl;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for building, reading and writing JKS key stores and trust stores; every checked
 * security failure is rethrown as IOException with the cause attached.
 */
public class KeyStoreUtil {

	private static Logger logger= LoggerFactory.getLogger(KeyStoreUtil.class);
	private static final String JKS_STORE_TYPE = "JKS";
	private static final String TRUST_ALIAS_PREFIX = "selsario_trusted_";

	private KeyStoreUtil(){}


	/**
	 * Create an empty keystore of type JKS
	 * @return
	 * @throws IOException
	 */
	public static KeyStore createEmptyKeyStore() throws IOException{
		try {
			KeyStore store = KeyStore.getInstance(JKS_STORE_TYPE);
			// A KeyStore must be loaded before use; loading from a null stream creates an empty
			// store, and skipping it makes later entry calls throw KeyStoreException.
			store.load(null,null);
			return store;
		} catch (GeneralSecurityException e) {
			logger.error("Empty keystore creation failed.", e );
			throw new IOException("Empty keystore cannot be created", e);
		}
	}


	/**
	 * Create keystore from Private key and chain of certificates ( between CA root and signed certificate )
	 *
	 * @param pKey private key of signed certificate
	 * @param caRoot root CA
	 * @param chain chain of certificates _between_ rootCA and signed certificate.
	 * @param keyAlias keyAlias for the signed certificate
	 * @param certAlias certAlias for the ca root certificate
	 * @param password keystore will be protected by password
	 *
	 * @return Keystore created from the input
	 * @throws IOException on error
	 */
	public static KeyStore createKeyStore(PrivateKey pKey, Certificate caRoot, X509Certificate[] chain, String keyAlias, String certAlias, String password) throws IOException {

		// The chain is checked before any store is built, so an invalid chain fails without
		// creating anything.
		if ( !CertificateUtil.isValidCertificatePath( Arrays.asList(chain)) ) {
			logger.error("Create keystore failed, chain not valid.");
			throw new IOException("Keystore cannot be created, chain not valid");
		}

		try {
			/*
			 * Create and add signed certificate to store
			 */
			KeyStore store = KeyStore.getInstance(JKS_STORE_TYPE);
			store.load(null,null);

			store.setCertificateEntry(certAlias, caRoot);
			// The private key is protected by the same password that is meant for the store. The
			// store is only built in memory; it is not written anywhere here.
			store.setKeyEntry(keyAlias, pKey, password.toCharArray(), chain);

			return store;
		} catch (GeneralSecurityException gse) {
			logger.error("Create keystore failed.",gse);
			throw new IOException("Keystore cannot be created",gse);
		}
	}


	/**
	 * Write keystore object to a file, protected by the password.
	 *
	 * @param store keystore to write out
	 * @param filename file in which keystore is written
	 * @param password protect keystore with password
	 * @throws IOException
	 */
	public static void writeKeyStore(KeyStore store, String filename, String password) throws IOException {
		OutputStream os = null;
		try {
			if (null ==password)	throw new GeneralSecurityException("Keystore requires a password");
			os = new FileOutputStream(filename);

			store.store(os, password.toCharArray());
		} catch (GeneralSecurityException gse) {
			logger.error("Keystore cannot be saved.",gse);
			throw new IOException("Keystore cannot be saved",gse);
		} finally {
			// Close failures are ignored, so any exception already raised is the one the caller
			// sees.
			try {if (os != null) os.close();} catch(IOException e) {}
		}
	}


	/**
	 * Read keystore object from a file ( JKS format only)
	 * @param filename file from which keystore is read
	 * @param password protected by password
	 * @return loaded keystore
	 * @throws IOException
	 */
	public static KeyStore readJKSKeyStore(String filename, String password) throws IOException {
		return readKeyStore(filename, password, JKS_STORE_TYPE);
	}


	/**
	 * Read keystore object from a file.
	 *
	 * @param filename file from which keystore is read
	 * @param password protected by password
	 * @param storeType keystore type ( JKS | PKCS12 etc )
	 * @return keystore object instance
	 * @throws IOException
	 */
	public static KeyStore readKeyStore(String filename, String password, String storeType) throws IOException {
		InputStream is = new FileInputStream(filename);
		try {
			if (null ==password) throw new GeneralSecurityException("Keystore requires a password");

			KeyStore store = KeyStore.getInstance(storeType);
			// If the password does not match the file, load fails with an IOException, which
			// passes straight through rather than being wrapped.
			store.load(is, password.toCharArray());
			return store;
		} catch (GeneralSecurityException gse) {
			logger.error("Keystore cannot be read.",gse);
			throw new IOException("Keystore cannot be read",gse);
		} finally {
			try {is.close();} catch(IOException e) {}
		}
	}


	/**
	 * Read the certificate chain from keystore ( between root and signed certificate)
	 *
	 * @param keyStore keystore containing key chain
	 * @param keyAlias private key alias 
	 * @return chain of certificate
	 * @throws IOException
	 */
	public static Certificate[] readKeyChain(KeyStore keyStore, String keyAlias) throws IOException {
		try {
			// Returns null when the alias is missing or does not name a key entry.
			return keyStore.getCertificateChain(keyAlias);
		} catch (GeneralSecurityException  e) {
			logger.error("Cannot read the key chain.",e);
			throw new IOException("Cannot read the key chain",e);
		}
	}


	/**
	 * Read the private key from keystore.
	 *
	 * @param keyStore keystore containing private key
	 * @param keyAlias private key alias 
	 * @param keyPass private key password
	 * @return private key
	 * @throws IOException
	 */
	public static PrivateKey readPrivateKey(KeyStore keyStore, String keyAlias, String keyPass) throws IOException {
		try {
			// Returns null when the alias is missing.
			return (PrivateKey) keyStore.getKey(keyAlias,keyPass.toCharArray());
		} catch(GeneralSecurityException e) {
			logger.error("Cannot read the private key",e);
			throw new IOException("Cannot read the private key",e);
		}
	}


	/**
	 * Build trust store from JKS file.
	 *
	 * @param src source trust store location
	 * @param src_pass source trust store password
	 * @return trust store
	 * @throws IOException on exception
	 */
	public static KeyStore buildTrustStore(String src, String src_pass) throws IOException {
		KeyStore cacerts = readJKSKeyStore(src, src_pass);
		try {
			KeyStore store = KeyStore.getInstance(JKS_STORE_TYPE);
			store.load(null,null);

			// Only trusted certificate entries are copied, under their original aliases. Key
			// entries are left out.
			for ( Enumeration<String> e = cacerts.aliases(); e.hasMoreElements(); ) {
				String alias = e.nextElement();
				try {
					// With no protection parameter, password-protected entries such as private
					// keys throw here. They are logged and skipped, so one such entry does not
					// abort the build.
					KeyStore.Entry entry = cacerts.getEntry(alias,null);

					if (entry instanceof KeyStore.TrustedCertificateEntry) {
						store.setEntry(alias, entry, null);
					}

				} catch (GeneralSecurityException ex) {
					logger.info("Cannot read password protected entires, skipping {}", alias );
				}
			}
			return store;
		} catch (GeneralSecurityException gse){
			logger.error("building trust store failed.", gse);
			throw new IOException("building trust store failed",gse);
		}
	}
	

	/**
	 * Add Trusted Certificate to Trust store.
	 * The alias will be constructed from certificate.
	 *
	 * @param store Instance of keystore to hold the certificates
	 * @param cert X509 certificate
	 * @throws IOException
	 */
	public static void addTrustedCert(KeyStore store,X509Certificate cert) throws IOException {
		addTrustedCert(store, cert, null);
	}


	/**
	 * Add Trusted Certificate to Trust Store
	 * If alias (second argument) is null then alias will be constructed from certificate.
	 *
	 * @param store Instance of keystore to hold the certificates
	 * @param cert X509 certificate
	 * @param alias Alias under which certificate to be filed in the trust store
	 * @throws IOException
	 */
	public static void addTrustedCert(KeyStore store, X509Certificate cert, String alias) throws IOException {
		// With a null alias the name is derived from the subject CN, so certificates sharing a CN
		// map to the same alias.
		alias = generateAlias(cert, alias);

		logger.debug("Adding certificate to trusted store with alias {}.",alias);

		try {
			// An existing trusted entry under the same alias is replaced.
			store.setCertificateEntry(alias,cert);
		}
		catch (GeneralSecurityException gse) {
			logger.error("Adding trusted certificate failed.", gse);
			throw new IOException("Adding trusted certificate failed", gse);
		}
	}


	/**
	 * If  alias is null then, generate alias from certificate. else return the alias.
	 *
	 * @param cert certificate
	 * @param alias alias
	 * @return alias
	 */
	public static String generateAlias(X509Certificate cert, String alias) {
		if (alias == null) {
			// Generate the alias from certificate
			alias = "";
			// Splitting on commas assumes no value contains a comma. trim() allows for a space
			// after a separator.
			String[] fields = cert.getSubjectX500Principal().getName().split(",");
			for(String field: fields) {
				if(field.trim().startsWith("CN=")) {
					// The limit of 2 keeps any '=' that appears inside the CN value.
					String[] parms = field.split("=", 2);
					if (parms.length == 2) {
						alias = parms[1];
					}
					break;
				}
			}

			if (!"".equals(alias)) {
				// Example: subject "CN=my host.example.com,O=Acme" gives
				// "selsario_trusted_my_host_example_com".
				alias = TRUST_ALIAS_PREFIX + alias.replace(' ', '_').replace('.','_');
				return alias;
			}

			// no CN in the subject, fall back to a time based alias
			alias = TRUST_ALIAS_PREFIX + System.currentTimeMillis();
		}
		return alias;
	}
}
