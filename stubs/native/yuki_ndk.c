/*
 * Stand-in for the game's native engine libyuki_ndk, which is not part of this project. It binds
 * the three natives of jp.dravefen.YukiNativeActivity and keeps what they are given, so that
 * jp.dravefen.YukiNdkStandIn (stubs/test) can read it back. It never writes to stdout, which
 * surefire uses as its stream.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static jobject s_assetManager = NULL;
static char *s_dataPath = NULL;
static char *s_jClass = NULL;

static void keepString(JNIEnv *env, jstring str, char **kept) {
	const char *chars;
	free(*kept);
	*kept = NULL;
	if (str == NULL) {
		return;
	}
	chars = (*env)->GetStringUTFChars(env, str, NULL);
	*kept = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, str, chars);
}

JNIEXPORT void JNICALL Java_jp_dravefen_YukiNativeActivity_setAssetManager(JNIEnv *env, jclass cls, jobject assetManager) {
	if (s_assetManager != NULL) {
		(*env)->DeleteGlobalRef(env, s_assetManager);
	}
	s_assetManager = assetManager == NULL ? NULL : (*env)->NewGlobalRef(env, assetManager);
}

JNIEXPORT void JNICALL Java_jp_dravefen_YukiNativeActivity_setDataPath(JNIEnv *env, jclass cls, jstring dataPath) {
	keepString(env, dataPath, &s_dataPath);
}

JNIEXPORT void JNICALL Java_jp_dravefen_YukiNativeActivity_setJClass(JNIEnv *env, jclass cls, jstring jClname) {
	keepString(env, jClname, &s_jClass);
}

JNIEXPORT jobject JNICALL Java_jp_dravefen_YukiNdkStandIn_assetManager(JNIEnv *env, jclass cls) {
	return s_assetManager;
}

JNIEXPORT jstring JNICALL Java_jp_dravefen_YukiNdkStandIn_dataPath(JNIEnv *env, jclass cls) {
	return s_dataPath == NULL ? NULL : (*env)->NewStringUTF(env, s_dataPath);
}

JNIEXPORT jstring JNICALL Java_jp_dravefen_YukiNdkStandIn_jClass(JNIEnv *env, jclass cls) {
	return s_jClass == NULL ? NULL : (*env)->NewStringUTF(env, s_jClass);
}
