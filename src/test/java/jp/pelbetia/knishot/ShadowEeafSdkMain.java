/*
 * Robolectric shadow over EeafSdkMain.sendActiveUser. With the static flag set, it throws
 * IllegalStateException; otherwise it calls the class's own method through a reflector, so the
 * stub's logging still runs.
 */
package jp.pelbetia.knishot;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;

import jp.co.eeline.eeafsdk.EeafSdkMain;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/** While a test sets down, the ad SDK fails when it reports the active user; else it runs as it is. */
@Implements(EeafSdkMain.class)
public class ShadowEeafSdkMain {
	/**
	 * This class never resets the flag, so a test that sets it must clear it again.
	 */
	static boolean down;

	@Implementation
	protected static void sendActiveUser(Context context) {
		if (down) {
			throw new IllegalStateException("ad SDK down");
		}
		reflector(EeafSdkMainReflector.class).sendActiveUser(context);
	}

	@ForType(EeafSdkMain.class)
	interface EeafSdkMainReflector {
		@Static
		@Direct
		void sendActiveUser(Context context);
	}
}
