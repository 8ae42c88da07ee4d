/*
 * Holds one shared RSA cipher and key pair that encrypt and decrypt short strings as Base64 text,
 * with the settings and keys persisted through the Xporter security AO service. getInstance builds
 * the shared instance on first use: it restores settings and keys from the first stored security
 * entry, or generates a fresh key pair with the defaults and stores it. encrypt and decrypt reuse
 * the one Cipher object and re-initialise it on each call. getBase64Authentication decrypts the
 * stored username and password and returns them as a Base64 "user:password" pair.
 */
package com.soldara.jiraxporter.security;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.soldara.jiraxporter.ao.entity.XporterSecurity;
import com.soldara.jiraxporter.component.StaticAccessor;

import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

public class AsymmetricCipherImpl implements AsymmetricCipher {

	private static final Logger LOGGER = Logger.getLogger(AsymmetricCipherImpl.class);
	
	/**
	 * Created lazily by getInstance and shared by all callers; initialize writes restored keys
	 * onto this object rather than onto the one it is called on.
	 */
	private static AsymmetricCipherImpl instance = null;
	
	private PublicKey publicKey;
	private PrivateKey privateKey;
	private Cipher cipher;
	private String cipherTransformation;
	private String algorithm;
	private String charset;
	private Integer keySize;

	/**
	 * Defaults used when no security entry is stored: RSA with PKCS#1 v1.5 padding, 2048-bit keys
	 * and UTF-8 text. With this padding a 2048-bit key encrypts at most 256 - 11 = 245 bytes per
	 * call.
	 */
	protected AsymmetricCipherImpl() {
		this.cipherTransformation = "RSA/ECB/PKCS1Padding";
		this.algorithm = "RSA";
		this.charset = "UTF8";
		this.keySize = 2048;
	}
	
	public static AsymmetricCipherImpl getInstance() {
		// The entries are read on every call, even after the instance exists, so an emptied table
		// is refilled from the keys held in memory.
		List<XporterSecurity> securityServiceEntries = StaticAccessor.getXporterSecurityAOService().getAll();
		if(instance == null) { 
			instance = new AsymmetricCipherImpl();
			if (!securityServiceEntries.isEmpty()) {
				// Only the first entry is used; any further entries are ignored.
				XporterSecurity xporterSecuritySetting = securityServiceEntries.get(0);
				instance.initialize(
						xporterSecuritySetting.getCiphertransValue(), 
						xporterSecuritySetting.getAlgorithmKey(), 
						xporterSecuritySetting.getCharsetValue(), 
						xporterSecuritySetting.getKeysizeValue(),
						xporterSecuritySetting.getPublicKeyValue(),
						xporterSecuritySetting.getPrivateKeyValue()
						);
				
			} else {
				// Passing null for both key strings makes initialize generate a new pair, which
				// createSecurityEntry then stores so that later starts restore the same keys.
				instance.initialize(
						instance.getCipherTransformation(),
						instance.getAlgorithm(),
						instance.charset,
						instance.getKeySize(),
						null,
						null
						);
				createSecurityEntry();
			}
			
		} else if (securityServiceEntries.isEmpty()) {
			createSecurityEntry();
        	
		}
		return instance;
	}
	/**
	 * Stores the current settings and the encoded bytes of both keys (X.509 form for the public
	 * key, PKCS#8 for the private key); it needs instance to already hold a key pair, since
	 * getEncoded is called on both keys.
	 */
	private static void createSecurityEntry() {
		StaticAccessor.getXporterSecurityAOService().create(
				instance.getAlgorithm(),
				instance.getPublicKey().getEncoded(),
				instance.getPrivateKey().getEncoded(),
				instance.getCipherTransformation(),
				instance.getCharset(),
				instance.getKeySize(),
				null,
				null);
	}

	/**
	 * Keys are generated only when both key strings are null; if either one is given, both are
	 * parsed as JSON arrays of byte values. On the three caught exceptions the error is logged at
	 * debug level and the method returns normally, so fields set before the failure keep their new
	 * values and later ones keep their old ones.
	 */
	public void initialize(String cipherTransformation, String algorithm, 
			String charset, Integer keySize, String pubKey, String privKey) {
		try {
			// Store the given cipher settings
			setCipherTransformation(cipherTransformation);
			setAlgorithm(algorithm);
			setCharset(charset);
			setKeySize(keySize);
			// Create the cipher and either generate a new key pair or restore the stored one
			cipher = Cipher.getInstance(cipherTransformation);
			KeyPairGenerator keygen = KeyPairGenerator.getInstance(algorithm);
			// The key size is applied to the generator even when stored keys are restored.
			keygen.initialize(keySize);
			if (null == pubKey && null == privKey){
				KeyPair keyPair = keygen.generateKeyPair();
				setPublicKey(keyPair.getPublic());
				setPrivateKey(keyPair.getPrivate());
			} else {
				Gson gson = new GsonBuilder().create();
				// Restored keys go onto the shared instance, not onto this object, so this branch
				// expects getInstance to have assigned instance first.
				instance.setKeys(
						KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(gson.fromJson(pubKey, byte[].class))),
						KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(gson.fromJson(privKey, byte[].class))));
			}
		} catch (NoSuchAlgorithmException e) {
			LOGGER.debug("NoSuchAlgorithmException", e);
		} catch (NoSuchPaddingException e) {
			LOGGER.debug("NoSuchPaddingException", e);
		} catch (InvalidKeySpecException e) {
			LOGGER.debug("InvalidKeySpecException", e);
		}
	}

	public static String encodeBASE64(byte[] bytes) {
		Base64 b64 = new Base64();
		return b64.encodeToString(bytes);
	}

	public static byte[] decodeBASE64(String text) throws Exception {
		Base64 b64 = new Base64();
		return b64.decode(text);
	}

	/**
	 * Synchronized because the shared Cipher keeps state between init and doFinal, and concurrent
	 * calls would interleave on it. With a 2048-bit key the ciphertext is 256 bytes, which Base64
	 * turns into 344 characters.
	 */
	@Override
	public synchronized String encrypt(String passwordPlainText) throws Exception {
		cipher.init(Cipher.ENCRYPT_MODE, getPublicKey());
		byte[] ciphertext = cipher.doFinal(passwordPlainText.getBytes(charset));
		return encodeBASE64(ciphertext);
	}

	@Override
	public synchronized String decrypt(String ciphertext) throws Exception {
		cipher.init(Cipher.DECRYPT_MODE, getPrivateKey());
		byte[] plaintext = cipher.doFinal(decodeBASE64(ciphertext));
		return new String(plaintext, charset);
	}

	public Cipher getCipher() {
		return cipher;
	}

	public String getCipherTransformation() {
		return cipherTransformation;
	}

	public void setCipherTransformation(String cipherTransformation) {
		this.cipherTransformation = cipherTransformation;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public Integer getKeySize() {
		return keySize;
	}

	public void setKeySize(Integer keySize) {
		this.keySize = keySize;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public PublicKey getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(PublicKey publicKey) {
		this.publicKey = publicKey;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(PrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	public void setKeys(PublicKey pub, PrivateKey priv) {
		setPublicKey(pub);
		setPrivateKey(priv);
	}


	/**
	 * Reads the encrypted username and password from the first stored entry, decrypts both and
	 * returns Base64 of "username:password". It returns an empty string when either stored value
	 * is empty and on any failure, including an empty entry list or null values.
	 */
	public String getBase64Authentication() {

		try {
			List<XporterSecurity> securityServiceEntries = StaticAccessor.getXporterSecurityAOService().getAll();
			String usernameValue = securityServiceEntries.get(0).getUsernameValue();
			String passwordValue = securityServiceEntries.get(0).getPasswordValue();
			
			if(usernameValue.isEmpty() || passwordValue.isEmpty())
				return "";
			return encodeBASE64((decrypt(usernameValue) + ":" + decrypt(passwordValue)).getBytes(charset));
		} catch (UnsupportedEncodingException e) {
			LOGGER.debug("UnsupportedEncodingException: ", e);
			return "";
		} catch (Exception e) {
			LOGGER.debug("Exception: ", e);
			return "";
		}

	}


}
