/*
 * Static helpers that hash a string to uppercase hex with SHA-1 or MD5, and that decrypt a
 * DES-encrypted string into raw bytes. The decrypt path passes the DesEncryption output to
 * IOUtils.getBytesFromHexString, so it relies on the decrypted text being a hex string.
 */
package com.bellemex.internal.util;

import com.bellemex.internal.encryption.DesEncryption;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class EncryptionUtil
{

    private EncryptionUtil()
    {

    }

    /**
     * Method to convert string to SHA1, irrespective of the encoded values.
     * 
     * @param inputToBeHashed
     * @return
     */
    public static String convertToSha1(String inputToBeHashed)
    {
        String sha1 = null;
        try {
            MessageDigest crypt = MessageDigest.getInstance("SHA-1");
            // The input is always encoded as UTF-8 here, and a null input throws a
            // NullPointerException before the try's catch types apply.
            byte[] byteData = inputToBeHashed.getBytes("UTF-8");

            crypt.update(byteData, 0, byteData.length);
            byteData = crypt.digest();
            StringBuilder hexString = new StringBuilder();
            // Each digest byte becomes two uppercase hex digits, so the 20-byte SHA-1 digest gives
            // a 40-character string. For example, byte -1 formats as "FF".
            for (byte aByteData : byteData) {
                hexString.append(String.format("%02X", aByteData));
            }
            sha1 = hexString.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
        }
        // Stays null when the algorithm or the encoding is unavailable.
        return sha1;
    }

    public static String convertToMd5(String input)
    {
        MessageDigest mDigest = null;
        try {
            mDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Exception need to be handled.
        }
        if (input == null) {
            return null;
        }
        // getBytes without a charset uses the platform default, so non-ASCII input is encoded
        // differently than in convertToSha1.
        byte[] inputBytes = input.getBytes();
        mDigest.update(inputBytes, 0, inputBytes.length);
        byte[] md5Data = mDigest.digest();
        StringBuilder mOutput = new StringBuilder();
        for (int i = 0; i < md5Data.length; i++) {
            // Masking with 0xFF maps the signed byte to 0..255. Values up to 0x0F get a leading
            // zero so every byte gives two digits; for example, 10 becomes "0a", which is
            // uppercased to "0A" at the end.
            int singleDigit = 0xFF & md5Data[i];
            if (singleDigit <= 0x0F) {
                mOutput.append("0");
            }
            mOutput.append(Integer.toHexString(singleDigit));
        }

        return mOutput.length() > 0 ? mOutput.toString().toUpperCase() : null;

    }

    public static byte[] decryptDESString(String inputToBeDecrypted, String cryptoKey)
    {
        // decrypting the ad encrypted code
        DesEncryption desEncyption = new DesEncryption(cryptoKey);
        String decrytedValue = desEncyption.decrypt(inputToBeDecrypted);
        // A blank decryption result gives null. An odd-length result also gives null, because
        // getBytesFromHexString rejects it.
        return StringUtils.isBlank(decrytedValue) ? null : IOUtils.getBytesFromHexString(decrytedValue);
    }
}
