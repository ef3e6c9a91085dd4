/*
 * Stand-in for libmytrek, the native iAP decoder that com.quarilor.mytrek.btIapThread loads
 * (outside code, not available here). It implements the thread's six native methods so the
 * Scosche monitor can start and run: it reports the link as connected (state 1) once bytes
 * arrive after startup, and as disconnected (state 0) when the thread closes it.
 * It does not speak iAP: it decodes no frames and so reports no heart rate, buttons or battery
 * level, sends nothing to the accessory (no handshake, no authentication) and shows no zone.
 */
#include <jni.h>

static jobject thread;   /* the btIapThread given to initIap */
static int started;      /* between startupN and shutdownN */
static int connected;    /* state 1 has been reported */

static void report_connection(JNIEnv *env, int state)
{
    jclass cls = (*env)->GetObjectClass(env, thread);
    jmethodID changed = (*env)->GetMethodID(env, cls, "deviceConnectionChanged", "(I)V");
    (*env)->CallVoidMethod(env, thread, changed, state);
    connected = state == 1;
}

JNIEXPORT void JNICALL Java_com_quarilor_mytrek_btIapThread_initIap(JNIEnv *env, jobject self, jobject obj)
{
    if (thread != NULL)
        (*env)->DeleteGlobalRef(env, thread);
    thread = (*env)->NewGlobalRef(env, obj);
    started = 0;
    connected = 0;
}

JNIEXPORT void JNICALL Java_com_quarilor_mytrek_btIapThread_closeIap(JNIEnv *env, jobject self)
{
    if (thread == NULL)
        return;
    if (connected)
        report_connection(env, 0);
    (*env)->DeleteGlobalRef(env, thread);
    thread = NULL;
}

JNIEXPORT void JNICALL Java_com_quarilor_mytrek_btIapThread_rxDataHandler(JNIEnv *env, jobject self, jbyteArray d, jint len)
{
    if (thread != NULL && started && !connected && len > 0)
        report_connection(env, 1);
}

JNIEXPORT void JNICALL Java_com_quarilor_mytrek_btIapThread_startupN(JNIEnv *env, jobject self)
{
    started = 1;
}

JNIEXPORT void JNICALL Java_com_quarilor_mytrek_btIapThread_shutdownN(JNIEnv *env, jobject self)
{
    started = 0;
}

JNIEXPORT void JNICALL Java_com_quarilor_mytrek_btIapThread_setHrZoneIndicatorN(JNIEnv *env, jobject self, jint zone)
{
}
