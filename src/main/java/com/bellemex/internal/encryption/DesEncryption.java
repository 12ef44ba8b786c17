/*
 * Encrypts strings to uppercase hex text and decrypts that hex back to strings, using a DES key
 * derived from a caller-supplied string. The constructor builds the SecretKey and one Cipher, and
 * both directions reuse them. Encryption runs encrypt → process → toHex, and decryption runs
 * fromHex → process → a UTF-8 string. When process fails it returns null, which becomes "" from
 * encrypt and null from decrypt.
 */
package com.bellemex.internal.encryption;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * An utility class for encrypting/decrypting data using DES encryption.
 *
 */
public class DesEncryption {

    private static final String KEY_ENCRYPTION_SCHEME = "DES";
    private static final String CIPHER_ENCRYPTION_SCHEME = "DES/ECB/PKCS5Padding";

    /**
     * Indexed by a 4-bit value from 0 to 15, so each byte becomes exactly two uppercase hex
     * digits.
     */
    private static final String HEX = "0123456789ABCDEF";

	private SecretKey mySecretKey;
	private Cipher myCipher;

	/**
	 * Initializes the DesEncryption object.
	 *
	 * @param theEncryptionKey
	 *            must be at least 8 bytes long in UTF-8.
	 * @throws IllegalArgumentException
	 *             if the key is shorter than 8 bytes.
	 */
	public DesEncryption(String theEncryptionKey) {
		try {
			// DESKeySpec reads only the first 8 bytes of the UTF-8 key, so keys that agree in
			// those bytes give the same key; fewer than 8 bytes raises InvalidKeyException.
			DESKeySpec dks = new DESKeySpec(
					theEncryptionKey.getBytes("UTF-8"));
			SecretKeyFactory skf = SecretKeyFactory
					.getInstance(KEY_ENCRYPTION_SCHEME);
			mySecretKey = skf.generateSecret(dks);
			// One Cipher serves both modes, because process re-initializes it before every use.
			myCipher = Cipher.getInstance(CIPHER_ENCRYPTION_SCHEME);
		} catch (InvalidKeyException e) {
			// A key shorter than 8 bytes reaches the caller as an unchecked exception instead of a
			// checked one.
			throw new IllegalArgumentException("Invalid key supplied", e);
		} catch (UnsupportedEncodingException e) {
		} catch (InvalidKeySpecException e) {
		} catch (NoSuchPaddingException e) {
		} catch (NoSuchAlgorithmException e) {
		}
	}

	/**
	 * Translates the input hex string to an array of bytes.
	 *
	 * @param theAsciiBytes
	 *            the hex string.
	 * @return the bytes
	 */
	protected static byte[] fromHex(String theAsciiBytes) {
		// Crash explicitly on NPE if theAsciiBytes == null
		final int len = theAsciiBytes.length() / 2;
		// With an odd-length input the last character is dropped: "ABC" gives len 1, and only "AB"
		// is read.
		byte[] result = new byte[len];
		for (int i = 0; i < len; i++) {
			final String byteVal = theAsciiBytes.substring(2 * i, 2 * i + 2);
			// Each pair parses to 0 to 255, and byteValue narrows it into a signed byte, so "FF"
			// gives 255 and then -1; a non-hex pair throws NumberFormatException.
			result[i] = Integer.valueOf(byteVal, 16).byteValue();
		}
		return result;
	}

	/**
	 * Translates the input byte array to a hex string.
	 */
	protected static String toHex(byte[] theBytes) {
		if (theBytes == null) {
			return "";
		} else {
			StringBuffer result = new StringBuffer(2 * theBytes.length);
			for (int i = 0; i < theBytes.length; i++) {
				byte each = theBytes[i];
				// The shift sign-extends negative bytes, and the mask keeps only the high nibble:
				// byte -1 (0xFF) >> 4 is -1, & 0x0f is 15, giving 'F'.
				result.append(HEX.charAt((each >> 4) & 0x0f));
				result.append(HEX.charAt(each & 0x0f));
			}
			return result.toString();
		}
	}

	/**
	 * Encodes the string.
	 */
	public String encrypt(String theClearText) {
		// getBytes() with no argument uses the platform default charset.
		byte[] b = process(Cipher.ENCRYPT_MODE, theClearText.getBytes());
		return toHex(b);
	}

	/**
	 * Decodes the string.
	 */
	public String decrypt(String theEncrypted) {
		// The hex must decode to a multiple of 8 bytes (16 hex digits per DES block), or doFinal
		// fails and process returns null.
		byte[] enc = fromHex(theEncrypted);
		byte[] result = process(Cipher.DECRYPT_MODE, enc);
		try {
			return result == null ? null : new String(result, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	private byte[] process(int theMode, byte[] theValue) {

		try {
			// Re-initializing before each doFinal puts the shared cipher in the requested mode and
			// clears any earlier state.
			myCipher.init(theMode, mySecretKey);
			// On encrypt, PKCS5 padding rounds up to the next 8-byte block, so 5 bytes give 8 and
			// 8 bytes give 16; on decrypt, the padding is stripped.
			byte[] encrypted = myCipher.doFinal(theValue);
			return encrypted;
		} catch (BadPaddingException e) {
		} catch (IllegalBlockSizeException e) {
		} catch (Exception e) {
		}
		return null;
	}
}
