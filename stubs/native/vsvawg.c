/*
 * Stand-in for vsvawg, the AmneziaWG engine (not rebuilt here). It keeps the TUN descriptor that
 * startAwg is given and closes it on stopAwg; the UDP handshake and its counters are done by
 * com.altano.vpn.stub.AwgEngine, to which each call is handed on.
 */
#include <jni.h>
#include <unistd.h>

static int tun_fd = -1;

static jclass engine(JNIEnv *env) {
    return (*env)->FindClass(env, "com/altano/vpn/stub/AwgEngine");
}

static void close_tun(void) {
    if (tun_fd >= 0) close(tun_fd);
    tun_fd = -1;
}

JNIEXPORT jint JNICALL Java_com_altano_vpn_NativeAwg_startAwg(JNIEnv *env, jclass cls, jobject srv, jint fd, jstring uapi, jstring pub) {
    jclass k = engine(env);
    jmethodID m = (*env)->GetStaticMethodID(env, k, "start", "(Landroid/net/VpnService;Ljava/lang/String;Ljava/lang/String;)I");
    if (fd != tun_fd) close_tun();
    tun_fd = fd;
    jint rc = (*env)->CallStaticIntMethod(env, k, m, srv, uapi, pub);
    if (rc != 0) close_tun();
    return rc;
}

JNIEXPORT void JNICALL Java_com_altano_vpn_NativeAwg_stopAwg(JNIEnv *env, jclass cls) {
    jclass k = engine(env);
    (*env)->CallStaticVoidMethod(env, k, (*env)->GetStaticMethodID(env, k, "stop", "()V"));
    close_tun();
}

JNIEXPORT jstring JNICALL Java_com_altano_vpn_NativeAwg_getConfig(JNIEnv *env, jclass cls) {
    jclass k = engine(env);
    return (jstring) (*env)->CallStaticObjectMethod(env, k, (*env)->GetStaticMethodID(env, k, "config", "()Ljava/lang/String;"));
}

JNIEXPORT jstring JNICALL Java_com_altano_vpn_NativeAwg_getLastError(JNIEnv *env, jclass cls) {
    jclass k = engine(env);
    return (jstring) (*env)->CallStaticObjectMethod(env, k, (*env)->GetStaticMethodID(env, k, "lastError", "()Ljava/lang/String;"));
}
