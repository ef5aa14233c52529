/*
 * Stand-in for NativeActivity's native loader: under Robolectric NativeActivity.onCreate throws (it
 * casts the class loader to BaseDexClassLoader to find the native code). This shadow runs just
 * Activity.onCreate, so the real YukiNativeActivity and mainActivity can run; the native engine is
 * the stand-in in stubs/native. NativeActivity's other native calls are no-ops under Robolectric.
 */
package jp.dravefen;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
	@RealObject
	private NativeActivity realNativeActivity;

	@Implementation
	protected void onCreate(Bundle savedInstanceState) {
		// NativeActivity's own onCreate work, such as taking the window's surface and input queue
		// and loading the native code, is skipped here.
		reflector(ActivityReflector.class, realNativeActivity).onCreate(savedInstanceState);
	}

	@ForType(Activity.class)
	interface ActivityReflector {
		@Direct
		void onCreate(Bundle savedInstanceState);
	}
}
