/*
 * Entry point that runs the single start test through JUnit from main, so the app launches under
 * Robolectric's runner. The test prints the activity's lifecycle stage, the values handed to the
 * engine and the device facts queried by name, then takes the activity through pause, stop and
 * destroy, printing the stage after each. Failures print their traces, and the exit code reports
 * the overall result.
 */
package jp.pelbetia.knishot;

import static jp.pelbetia.knishot.Engine.call;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;

import com.android.vending.billing.StoreStandIn;

import jp.dravefen.YukiNdkStandIn;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: runs the app under Robolectric, its host here, as Android launches it, and prints what
 * it reports. mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	public static void main(String[] args) {
		// Runs this class itself; its RunWith annotation brings in Robolectric.
		Result result = JUnitCore.runClasses(Launch.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// Threads the host leaves running would keep the JVM up: end here.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private static void show(String what, Object value) {
		System.out.println(what + ": " + value);
	}

	@Test
	public void start() throws Exception {
		// Installed before launch so that the billing bind finds a store and purchaseIsEnable can
		// report it.
		new StoreStandIn().install();
		ActivityController<mainActivity> controller = Engine.launch();
		mainActivity activity = controller.get();
		// Printed once after the launch, once after pause and once after destroy, to show each
		// lifecycle transition.
		show("mainActivity", ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity));
		show("engine class path", YukiNdkStandIn.jClass());
		show("engine data path", YukiNdkStandIn.dataPath());
		show("version name", call(activity, "systemGetVersionName"));
		show("version code", call(activity, "systemGetVersionCode"));
		show("OS version", call(activity, "systemGetOsVersion"));
		show("model", call(activity, "systemGetModelName"));
		show("free space (bytes)", call(activity, "systemGetFileFreeSpace"));
		show("network", call(activity, "isNetworkEnable"));
		show("purchase enabled", call(activity, "purchaseIsEnable"));
		controller.pause();
		show("mainActivity", ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity));
		// Stop and destroy run together; the stage printed next is the final one.
		controller.stop().destroy();
		show("mainActivity", ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity));
	}
}
