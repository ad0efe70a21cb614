/*
 * Tests SplashActivity's startup work. It copies files from the installed APK's assets/Assets tree
 * into the assets folder and the config directory, records the bundle version, loads the external
 * library, then starts AndroidBubbleActivity and finishes. Helpers build a fake APK as a temporary
 * zip set as sourceDir, and pump the main looper until the next activity starts. Each test sets
 * StartupConfig statics and seeds files before building the splash, because its work begins at
 * setup. The static helpers are shared with AndroidBubbleActivityTest.
 */
package com.misarel.androidbubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;

import com.misarel.android.utils.MainActivityHolder;
import com.misarel.poseidon.FileUtils;
import com.misarel.poseidon.MetaInfo;
import com.tencent.stat.StatService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(com.misarel.BubbleTestRunner.class)
public class SplashActivityTest {
    /**
     * After a deploy, bundle_config_version holds this value. The thai test seeds it and then
     * expects existing assets to be left alone.
     */
    static final String BUNDLE_VERSION = "1.0.0";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The parent of the files directory, under which config/, cache/ and external_lib/ live.
     */
    static File dataDir() {
        return new File(MetaInfo.getFilesDir()).getParentFile();
    }

    static String read(File f) throws Exception {
        return FileUtils.readFileToString(f);
    }

    static void write(File f, String text) throws Exception {
        FileUtils.writeStringToFile(f, text);
    }

    /**
     * Searches every captured log message for the substring. String.valueOf keeps a null message
     * from throwing.
     */
    static boolean logged(String part) {
        return ShadowLog.getLogs().stream().anyMatch(item -> String.valueOf(item.msg).contains(part));
    }

    /** A zip of the given entries, in pairs of name and content. */
    static File zip(Object... entries) throws Exception {
        // Entries alternate between a name and its content, which is either a byte[] or a String
        // written as UTF-8. For example, zip("a", "x") gives one entry "a" holding "x". The temp
        // file is deleted when the JVM exits.
        File zip = File.createTempFile("bundle", ".zip");
        zip.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                Object data = entries[i + 1];
                out.write(data instanceof byte[] ? (byte[]) data : ((String) data).getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip;
    }

    /** Makes the installed APK a zip of the given entries. */
    static void installApk(Object... entries) throws Exception {
        // sourceDir is the APK path the splash reads its assets from.
        app().getApplicationInfo().sourceDir = zip(entries).getPath();
    }

    /** Runs the loopers until SplashActivity starts the next activity, and returns its intent. */
    static Intent runSplash(SplashActivity splash) throws Exception {
        // Up to 300 rounds, each advancing the main looper 100 ms and sleeping 10 ms of real time
        // so background threads can progress, which is about 30 looper seconds at most. peek
        // leaves the intent in place, and get at the end consumes it.
        for (int i = 0; i < 300 && shadowOf(app()).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(splash.isFinishing());
        return shadowOf(app()).getNextStartedActivity();
    }

    static SplashActivity splash() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    static File config(String name) {
        return new File(dataDir(), "config/" + name);
    }

    static File assets(String path) {
        return new File(SplashActivity.getAssetsFolder(), path);
    }

    @Test
    public void startRunsSplashThenTheGame() throws Exception {
        // The application's own startup already ran, so the DC URL comes from the string resource
        // and the install and first_open events are logged.
        assertEquals(app().getString(R.string.DcUrl), StartupConfig.getDcUrl());
        assertTrue(logged("DcSender::send install") && logged("first_open"));

        SplashActivity splash = splash();
        assertEquals(Color.WHITE, ((ColorDrawable) splash.findViewById(R.id.background).getBackground()).getColor());
        Intent game = runSplash(splash);
        assertEquals(BUNDLE_VERSION, read(assets("bundle_config_version")));
        assertTrue(MainActivityHolder.isExternalLibLoaded);
        assertEquals(AndroidBubbleActivity.class.getName(), game.getComponent().getClassName());

        AndroidBubbleActivity activity = Robolectric.buildActivity(AndroidBubbleActivity.class, game).setup().get();
        assertEquals(activity, MainActivityHolder.ACTIVITY);
        assertEquals(activity, com.tencent.cloudsdk.tsocket.GlobalContext.getContext());
        assertTrue(StatService.EVENTS.contains(Arrays.asList("onCreate", "")));
        assertTrue(logged("oppaymentClient init! platform : zh_CN"));
        // Finds the launcher-shortcut broadcast and requires the activity it targets to be
        // exported.
        Intent shortcut = shadowOf(app()).getBroadcastIntents().stream()
                .filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).findFirst().get();
        ComponentName target = shortcut.<Intent>getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT).getComponent();
        assertTrue(app().getPackageManager().getActivityInfo(target, 0).exported);

        // With logs cleared, running onCreate again must not log first_open a second time.
        ShadowLog.clear();
        app().onCreate();
        assertFalse(logged("first_open"));
    }

    @Test
    public void thaiLogoAnimatesForItsFramesThenSwitchesWithoutDeploy() throws Exception {
        // The th_TH platform makes the splash show the animated logo.
        StartupConfig.platformForSharePayment = "th_TH";
        // A version file equal to BUNDLE_VERSION means no asset deploy, so old.lua must survive.
        write(assets("bundle_config_version"), BUNDLE_VERSION);
        write(assets("old.lua"), "kept");
        // An existing config file must not be overwritten by the APK's copy, which holds "apk".
        write(config("user.state"), "mine");
        installApk("assets/Assets/config/user.state", "apk", "assets/Assets/config/login.offline", "offline");
        Intent intent = new Intent(app(), SplashActivity.class).putExtra("msg", "hi").putExtra("id", "7");
        // Taken before setup so the delays below are measured from creation.
        long created = SystemClock.uptimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        AnimationDrawable logo = (AnimationDrawable) ((ImageView) splash.findViewById(R.id.heLogo)).getDrawable();
        assertTrue(logo.isRunning());

        // Idling until 299 ms after creation leaves login.offline uncopied, and 1 ms more copies
        // it. Config copying therefore happens at 300 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(created + 299 - SystemClock.uptimeMillis()));
        assertFalse(config("login.offline").exists());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("offline", read(config("login.offline")));
        assertEquals("mine", read(config("user.state")));
        assertTrue(logged("dc(89)"));
        // 300 + 1999 = 2299 ms passes with no activity started, and the game starts at 2300 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertNull(shadowOf(app()).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertNotNull(shadowOf(app()).getNextStartedActivity());
        assertEquals("kept", read(assets("old.lua")));
    }

    @Test
    public void fullBundleDeploysTheMatchingResolution() throws Exception {
        // fits names a folder exactly at the device height and larger one pixel above. Only the
        // fits folder is expected, flattened into resource/.
        int height = MetaInfo.getResolutionHeight();
        String fits = height + ".1", larger = (height + 1) + ".2";
        // An older version forces a full deploy. Scripts are replaced (old.lua goes), feed/ is
        // kept, and the state seeded under cache/ is expected at config/user.state.
        write(assets("bundle_config_version"), "0.9");
        write(assets("feed/f.json"), "feed");
        write(assets("scripts/old.lua"), "old");
        write(new File(dataDir(), "cache/user.state"), "state");
        installApk("assets/Assets/resource/main_config.xml", "<c resolutions=\"" + fits + ", " + larger + "\"/>",
                "assets/Assets/resource/" + fits + "/a.png", "fits",
                "assets/Assets/resource/" + larger + "/a.png", "larger",
                "assets/Assets/scripts/main.lua", "main",
                "assets/Assets/config/install.offline", "offline");
        runSplash(splash());
        assertEquals("fits", read(assets("resource/a.png")));
        assertFalse(assets("resource/" + larger).exists());
        assertEquals("main", read(assets("scripts/main.lua")));
        assertFalse(assets("scripts/old.lua").exists());
        assertEquals("feed", read(assets("feed/f.json")));
        assertEquals("state", read(config("user.state")));
        assertEquals("offline", read(config("install.offline")));
        assertEquals(BUNDLE_VERSION, read(assets("bundle_config_version")));
    }

    @Test
    public void miniBundleSkipsResolutionsAndBadMainConfigDeploysNothing() throws Exception {
        // With no main_config.xml, resource folders are skipped but scripts are still deployed.
        installApk("assets/Assets/resource/640.960/a.png", "res", "assets/Assets/scripts/main.lua", "main");
        runSplash(splash());
        assertFalse(assets("resource/a.png").exists());
        assertEquals("main", read(assets("scripts/main.lua")));

        // Deleting the version file forces another deploy attempt. Because main_config.xml has no
        // resolutions attribute, nothing changes and no version file is written.
        assets("bundle_config_version").delete();
        installApk("assets/Assets/resource/main_config.xml", "<c/>", "assets/Assets/scripts/main.lua", "new");
        runSplash(splash());
        assertEquals("main", read(assets("scripts/main.lua")));
        assertFalse(assets("bundle_config_version").exists());
    }

    @Test
    public void externalLoaderExtractsTheApksEngineLibraryWhenApkVersionChanges() throws Exception {
        // With the loader enabled, a stale copy and apkversion "0" lead the splash to extract
        // libhellolua.so again. Afterwards the extracted file matches the library at the first
        // java.library.path entry in size, and apkversion becomes "1".
        StartupConfig.externalLibLoaderEnabled = true;
        write(assets("bundle_config_version"), BUNDLE_VERSION);
        File lib = new File(System.getProperty("java.library.path").split(File.pathSeparator)[0], "libhellolua.so");
        File extracted = new File(dataDir(), "external_lib/libhellolua.so");
        write(extracted, "stale");
        write(new File(MetaInfo.getFilesDir(), "apkversion"), "0");
        MainActivityHolder.isExternalLibLoaded = false;
        runSplash(splash());
        assertTrue(MainActivityHolder.isExternalLibLoaded);
        assertEquals(lib.length(), extracted.length());
        assertEquals("1", read(new File(MetaInfo.getFilesDir(), "apkversion")));
    }

    @Test
    public void resolutionRules() {
        int h = MetaInfo.getResolutionHeight();
        // From below, at and above, the one at the height wins. With only below, below is chosen,
        // and an empty list gives null.
        String below = (h - 1) + ".1", at = h + ".2", above = (h + 1) + ".3";
        assertEquals(at, SplashActivity.getMatchedResolution(Arrays.asList(below, at, above)));
        assertEquals(below, SplashActivity.getMatchedResolution(Arrays.asList(below)));
        assertNull(SplashActivity.getMatchedResolution(Arrays.<String>asList()));
        // Blank items around the comma-separated list are skipped, so " ,X ," yields X. A missing
        // resolutions attribute gives null.
        assertEquals(above, SplashActivity.getResolutionFromMainConfig("<c resolutions=\" ," + above + " ,\" x=\"1\"/>"));
        assertNull(SplashActivity.getResolutionFromMainConfig("<c/>"));
    }
}
