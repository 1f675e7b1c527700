/*
 * Stand-in for the app's native core library (WSCore): local copies.
 * Sync copies the account's drawings to local storage a part at a time, paced by an AndroidTimer,
 * within the offline disk usage limit; the settings measure, limit and remove the local copies;
 * a file opened from another app is uploaded to the account and opened once the user is signed in.
 */
#define _GNU_SOURCE
#include <ftw.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/statvfs.h>

#include "core.h"
#include "com_evrinex_autocadws_platform_app_manager_NAndroidAppManager.h"
#include "com_evrinex_autocadws_platform_app_drawings_DrawingsActivity.h"
#include "com_evrinex_autocadws_platform_services_storage_AndroidStorageServices.h"
#include "com_evrinex_autocadws_platform_services_timer_AndroidTimer.h"

#define SYNC_STOPPED 0
#define SYNC_STARTING 1
#define SYNC_SYNCING 2
#define SYNC_STOPPING 3
#define NETWORK_MOBILE 2
#define SYNC_TICK_MS 50
#define SYNC_PART_BYTES 32768
#define DEFAULT_DISK_USAGE_LIMIT (500.0 * 1024 * 1024)
#define ENTRY_SIG "Lcom/evrinex/autocadws/platform/entries/DrawingEntryData;"

static int s_state;
static jobject s_timer;
static int *s_ids, *s_sizes, *s_versions, s_count, s_next;
static char *s_part;
static int s_received;
static int s_spaceShown;            /* this sync told the user it skips drawings for the limit */

/* ---- local storage ---- */

/* <app dir>/drawings, where the local copies are, or the signed-in user's folder in it */
static char *drawings_folder(JNIEnv *env, int ofUser)
{
    char *dir = core_app_dir(env);
    char *path = malloc(strlen(dir ? dir : "") + 32);
    sprintf(path, ofUser ? "%s/drawings/%d" : "%s/drawings", dir ? dir : "", core_user_id());
    free(dir);
    return path;
}

static double usage;

static int add_size(const char *path, const struct stat *info, int flag, struct FTW *ftw)
{
    if (flag == FTW_F)
        usage += info->st_size;
    return 0;
}

static double disk_usage(JNIEnv *env)
{
    char *folder = drawings_folder(env, 1);
    usage = 0;
    nftw(folder, add_size, 8, FTW_PHYS);
    free(folder);
    return usage;
}

static int remove_file(const char *path, const struct stat *info, int flag, struct FTW *ftw)
{
    return remove(path);
}

static double disk_usage_limit(JNIEnv *env)
{
    jstring key = core_jstr(env, "OfflineDiskUsageLimit");
    jlong limit = (*env)->CallStaticLongMethod(env, g_dictionaryClass,
        (*env)->GetStaticMethodID(env, g_dictionaryClass, "getPreferencesLong", "(Ljava/lang/String;J)J"),
        key, (jlong)DEFAULT_DISK_USAGE_LIMIT);
    (*env)->DeleteLocalRef(env, key);
    return (double)limit;
}

JNIEXPORT jboolean JNICALL Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniGetIsLocalStorageEnabled
  (JNIEnv *env, jobject self)
{
    return core_local_storage_enabled(env);
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniSetIsLocalStorageEnabled
  (JNIEnv *env, jobject self, jboolean value)
{
    core_set_pref_bool(env, "LocalStorageEnabled", value);
}

JNIEXPORT jdouble JNICALL Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniCalculateCurrentUserDrawingsDiskUsage
  (JNIEnv *env, jobject self)
{
    return disk_usage(env);
}

JNIEXPORT jdouble JNICALL Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniGetOfflineDiskUsageLimit
  (JNIEnv *env, jobject self)
{
    return disk_usage_limit(env);
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniSetOfflineDiskUsageLimit
  (JNIEnv *env, jobject self, jdouble limit)
{
    jstring key = core_jstr(env, "OfflineDiskUsageLimit");
    (*env)->CallStaticVoidMethod(env, g_dictionaryClass,
        (*env)->GetStaticMethodID(env, g_dictionaryClass, "setPreferencesLong", "(Ljava/lang/String;J)V"), key, (jlong)limit);
    (*env)->DeleteLocalRef(env, key);
}

JNIEXPORT jboolean JNICALL Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniIsOfflineDrawingAvailable
  (JNIEnv *env, jobject self, jint type, jint id, jstring path)
{
    struct stat info;
    char *local = core_local_path(env, id);
    int available = stat(local, &info) == 0;
    free(local);
    return available;
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniRemoveEntryFromLocalStorage
  (JNIEnv *env, jobject self, jint type, jint id, jstring path)
{
    char *local = core_local_path(env, id);
    remove(local);
    free(local);
    jobject entry = core_drawing_object(env, id);
    if (entry != NULL)
        core_manager(env, "offlineAvailabilityChanged", "(" ENTRY_SIG ")V", entry);
}

/* a new start: the local copies of earlier sessions go */
JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniCleanupFilesystem
  (JNIEnv *env, jobject self)
{
    char *folder = drawings_folder(env, 0);
    nftw(folder, remove_file, 8, FTW_DEPTH | FTW_PHYS);
    free(folder);
}

JNIEXPORT jdouble JNICALL Java_com_evrinex_autocadws_platform_services_storage_AndroidStorageServices_jniFreeSpace
  (JNIEnv *env, jclass cls)
{
    char *dir = core_app_dir(env);
    struct statvfs info;
    double free_bytes = dir && statvfs(dir, &info) == 0 ? (double)info.f_bavail * info.f_frsize : 0;
    if (dir && free_bytes == 0 && statvfs("/", &info) == 0)
        free_bytes = (double)info.f_bavail * info.f_frsize;
    free(dir);
    return free_bytes;
}

/* ---- sync ---- */

JNIEXPORT jint JNICALL Java_com_evrinex_autocadws_platform_app_drawings_DrawingsActivity_jniSyncState
  (JNIEnv *env, jobject self)
{
    return s_state;
}

static void timer_call(JNIEnv *env, const char *method)
{
    jclass cls = (*env)->GetObjectClass(env, s_timer);
    (*env)->CallVoidMethod(env, s_timer, (*env)->GetMethodID(env, cls, method, "()V"));
    (*env)->DeleteLocalRef(env, cls);
}

static void start_sync(JNIEnv *env)
{
    free(s_ids); free(s_sizes); free(s_versions);
    s_count = core_drawings(&s_ids, &s_sizes, &s_versions);
    s_next = s_spaceShown = 0;
    s_received = 0;
    s_state = SYNC_SYNCING;
    core_listeners(env, "syncStarted", "()V");
    jclass timerClass = (*env)->FindClass(env, "com/evrinex/autocadws/platform/services/timer/AndroidTimer");
    jobject timer = (*env)->NewObject(env, timerClass, (*env)->GetMethodID(env, timerClass, "<init>", "(II)V"), 1, SYNC_TICK_MS);
    s_timer = (*env)->NewGlobalRef(env, timer);
    (*env)->DeleteLocalRef(env, timer);
    (*env)->DeleteLocalRef(env, timerClass);
    timer_call(env, "start");
}

static void stop_sync(JNIEnv *env)
{
    if (s_timer != NULL) {
        timer_call(env, "stop");
        (*env)->DeleteGlobalRef(env, s_timer);
        s_timer = NULL;
    }
    free(s_part);
    s_part = NULL;
    s_received = 0;
    s_state = SYNC_STOPPED;
    core_listeners(env, "syncStopped", "()V");
}

static void drawing_event(JNIEnv *env, int id, const char *method, const char *sig, double progress)
{
    jobject entry = core_drawing_object(env, id);
    if (entry != NULL)
        core_listeners(env, method, sig, entry, progress);
    (*env)->DeleteLocalRef(env, entry);
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawings_DrawingsActivity_jniSyncFileSystem
  (JNIEnv *env, jobject self)
{
    if (s_state != SYNC_STOPPED)
        return;
    s_state = SYNC_STARTING;
    if (core_network_type() == NETWORK_MOBILE) {
        int *ids, *sizes, *versions;
        int count = core_drawings(&ids, &sizes, &versions);
        free(ids); free(sizes); free(versions);
        core_manager(env, "display3GWarning", "(I)V", count);
        return;
    }
    start_sync(env);
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jni3GWarningResponse
  (JNIEnv *env, jobject self, jboolean yesContinue)
{
    if (s_state != SYNC_STARTING)
        return;
    if (yesContinue)
        start_sync(env);
    else
        stop_sync(env);
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawings_DrawingsActivity_jniStopSyncing
  (JNIEnv *env, jobject self)
{
    if (s_state == SYNC_SYNCING)
        s_state = SYNC_STOPPING;
}

/* each tick moves one part of the current drawing */
JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_services_timer_AndroidTimer_timerTick
  (JNIEnv *env, jobject self)
{
    if (s_state != SYNC_SYNCING && s_state != SYNC_STOPPING)
        return;
    int id = s_next < s_count ? s_ids[s_next] : 0;
    if (s_state == SYNC_STOPPING || s_next >= s_count || !core_local_storage_enabled(env)) {
        if (s_received > 0)
            drawing_event(env, id, "drawingDownloadAborted", "(" ENTRY_SIG ")V", 0);
        stop_sync(env);
        return;
    }
    if (s_received == 0) {
        if (core_local_version(env, id) == s_versions[s_next]) {
            s_next++;
            return;
        }
        if (disk_usage(env) + s_sizes[s_next] > disk_usage_limit(env)) {
            drawing_event(env, id, "drawingDownloadAborted", "(" ENTRY_SIG ")V", 0);
            if (!s_spaceShown++)
                core_show_message(env, "cannotDownloadNotEnoughSpace");
            s_next++;
            return;
        }
    }
    int size = s_sizes[s_next], status = core_fetch_part(env, id, &s_part, &s_received, SYNC_PART_BYTES, size);
    if (status != STATUS_OK) {
        drawing_event(env, id, "drawingDownloadAborted", "(" ENTRY_SIG ")V", 0);
        stop_sync(env);
        if (core_offline() || status < 0)
            core_manager(env, "displayNoConnectionMessage", "()V");
        return;
    }
    drawing_event(env, id, "drawingDownloadProgress", "(" ENTRY_SIG "F)V", size > 0 ? (double)s_received / size : 1.0);
    if (s_received >= size) {
        char *local = core_local_path(env, id);
        int written = core_write_file(env, local, s_part, s_received);
        free(local);
        s_received = 0;
        s_next++;
        drawing_event(env, id, written ? "drawingDownloadComplete" : "drawingDownloadAborted", "(" ENTRY_SIG ")V", 0);
    }
}

/* ---- a file opened from another app ---- */

static char *s_pendingFile;
static pthread_mutex_t s_pendingLock = PTHREAD_MUTEX_INITIALIZER;

static void open_file(void *path)
{
    JNIEnv *env = core_env();
    char *data = NULL, url[1024], form[768] = "";
    int length = 0;
    if (core_read_file(env, path, &data, &length)) {
        const char *slash = strrchr(path, '/');
        core_form_add(form, sizeof form, "name", slash ? slash + 1 : path);
        snprintf(url, sizeof url, "/api/drawings/upload?ticket=%s&%s", core_ticket(), form);
        core_response response = core_request(env, "POST", url, data, length);
        if (response.status == STATUS_OK && response.data != NULL) {
            core_drawings_reload(env);
            core_manager(env, "showDrawings", "()V");
            core_open_editor(env, atoi(response.data), 0);
        }
        core_response_free(&response);
    }
    free(data);
    free(path);
}

/* the waiting file, once the user is signed in */
static void take_pending_file(void)
{
    pthread_mutex_lock(&s_pendingLock);
    char *path = core_ticket()[0] ? s_pendingFile : NULL;
    if (path != NULL)
        s_pendingFile = NULL;
    pthread_mutex_unlock(&s_pendingLock);
    if (path != NULL)
        core_async(open_file, path);
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniInvokeOpenFromUrl
  (JNIEnv *env, jobject self, jstring url)
{
    pthread_mutex_lock(&s_pendingLock);
    free(s_pendingFile);
    s_pendingFile = core_utf(env, url);
    pthread_mutex_unlock(&s_pendingLock);
    take_pending_file();
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniShowDrawingsFinished
  (JNIEnv *env, jobject self)
{
    take_pending_file();
}
