/*
 * Active Objects entity for table XPORTER_SECBKP with the same accessors and column constants as
 * XporterSecurity, holding a second set of algorithm, key, credential and cipher values. The
 * algorithm and both key values are required.
 */
package com.soldara.jiraxporter.ao.entity;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("XPORTER_SECBKP")
public interface XporterSecurityBackup extends Entity {

	/**
	 * The constant names and values match XporterSecurity, so the same column names apply to both
	 * tables.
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
    
    @NotNull
    @StringLength(StringLength.UNLIMITED)
    String getPublicKeyValue();
    void setPublicKeyValue(String publicKey);
    
    @NotNull
    @StringLength(StringLength.UNLIMITED)
    String getPrivateKeyValue();
    void setPrivateKeyValue(String privateKey);
    
    /**
     * Username and password carry no StringLength here, so they keep the default bounded length; a
     * value that fits the unlimited XporterSecurity column may be too long to store here.
     */
    String getUsernameValue();
    void setUsernameValue(String publicKey);
    
    String getPasswordValue();
    void setPasswordValue(String privateKey);
    
    String getCiphertransValue();
    void setCiphertransValue(String ciphertrans);
    
    String getCharsetValue();
    void setCharsetValue(String charset);
    
    Integer getKeysizeValue();
    void setKeysizeValue(Integer keysize);
}
