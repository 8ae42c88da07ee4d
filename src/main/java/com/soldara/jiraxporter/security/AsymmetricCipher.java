/*
 * Declares string encryption and decryption that may throw any checked exception.
 */
package com.soldara.jiraxporter.security;

public interface AsymmetricCipher {

	String encrypt(String plainText) throws Exception;
	String decrypt(String cipherText) throws Exception;
}
