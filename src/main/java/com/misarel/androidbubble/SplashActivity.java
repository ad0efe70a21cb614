/*
 * Shows a splash logo, then prepares the game's native library and bundled resources before
 * starting AndroidBubbleActivity. The logo is animated for two platform values and static
 * otherwise. After the animation's total frame time, one of two paths runs. If the packaged bundle
 * version differs from the stored one, an AsyncTask extracts resources from the APK into internal
 * storage. Otherwise only missing config files are restored, followed by a two-second wait. Both
 * paths then load the native library and start the main activity, while GspEnvironment is
 * initialised and notification launches are reported. Stored version files decide whether the
 * library and resources are re-extracted on each launch.
 */
package com.misarel.androidbubble;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.misarel.android.AppPlatformInfo;
import com.misarel.android.utils.MainActivityHolder;
import com.misarel.gsp.android.CallbackModuleInit;
import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.base.GspErrorCode;
import com.misarel.gsp.android.dc.GspDcAgent;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.poseidon.FileUtils;
import com.misarel.poseidon.LogUtils;
import com.misarel.poseidon.MetaInfo;
import com.misarel.poseidon.ZipExtractor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import org.apache.commons.io.IOUtils;

public class SplashActivity extends Activity {
	private static final String TAG = "SplashActivity";
	/**
	 * Set to this in onCreate; extractToExternalLibAndLoad reads the APK path through it, so it
	 * must not run before onCreate.
	 */
	public Context context = null;

	/**
	 * Created with the activity on the main thread, so its delayed runnables also run on the main
	 * thread.
	 */
	private Handler mHandler = new Handler();
	private ImageView mBackgroundImageView = null;
	private ImageView mLogoImageView = null;

	/**
	 * Upper-cased and passed to AppPlatformInfo.valueOf; a name with no matching enum constant
	 * throws, and the generic catch in onCreate logs it.
	 */
	private static String PLATFORM_TYPE = "qq_zone";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LogUtils.log("ExternalLib::SplashActivity::onCreate:");
		MainActivityHolder.numAndroidBubbleActivityCreate= 0;

		setContentView(R.layout.splash_layout);
		context = this;
		mBackgroundImageView = (ImageView) findViewById(R.id.background);
		mBackgroundImageView.setBackgroundColor(Color.rgb(255, 255, 255));
		mLogoImageView = (ImageView) findViewById(R.id.heLogo);
		
		// Stays 0 for the static logo, so the startup runnable is posted with no delay.
		int duration = 0;
		
		String platform = StartupConfig.getPlatformForSharePayment();
		AnimationDrawable logoAnimation = null;
		if(platform.equals("th_TH")){
			mLogoImageView.setImageResource(R.anim.logo_anim);
			// The cast holds because the animation resources set on the view yield an
			// AnimationDrawable.
			logoAnimation = (AnimationDrawable) mLogoImageView.getDrawable();
		} else if (platform.equals("zh_CN_egame")){
			mLogoImageView.setImageResource(R.anim.egame_logo_anim);
			logoAnimation = (AnimationDrawable) mLogoImageView.getDrawable();
		} else{
			mLogoImageView.setImageResource(R.drawable.logo);
		}
		if(logoAnimation != null){
			logoAnimation.start();
			// Sums every frame's duration so startup work begins after one pass of the animation,
			// e.g. 10 frames of 100 ms give a 1000 ms delay.
			for(int i = 0; i<logoAnimation.getNumberOfFrames();i++){
				duration += logoAnimation.getDuration(i);
			}
		}
		
		Handler hander = new Handler();
		hander.postDelayed(new Runnable(){
			@Override
			public void run(){
				
				// The deploy path switches activities from onPostExecute after background
				// extraction; the other path restores configs on the main thread, then waits 2000
				// ms. Either way the GSP init below runs right away in this same runnable.
				if (isNeedDeployScripts())
				{
					DeployDynamicScriptsTask dt = new DeployDynamicScriptsTask();
					// The task ignores its arguments, so null varargs are passed.
					dt.execute((String[])null);
				}
				else
				{
					checkMissingOfflines();
					delaySwitchToMainActivity();
				}
					//splash, init gspEnvironment in GSP
					try {
						final AppPlatformInfo platformInfo = AppPlatformInfo
								.valueOf(PLATFORM_TYPE.toUpperCase());
						GspEnvironment.getInstance().init(
								SplashActivity.this,
								platformInfo.getAppId(),
								platformInfo.getSecretKey(),
								platformInfo.getServerNode(),
								new CallbackModuleInit() {

									@Override
									public void onMoudleComplete(
											GspEnvironment.GspModuleId module,
											GspErrorCode code, String messsage) {

									}

									@Override
									public void onAllMoudleComplete(
											GspErrorCode code, String messsage) {

									}
								});
					} catch (GspException gspe) {
						Log.d("GspNotification", "init GspNotification error: "
								+ gspe.getMessage(), gspe);
					} catch (Exception e) {
						Log.e("GspNotification",
								"init GspNotification error, all exception: "
										+ e.getMessage(), e);
					}
					
					// A "msg" extra marks a launch from a notification, and its "id" is reported;
					// onNewIntent does the same for intents reaching an existing instance.
					Intent i = getIntent();
					String msg = i.getStringExtra("msg");
					if (null != msg) {
						String id = i.getStringExtra("id");
						GspDcAgent.dcOnclickNotification_89(
								getApplicationContext(), id);
					}
				}
			}, duration);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	class DeployDynamicScriptsTask extends AsyncTask<String, Integer, Boolean>
	{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/*
		 * When execute the task, deploy scripts
		 */
		@Override
		protected Boolean doInBackground(String... arg0) 
		{
			// deployDynamicScripts catches its own exceptions, so the task returns true even when
			// extraction failed.
			deployDynamicScripts();
			publishProgress(100);
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) 
		{
			super.onProgressUpdate(values);
		}

		/*
		 * Post execute the task, load the native library and start main game activity.
		 */
		@Override
		protected void onPostExecute(Boolean result) 
		{
			super.onPostExecute(result);  
			if (result == true)
			{

				loadLibrary();
				switchToMainActivity();
			}
		}		
	}

	private void delaySwitchToMainActivity()
	{
		// Fixed 2000 ms pause on the path without deployment, after the logo animation delay
		// already spent.
		mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run() 
			{
				loadLibrary();
				switchToMainActivity();
			}

		}, 2000);
	}

	private void loadLibrary() {

		LogUtils.log("SplashActivity::loadLibrary::" + StartupConfig.isExternalLibLoaderEnabled());
		// Judge whether load library from external or not
		if (StartupConfig.isExternalLibLoaderEnabled()) {
			try {
				LogUtils.log("SplashActivity::loadLibrary::extractToExternalLibAndLoad");
				extractToExternalLibAndLoad();
				MainActivityHolder.isExternalLibLoaded = true;
			} catch (Exception ex) {
				LogUtils.e("Unable to load library from external", ex);
			}
		} else {
			LogUtils.log("SplashActivity::loadLibrary::loadLibrary");
			System.loadLibrary("hellolua");
			MainActivityHolder.isExternalLibLoaded = true;
		}
	}

	private void switchToMainActivity() {
		Intent intent = new Intent(this, AndroidBubbleActivity.class);
		startActivity(intent);
		// Finishing removes the splash from the back stack, so Back from the main activity does
		// not return here.
		finish();
	}

	private void extractToExternalLibAndLoad() throws IOException {
		// The library goes in an external_lib folder beside the files directory, not inside it.
		String libPath = MetaInfo.getFilesDir() + "/../external_lib/libhellolua.so";
		File versionFile = new File(MetaInfo.getFilesDir() + "/apkversion");
		// Extraction is skipped only when the library and the version file both exist and the
		// stored text equals assets/apkversion exactly, with no trimming.
		boolean needExtract = true;
		String apkPath = context.getApplicationInfo().sourceDir;

		ZipExtractor ze = new ZipExtractor(apkPath);
		try {
			String apkVersion = ze.extractFileToString("assets/apkversion");

			File f = new File(libPath);
			if (f.exists() && versionFile.exists()) {
				String versionCode = FileUtils.readFileToString(versionFile);
				if (versionCode.equals(apkVersion)) {
					needExtract = false;
				}
			}

			if (needExtract) {
				File parentFolder = f.getParentFile();
				if (!parentFolder.exists()) {
					// mkdir creates one level only, so the files directory's parent must already
					// exist.
					boolean success = parentFolder.mkdir();

					if (!success)
						throw new IOException("Error when make folder \'"
								+ parentFolder.getPath() + "\'");
				}

				String cpuAbi = MetaInfo.getCpuAbi();
				String zipEntry = "lib/" + cpuAbi + "/libhellolua.so";
				// An ARM device whose own ABI folder is missing falls back to the armeabi build,
				// e.g. armeabi-v7a; other ABIs keep their own entry name.
				if (!ze.exists(zipEntry) && cpuAbi.startsWith("arm")) {
					zipEntry = "lib/armeabi/libhellolua.so";
				}

				ze.extractFile(zipEntry, libPath);
				// The version is written after the library, so an interrupted extraction leaves a
				// stale or missing version and triggers re-extraction next launch.
				FileUtils.writeStringToFile(versionFile, apkVersion);
			}
		} finally {
			ze.close();
		}

		// loadLibrary.
		System.load(libPath);
	}

	private boolean isNeedDeployScripts()
	{
		AssetManager am = this.getAssets();
		String assetsDir = getAssetsFolder();


		try {
			// AssetManager paths are relative to the APK's assets folder, so this reads the entry
			// assets/Assets/resource/bundle_config_version. It returns false only on an exact
			// match with the stored copy; any read failure falls through to true.
			String assetsBundleVersion = extractAssetsToString(am, "Assets/resource/bundle_config_version");
			File oldBundleVersionFile = new File(assetsDir + "/bundle_config_version");
			if (oldBundleVersionFile.exists()) {
				try {
					String oldBundleVersion = FileUtils.readFileToString(oldBundleVersionFile);
					if (assetsBundleVersion.equals(oldBundleVersion))
						return false;
				}
				catch (Exception e) {
					LogUtils.e("Unable to open bundle_version file", e);
				}

				LogUtils.log("Bundle exists, upgrading");
			}
			else {
				LogUtils.log("First deploy, extracting bundle");
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return true;
	}

	private void checkMissingOfflines()
	{
		// Extract assets from apk package to internal storage if there is any file missing.

		String assetsDir = getAssetsFolder();
		String apkPath = this.getApplicationInfo().sourceDir;
		ZipExtractor ze = null;

		try {

			ze = new ZipExtractor(apkPath);
			// Parent of the Assets folder, which is the parent of the files directory; e.g. entry
			// assets/Assets/config/a.xml maps to that parent plus /config/a.xml.
			String assetsParent = new File(assetsDir).getParent();

			Enumeration<? extends ZipEntry> zes = ze.entries();
			while (zes.hasMoreElements()) {
				ZipEntry zipEntry = zes.nextElement();
				String zipEntryName = zipEntry.getName();

				String rootZipDir = "assets/Assets"; // the new assets directory.

				if (zipEntryName.startsWith(rootZipDir + "/config/")) {
					//Offline node
					String targetFileName = assetsParent + zipEntryName.substring(rootZipDir.length());
					File f = new File(targetFileName);
					// Only missing files are extracted, so config files already on the device are
					// left as they are.
					if (!f.exists()) {
						if (targetFileName != null) {

							String targetParentName = new File(targetFileName).getParent();
							File targetParent = new File(targetParentName);

							if (!targetParent.exists()) {
								targetParent.mkdirs();
							}
							ze.extractFile(zipEntry, targetFileName);
						}
					}
				}
			}

			LogUtils.log("checkMissingOfflines ex");

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (ze != null) {
				try {
					ze.close();
				} catch (Exception closeException) {
				}
			}
		}
	}
	private void deployDynamicScripts() 
	{
		AssetManager am = this.getAssets();
		String assetsDir = getAssetsFolder();


		ZipExtractor ze = null;

		try 
		{
			String assetsBundleVersion = extractAssetsToString(am, "Assets/resource/bundle_config_version");
			File oldBundleVersionFile = new File(assetsDir + "/bundle_config_version");
			if (oldBundleVersionFile.exists()) {
				try {
					String oldBundleVersion = FileUtils.readFileToString(oldBundleVersionFile);
					if (assetsBundleVersion.equals(oldBundleVersion))
						return;
				}
				catch (Exception e) {
					LogUtils.e("Unable to open bundle_version file", e);
				}

				LogUtils.log("Bundle exists, upgrading");
			}
			else {
				LogUtils.log("First deploy, extracting bundle");
			}

			// Check resolution version, only needed when the bundle contains it.

			Pattern pattern = Pattern.compile("assets/Assets/resource/(\\d+\\.\\d+)/");

			String apkPath = this.getApplicationInfo().sourceDir;

			ze = new ZipExtractor(apkPath);

			String bundleResourceResolution = null;
			// Only a full bundle carries main_config.xml. Without it the resolution stays null, so
			// no resolution-folder entry equals it and all of them are skipped.
			if (ze.exists("assets/Assets/resource/main_config.xml")) {
				String mainConfig = ze.extractFileToString("assets/Assets/resource/main_config.xml");
				bundleResourceResolution = getResolutionFromMainConfig(mainConfig);

				if (bundleResourceResolution == null) {
					// Jumps to the outer catch before anything is deleted or the version is
					// written, so deployment is retried next launch.
					throw new Exception("No resolution matches in main_config.xml");
				}

				LogUtils.log("Extract full bundle");
			}
			else {
				LogUtils.log("Extract mini bundle");
			}

			// first to clean resource not available
			File folder = new File(assetsDir);
			// Deletes everything in Assets except a directory named feed, including the stored
			// bundle_config_version, which is rewritten at the end.
			if (folder.exists() && folder.isDirectory())
			{
				File[] files = folder.listFiles();
				for (File file : files)
				{
					boolean isNoUse = true;
					if (file.isDirectory() && file.getName().equals("feed"))
					{
						isNoUse = false;
					}

					if (isNoUse)
					{
						deleteDir(file.getPath());
						Log.d("SplashActivity", "delete file no use :" + file.getName());
					}
				}
			} 

			// Extract all entries in the apk to internal storage.

			String rootZipDir = "assets/Assets"; // the new assets directory.
			String assetsParent = new File(assetsDir).getParent();

			Enumeration<? extends ZipEntry> zes = ze.entries();
			while (zes.hasMoreElements()) {
				ZipEntry zipEntry = zes.nextElement();
				String zipEntryName = zipEntry.getName();

				Boolean isOfflineNodeExists = false;

				if (zipEntryName.startsWith(rootZipDir)) {
					String targetFileName = null;
					Matcher m = pattern.matcher(zipEntryName);
					if (m.find()) {
						// Resource node
						if (m.group(1).equals(bundleResourceResolution)) {
							// 23 is the length of assets/Assets/resource/, so the prefix and
							// resolution folder are dropped. For example,
							// assets/Assets/resource/720.1280/img/a.png becomes
							// Assets/resource//img/a.png, and File normalises the double slash.
							targetFileName = assetsDir + "/resource/" + zipEntryName.substring(bundleResourceResolution.length() + 23);
						}
					}
					else if (zipEntryName.startsWith(rootZipDir + "/config/")) {
						// Unlike checkMissingOfflines, config entries are always extracted here,
						// overwriting existing files.
						targetFileName = assetsParent + zipEntryName.substring(rootZipDir.length());

						File f = new File(targetFileName);
						if (f.exists()) {
							isOfflineNodeExists = true;
						}
					}
					else {
						// Every other entry keeps its path under Assets, e.g.
						// assets/Assets/scripts/m.lua becomes Assets/scripts/m.lua.
						targetFileName = assetsDir + zipEntryName.substring(rootZipDir.length());
					}

					if (targetFileName != null) {
						String targetParentName = new File(targetFileName).getParent();
						File targetParent = new File(targetParentName);

						if (!targetParent.exists()) {
							targetParent.mkdirs();
						}
						ze.extractFile(zipEntry, targetFileName);
					}
				}
			}

			// Copy some user state file to network folder.
			String[] networkFiles = {"user.state", "login.offline", "install.offline"};

			for (String networkFile : networkFiles) {
				String sourceFileName = assetsParent + "/cache/" + networkFile;
				String baseFileName = assetsParent + "/config/" + networkFile;

				boolean ret = FileUtils.copyFile(sourceFileName, baseFileName);
				LogUtils.log("@@@@@@@@@@@@@copy file, source: " + sourceFileName + ", target: " + baseFileName + ", result: " + ret);
			}

			// Written last, so a failure at any earlier step leaves the old version, and the whole
			// deployment repeats next launch.
			FileUtils.writeStringToFile(oldBundleVersionFile, assetsBundleVersion);
		} 
		catch (Exception e) 
		{
			LogUtils.e("Unable to extract assets from apk", e);
		}

		finally {
			if (ze != null) {
				try {
					ze.close();
				} catch (Exception closeException) {
				}
			}
		}
	}

	static String getMatchedResolution(List<String> supportResolutions) {
		// Returns the first entry whose leading number is at least the screen height. With height
		// 800 and [720.1280, 1080.1920], 720 is skipped and 1080.1920 is returned. If none is
		// large enough, the last entry is returned; an empty list gives null. Entries not starting
		// with digits make parseInt throw.
		int resHeight = MetaInfo.getResolutionHeight();

		String bestMatchedItem = null;

		for (int i = 0; i < supportResolutions.size(); ++i) {
			bestMatchedItem = supportResolutions.get(i);
			int supportedHeight = Integer.parseInt(bestMatchedItem.split("\\.")[0]);

			if (resHeight <= supportedHeight) {
				break;
			}
		}

		return bestMatchedItem;
	}

	static String getAssetsFolder() {
		return (new File(MetaInfo.getFilesDir()).getParent()) + "/Assets";
	}

	static String getResolutionFromMainConfig(String mainConfig) {

		// Reads only the first resolutions attribute, splits it on commas, trims each part and
		// drops empty ones; returns null when the attribute is absent.
		Pattern p = Pattern.compile("resolutions=\"([^\"]+)\"");
		Matcher m = p.matcher(mainConfig);
		String bundleResourceResolution = null;

		if (m.find()) {
			String[] resolutions = m.group(1).split(",");
			List<String> resolutionsList = new ArrayList<String> (resolutions.length);

			for (int i = 0; i < resolutions.length; ++i) {
				String res = resolutions[i].trim();
				if (res.length() > 0)
					resolutionsList.add(res);
			}

			bundleResourceResolution = getMatchedResolution(resolutionsList);
		}

		return bundleResourceResolution;
	}

	/**
	 * The stream is closed even when reading fails; IOUtils.toString without a charset decodes
	 * with the platform default.
	 */
	static String extractAssetsToString(AssetManager am, String fileName) throws IOException {
		InputStream is = am.open(fileName);

		try
		{
			return IOUtils.toString(is);
		}
		finally
		{
			IOUtils.closeQuietly(is);
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		String msg = intent.getStringExtra("msg");
		if (null != msg)
		{
			String id = intent.getStringExtra("id");
			GspDcAgent.dcOnclickNotification_89(getApplicationContext(), id);
		}
	}

	/**
	 * Deletes depth-first, because File.delete fails on a non-empty directory; individual delete
	 * failures are ignored, and a plain file path is deleted directly.
	 */
	public static void deleteDir(String dirPath) {
		File file = new File(dirPath);
		if (file.exists()) {
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				for (File f : files) {
					if (f.isDirectory()) {
						deleteDir(f.getPath());
					} else {
						f.delete();
					}
				}
			}
			file.delete();
		}
	}
	
	
}
