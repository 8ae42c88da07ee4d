/*
 * Describes the version-1 ActiveObjects table of security settings. Each row holds an algorithm
 * key, public and private key bytes, a username, a password, a cipher transformation, a charset
 * and a key size. The constants hold the column names that ActiveObjects derives from the getter
 * names, so code that builds field maps can refer to them.
 */
package com.soldara.jiraxporter.ao.upgrade.v1;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;

/**
 * Preload makes ActiveObjects fetch every column when a row is loaded, so later getter calls don't
 * query the database again.
 */
@Preload
public interface XporterSecurity extends Entity {

	static final String COLUMN_ALGORITHM_NAME = "ALGORITHM_KEY";
	static final String COLUMN_PUBLIC_KEY_VALUE = "PUBLIC_VALUE";
	static final String COLUMN_PRIVATE_KEY_VALUE = "PRIVATE_VALUE";
	static final String COLUMN_USERNAME_KEY_VALUE = "USERNAME_VALUE";
	static final String COLUMN_PASSWORD_KEY_VALUE = "PASSWORD_VALUE";
	static final String COLUMN_CIPHERTRANS_KEY_VALUE = "CIPHERTRANS_VALUE";
	static final String COLUMN_CHARSET_KEY_VALUE = "CHARSET_VALUE";
	static final String COLUMN_KEYSIZE_KEY_VALUE = "KEYSIZE_VALUE";

	/**
	 * NotNull makes ALGORITHM_KEY a non-nullable column, so a row cannot be created without an
	 * algorithm key.
	 */
	@NotNull
	public String getAlgorithmKey();

	public void setAlgorithmKey(String algorithmKey);

	public byte[] getPublicValue();

	public void setPublicValue(byte[] publicValue);

	public byte[] getPrivateValue();

	public void setPrivateValue(byte[] privateValue);

	public String getUsernameValue();

	public void setUsernameValue(String usernameValue);

	public String getPasswordValue();

	public void setPasswordValue(String passwordValue);

	public String getCiphertransValue();

	public void setCiphertransValue(String ciphertransValue);

	public String getCharsetValue();

	public void setCharsetValue(String charsetValue);
	
	/**
	 * Integer, unlike int, allows a row with no key size to hold null.
	 */
	public Integer getKeysizeValue();

	public void setKeysizeValue(Integer keysizeValue);
}
