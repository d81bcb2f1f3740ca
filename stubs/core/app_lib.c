/*
 * Stand-in for the native core app_lib, which can't be had here. It implements the JNI methods
 * of YpnBridge and Ipc: it keeps what Java hands it and reports that state from ypnGetStats as
 * JSON. It carries no traffic. The state lives as long as the process.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int running, fd = -1, mtu, ipc_count;
static char *config, *network, *applied_split_tunnel, *installed_apps, *ipc_url, *ipc_message;

/* Replaces *slot with a copy of the Java string (NULL for a null string). */
static void keep(JNIEnv *env, jstring value, char **slot) {
    char *copy = NULL;
    if (value != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        copy = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
    free(*slot);
    *slot = copy;
}

/* Appends "key":value to buf, the value as a JSON string or null. */
static size_t put_string(char *buf, size_t at, const char *key, const char *value) {
    at += sprintf(buf + at, "\"%s\":", key);
    if (value == NULL) return at + sprintf(buf + at, "null,");
    buf[at++] = '"';
    for (const unsigned char *c = (const unsigned char *) value; *c; c++) {
        if (*c == '"' || *c == '\\') {
            buf[at++] = '\\';
            buf[at++] = *c;
        } else if (*c < 0x20) {
            at += sprintf(buf + at, "\\u%04x", *c);
        } else {
            buf[at++] = *c;
        }
    }
    return at + sprintf(buf + at, "\",");
}

static size_t escaped_size(const char *value) { return value == NULL ? 8 : strlen(value) * 6 + 8; }

JNIEXPORT jstring JNICALL Java_ru_valbenex_ypn_YpnBridge_ypnGetStats(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    size_t size = 256 + escaped_size(config) + escaped_size(network) + escaped_size(applied_split_tunnel)
            + escaped_size(installed_apps) + escaped_size(ipc_url) + escaped_size(ipc_message);
    char *buf = malloc(size);
    size_t at = sprintf(buf, "{\"running\":%s,\"fd\":%d,\"mtu\":%d,\"ipc_count\":%d,",
            running ? "true" : "false", fd, mtu, ipc_count);
    at = put_string(buf, at, "config", config);
    at = put_string(buf, at, "network", network);
    at = put_string(buf, at, "applied_split_tunnel", applied_split_tunnel);
    at = put_string(buf, at, "installed_apps", installed_apps);
    at = put_string(buf, at, "ipc_url", ipc_url);
    at = put_string(buf, at, "ipc_message", ipc_message);
    strcpy(buf + at - 1, "}");
    pthread_mutex_unlock(&lock);
    jstring stats = (*env)->NewStringUTF(env, buf);
    free(buf);
    return stats;
}

JNIEXPORT jboolean JNICALL Java_ru_valbenex_ypn_YpnBridge_ypnIsRunning(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    jboolean result = running ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT void JNICALL Java_ru_valbenex_ypn_YpnBridge_ypnOnNetworkChange(JNIEnv *env, jobject self, jstring type) {
    pthread_mutex_lock(&lock);
    keep(env, type, &network);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_ru_valbenex_ypn_YpnBridge_ypnSetAppliedSplitTunnel(JNIEnv *env, jobject self, jstring json) {
    pthread_mutex_lock(&lock);
    keep(env, json, &applied_split_tunnel);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_ru_valbenex_ypn_YpnBridge_ypnSetInstalledApps(JNIEnv *env, jobject self, jstring json) {
    pthread_mutex_lock(&lock);
    keep(env, json, &installed_apps);
    pthread_mutex_unlock(&lock);
}

/* 0 when started; a negative code for what it can't run. */
JNIEXPORT jint JNICALL Java_ru_valbenex_ypn_YpnBridge_ypnStart(JNIEnv *env, jobject self, jstring json, jint tun_fd, jint tun_mtu) {
    if (json == NULL || (*env)->GetStringUTFLength(env, json) == 0) return -1;
    if (tun_fd < 0) return -2;
    if (tun_mtu <= 0) return -3;
    pthread_mutex_lock(&lock);
    jint result = -4;
    if (!running) {
        keep(env, json, &config);
        running = 1;
        fd = tun_fd;
        mtu = tun_mtu;
        result = 0;
    }
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jint JNICALL Java_ru_valbenex_ypn_YpnBridge_ypnStop(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    running = 0;
    fd = -1;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT void JNICALL Java_ru_valbenex_ypn_Ipc_ipc(JNIEnv *env, jobject self, jstring url, jstring message) {
    pthread_mutex_lock(&lock);
    keep(env, url, &ipc_url);
    keep(env, message, &ipc_message);
    ipc_count++;
    pthread_mutex_unlock(&lock);
}
