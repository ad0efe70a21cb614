package com.misarel.poseidon;

import static org.junit.Assert.*;

import com.misarel.BubbleTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

@RunWith(BubbleTestRunner.class)
public class ZipExtractorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsAndExtractsTheEntriesOfAZip() throws Exception {
        File zip = tmp.newFile("app.apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[] {"assets/apkversion", "lib/x86/libhellolua.so"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(("data of " + name).getBytes(StandardCharsets.UTF_8));
            }
        }

        ZipExtractor ze = new ZipExtractor(zip.getPath());
        assertTrue(ze.exists("assets/apkversion"));
        assertFalse(ze.exists("lib/armeabi/libhellolua.so"));
        assertEquals("lib/x86/libhellolua.so", Collections.list(ze.entries()).get(1).getName());
        assertEquals("data of assets/apkversion", ze.extractFileToString("assets/apkversion"));

        File target = new File(tmp.getRoot(), "external_lib/sub/libhellolua.so");
        ze.extractFile("lib/x86/libhellolua.so", target.getPath());
        assertEquals("data of lib/x86/libhellolua.so", FileUtils.readFileToString(target));
        try {
            ze.extractFile("lib/armeabi/libhellolua.so", target.getPath());
            fail();
        } catch (FileNotFoundException expected) {
        }
        ze.close();
    }
}
