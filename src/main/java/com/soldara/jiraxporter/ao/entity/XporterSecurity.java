/*
 * Active Objects entity for table XPORTER_SECURITY. Each row holds an algorithm key, public and
 * private key values, a username value, a password value, a cipher transformation string, a
 * charset name and a key size. The algorithm and both key values are required; the rest may be
 * null.
 */
package com.soldara.jiraxporter.ao.entity;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("XPORTER_SECURITY")
public interface XporterSecurity extends Entity {

	/**
	 * Each constant spells an accessor's column; COLUMN_ALGORITHM_NAME holds ALGORITHM_KEY, which
	 * matches getAlgorithmKey.
	 */
	public static final String COLUMN_ALGORITHM_NAME = "ALGORITHM_KEY";
	public static final String COLUMN_PUBLIC_KEY_VALUE = "PUBLIC_KEY_VALUE";
	public static final String COLUMN_PRIVATE_KEY_VALUE = "PRIVATE_KEY_VALUE";
	public static final String COLUMN_USERNAME_KEY_VALUE = "USERNAME_VALUE";
	public static final String COLUMN_PASSWORD_KEY_VALUE = "PASSWORD_VALUE";
	public static final String COLUMN_CIPHERTRANS_KEY_VALUE = "CIPHERTRANS_VALUE";
	public static final String COLUMN_CHARSET_KEY_VALUE = "CHARSET_VALUE";
	public static final String COLUMN_KEYSIZE_KEY_VALUE = "KEYSIZE_VALUE";
	
    @NotNull
    String getAlgorithmKey();
    void setAlgorithmKey(String algorithmKey);
    
    /**
     * Key values are unlimited text so long encoded keys fit, and a row cannot be saved without
     * both.
     */
    @NotNull
    @StringLength(StringLength.UNLIMITED)
    String getPublicKeyValue();
    void setPublicKeyValue(String publicKey);
    
    @NotNull
    @StringLength(StringLength.UNLIMITED)
    String getPrivateKeyValue();
    void setPrivateKeyValue(String privateKey);
    
    /**
     * Username and password values are also unlimited text here, unlike the default-length columns
     * in XporterSecurityBackup.
     */
    @StringLength(StringLength.UNLIMITED)
    String getUsernameValue();
    void setUsernameValue(String publicKey);
    
    @StringLength(StringLength.UNLIMITED)
    String getPasswordValue();
    void setPasswordValue(String privateKey);
    
    /**
     * Cipher transformation, charset and key size are nullable, so a row may be saved without
     * them.
     */
    String getCiphertransValue();
    void setCiphertransValue(String ciphertrans);
    
    String getCharsetValue();
    void setCharsetValue(String charset);
    
    Integer getKeysizeValue();
    void setKeysizeValue(Integer keysize);
}
