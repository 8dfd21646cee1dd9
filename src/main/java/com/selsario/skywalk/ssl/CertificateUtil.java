package com.selsario.skywalk.ssl;

import com.selsario.skywalk.common.command.Command;
import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.network.dto.SystemHost;
import com.selsario.skywalk.ssl.service.SslService;
import com.selsario.skywalk.system.dao.CommonPropertyDao;
import com.selsario.skywalk.system.dao.SystemPropertyDao;

import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMEncryptor;
import org.bouncycastle.openssl.PEMException;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMEncryptorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Covers X509V3CertificateGenerator and X509Extensions, which are deprecated in BouncyCastle.
 */
@SuppressWarnings("deprecation")
public class CertificateUtil {
	private static Logger logger = LoggerFactory.getLogger( CertificateUtil.class );
	private static String KEY_ALGO = "RSA";
	private static String SIGN_ALGO = "SHA256WITHRSA";
	private static String CRYPT_ALGO = "DES-EDE3-CBC";
	private CertificateUtil() {
		// to prevent the class from instantiating
	}

	/*
	 * Internal Routines
	 */
	
	// Getting both JcaPEMWriter & PEMParser from this two functions, so that the
	// implementation can be changed without impacting individual routines
	private static JcaPEMWriter getWriter(String filename) throws IOException {
		return new JcaPEMWriter( new FileWriter(filename) );
	}
	
	private static PEMParser getReader(byte[] bytes) throws IOException {
		return new PEMParser( new InputStreamReader( new ByteArrayInputStream(bytes) ) );
	}
	
	private static PEMParser getReader(String filename) throws IOException {
		return new PEMParser( new FileReader(filename) );
	}
	
	/**
	 * Builds the default SAN list in this order: the HA virtual name and address when HA is
	 * supported, then the local FQDN and address, then the HA peer name and address.
	 * generateCASignedCertificate uses this list to drop caller entries that repeat it.
	 */
	private static List<ASN1Encodable> getDefaultSubjectAlternativeNames()
	{
		
		SslService sslService = new SslService();
		CommonPropertyDao commonpropertyDao = null;
		SystemPropertyDao systemPropertyDao = null;
		
		ArrayList<ASN1Encodable> subjAltNamesList = new ArrayList<ASN1Encodable>();
		SystemHost localSystemHost = new SystemHost();

		try {
			InetAddress address; 
			address = InetAddress.getLocalHost();
			String hostName = address.getCanonicalHostName();
			// Splits the canonical name at the first dot, e.g. "node1.example.com" gives host
			// "node1" and domain "example.com". With no dot or a leading dot, neither field is
			// set. With a trailing dot, only the host is set.
			int i = hostName.indexOf(".");
			if(i > 0 ) {
				localSystemHost.setHostName(hostName.substring(0,i ));
				if( i + 1 < hostName.length() )	{		
					localSystemHost.setDomainName( hostName.substring(i +1) );
				}
			}
			localSystemHost.setIpAddress(address.getHostAddress());
		} catch (UnknownHostException e) {
			// On lookup failure all three fields become empty strings, and the local name entry
			// below is still added from them.
			localSystemHost.setIpAddress("");
			localSystemHost.setHostName("");
			localSystemHost.setDomainName("");
			logger.debug(e.getMessage(), e);
		}
		
		// If HA is supported, add Virtual IP & FQDN to SAN List
		if(sslService.haSupported() ) 
		{
			// Bean lookup uses Command.factory when it is set and SpringApplicationContext
			// otherwise.
			if( Command.factory != null ) {
				commonpropertyDao = (CommonPropertyDao)(Command.factory.getBean("commonPropertyDao"));	
			}
			else {
				commonpropertyDao =(CommonPropertyDao)(SpringApplicationContext.getBean("commonPropertyDao"));
			}
			
			if( commonpropertyDao != null ) {
				String arrayHostname = commonpropertyDao.getSystemProperty("array_mgmt_hostname");
				if( !StringUtil.isEmpty(arrayHostname) ) {
					// For example, "array" with domain "example.com" gives "array.example.com".
					// Without a local domain, the bare hostname is used.
					String arrayFQDN = StringUtil.isEmpty(localSystemHost.getDomainName()) ? 
											arrayHostname : (arrayHostname + "." + localSystemHost.getDomainName());
					subjAltNamesList.add( new GeneralName(GeneralName.dNSName, arrayFQDN) );
				}
				
				String arrayIP = commonpropertyDao.getSystemProperty("array_mgmt_address");
				if( !StringUtil.isEmpty(arrayIP) ) {
					subjAltNamesList.add( new GeneralName(GeneralName.iPAddress , arrayIP) );
				}
			}	
		}
		
		
		// The local name, and the address when known, are added whether or not HA is supported.
		subjAltNamesList.add( new GeneralName(GeneralName.dNSName, localSystemHost.getHostName() + "." + localSystemHost.getDomainName()) );
		if( !StringUtil.isEmpty(localSystemHost.getIpAddress()) ) {
			subjAltNamesList.add( new GeneralName(GeneralName.iPAddress , localSystemHost.getIpAddress()) );
		}
		
		// If HA is supported, add Peer IP & FQDN to SAN List
		if(sslService.haSupported() ) 
		{
			if( Command.factory != null ) {
				systemPropertyDao 	= (SystemPropertyDao)(Command.factory.getBean("systemPropertyDao"));	
			}
			else {
				systemPropertyDao 	=(SystemPropertyDao)(SpringApplicationContext.getBean("systemPropertyDao"));
			}
			
			
			if( systemPropertyDao != null ) {
				SystemHost peerSystemHost = new SystemHost();
				peerSystemHost.setHostName( systemPropertyDao.getSystemProperty("ha_peer_host") );
				try {
					// If the peer name does not resolve, its address becomes an empty string and
					// only the peer name entry is added.
					peerSystemHost.setIpAddress(InetAddress.getByName( peerSystemHost.getHostName() ).getHostAddress() );
				} catch (UnknownHostException e) {
					peerSystemHost.setIpAddress("");
					logger.debug(e.getMessage(), e);
				}
				// The peer FQDN is built with the local domain name, so the peer is taken to share
				// that domain.
				subjAltNamesList.add( new GeneralName(GeneralName.dNSName, peerSystemHost.getHostName() + "." + localSystemHost.getDomainName()) );
				if( !StringUtil.isEmpty(peerSystemHost.getIpAddress()) ) {
					subjAltNamesList.add( new GeneralName(GeneralName.iPAddress , peerSystemHost.getIpAddress()) );
				}
			}	
		}
		
		return subjAltNamesList;
	}
	
	/*
	 * Key Generation routines
	 */
	public static KeyPair generateKeyPair(int keyLength) throws GeneralSecurityException {
		// get key pair generator instance passing specified algorithm
		KeyPairGenerator kpg = KeyPairGenerator.getInstance(KEY_ALGO);
		
		// initialize key generator with key length
		kpg.initialize(keyLength, new SecureRandom());
		
		// generate key pair
		KeyPair keyPair = kpg.generateKeyPair();
		
		return keyPair;
	}
	
	/*
	 * Private Key I/O routines
	 */
	public static void writePrivateKey(PrivateKey pKey, String filename, String password) throws IOException {
		// use JcaPEMWriter object to write BouncyCastle object file
		JcaPEMWriter writer = getWriter(filename);
		// The file is closed even if writing fails; close errors are ignored.
		try {
			writePrivateKey(pKey, writer, password);
		} finally {
			// close JcaPEMWriter
			try { writer.close(); } catch (IOException e) { /* ignoring */ }
		}
	}
	
	/**
	 * A null password writes the key unencrypted. Any non-null password encrypts it with
	 * DES-EDE3-CBC. The writer is not closed here; the caller owns it.
	 */
	public static void writePrivateKey(PrivateKey pKey, JcaPEMWriter writer, String password) throws IOException {
		// check password if specified then encrypt private key 
		if (null != password) {
			// create encryptor for encrypting PEM object
			PEMEncryptor encryptor = new JcePEMEncryptorBuilder(CRYPT_ALGO)
				.setSecureRandom(new SecureRandom())
				.build(password.toCharArray());

			// write encrypted PEM object to output file
			writer.writeObject(pKey, encryptor);
		} else {
			// write plain PEM object to output file
			writer.writeObject(pKey);
		}
	}
	
	public static PrivateKey readPrivateKey(byte[] bytes, String password) throws IOException {
		// use PEMParser object to read BouncyCastle object file
		PEMParser reader = getReader(bytes);
		// The parser is always closed after reading, and close errors are ignored.
		try {
			return readPrivateKey(reader, password);
		} finally {
			// close PEMParser
			try { reader.close(); } catch (IOException e) { /* ignoring */ }
		}
	}
	
	public static PrivateKey readPrivateKey(String filename, String password) throws IOException {
		// use PEMParser object to read BouncyCastle object file
		PEMParser reader  = getReader(filename);
		try {
			return readPrivateKey(reader, password);
		} finally {
			// close PEMParser
			try { reader.close(); } catch (IOException e) { /* ignoring */ }
		}
	}
	
	/**
	 * Reads a whole key pair and returns only its private part, so the PEM must hold a key-pair
	 * block.
	 */
	public static PrivateKey readPrivateKey(PEMParser reader, String password) throws IOException {
		KeyPair kPair = readKeyPair(reader, password);
		return kPair.getPrivate();
	}
	
	/*
	 * Key Pair I/O routines
	 */
	public static KeyPair readKeyPair(String filename, String password) throws IOException {
		// use PEMParser object to read BouncyCastle object file
		PEMParser reader = getReader(filename);
		// On any failure the reader is closed and the error rethrown. On success it is closed
		// below, with close errors ignored.
		KeyPair kp;
		try { 
			kp = readKeyPair(reader, password);
			if ( kp == null ) {
				throw new IOException("Invalid key pair (private key)");
			}
		} catch (Throwable e) {
			// close PEMParser on failure
			try { reader.close(); } catch (IOException e1) { /* ignoring */ }
			throw e;
		}
		
		KeyPair pair = null;
		try {
			pair = kp;
			reader.close();
		}catch(IOException e) { /* ignoring */ }

		return pair;  
	}
	
	/**
	 * password selects the expected form. Null requires an unencrypted key pair and non-null an
	 * encrypted one. A PEM object of another type ends in ClassCastException. Input with no PEM
	 * object throws IOException.
	 */
	public static KeyPair readKeyPair(PEMParser reader, String password) throws IOException {
		if (password == null) {
			// create converter for converting PEM key pair object into key pair
			JcaPEMKeyConverter keyconv = new JcaPEMKeyConverter().setProvider("BC");	
			
			// read and parse key pair
			PEMKeyPair pemKeyPair = (PEMKeyPair) reader.readObject();
			if ( pemKeyPair == null ) {
				logger.error("Failed to read the key from file");
				throw new IOException("Failed to read the key from file");	
			}	
			try{ return  keyconv.getKeyPair(pemKeyPair); }
			catch( PEMException e) {
				logger.error("Key Converter could not convert Key Pair :", e);
				throw new IOException(e.getMessage());
			}
		} else {
			// create decryptor builder for decrypting inputs
			PEMDecryptorProvider decProv = new JcePEMDecryptorProviderBuilder().build(password.toCharArray());

			// create converter for converting PEM key pair object into key pair
			JcaPEMKeyConverter keyconv = new JcaPEMKeyConverter().setProvider("BC");
			
			// read and parse encrypted key pair
			PEMEncryptedKeyPair pemKeyPair = (PEMEncryptedKeyPair) reader.readObject();
			if ( pemKeyPair == null ) {
				logger.error("Failed to read the key from file");
				throw new IOException("Failed to read the key from file");	
			}	
				
			// decrypt key pair and convert key pair
			return keyconv.getKeyPair(pemKeyPair.decryptKeyPair(decProv));
		}
	}
	
	/*
	 * CertificationRequest routines
	 */
	public static PKCS10CertificationRequest generateCertificationRequest(PrivateKey pKey, PublicKey puKey
						, X500Principal principal, ASN1Encodable extensions) throws OperatorCreationException {
		// create signature generator for the subject's private key using specified algorithm
		ContentSigner signGen = new JcaContentSignerBuilder(SIGN_ALGO).build(pKey);
		
		// create PKCS10 certificate request builder 
		PKCS10CertificationRequestBuilder  builder = new JcaPKCS10CertificationRequestBuilder(principal, puKey);		

		// The request is signed with pKey, so it verifies only if pKey pairs with puKey. With null
		// extensions, no extension-request attribute is added.
		if (extensions != null) {
			// extensions are added as an extension request attribute;
			// the caller builds the extensions content
			builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions);
		}
		
		// build certification request
		return builder.build(signGen);
	}

	public static void writeCertificationRequest(PKCS10CertificationRequest csr, String filename) throws IOException {
		// use JcaPEMWriter object to write BouncyCastle object file
		JcaPEMWriter writer = getWriter(filename);
		try {
			writeCertificationRequest(csr, writer);
		} finally {
			// close JcaPEMWriter
			try { writer.close(); } catch (IOException e) { /* ignoring */ }
		}
	}

	public static void writeCertificationRequest(PKCS10CertificationRequest csr, JcaPEMWriter writer) throws IOException {
		// write certification request
		writer.writeObject(csr);
	}

	public static PKCS10CertificationRequest readCertificationRequest(byte[] bytes) throws IOException {
		// use PEMParser object to read BouncyCastle object file
		PEMParser reader = getReader(bytes);
		try {
			return readCertificationRequest(reader);
		} finally {
			// close PEMParser
			try { reader.close(); } catch (IOException e) { /* ignoring */ }
		}
	}
	
	public static PKCS10CertificationRequest readCertificationRequest(String filename) throws IOException {
		// use PEMParser object to read BouncyCastle object file
		PEMParser reader = getReader(filename);
		try {	
			return readCertificationRequest(reader);
		} finally {
			// close PEMParser
			try { reader.close(); } catch (IOException e) { /* ignoring */ }
		}
	}
	
	/**
	 * Returns the first PEM object. It is null if there is none, and a ClassCastException is
	 * thrown if it is not a certification request.
	 */
	public static PKCS10CertificationRequest readCertificationRequest(PEMParser reader) throws IOException {
		return (PKCS10CertificationRequest) reader.readObject();
	}
	
	 /*
	 * X509 Certificate generation routines
	 */
	public static X509Certificate generateCASignedCertificate(KeyPair kp, X500Principal principal, List<ASN1Encodable> sanList
								, X500Principal caPrincipal, PrivateKey caKey) throws GeneralSecurityException {
		
		// create certificate generator for the subject to be signed
		X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
		
		// set serial number assigned by certificate issuer
		certGen.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
		 
		// set issuer's name
		X500Principal issuer = (caPrincipal == null) ? principal : caPrincipal;
		// The issuer name falls back to the subject when caPrincipal is null. Issuer name and
		// signing key are chosen separately, so caPrincipal and caKey are passed together or both
		// left null.
		certGen.setIssuerDN(issuer);
		 
		// certificate validity period: 20 years of 365 days
		Date now = new Date(); 
		certGen.setNotBefore(now);
		// The 20-year period is 20 × 365 × 24 × 60 × 60 × 1000 = 630,720,000,000 ms. The L suffix
		// keeps the product in long arithmetic, since it exceeds the int maximum of about 2.1
		// billion. Leap days are not counted.
		certGen.setNotAfter(new Date(now.getTime() + (20L * 365 * 24 * 60 * 60 * 1000))); 
		
		// set subject's name
		certGen.setSubjectDN(principal);
		
		// set subject's public key
		certGen.setPublicKey(kp.getPublic()); 
		
		// set digital signature algorithm
		certGen.setSignatureAlgorithm(SIGN_ALGO);
		
		// critical stays true for BasicConstraints, KeyUsage and ExtendedKeyUsage, and is switched
		// to false only for the SAN extension.
		boolean critical = true;
		boolean ca = true;
		// BasicConstraints(!ca) is BasicConstraints(false), so the issued certificate is marked as
		// not being a CA.
		certGen.addExtension(X509Extensions.BasicConstraints, critical, new BasicConstraints(!ca)); 
		
		// digital signature, key encipherment - to enable ssl key exchange
	    certGen.addExtension(X509Extensions.KeyUsage, critical, new KeyUsage( KeyUsage.keyEncipherment | KeyUsage.digitalSignature ) ); 
	    
	    // set extended key usage extension
	    certGen.addExtension(X509Extensions.ExtendedKeyUsage, critical, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
	    
	    // SAN extension is not marked critical
		critical = false;
		List<ASN1Encodable> allSanList = new ArrayList<ASN1Encodable>();
		
		// first get default SAN list & then add additional SAN entries if any
		List<ASN1Encodable> defaultSanList = getDefaultSubjectAlternativeNames();
		allSanList.addAll(defaultSanList);
		if( sanList != null ) {
			for(ASN1Encodable san : sanList) {
				// skip entries already present in the default SAN list
				boolean found = false;
				// Caller entries equal to a default are skipped. Duplicates within sanList itself
				// are all kept.
				for ( ASN1Encodable defSan : defaultSanList ) {
					if( san.equals(defSan) ) {
						found = true;
						break;
					}
				}
				if( !found ) allSanList.add(san);
			}
		}
		
		ASN1Encodable[] allSanArr = allSanList.toArray(new ASN1Encodable[allSanList.size()]);
		certGen.addExtension(X509Extensions.SubjectAlternativeName, critical, new DERSequence(allSanArr));
	    
		// if CA key is not specified then self sign it with own key 
		PrivateKey issuerKey = (caKey == null) ? kp.getPrivate() : caKey;
		return certGen.generate(issuerKey, new SecureRandom());
	}
	
	public static X509Certificate generateSelfSignedCertificate(KeyPair kp, X500Principal principal) throws GeneralSecurityException {
		// Self-signed certificates still carry the default SAN list.
		return generateCASignedCertificate(kp, principal, null, null, null);
	}
	
	/*
	 * X509 Certificate utility routines
	 */
	public static boolean isSelfSigned(X509Certificate cert) {
		// An empty subject name never counts as self-signed.
		if( "".equals(cert.getSubjectX500Principal().getName()) ) return false;
		return cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal());
	}
	
	/**
	 * With a null pKey only the validity dates are checked, not the signature. Any failure is
	 * logged and returns false.
	 */
	public static boolean isValidCertificate(X509Certificate cert, PublicKey pKey) {
		if (cert == null) return false;
		try {
			// check if certificate is valid
			cert.checkValidity();
			
			if (pKey != null) {
				// verify if certificate is signed with specified public key
				cert.verify(pKey);
			}
			return true;
		} catch (GeneralSecurityException gse) {
			logger.error("Not valid certificate.", gse);
			return false;
		}
	}

	/*
	 * X509 Certificate path utility routines
	 */
	@SuppressWarnings("unchecked")
	public static List<X509Certificate> getCertificatePath(List<X509Certificate> chain) throws GeneralSecurityException {
		// just save the extra processing involved when there are only one certificate
		if (chain.size() == 0) {
			logger.error("Invalid certificate chain.");
			throw new GeneralSecurityException("Invalid certificate chain");
		}
		// Empty input throws above. A single certificate is returned as given, without building a
		// CertPath.
		if (chain.size() == 1) return chain;
		CertificateFactory cFac;
		cFac = CertificateFactory.getInstance("X.509");
		CertPath path = cFac.generateCertPath(chain);
		return (List<X509Certificate>) path.getCertificates();
	}

	/**
	 * True when every certificate passes. Broken links surface as IOException from
	 * getValidCertificatePath rather than as false.
	 */
	public static boolean isValidCertificatePath( List<X509Certificate> chain) throws IOException {
		List<X509Certificate> newChain = getValidCertificatePath(chain);
		int chainLength = chain.size();
		int validChainLength = newChain.size();
		logger.trace( "Certificate Path Validity: Valid={}, Original={}",
				validChainLength, chainLength);

		return (validChainLength == chainLength);
	}

	/**
	 * Expects the chain ordered subject first, with each certificate followed by its issuer. At
	 * most one self-signed certificate is allowed. A broken link or bad date throws IOException
	 * instead of returning a shorter list. Null or empty input returns an empty list.
	 */
	public static List<X509Certificate> getValidCertificatePath(List<X509Certificate> chain) throws IOException {
		List<X509Certificate> result = new ArrayList<X509Certificate>();
		if (null == chain || chain.size() == 0) {
			logger.error("Certificate chain size is zero");
			return result;
		}

		if ( chain.size() == 1 ) {
			// just save the extra processing involved when there are only one certificate
			X509Certificate cert = chain.get(0);
			// A lone certificate that is self-signed and inside its validity dates is returned
			// directly. Any other lone certificate falls through to the general path below.
			if( isSelfSigned(cert) && isValidCertificate(cert, null) ) {
				// self signed certificate with valid signature 
				result.add(cert);
				return result;
			}
		}

		try {
			CertificateFactory fact = CertificateFactory.getInstance("X.509");
			
			List<X509Certificate> certChain = new ArrayList<X509Certificate>();
			Iterator<X509Certificate> iter = chain.iterator();
			X509Certificate anchorCert = null;
			
			while( iter.hasNext() ) {
				X509Certificate cert = iter.next();
				// Self-signed means subject equals issuer. A second such certificate aborts the
				// whole check.
				if( isSelfSigned(cert) ) {
					if( anchorCert != null ) {
						// can't have more than one self signed certificate in a certificate chain
						throw new GeneralSecurityException("More than one anchor root certificate in the chain");
					}
					anchorCert = cert;
				}
				certChain.add(cert);
			}
			
			CertPath certPath = fact.generateCertPath(certChain);
			Iterator<? extends Certificate> vIter = certPath.getCertificates().iterator();
			X509Certificate subjCert = null;
			X509Certificate issuCert = null;
			
			if ( vIter.hasNext() ) {
				issuCert = (X509Certificate)vIter.next();
			}
			
			// Walks the path in pairs. For [leaf, intermediate, root], the leaf is verified with
			// the intermediate's public key and the intermediate with the root's. The last entry
			// is checked only for its validity dates.
			while( issuCert != null ) {
				subjCert = issuCert;
				if( vIter.hasNext() ) {
					issuCert = (X509Certificate)vIter.next();
				} else {
					issuCert = null;	// points to end
				}
				
				PublicKey puKey = null;
				if( issuCert != null ) {
					// normally intermediate certificate for valid cases (not root CA cert),
					// is always issued and signed by certificate with valid signature
					puKey = issuCert.getPublicKey();
				}
				
				if( !isValidCertificate(subjCert, puKey)) {
					throw new GeneralSecurityException("Chain link not valid: \n-----subject certificate-----\n" + subjCert.toString() 
										+ "\n-----issuer certificate-----\n" + String.valueOf(issuCert));
				}
				result.add(subjCert);	
			}
			return result;
			
		} catch ( GeneralSecurityException gse ) {
			logger.error("Certificate path validation failed.", gse);
			throw new IOException(gse.getMessage());
		}
	}

	/*
	 * X509 Certificate I/O routines
	 */
	public static void writeCertificates( List<X509Certificate> certs, String filename ) throws IOException {
		// use JcaPEMWriter object to write BouncyCastle object file
		JcaPEMWriter writer = getWriter(filename);
		try {
			writeCertificates(certs, writer);
		} finally {
			// close JcaPEMWriter
			try { writer.close(); } catch (IOException e) { /* ignoring */ }
		}
	}

	public static void writeCertificates( List<X509Certificate> certs, JcaPEMWriter writer ) throws IOException {
		// An empty list ends in IOException here. Certificates are written in the order
		// getCertificatePath returns them.
		try {
			// order certificates in sign-order
			certs = getCertificatePath(certs); 
		} catch (GeneralSecurityException e) {
			logger.error("Ordering certificates in sign-order failed.", e);
			throw new IOException("Ordering certificates in sign-order failed: " + e.getMessage());
		}

		for( X509Certificate cert : certs ) {
			writer.writeObject(cert);
		}
	}

	public static List<X509Certificate> readCertificates(byte[] bytes) throws IOException {
		// use PEMParser object to read BouncyCastle object file
		PEMParser reader = getReader(bytes);
		try {
			return readCertificates(reader);
		} finally {
			// close PEMParser
			try { reader.close(); } catch (IOException e) { /* ignoring */ }
		}
	}
	
	public static List<X509Certificate> readCertificates(String filename) throws IOException {
		// use PEMParser object to read BouncyCastle object file
		PEMParser reader = getReader(filename);
		try {
			return readCertificates(reader);
		} finally {
			// close PEMParser
			try { reader.close(); } catch (IOException e) { /* ignoring */ }
		}
	}

	/**
	 * Reads PEM certificates until the input is exhausted. Empty input yields an empty list, and a
	 * non-certificate PEM object throws ClassCastException.
	 */
	public static List<X509Certificate> readCertificates(PEMParser reader) throws IOException {

		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		X509Certificate cert;

		// create converter for converting PEM certificate object into X509 certificate
		JcaX509CertificateConverter certconv = new JcaX509CertificateConverter().setProvider("BC");
		X509CertificateHolder x509CertificateHolder = null;

		try {
			while( (x509CertificateHolder = (X509CertificateHolder) reader.readObject()) != null ) {

				if ( null == (cert = certconv.getCertificate(x509CertificateHolder)) )
					break;

				x509CertificateHolder = null;
				certs.add(cert);
			}
		} catch (CertificateException e) {
			logger.error("Certificate converter could not produce certificate from Holder : ", e);
			throw new IOException(e.getMessage());
		}
		return certs;
	}
	
	/*
	 * Misc Routines
	 */
	public static HashMap<String, String> loadX500Principal(X500Principal principal) {
		return loadX500Principal(principal.getName());
	}
	
	/**
	 * Splits on commas, then splits each part at its first "=", so values may contain "=". Parts
	 * without "=" are skipped, and a repeated key keeps its last value. For example, "CN=web01,
	 * O=Org" gives {CN=web01, O=Org}.
	 */
	public static HashMap<String, String> loadX500Principal(String principal) {
		HashMap<String, String> map = new HashMap<String, String>();
		String[] attrs = principal.split(",");
		for( String attr : attrs) {
			attr = attr.trim();
			if( -1 != attr.indexOf('=')) {
				String[] mVal = attr.split("=", 2);
				if (mVal.length == 2) {
					map.put(mVal[0], mVal[1]); 
				}
			}
		}
        return map;
	}
	
	public static PublicKey getPublicKeyFromPrivateKey(PrivateKey key) throws IOException {
		// Only CRT keys carry the public exponent needed to rebuild the public key with the
		// modulus. Other key types throw IOException.
		if (!(key instanceof RSAPrivateCrtKey)) {
			logger.error("Invalid RSA private key.");
			throw new IOException("Invalid RSA private key");
		}
		
		try {
			RSAPrivateCrtKey pKey = (RSAPrivateCrtKey)key;
			KeyFactory kFact = KeyFactory.getInstance(KEY_ALGO);
			return kFact.generatePublic(new RSAPublicKeySpec(pKey.getModulus(), pKey.getPublicExponent()));
		} catch (GeneralSecurityException gse) {
			logger.error("Unable to generate public key from specified private key.",  gse);
			throw new IOException("Could not generate public key from specified private key: " + gse.getMessage());
		} 
	}

	/**
	 * Returns the value of the first part starting with "CN", e.g. "CN=web01, O=Org" gives
	 * "web01". Without such a part, the whole DN is returned trimmed.
	 */
	public static String parseCN(String DN){
		String CN = DN;
		String[] items = DN.split(",");
		for(String item: items){
			if(item.trim().startsWith("CN")){
				CN = item.split("=")[1];
				break;
			}
		}
		return CN.trim();
	}

}
