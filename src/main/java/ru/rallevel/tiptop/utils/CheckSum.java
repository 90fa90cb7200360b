/*
 * Hashes a string with SHA-1 and returns it as hex. Both checked exceptions are rethrown as
 * IllegalStateException, since every Java platform must provide this algorithm and charset.
 */
package ru.rallevel.tiptop.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CheckSum {

    // SHA-1 of the UTF-8 bytes of text, as 40 lower-case hex digits
    public static String getHashSHA1(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
            StringBuilder result = new StringBuilder();
            for (byte b : hash) {
                // b & 0xff turns a byte of -1 into 255, printed "ff", and %02x pads 10 to "0a".
                result.append(String.format("%02x", b & 0xff));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
