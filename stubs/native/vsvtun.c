/*
 * Stand-in for vsvtun, the tun2socks engine (not rebuilt here). startTun checks that the SOCKS
 * port answers on 127.0.0.1, then reads the TUN descriptor until stopTun, and closes it. What it
 * reads is dropped: nothing is forwarded.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <poll.h>
#include <stdio.h>
#include <sys/socket.h>
#include <unistd.h>

static volatile int running = 0;
static volatile int stop_requested = 0;

static int socks_answers(int port) {
    int s = socket(AF_INET, SOCK_STREAM, 0);
    if (s < 0) return 0;
    struct sockaddr_in a = {0};
    a.sin_family = AF_INET;
    a.sin_port = htons(port);
    a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    int ok = connect(s, (struct sockaddr *) &a, sizeof a) == 0;
    close(s);
    return ok;
}

JNIEXPORT jstring JNICALL Java_com_altano_vpn_NativeTun_startTun(JNIEnv *env, jclass cls, jint fd, jint mtu, jint port) {
    char err[128];
    if (!socks_answers(port)) {
        close(fd);
        snprintf(err, sizeof err, "tun2socks: SOCKS 127.0.0.1:%d не отвечает", port);
        return (*env)->NewStringUTF(env, err);
    }
    stop_requested = 0;
    running = 1;
    char buf[65536];
    while (!stop_requested) {
        struct pollfd p = { fd, POLLIN, 0 };
        int r = poll(&p, 1, 50);
        if (r < 0) break;
        if (r > 0 && (p.revents & POLLIN)) {
            ssize_t n = read(fd, buf, mtu < (int) sizeof buf ? mtu : (int) sizeof buf);
            if (n <= 0) usleep(50000); /* a regular file at its end: wait for more */
        }
    }
    close(fd);
    running = 0;
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL Java_com_altano_vpn_NativeTun_stopTun(JNIEnv *env, jclass cls) {
    stop_requested = 1;
    for (int i = 0; i < 40 && running; i++) usleep(5000);
}
