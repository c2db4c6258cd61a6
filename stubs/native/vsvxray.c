/*
 * Stand-in for vsvxray, the Xray-core engine (not rebuilt here). Each call is handed on to
 * com.altano.vpn.stub.XrayEngine, which opens the config's local inbounds and relays them.
 */
#include <jni.h>

static jclass engine(JNIEnv *env) {
    return (*env)->FindClass(env, "com/altano/vpn/stub/XrayEngine");
}

JNIEXPORT jstring JNICALL Java_com_altano_vpn_NativeXray_startXray(JNIEnv *env, jclass cls, jobject srv, jstring cfg) {
    jclass k = engine(env);
    jmethodID m = (*env)->GetStaticMethodID(env, k, "start", "(Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, k, m, cfg);
}

JNIEXPORT void JNICALL Java_com_altano_vpn_NativeXray_stopXray(JNIEnv *env, jclass cls) {
    jclass k = engine(env);
    (*env)->CallStaticVoidMethod(env, k, (*env)->GetStaticMethodID(env, k, "stop", "()V"));
}
