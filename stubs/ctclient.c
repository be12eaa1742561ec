/*
 * Stand-in for libctclient, the native client library (the app's own drawing and data engine),
 * which is not in this repository and is not rebuilt. It implements every native method that
 * NativeHost and NativeUtility declare, so that the Java side can run: each call prints one line
 * "Name(arguments)" to stdout and keeps its arguments. NaTest(name) returns the kept arguments of
 * the last call of that name (null when there was none); NaTest("*") returns every call since the
 * previous NaTest("*"), a line each, and forgets all kept calls. NaConnect keeps the host object
 * and the size, NaGetScreenBitmap returns a plainly filled Bitmap of that size, NaReadSendData
 * returns the lines of a .OUT file, NaKeyDown accepts every key, NaKeyUp and NaBackPressed decline.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_KEPT 64
#define MAX_LOG (256 * 1024)

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *kept_name[MAX_KEPT];
static char *kept_args[MAX_KEPT];
static int kept_count;
static char call_log[MAX_LOG];
static size_t log_length;

static jobject host;
static int host_width, host_height;

/* Prints "name(args)" and keeps args as the last arguments of name. */
static void record(const char *name, const char *format, ...)
{
	char args[4096];
	va_list list;
	va_start(list, format);
	vsnprintf(args, sizeof(args), format, list);
	va_end(list);

	pthread_mutex_lock(&lock);
	printf("%s(%s)\n", name, args);
	fflush(stdout);

	int i;
	for (i = 0; i < kept_count && strcmp(kept_name[i], name) != 0; i++)
		;
	if (i == kept_count && kept_count < MAX_KEPT)
		kept_name[kept_count++] = strdup(name);
	if (i < kept_count)
	{
		free(kept_args[i]);
		kept_args[i] = strdup(args);
	}

	int written = snprintf(call_log + log_length, MAX_LOG - log_length, "%s(%s)\n", name, args);
	if (written > 0 && log_length + written < MAX_LOG)
		log_length += written;
	pthread_mutex_unlock(&lock);
}

/* A Java string as a C string for printing; free it with release(). */
static const char *text(JNIEnv *env, jstring value)
{
	return value ? (*env)->GetStringUTFChars(env, value, NULL) : "null";
}

static void release(JNIEnv *env, jstring value, const char *chars)
{
	if (value)
		(*env)->ReleaseStringUTFChars(env, value, chars);
}

#define BOOL(b) ((b) ? "true" : "false")
#define HOST(name) JNICALL Java_com_teltevo_client_NativeHost_##name
#define UTILITY(name) JNICALL Java_com_teltevo_client_NativeUtility_##name

JNIEXPORT void HOST(NaAlarmExpired)(JNIEnv *env, jobject self)
{
	record("NaAlarmExpired", "");
}

JNIEXPORT jboolean HOST(NaBackPressed)(JNIEnv *env, jobject self)
{
	record("NaBackPressed", "");
	return JNI_FALSE;
}

JNIEXPORT void HOST(NaBarcodeScan)(JNIEnv *env, jobject self, jstring barcode, jboolean result)
{
	const char *s = text(env, barcode);
	record("NaBarcodeScan", "%s, %s", s, BOOL(result));
	release(env, barcode, s);
}

JNIEXPORT void HOST(NaBatteryState)(JNIEnv *env, jobject self, jint level, jint status, jint plugged)
{
	record("NaBatteryState", "%d, %d, %d", level, status, plugged);
}

JNIEXPORT void HOST(NaConnect)(JNIEnv *env, jobject self, jobject nativeHost, jstring realPath, jstring folderPath,
		jint width, jint height, jint dpi, jint textScaleX, jint textScaleY, jint textBorder, jint textFont,
		jint textSize, jboolean virtualCanvas)
{
	pthread_mutex_lock(&lock);
	if (host)
		(*env)->DeleteGlobalRef(env, host);
	host = (*env)->NewGlobalRef(env, nativeHost);
	host_width = width;
	host_height = height;
	pthread_mutex_unlock(&lock);

	const char *root = text(env, realPath), *folder = text(env, folderPath);
	record("NaConnect", "%s, %s, %d, %d, %d, %d, %d, %d, %d, %d, %s", root, folder, width, height, dpi,
			textScaleX, textScaleY, textBorder, textFont, textSize, BOOL(virtualCanvas));
	release(env, realPath, root);
	release(env, folderPath, folder);
}

JNIEXPORT void HOST(NaDisconnect)(JNIEnv *env, jobject self)
{
	record("NaDisconnect", "");
}

/* A Bitmap of the connected size, filled with one plain colour. */
JNIEXPORT jobject HOST(NaGetScreenBitmap)(JNIEnv *env, jobject self)
{
	int width = host_width > 0 ? host_width : 1, height = host_height > 0 ? host_height : 1;
	record("NaGetScreenBitmap", "%d, %d", width, height);

	jclass bitmapClass = (*env)->FindClass(env, "android/graphics/Bitmap");
	jclass configClass = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
	jfieldID argb = (*env)->GetStaticFieldID(env, configClass, "ARGB_8888", "Landroid/graphics/Bitmap$Config;");
	jobject config = (*env)->GetStaticObjectField(env, configClass, argb);
	jmethodID create = (*env)->GetStaticMethodID(env, bitmapClass, "createBitmap",
			"(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
	jobject bitmap = (*env)->CallStaticObjectMethod(env, bitmapClass, create, width, height, config);
	if (bitmap == NULL)
		return NULL;
	jmethodID erase = (*env)->GetMethodID(env, bitmapClass, "eraseColor", "(I)V");
	(*env)->CallVoidMethod(env, bitmap, erase, (jint)0xFF2060A0);
	return bitmap;
}

JNIEXPORT jboolean HOST(NaKeyDown)(JNIEnv *env, jobject self, jint keyCode)
{
	record("NaKeyDown", "%d", keyCode);
	return JNI_TRUE;
}

JNIEXPORT jboolean HOST(NaKeyUp)(JNIEnv *env, jobject self, jint keyCode)
{
	record("NaKeyUp", "%d", keyCode);
	return JNI_FALSE;
}

JNIEXPORT void HOST(NaPenDown)(JNIEnv *env, jobject self, jint x, jint y)
{
	record("NaPenDown", "%d, %d", x, y);
}

JNIEXPORT void HOST(NaPenMove)(JNIEnv *env, jobject self, jint x, jint y)
{
	record("NaPenMove", "%d, %d", x, y);
}

JNIEXPORT void HOST(NaPenUp)(JNIEnv *env, jobject self, jint x, jint y)
{
	record("NaPenUp", "%d, %d", x, y);
}

JNIEXPORT void HOST(NaPhoneNumberTaken)(JNIEnv *env, jobject self, jstring phoneNumber, jboolean result)
{
	const char *s = text(env, phoneNumber);
	record("NaPhoneNumberTaken", "%s, %s", s, BOOL(result));
	release(env, phoneNumber, s);
}

JNIEXPORT void HOST(NaPictureTaken)(JNIEnv *env, jobject self, jstring filePath, jboolean result)
{
	const char *s = text(env, filePath);
	record("NaPictureTaken", "%s, %s", s, BOOL(result));
	release(env, filePath, s);
}

JNIEXPORT void HOST(NaRecordingComplete)(JNIEnv *env, jobject self, jstring path, jint seconds)
{
	const char *s = text(env, path);
	record("NaRecordingComplete", "%s, %d", s, seconds);
	release(env, path, s);
}

JNIEXPORT void HOST(NaSetGpsFixData)(JNIEnv *env, jobject self, jint time, jdouble latitude, jdouble longitude,
		jdouble altitude, jdouble accuracy, jdouble speed, jdouble bearing, jboolean synthetic)
{
	record("NaSetGpsFixData", "%d, %.6f, %.6f, %.6f, %.6f, %.6f, %.6f, %s", time, latitude, longitude, altitude,
			accuracy, speed, bearing, BOOL(synthetic));
}

JNIEXPORT void HOST(NaSetGpsSatelliteData)(JNIEnv *env, jobject self, jint index, jboolean used, jint svid,
		jint snr, jint azimuth, jint elevation)
{
	record("NaSetGpsSatelliteData", "%d, %s, %d, %d, %d, %d", index, BOOL(used), svid, snr, azimuth, elevation);
}

JNIEXPORT jstring HOST(NaTest)(JNIEnv *env, jobject self, jstring test)
{
	const char *name = text(env, test);
	jstring result = NULL;

	pthread_mutex_lock(&lock);
	if (strcmp(name, "*") == 0)
	{
		result = (*env)->NewStringUTF(env, call_log);
		log_length = 0;
		call_log[0] = 0;
		for (int i = 0; i < kept_count; i++)
		{
			free(kept_name[i]);
			free(kept_args[i]);
			kept_args[i] = NULL;
		}
		kept_count = 0;
	}
	else
	{
		for (int i = 0; i < kept_count; i++)
			if (strcmp(kept_name[i], name) == 0 && kept_args[i])
				result = (*env)->NewStringUTF(env, kept_args[i]);
	}
	pthread_mutex_unlock(&lock);

	release(env, test, name);
	return result;
}

JNIEXPORT void HOST(NaTimerExpired)(JNIEnv *env, jobject self, jint timerId)
{
	record("NaTimerExpired", "%d", timerId);
}

JNIEXPORT void HOST(NaTransferChange)(JNIEnv *env, jobject self, jint state)
{
	record("NaTransferChange", "%d", state);
}

JNIEXPORT void HOST(NaUpdateReady)(JNIEnv *env, jobject self, jstring appId, jstring stampId, jstring path,
		jstring tag, jstring url, jint errorCode)
{
	const char *a = text(env, appId), *s = text(env, stampId), *p = text(env, path), *t = text(env, tag),
			*u = text(env, url);
	record("NaUpdateReady", "%s, %s, %s, %s, %s, %d", a, s, p, t, u, errorCode);
	release(env, appId, a);
	release(env, stampId, s);
	release(env, path, p);
	release(env, tag, t);
	release(env, url, u);
}

JNIEXPORT void HOST(NaUrlRequestCompleted)(JNIEnv *env, jobject self, jint requestId, jstring fileName, jint status)
{
	const char *s = text(env, fileName);
	record("NaUrlRequestCompleted", "%d, %s, %d", requestId, s, status);
	release(env, fileName, s);
}

JNIEXPORT void UTILITY(NaLog)(JNIEnv *env, jclass self, jstring message)
{
	const char *s = text(env, message);
	record("NaLog", "%s", s);
	release(env, message, s);
}

/* The lines of a .OUT file (protocol, URL, user name, password, compressed flag); none when it
 * cannot be read. */
JNIEXPORT jobjectArray UTILITY(NaReadSendData)(JNIEnv *env, jclass self, jstring fileName)
{
	const char *path = text(env, fileName);
	record("NaReadSendData", "%s", path);

	char *lines[64];
	int count = 0;
	char line[4096];
	FILE *file = fopen(path, "r");
	release(env, fileName, path);

	while (file && count < 64 && fgets(line, sizeof(line), file))
	{
		line[strcspn(line, "\r\n")] = 0;
		lines[count++] = strdup(line);
	}
	if (file)
		fclose(file);

	jobjectArray result = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (int i = 0; i < count; i++)
	{
		(*env)->SetObjectArrayElement(env, result, i, (*env)->NewStringUTF(env, lines[i]));
		free(lines[i]);
	}
	return result;
}
