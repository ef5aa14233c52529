/*
 * Launches mainActivity under Robolectric and invokes its methods by name. call takes the first
 * declared method whose name and argument count match, ignoring parameter types, and relies on
 * reflection to unbox boxed arguments such as Integer to int.
 */
package jp.pelbetia.knishot;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** mainActivity's private methods are the native engine's API: called by reflection, as JNI does. */
final class Engine {
	static Object call(Object target, String name, Object... args) throws Exception {
		for (Method method : target.getClass().getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				return method.invoke(target, args);
			}
		}
		// Also thrown when the name exists but no overload takes this many arguments.
		throw new NoSuchMethodException(name);
	}

	/** mainActivity built through create, start and resume, as Android launches it; then what it posted runs. */
	static ActivityController<mainActivity> launch() {
		ActivityController<mainActivity> controller = Robolectric.buildActivity(mainActivity.class).create().start().resume();
		// Runs whatever the lifecycle posted to the main looper, so tests start with that work
		// done.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}
}
