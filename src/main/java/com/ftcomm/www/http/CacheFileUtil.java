package com.ftcomm.www.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Where downloaded ad files are kept: one file per URL, named by the URL's MD5.
 */
public class CacheFileUtil {
    public static File getCacheFile(String dir, String fileName) {
        File folder = new File(dir);
        folder.mkdirs();
        return new File(folder, fileName);
    }

    /**
     * Writes a cache file under a temporary name, then renames it, so that a reader never finds a
     * half-written file.
     */
    public static void saveCacheFile(File file, byte[] data) throws IOException {
        File temp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(data);
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("could not rename " + temp + " to " + file);
        }
    }

    public static String getCacheFileNameFromUrl(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(url.hashCode());
        }
    }
}
