package com.misarel.poseidon;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;

/**
 * The bundle helper: fetches the game's script bundle, a zip, from the CI server and unpacks it
 * into the Assets folder beside files/, the folder SplashActivity deploys the APK's bundle to.
 */
public class CIServiceHelper {
    private static final String TAG = "CIServiceHelper";
    private final Context context;
    private final String url;

    private CIServiceHelper(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    public static CIServiceHelper init(Context context, String url) {
        return new CIServiceHelper(context.getApplicationContext(), url);
    }

    /**
     * Fetches and unpacks on a thread of its own. A failed fetch is logged and unpacks nothing.
     */
    public void startService() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchBundle();
            }
        }, TAG).start();
    }

    private void fetchBundle() {
        File zip = new File(context.getCacheDir(), "ci_bundle.zip");
        String assetsDir = new File(context.getFilesDir().getParent(), "Assets").getPath();
        ZipExtractor ze = null;
        try {
            org.apache.commons.io.FileUtils.copyURLToFile(new URL(url), zip, 10000, 30000);
            ze = new ZipExtractor(zip.getPath());
            Enumeration<? extends ZipEntry> entries = ze.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!entry.isDirectory()) {
                    ze.extractFile(entry, assetsDir + "/" + entry.getName());
                }
            }
            LogUtils.log("CIServiceHelper::bundle from " + url + " unpacked into " + assetsDir);
        } catch (IOException e) {
            LogUtils.e("Unable to fetch the bundle from " + url, e);
        } finally {
            if (ze != null) {
                try {
                    ze.close();
                } catch (IOException e) {
                }
            }
            zip.delete();
        }
    }
}
