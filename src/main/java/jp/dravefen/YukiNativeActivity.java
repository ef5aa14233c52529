/*
 * Starts native code on creation by handing the loaded library three values: the app's asset
 * manager, the path of its private files directory, and a slash-separated class path built from
 * the package name.
 */
package jp.dravefen;

import android.app.NativeActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.os.Bundle;

import java.util.List;

public class YukiNativeActivity extends NativeActivity {
	static {
		// Runs once when the class is first initialized, so the native methods below are bound
		// before onCreate calls them.
		System.loadLibrary("yuki_ndk");
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setAssetManager(getAssets());
		setDataPath(getFilesDir().toString());
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		PackageManager manager = getPackageManager();
		List<ResolveInfo> appList = manager.queryIntentActivities(intent, 0);
		for (ResolveInfo info : appList) {
			String className = info.activityInfo.name;
		}
		// Slash-separated class path of the main activity for the native side
		String jClassPath = getApplicationContext().getPackageName() + "/mainActivity";
		// The escaped dot makes only literal dots become slashes, so "jp.pelbetia.knishot/mainActivity"
		// becomes "jp/pelbetia/knishot/mainActivity".
		jClassPath = jClassPath.replaceAll("\\.", "/");
		setJClass(jClassPath);
	}

	/**
	 * These setters are implemented in the loaded library, and onCreate calls them in the order
	 * asset manager, data path, class path.
	 */
	public static native void setAssetManager(AssetManager assetManager);

	public static native void setDataPath(String dataPath);

	public static native void setJClass(String jClname);
}
