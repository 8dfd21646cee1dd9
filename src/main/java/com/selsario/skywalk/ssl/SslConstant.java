/*
 * Holds named string constants for the SSL setup: file paths, store aliases, CA names and status
 * or warning messages, each read through its public value field. Only SYS_JAVA_HOME is computed,
 * from the nested ZebiEnv, which loads an environment file into a Properties set once when the
 * class initializes.
 */
package com.selsario.skywalk.ssl;

import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum SslConstant {

	/**
	 * Keep this before SYS_JAVA_HOME: constants are built in declaration order, and building
	 * SYS_JAVA_HOME loads ZebiEnv, whose static block reads this value.
	 */
	ZEBI_ENV_FILE("/etc/zebi/env.sh"),
	ZEBI_SSL_DIR("/etc/zebi/ssl"),
	/**
	 * File-name values begin with a slash, so joining one to a directory value such as
	 * ZEBI_SSL_DIR needs no separator.
	 */
	ZEBI_CACRT_FILE("/zbca.crt"),
	ZEBI_CAKEY_FILE("/zbca.key"),
	ZEBI_INTER_CACRT_FILE("/zbcaInt.crt"),
	ZEBI_INTER_CAKEY_FILE("/zbcaInt.key"),
	SSL_CRT_FILE("/zebi.crt"),
	SSL_CSR_FILE("/zebi.csr"),
	SSL_KEY_FILE("/zebi.key"),
	SSL_KEY_STORE("/tegilezebi.ks"),
	SSL_TRUST_STORE("/tegilezebi.ts"),
	SSL_EXT_TRUST_STORE("/exttegilezebi.ts"),
	SSL_STORE_PASS("<KEYSTORE_PASSWORD>"),
	SSL_CERT_ALIAS("selsario_zb_root"),
	SSL_KEY_ALIAS("selsario_zb_key"),
	SSL_CA_ALIAS("selsario_zb_ca"),
	SSL_JAVA_STORE("/lib/security/cacerts"),
	SSL_JAVA_STORE_PASS("changeit"),
	SYS_ZEBI_CERT_DOMAIN("zebi_cert_domain"),
	SELSARIO_CA("Acme Certification Authority - Zebi"),
	SELSARIO_INTERMEDIATE_CA("Acme Intermediate CA - Zebi"),
	SUCCESS("success"),
	ERR_CREATE_KEYSTORE("Unable to create keystore."),
	ERR_CREATE_CSR("Unable to create certificate signing request."),
	ERR_BUILD_KS_FILES("Unable to build keystore from files."),
	ERR_BUILD_TS_CACERTS("Building trust store from CA certs failed."),
	ERR_CLEAR_TS("Clearing trust store failed."),
	STATUS_OK("OK."),
	ERR_INVALID_CERT_CHAIN_FILE("Certificate chain from uploaded files is not valid."),
	ERR_INVALID_KEY_PAIR_FILE("Uploaded certificate and private key do not match."),
	ERR_INVALID_CSR_FILE("Invalid certificate signing request for current keystore."),
	/**
	 * Resolved once, at enum initialization; later edits to the environment file are not seen.
	 */
	SYS_JAVA_HOME(ZebiEnv.getEnvVar("JAVA_HOME", "/usr/java/jre")),
	INTELLICARE_CERT("/ic-data.vendor.example.crt"),
	INTELLICARE_ALIAS("intellicare"),
	WARNING_SELSARIO_SIGNED_CRT_WITHOUT_SHA256(	
			"Certificate is not SHA256 signed, please generate a new acme signed certificate."),
	WARNING_THRIDPARTY_SIGNED_CRT_WITHOUT_SHA256(	
			"Certificate is not SHA256 signed, please generate new CSR and get it signed.");


	public String value;
	SslConstant(String v) {
		this.value = v;
	}

	public static SslConstant[] getConstants() {
		return SslConstant.class.getEnumConstants();
	}

	public static class ZebiEnv {
		private static Properties zebiEnv = new Properties();
		private static Logger logger = LoggerFactory.getLogger(ZebiEnv.class);

		static {

			// Properties.load turns a line such as JAVA_HOME=/opt/jre into key JAVA_HOME; if the
			// file cannot be read, the set stays empty and each lookup returns its default.
			try (FileReader fr = new FileReader (ZEBI_ENV_FILE.value);){
				zebiEnv.load(fr);
			} catch(IOException e){
				logger.warn("Invalid Zebi Env: ", e);
			}

		}
		private static String getEnvVar(String var, String def) { return zebiEnv.getProperty(var, def);}
	}

}
