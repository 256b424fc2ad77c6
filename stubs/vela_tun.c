/* Stand-in for the native tunnel library vela_tun (JNI for io.vela.app.Tun2socks), built by
 * build-android.sh with gcc. nativeStart checks the socks5 section of the YAML, then reads packets
 * from the TUN fd until nativeQuit, counting each read as one packet going up. Nothing is forwarded
 * to the SOCKS5 server, so nothing comes down. nativeStats: [packets up, bytes up, packets down,
 * bytes down] of the current session. */
#include <jni.h>
#include <poll.h>
#include <stdatomic.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static atomic_int quit;
static atomic_llong stats[4];

/* The value of "  key: " inside the socks5: section, single quotes removed, or NULL. */
static char *socks5_value(const char *yaml, const char *key) {
    const char *sec = strstr(yaml, "\nsocks5:\n");
    if (!sec) return NULL;
    for (const char *l = strchr(sec + 1, '\n') + 1; *l == ' '; l = strchr(l, '\n') + 1) {
        size_t k = strlen(key);
        const char *end = strchr(l, '\n');
        if (!end) break;
        if (strncmp(l + 2, key, k) || strncmp(l + 2 + k, ": ", 2)) continue;
        const char *v = l + 4 + k;
        char *out = calloc(end - v + 1, 1), *o = out;
        if (*v == '\'') /* a quoted scalar: '' stands for ' */
            for (v++; v < end && !(*v == '\'' && v[1] != '\''); v++) *o++ = *v == '\'' ? *++v : *v;
        else
            memcpy(out, v, end - v);
        return out;
    }
    return NULL;
}

JNIEXPORT jint JNICALL Java_io_vela_app_Tun2socks_nativeStart(JNIEnv *env, jclass cls, jbyteArray yaml, jint fd) {
    jsize n = (*env)->GetArrayLength(env, yaml);
    char *text = calloc(n + 1, 1);
    (*env)->GetByteArrayRegion(env, yaml, 0, n, (jbyte *) text);
    const char *keys[] = {"address", "port", "username", "password"};
    int missing = 0;
    for (int i = 0; i < 4; i++) {
        char *v = socks5_value(text, keys[i]);
        missing |= !v || !*v;
        free(v);
    }
    free(text);
    if (missing) return 1;
    for (int i = 0; i < 4; i++) stats[i] = 0;
    char buf[65536];
    struct pollfd p = {fd, POLLIN, 0};
    while (!quit) {
        if (poll(&p, 1, 100) <= 0) continue;
        ssize_t r = read(fd, buf, sizeof buf);
        if (r > 0) { stats[0]++; stats[1] += r; }
        else if (r == 0) usleep(10000); /* nothing written yet */
        else break;
    }
    int failed = !quit;
    quit = 0; /* reset here, not at the start, so a quit that comes before the loop still counts */
    return failed ? 2 : 0;
}

JNIEXPORT void JNICALL Java_io_vela_app_Tun2socks_nativeQuit(JNIEnv *env, jclass cls) { quit = 1; }

JNIEXPORT jlongArray JNICALL Java_io_vela_app_Tun2socks_nativeStats(JNIEnv *env, jclass cls) {
    jlong v[4];
    for (int i = 0; i < 4; i++) v[i] = stats[i];
    jlongArray a = (*env)->NewLongArray(env, 4);
    (*env)->SetLongArrayRegion(env, a, 0, 4, v);
    return a;
}
