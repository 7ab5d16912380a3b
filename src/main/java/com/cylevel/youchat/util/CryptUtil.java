/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, taking the key and IV as
 * strings and passing ciphertext as Base64 without line breaks; it also offers an MD5 hex digest.
 * encrypt and decrypt both go through crypt, which copies the key and IV bytes into fixed 32- and
 * 16-byte buffers held by the instance and reuses one Cipher, so each instance carries state
 * between calls.
 */
package com.cylevel.youchat.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptUtil  {

	Cipher cipher;
	/**
	 * Key and IV bytes are copied over these buffers rather than into fresh ones. Bytes past a
	 * shorter key or IV keep what the previous call left there, or zeros on the first call.
	 */
	byte[] keyBytes;
	byte[] ivBytes;
	
	public CryptUtil() throws NoSuchAlgorithmException, NoSuchPaddingException {
		cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		keyBytes = new byte[32];
		ivBytes = new byte[16];
	}
	
	public static final String md5Hex(String text) {
    	try {
    		MessageDigest md5 = MessageDigest.getInstance("MD5");
    		md5.update(text.getBytes());
    		
    		byte[] messageDigest = md5.digest();
    		StringBuilder hexString = new StringBuilder();
    		for(byte b: messageDigest) {
    			String h = Integer.toHexString(0xFF & b);
    			// Pads each byte to two hex digits: 0x0A gives "a" and becomes "0a", so a digest
    			// is 32 characters.
    			while (h.length() < 2)
    				h = "0" + h;
    			hexString.append(h);
    		}
    		
    		return hexString.toString();
    		
    	} catch(NoSuchAlgorithmException e) {
    		e.printStackTrace();
    	}
    	// Reached only when MD5 is unavailable, so callers get an empty string instead of an
    	// exception.
    	return "";
    }
	
	private static enum EncryptMode {
		ENCRYPT,DECRYPT
	}
	
	private String crypt(String textData, String textKey, EncryptMode encryptMode, String iv)
			throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		
		String resultString = "";
		
		int length = textKey.getBytes("UTF-8").length;
		// Longer keys are cut to 32 bytes, so a 40-byte key uses its first 32; longer IVs likewise
		// keep their first 16 bytes.
		if (textKey.getBytes("UTF-8").length > keyBytes.length)
			length = keyBytes.length;
		
		int ivlength = iv.getBytes("UTF-8").length;
		if (iv.getBytes("UTF-8").length > ivBytes.length)
			ivlength = ivBytes.length;
		
		System.arraycopy(textKey.getBytes("UTF-8"), 0, keyBytes, 0, length);
		System.arraycopy(iv.getBytes("UTF-8"), 0, ivBytes, 0, ivlength);
		SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
		IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
		if(encryptMode.equals(EncryptMode.ENCRYPT))
		{
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
			byte[] plainTextBytes = textData.getBytes("UTF-8");
			byte[] buf = cipher.doFinal(plainTextBytes);
			resultString = Base64.encodeToString(buf, Base64.NO_WRAP);
			
			
		}	if(encryptMode.equals(EncryptMode.DECRYPT))
		{
			cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
			
			// The input must be the Base64 of the ciphertext. The plaintext is rebuilt with the
			// platform default charset, while encryption encodes it as UTF-8.
			byte[] base64Bytes = Base64.decode(textData.getBytes(), Base64.NO_WRAP);
			byte[] plainTextBytes = cipher.doFinal(base64Bytes);
			resultString = new String(plainTextBytes);
			
		}
		return resultString;
	}
	
	public	String decrypt(String textData, String key, String iv) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		return crypt(textData, key, EncryptMode.DECRYPT, iv);
	}
	
	public String encrypt(String textData, String key, String iv) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		return crypt(textData, key, EncryptMode.ENCRYPT, iv);
	}
}
