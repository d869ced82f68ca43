/*
 * Stand-in for the game engine's native side of the downloader: the three callbacks that
 * com.mideria.download.DownloadHelper declares native. Each prints one line and flushes.
 */
#include <jni.h>
#include <stdio.h>
#include <pthread.h>

/* Set by OnFinishCallBack; the host example's awaitFinish waits for it. */
static pthread_mutex_t finish_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t finish_cond = PTHREAD_COND_INITIALIZER;
static int finished = 0;

static void print_key(JNIEnv *env, const char *name, jstring key, const char *rest)
{
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    printf("%s key=%s %s\n", name, k, rest);
    fflush(stdout);
    (*env)->ReleaseStringUTFChars(env, key, k);
}

JNIEXPORT void JNICALL Java_com_mideria_download_DownloadHelper_OnStartCallBack(
    JNIEnv *env, jclass cls, jstring key, jlong size)
{
    char rest[64];
    snprintf(rest, sizeof rest, "size=%lld", (long long) size);
    print_key(env, "OnStart", key, rest);
}

JNIEXPORT void JNICALL Java_com_mideria_download_DownloadHelper_OnContentLengthCallBack(
    JNIEnv *env, jclass cls, jstring key, jlong size)
{
    char rest[64];
    snprintf(rest, sizeof rest, "size=%lld", (long long) size);
    print_key(env, "OnContentLength", key, rest);
}

JNIEXPORT void JNICALL Java_com_mideria_download_DownloadHelper_OnFinishCallBack(
    JNIEnv *env, jclass cls, jstring key, jboolean success, jint error)
{
    char rest[64];
    snprintf(rest, sizeof rest, "success=%s error=%d", success ? "true" : "false", (int) error);
    print_key(env, "OnFinish", key, rest);
    pthread_mutex_lock(&finish_lock);
    finished = 1;
    pthread_cond_broadcast(&finish_cond);
    pthread_mutex_unlock(&finish_lock);
}

/* The host example's wait: returns once OnFinishCallBack has printed. */
JNIEXPORT void JNICALL Java_com_mideria_download_host_DownloadHost_awaitFinish(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&finish_lock);
    while (!finished)
        pthread_cond_wait(&finish_cond, &finish_lock);
    pthread_mutex_unlock(&finish_lock);
}
