/*
 * Ciphertext is the Base64 of a 12-byte random IV followed by the GCM output, which is the
 * encrypted bytes plus a 16-byte tag; decrypt splits the decoded bytes at the same offset. Every
 * call goes through key(), which rereads the key file, so the key follows the current config
 * folder. Because key() is synchronized, two threads making their first call in one JVM do not
 * both generate a key.
 */
package com.esri.arcgis.portal.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES-GCM encryption of text with one key per machine, made on first use and kept in the config folder. */
public class Cryptographer {

    public static final String KEY_FILE = "crypto.key";
    private static final String CIPHER = "AES/GCM/NoPadding";
    /**
     * decrypt reads exactly this many leading bytes as the IV, so changing this value makes
     * existing ciphertexts unreadable.
     */
    private static final int IV_BYTES = 12;
    /**
     * GCM appends a 16-byte tag, so a 5-byte UTF-8 text becomes 12 + 5 + 16 = 33 bytes, which is
     * 44 Base64 characters.
     */
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    public String encrypt(String text) throws UnsupportedEncodingException {
        try {
            byte[] iv = new byte[IV_BYTES];
            // A fresh random IV on every call is why two encryptions of the same text differ.
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
        } catch (GeneralSecurityException e) {
            // Security failures are rethrown unchecked here, including a key file whose bytes are
            // not a valid AES key length, which makes init fail.
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    /** Throws when the text was not made by encrypt with this machine's key. */
    public String decrypt(String text) throws Exception {
        byte[] all = Base64.getDecoder().decode(text);
        Cipher cipher = Cipher.getInstance(CIPHER);
        // The IV is taken from the first IV_BYTES of the decoded bytes, and the rest (ciphertext
        // and tag) goes to doFinal. doFinal throws AEADBadTagException when the tag does not match
        // the key.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, all, 0, IV_BYTES));
        return new String(cipher.doFinal(all, IV_BYTES, all.length - IV_BYTES), StandardCharsets.UTF_8);
    }

    // Reads the key file, making it (readable by the owner only, where supported) when it is absent.
    private static synchronized SecretKey key() throws GeneralSecurityException {
        // The path is rebuilt on each call, so it follows portal.home as it is at that moment.
        Path file = Paths.get(PathFinder.getConfigDir() + File.separator + KEY_FILE);
        try {
            if (!Files.exists(file)) {
                KeyGenerator gen = KeyGenerator.getInstance("AES");
                gen.init(256, RANDOM);
                Files.createDirectories(file.getParent());
                // Without POSIX support, writeString below creates the file with the file system's
                // default permissions.
                if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
                    Files.createFile(file, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
                }
                // On POSIX the file was just created, and writeString's default options truncate
                // and write it while keeping the rw------- mode.
                Files.writeString(file, Base64.getEncoder().encodeToString(gen.generateKey().getEncoded()));
            }
            // The file holds the Base64 of the 256-bit key. trim tolerates surrounding whitespace
            // such as a trailing newline.
            return new SecretKeySpec(Base64.getDecoder().decode(Files.readString(file).trim()), "AES");
        } catch (IOException e) {
            // I/O failures while making or reading the key escape unchecked, so they bypass
            // encrypt's GeneralSecurityException catch.
            throw new UncheckedIOException(e);
        }
    }
}
