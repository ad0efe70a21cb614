package com.misarel.poseidon;

import java.io.File;
import java.io.IOException;

/**
 * UTF-8 text files and copies, handed on to commons-io.
 */
public class FileUtils {
    public static String readFileToString(File file) throws IOException {
        return org.apache.commons.io.FileUtils.readFileToString(file, "UTF-8");
    }

    /**
     * Replaces the file's content, making its folders when missing.
     */
    public static void writeStringToFile(File file, String data) throws IOException {
        org.apache.commons.io.FileUtils.writeStringToFile(file, data, "UTF-8");
    }

    /**
     * Returns false when the source is missing or the copy fails.
     */
    public static boolean copyFile(String source, String target) {
        try {
            org.apache.commons.io.FileUtils.copyFile(new File(source), new File(target));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
