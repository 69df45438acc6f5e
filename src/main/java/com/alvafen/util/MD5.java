package com.alvafen.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * MD5 checksums of files.
 */
public class MD5 {

    /**
     * True when the file's MD5 equals the given hex checksum (case does not matter). A file that
     * cannot be read does not match.
     */
    public static boolean checkMD5(String md5, File file) {
        String calculated = calculateMD5(file);
        return calculated != null && md5 != null && calculated.equalsIgnoreCase(md5);
    }

    /**
     * The file's MD5 as 32 lower-case hex digits, or null when it cannot be read.
     */
    private static String calculateMD5(File file) {
        try (InputStream input = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            return String.format(Locale.US, "%032x", new BigInteger(1, digest.digest()));
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }
}
