/*
 * Stand-in for libgame, the native game engine, which is not part of this tree.
 * It answers every native method of the Java shell and prints each call it receives, with its
 * arguments, on standard output (System.out), one line each. runGame loops on
 * GameThread.handleEvents() and render() until stop() arrives.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <time.h>

static volatile int stopped;

static void say(JNIEnv *env, const char *fmt, ...)
{
	char line[512];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(line, sizeof line, fmt, ap);
	va_end(ap);
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
	jobject out = (*env)->GetStaticObjectField(env, system, outField);
	jclass printStream = (*env)->GetObjectClass(env, out);
	jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
	jstring text = (*env)->NewStringUTF(env, line);
	(*env)->CallVoidMethod(env, out, println, text);
	(*env)->DeleteLocalRef(env, text);
}

/* The text of a Java string argument, copied into buf. */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t size)
{
	if (s == NULL)
		return "null";
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buf, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return buf;
}

#define NOARGS(cls, name, shown) \
	JNIEXPORT void JNICALL Java_com_telvinix_##cls##_##name(JNIEnv *env, jclass c) { say(env, shown "()"); }

JNIEXPORT void JNICALL Java_com_telvinix_sf_GameThread_runGame(JNIEnv *env, jobject thread)
{
	jclass cls = (*env)->GetObjectClass(env, thread);
	jmethodID handleEvents = (*env)->GetMethodID(env, cls, "handleEvents", "()V");
	jmethodID render = (*env)->GetMethodID(env, cls, "render", "()V");
	struct timespec frame = { 0, 50 * 1000 * 1000 };
	stopped = 0;
	say(env, "GameThread.runGame()");
	while (!stopped) {
		(*env)->CallVoidMethod(env, thread, handleEvents);
		if ((*env)->ExceptionCheck(env))
			return;
		if (stopped)
			break;
		(*env)->CallVoidMethod(env, thread, render);
		if ((*env)->ExceptionCheck(env))
			return;
		nanosleep(&frame, NULL);
	}
	say(env, "GameThread.runGame() returns");
}

JNIEXPORT void JNICALL Java_com_telvinix_sf_CAndroidApplication_stop(JNIEnv *env, jclass c)
{
	stopped = 1;
	say(env, "CAndroidApplication.stop()");
}

NOARGS(sf_CAndroidApplication, appDraw, "CAndroidApplication.appDraw")
NOARGS(sf_CAndroidApplication, resume, "CAndroidApplication.resume")
NOARGS(sf_CAndroidApplication, pause, "CAndroidApplication.pause")
NOARGS(sf_CAndroidApplication, onMenuButton, "CAndroidApplication.onMenuButton")
NOARGS(sf_CAndroidApplication, onBackButton, "CAndroidApplication.onBackButton")
NOARGS(sf_CAndroidApplication, onSearchButton, "CAndroidApplication.onSearchButton")
NOARGS(MoreGames, enableMoreGamesButton, "MoreGames.enableMoreGamesButton")
NOARGS(FortumoBilling, onPaymentCanceled, "FortumoBilling.onPaymentCanceled")
NOARGS(FortumoBilling, onPaymentFailed, "FortumoBilling.onPaymentFailed")
NOARGS(FortumoBilling, onPaymentPending, "FortumoBilling.onPaymentPending")
NOARGS(FortumoBilling, onPaymentSuccess, "FortumoBilling.onPaymentSuccess")
NOARGS(tstore_TStore, setPurchaseComplete, "TStore.setPurchaseComplete")
NOARGS(tstore_TStoreActivity, pendingIsOver, "TStoreActivity.pendingIsOver")
NOARGS(SponsorPayWrapper, onCheckError, "SponsorPayWrapper.onCheckError")

JNIEXPORT void JNICALL Java_com_telvinix_sf_CAndroidApplication_onRenderRectChanged(JNIEnv *env, jclass c, jint w, jint h)
{
	say(env, "CAndroidApplication.onRenderRectChanged(%d, %d)", w, h);
}

#define TOUCH(name) \
	JNIEXPORT void JNICALL Java_com_telvinix_sf_CAndroidApplication_##name(JNIEnv *env, jclass c, jint i, jfloat x, jfloat y) \
	{ say(env, "CAndroidApplication." #name "(%d, %.1f, %.1f)", i, x, y); }

TOUCH(onTouchBegin)
TOUCH(onTouchEnd)
TOUCH(onTouchMove)

JNIEXPORT void JNICALL Java_com_telvinix_sf_CAndroidApplication_onScroll(JNIEnv *env, jclass c, jint i,
		jfloat x1, jfloat x2, jfloat y1, jfloat y2)
{
	say(env, "CAndroidApplication.onScroll(%d, %.1f, %.1f, %.1f, %.1f)", i, x1, x2, y1, y2);
}

JNIEXPORT void JNICALL Java_com_telvinix_billing_InAppBilling_onPurchaseEvent(JNIEnv *env, jclass c, jstring item, jint event)
{
	char buf[256];
	say(env, "InAppBilling.onPurchaseEvent(%s, %d)", str(env, item, buf, sizeof buf), event);
}

/* The engine checks a purchase's signature; the stand-in holds no key, so none is accepted. */
JNIEXPORT jboolean JNICALL Java_com_telvinix_billing_InAppBilling_isItemPurchased(JNIEnv *env, jclass c, jstring item, jstring signature)
{
	char buf[256];
	say(env, "InAppBilling.isItemPurchased(%s)", str(env, item, buf, sizeof buf));
	return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_telvinix_QuabeLiaWrapper_onPurchaseEvent(JNIEnv *env, jclass c, jint item, jboolean success)
{
	say(env, "QuabeLiaWrapper.onPurchaseEvent(%d, %s)", item, success ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_telvinix_SponsorPayWrapper_onCurrencyRecieved(JNIEnv *env, jclass c, jstring id, jstring name, jdouble coins)
{
	char b1[256], b2[256];
	say(env, "SponsorPayWrapper.onCurrencyRecieved(%s, %s, %.1f)", str(env, id, b1, sizeof b1), str(env, name, b2, sizeof b2), coins);
}

JNIEXPORT void JNICALL Java_com_telvinix_SponsorPayWrapper_onCheckComplete(JNIEnv *env, jobject self, jboolean checked)
{
	say(env, "SponsorPayWrapper.onCheckComplete(%s)", checked ? "true" : "false");
}
