/*
 * Opens one zip archive by path and serves its entries by name: an existence check, a listing, the
 * text of an entry as UTF-8, or a copy of an entry to a file on disk. Every read looks its entry
 * up in the single ZipFile that the constructor opens. That ZipFile stays open until close() is
 * called, so close() must come last.
 */
package com.misarel.poseidon;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads entries out of a zip file such as the app's own apk. Close it when done.
 */
public class ZipExtractor {
    private final ZipFile zipFile;

    public ZipExtractor(String path) throws IOException {
        zipFile = new ZipFile(path);
    }

    public boolean exists(String entryName) {
        return zipFile.getEntry(entryName) != null;
    }

    public Enumeration<? extends ZipEntry> entries() {
        return zipFile.entries();
    }

    public String extractFileToString(String entryName) throws IOException {
        // getEntry throws FileNotFoundException with the entry name when the entry is absent,
        // instead of passing null on.
        InputStream in = zipFile.getInputStream(getEntry(entryName));
        try {
            return IOUtils.toString(in, "UTF-8");
        } finally {
            // Closing in finally frees the entry stream even when reading or decoding fails.
            in.close();
        }
    }

    public void extractFile(String entryName, String targetPath) throws IOException {
        extractFile(getEntry(entryName), targetPath);
    }

    /**
     * Writes the entry to targetPath, replacing that file and making its folders when missing.
     */
    public void extractFile(ZipEntry entry, String targetPath) throws IOException {
        org.apache.commons.io.FileUtils.copyInputStreamToFile(zipFile.getInputStream(entry), new File(targetPath));
    }

    public void close() throws IOException {
        zipFile.close();
    }

    private ZipEntry getEntry(String entryName) throws FileNotFoundException {
        ZipEntry entry = zipFile.getEntry(entryName);
        if (entry == null)
            throw new FileNotFoundException(entryName);
        return entry;
    }
}
