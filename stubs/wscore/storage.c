/*
 * Stand-in for the app's native core library (WSCore): file bytes through AndroidStorageServices.
 * readFile and writeFile stream a file's bytes through jniReadFileData / jniWriteFileData, keyed
 * by the state handle the core passes.
 */
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#include "core.h"
#include "com_evrinex_autocadws_platform_services_storage_AndroidStorageServices.h"

#define MAX_TRANSFERS 32

typedef struct { char *data; int length; int position; } transfer;

static void *s_transfers[MAX_TRANSFERS];

int core_read_file(JNIEnv *env, const char *path, char **data, int *length)
{
    transfer t = {0};
    int state = core_slot_add(s_transfers, MAX_TRANSFERS, &t);
    jboolean read = JNI_FALSE;
    if (state) {
        jstring p = core_jstr(env, path);
        read = (*env)->CallStaticBooleanMethod(env, g_storageClass,
            (*env)->GetStaticMethodID(env, g_storageClass, "readFile", "(Ljava/lang/String;I)Z"), p, state);
        (*env)->DeleteLocalRef(env, p);
        core_slot_remove(s_transfers, MAX_TRANSFERS, state);
    }
    if (!read) {
        free(t.data);
        return 0;
    }
    *data = t.data;
    *length = t.length;
    return 1;
}

int core_write_file(JNIEnv *env, const char *path, const char *data, int length)
{
    transfer t = {(char *)data, length, 0};
    int state = core_slot_add(s_transfers, MAX_TRANSFERS, &t);
    if (!state)
        return 0;
    char *folder = strdup(path);
    for (char *slash = strchr(folder + 1, '/'); slash != NULL; slash = strchr(slash + 1, '/')) {
        *slash = '\0';
        mkdir(folder, 0700);
        *slash = '/';
    }
    free(folder);
    jstring p = core_jstr(env, path);
    jboolean written = (*env)->CallStaticBooleanMethod(env, g_storageClass,
        (*env)->GetStaticMethodID(env, g_storageClass, "writeFile", "(Ljava/lang/String;II)Z"), p, length, state);
    (*env)->DeleteLocalRef(env, p);
    core_slot_remove(s_transfers, MAX_TRANSFERS, state);
    return written;
}

JNIEXPORT jdouble JNICALL Java_com_evrinex_autocadws_platform_services_storage_AndroidStorageServices_jniReadFileData
  (JNIEnv *env, jclass cls, jint state, jbyteArray data, jint size)
{
    transfer *t = core_slot_get(s_transfers, MAX_TRANSFERS, state);
    if (t == NULL || size <= 0)
        return 0;
    t->data = realloc(t->data, t->length + size);
    (*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *)t->data + t->length);
    t->length += size;
    return size;
}

JNIEXPORT jdouble JNICALL Java_com_evrinex_autocadws_platform_services_storage_AndroidStorageServices_jniWriteFileData
  (JNIEnv *env, jclass cls, jint state, jbyteArray data, jint size)
{
    transfer *t = core_slot_get(s_transfers, MAX_TRANSFERS, state);
    if (t == NULL || size <= 0 || t->position + size > t->length)
        return 0;
    (*env)->SetByteArrayRegion(env, data, 0, size, (const jbyte *)t->data + t->position);
    t->position += size;
    return size;
}
