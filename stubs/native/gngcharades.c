/* Stand-in for the native game library (not the real game): it implements only the two callbacks
 * that com.ralvora.NativeInterface declares, and reports what they got through android.util.Log. */
#include <jni.h>
#include <stdio.h>

static void report(JNIEnv *env, const char *format, jstring text, const char *extra) {
	char message[1024];
	const char *chars = text ? (*env)->GetStringUTFChars(env, text, NULL) : NULL;
	snprintf(message, sizeof message, format, chars ? chars : "null", extra);
	if (chars) (*env)->ReleaseStringUTFChars(env, text, chars);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "gngcharades"), (*env)->NewStringUTF(env, message));
}

JNIEXPORT void JNICALL Java_com_ralvora_NativeInterface_onImageSaved(JNIEnv *env, jclass cls, jstring uri) {
	report(env, "onImageSaved %s%s", uri, "");
}

JNIEXPORT void JNICALL Java_com_ralvora_NativeInterface_onImageSaveFailed(JNIEnv *env, jclass cls, jstring error, jboolean granted) {
	report(env, "onImageSaveFailed %s granted=%s", error, granted ? "true" : "false");
}
