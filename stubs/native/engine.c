/*
 * Stand-in for the game's native engine (libgame.so). It exports every native method the Java
 * side declares, does no game work, and reports each call to com.quanevo.stubs.EngineRecorder
 * so tests can see what the engine was given.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void rec(JNIEnv *env, const char *fmt, ...)
{
    char buf[1024];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    jclass cls = (*env)->FindClass(env, "com/quanevo/stubs/EngineRecorder");
    if (cls == NULL) { (*env)->ExceptionClear(env); return; }
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "record", "(Ljava/lang/String;)V");
    if (m == NULL) { (*env)->ExceptionClear(env); return; }
    jstring s = (*env)->NewStringUTF(env, buf);
    (*env)->CallStaticVoidMethod(env, cls, m, s);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, cls);
}

/* Copies a Java string (null allowed) into out. */
static const char *str(JNIEnv *env, jstring s, char *out, size_t n)
{
    out[0] = 0;
    if (s != NULL) {
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        if (c != NULL) {
            snprintf(out, n, "%s", c);
            (*env)->ReleaseStringUTFChars(env, s, c);
        }
    }
    return out;
}

#define CORE(name) Java_com_quanevo_bfg_placeholder_GameCoreLib_##name

JNIEXPORT void JNICALL CORE(initAndroid)(JNIEnv *env, jclass c) { rec(env, "initAndroid"); }

JNIEXPORT jint JNICALL CORE(initHge)(JNIEnv *env, jclass c) { rec(env, "initHge"); return 0; }

JNIEXPORT void JNICALL CORE(render)(JNIEnv *env, jclass c) { rec(env, "render"); }

JNIEXPORT void JNICALL CORE(onInputEvent)(JNIEnv *env, jclass c, jint id, jint action, jint sx, jint sy,
                                          jint x, jint y, jint uni, jint key)
{
    rec(env, "input %d %d %d %d %d %d %d %d", id, action, sx, sy, x, y, uni, key);
}

JNIEXPORT void JNICALL CORE(onInputMultitouchEvent)(JNIEnv *env, jclass c, jint p0sx, jint p0sy, jint p0x, jint p0y,
                                                    jint p1sx, jint p1sy, jint p1x, jint p1y)
{
    rec(env, "multitouch %d %d %d %d %d %d %d %d", p0sx, p0sy, p0x, p0y, p1sx, p1sy, p1x, p1y);
}

JNIEXPORT void JNICALL CORE(onInputEventForce)(JNIEnv *env, jclass c, jint id, jint type)
{
    rec(env, "force %d %d", id, type);
}

JNIEXPORT void JNICALL CORE(nativeOnSurfaceCreated)(JNIEnv *env, jclass c, jint w, jint h)
{
    rec(env, "surfaceCreated %d %d", w, h);
}

JNIEXPORT void JNICALL CORE(nativeOnSurfaceChanged)(JNIEnv *env, jclass c, jint w, jint h)
{
    rec(env, "surfaceChanged %d %d", w, h);
}

JNIEXPORT void JNICALL CORE(nativeOnAssetsDownloadStart)(JNIEnv *env, jclass c) { rec(env, "assetsStart"); }

JNIEXPORT void JNICALL CORE(nativeOnAssetsDownloadComplete)(JNIEnv *env, jclass c) { rec(env, "assetsComplete"); }

JNIEXPORT void JNICALL CORE(nativeOnOneAssetsDownloadComplete)(JNIEnv *env, jclass c) { rec(env, "oneAssetComplete"); }

JNIEXPORT void JNICALL CORE(nativeBackgroundUpdateDownloading)(JNIEnv *env, jclass c) { rec(env, "backgroundUpdate"); }

JNIEXPORT void JNICALL CORE(nativeOnMessage)(JNIEnv *env, jclass c, jint id, jstring p1, jstring p2)
{
    char a[400], b[400];
    rec(env, "msg %d %s %s", id, str(env, p1, a, sizeof a), str(env, p2, b, sizeof b));
}

JNIEXPORT void JNICALL Java_com_quanevo_bfg_placeholder_billing_Billing_nativeBillingPurchase(
    JNIEnv *env, jclass c, jint request, jint code, jstring sku, jstring user)
{
    char a[400], b[400];
    rec(env, "billing %d %d %s %s", request, code, str(env, sku, a, sizeof a), str(env, user, b, sizeof b));
}

/* SharedStorage's companion object (named staticMethods) declares `external fun finish()`. */
JNIEXPORT void JNICALL Java_com_quanevo_bfg_placeholder_sharedStorage_SharedStorage_00024staticMethods_finish(
    JNIEnv *env, jobject self)
{
    rec(env, "sharedStorageFinish");
}
