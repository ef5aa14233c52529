/*
 * Robolectric tests of mainActivity's own behaviour: what launch hands the engine, which SDK calls
 * and registrations it makes, and how pause and destroy undo them. The tests also cover back-key
 * handling, the headset flag, device facts and the conversion report. Ad SDK calls are observed
 * through log messages under one tag, and engine-facing methods are invoked by name through
 * Engine.call.
 */
package jp.pelbetia.knishot;

import static jp.pelbetia.knishot.Engine.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import java.util.List;
import java.util.stream.Collectors;

import jp.dravefen.YukiNdkStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Messages logged under the ad SDK's tag, in call order; their count and text are what the
	 * tests assert on.
	 */
	static List<String> adCalls() {
		return ShadowLog.getLogsForTag("EeafSdkMain").stream().map(item -> item.msg).collect(Collectors.toList());
	}

	@Test
	public void launchHandsTheEngineItsPathsAndSetsUpSdksThenPauseAndDestroyUndoThem() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent headsetPlug = new Intent(Intent.ACTION_HEADSET_PLUG);
		ActivityController<mainActivity> controller = Engine.launch();
		mainActivity activity = controller.get();

		// The class path, data path and asset manager are the values the activity passed to the
		// engine, as captured by YukiNdkStandIn.
		assertEquals("jp/pelbetia/knishot/mainActivity", YukiNdkStandIn.jClass());
		assertEquals(activity.getFilesDir().toString(), YukiNdkStandIn.dataPath());
		assertSame(activity.getAssets(), YukiNdkStandIn.assetManager());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertEquals("1.0.0", call(activity, "systemGetVersionName"));
		assertEquals(1, call(activity, "systemGetVersionCode"));
		// Launch must produce exactly these three ad calls, in this order.
		assertEquals(List.of("adInit jp.pelbetia.knishot", "sendConversion 0 option=", "sendActiveUser jp.pelbetia.knishot"), adCalls());
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		assertTrue(shadowOf(app).hasReceiverForIntent(headsetPlug));

		controller.pause();
		// Pause unregisters the headset receiver that launch registered.
		assertFalse(shadowOf(app).hasReceiverForIntent(headsetPlug));
		// Back without a network: no active-user report.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		controller.resume().pause().stop().destroy();
		// Still three calls, which proves the resume without a network added none.
		assertEquals(3, adCalls().size());
		// Destroy unbinds the one service connection that launch bound.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void adSdkFailingInResumeLeavesTheHeadsetReceiverOutAndPauseStillWorks() {
		// The ad SDK shadow's static down flag is cleared right after launch so it cannot leak
		// into other tests.
		ShadowEeafSdkMain.down = true;
		ActivityController<mainActivity> controller = Engine.launch();
		ShadowEeafSdkMain.down = false;
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)));
		controller.pause().stop().destroy();
	}

	@Test
	public void backKeyDownIsSwallowed() {
		mainActivity activity = Engine.launch().get();
		// true means the activity consumed the key; the activity must also not be finishing.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void headsetPlugSetsAndUnplugClearsTheFlag() {
		mainActivity activity = Engine.launch().get();
		// The state extra 1 means plugged and 0 unplugged; idling delivers each broadcast before
		// the flag is checked.
		activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.m_blHeadset);
		activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.m_blHeadset);
	}

	@Test
	public void systemFactsComeFromTheDevice() throws Exception {
		mainActivity activity = Engine.launch().get();
		assertEquals(Build.VERSION.RELEASE, call(activity, "systemGetOsVersion"));
		assertEquals(Build.MODEL, call(activity, "systemGetModelName"));
		long free = Environment.getDataDirectory().getUsableSpace();
		assertTrue(free > 0);
		// Allows a 1% difference, since free space can change between the two reads.
		assertEquals(free, (long) call(activity, "systemGetFileFreeSpace"), free / 100.0);
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		int[] ringerModes = {AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT};
		for (int mode : ringerModes) {
			audio.setRingerMode(mode);
			// Normal gives 0; vibrate and silent both give 1.
			assertEquals(mode == AudioManager.RINGER_MODE_NORMAL ? 0 : 1, call(activity, "systemIsMannerMode"));
		}
		assertEquals(0, call(activity, "getKeyGuard"));
		// Restricted input mode on the keyguard shadow turns getKeyGuard from 0 to 1.
		shadowOf((android.app.KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).setInRestrictedInputMode(true);
		assertEquals(1, call(activity, "getKeyGuard"));
		// isNetworkEnable returns a boolean, unlike the int 1/0 of the other methods, and turns
		// false once no active network is set.
		assertEquals(true, call(activity, "isNetworkEnable"));
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(false, call(activity, "isNetworkEnable"));
	}

	@Test
	public void conversionReportGoesToTheAdSdkOnItsOwnThread() throws Exception {
		mainActivity activity = Engine.launch().get();
		call(activity, "setSendConversion", 120);
		long deadline = System.currentTimeMillis() + 5000;
		// Polled because the report is sent from another thread; the message carries the 120
		// passed in as its price.
		while (!adCalls().contains("sendConversion 3 option= price=120") && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
		}
		assertTrue(adCalls().contains("sendConversion 3 option= price=120"));
	}
}
