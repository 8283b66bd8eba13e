/*
 * Checks a file against an expected hash by streaming it through an MD5 digest and comparing the
 * lowercase hex result. Every error path returns false, so a caller cannot tell a missing file or
 * a read error from a mismatch.
 */
package com.ixlaza.sisyphus_service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;

final class Helper {
    public static boolean checkHash(File file, String expectedHash) {
        MessageDigest digest = null;
        try {
            // A missing MD5 provider counts as a mismatch, not an exception.
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return false;
        }

        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        byte[] buffer = new byte[1024];
        // try-with-resources closes the DigestInputStream, and with it the underlying file stream,
        // after the read loop or an IOException.
        try (DigestInputStream dis = new DigestInputStream(fileInputStream, digest)) {
            // Each read updates the digest; the buffer's contents are not used.
            while (dis.read(buffer) != -1) {
                // read stream and update digest
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        byte[] hash = digest.digest();
        String actualHash = byteArray2Hex(hash);

        // Case-sensitive: the expected hash must be 32 lowercase hex characters, and a null
        // expected hash gives false.
        return actualHash.equals(expectedHash);
    }

    /**
     * Two hex digits per byte: 0x0a gives 0a, and a negative byte such as -1 gives ff, because
     * Formatter prints a negative byte as its unsigned value.
     */
    private static String byteArray2Hex(byte[] bytes) {
        Formatter formatter = new Formatter();
        for (byte b : bytes) {
            formatter.format("%02x", b);
        }
        return formatter.toString();
    }
}
