/*
 * Reads back what the native engine stand-in (stubs/native/yuki_ndk.c) was given by
 * YukiNativeActivity; the real engine keeps these to itself.
 */
package jp.dravefen;

public final class YukiNdkStandIn {
	public static native Object assetManager();

	public static native String dataPath();

	public static native String jClass();
}
