/*
 * Stand-in for the app's native core library (WSCore): the drawings list.
 * Keeps the signed-in account's folders and drawings as the web host lists them, hands them out
 * as the entries package's classes, makes thumbnails, opens drawings (a local copy that differs
 * from the account's is a conflict) and keeps the how-to-upload header's closed state.
 */
#include <ctype.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#include "core.h"
#include "com_evrinex_autocadws_platform_app_manager_NAndroidAppManager.h"
#include "com_evrinex_autocadws_platform_app_drawing_DrawingActivity.h"
#include "com_evrinex_autocadws_platform_app_drawings_DrawingsActivity.h"
#include "com_evrinex_autocadws_platform_app_drawings_DrawingsActivityListener.h"

#define OPEN_SUCCESS 0
#define OPEN_CONFLICT 1
#define OPEN_FAILED 2
/* the newest DWG format the core reads; a newer drawing asks for an update */
#define NEWEST_DWG_FORMAT "AC1032"
#define MAX_LISTENERS 16
#define THUMBNAIL_ASSETS "thumbnails"
#define THUMBNAIL_PLACEHOLDER "drawing.png"

typedef struct {
    int isFolder;
    int id;
    int parent;
    int version;
    int size;
    char format[8];
    char *share;  /* "to:" and the recipients, "by:" and the owner, or empty */
    int edit;
    char *name;
    jobject thumbnail;  /* global ref to its AndroidImage, once made */
    int cancelled;
} fs_entry;

static fs_entry *s_entries;
static int s_count;
static jobject s_listeners[MAX_LISTENERS];
static pthread_mutex_t s_lock = PTHREAD_MUTEX_INITIALIZER;

void core_drawings_clear(void)
{
    JNIEnv *env = core_env();
    pthread_mutex_lock(&s_lock);
    for (int i = 0; i < s_count; i++) {
        free(s_entries[i].name);
        free(s_entries[i].share);
        if (s_entries[i].thumbnail)
            (*env)->DeleteGlobalRef(env, s_entries[i].thumbnail);
    }
    free(s_entries);
    s_entries = NULL;
    s_count = 0;
    pthread_mutex_unlock(&s_lock);
}

void core_drawings_reload(JNIEnv *env)
{
    char path[512];
    snprintf(path, sizeof path, "/api/drawings/list?ticket=%s", core_ticket());
    core_response response = core_request(env, "GET", path, NULL, 0);
    if (response.status != STATUS_OK) {
        core_response_free(&response);
        return;
    }
    core_drawings_clear();
    pthread_mutex_lock(&s_lock);
    for (char *line = response.data, *next; line != NULL && *line; line = next) {
        next = strchr(line, '\n');
        if (next)
            *next++ = '\0';
        /* kind, id, parent, version, size, format, share, edit, name: tab-separated */
        char *field[9];
        int fields = 0;
        for (char *f = line; fields < 9 && f != NULL; fields++) {
            field[fields] = f;
            f = fields < 8 ? strchr(f, '\t') : NULL;
            if (f)
                *f++ = '\0';
        }
        if (fields < 9)
            continue;
        s_entries = realloc(s_entries, (s_count + 1) * sizeof(fs_entry));
        s_entries[s_count] = (fs_entry){field[0][0] == 'F', atoi(field[1]), atoi(field[2]), atoi(field[3]),
                                        atoi(field[4]), "", strdup(field[6]), atoi(field[7]), strdup(field[8]), NULL, 0};
        snprintf(s_entries[s_count].format, sizeof s_entries[s_count].format, "%s", field[5]);
        s_count++;
    }
    pthread_mutex_unlock(&s_lock);
    core_response_free(&response);
}

static fs_entry *find_drawing(int id)
{
    for (int i = 0; i < s_count; i++)
        if (!s_entries[i].isFolder && s_entries[i].id == id)
            return &s_entries[i];
    return NULL;
}

char *core_local_path(JNIEnv *env, int id);

static jobject entry_object(JNIEnv *env, fs_entry *e)
{
    int handle = (int)(e - s_entries) + 1;
    /* "Shared with: a, b" or "Shared by x" */
    char *label = core_localize(env, strncmp(e->share, "to:", 3) == 0 ? "sharedWith" : "sharedBy");
    char *text = malloc(strlen(label) + 2 * strlen(e->share) + 8);
    text[0] = '\0';
    if (e->share[0]) {
        sprintf(text, strncmp(e->share, "to:", 3) == 0 ? "%s: " : "%s ", label);
        for (const char *c = e->share + 3; *c; c++)
            strcat(text, *c == ',' ? ", " : (char[]){*c, '\0'});
    }
    jstring name = core_jstr(env, e->name), share = core_jstr(env, text);
    free(label);
    free(text);
    jobject object;
    if (e->isFolder)
        object = (*env)->NewObject(env, g_folderClass,
            (*env)->GetMethodID(env, g_folderClass, "<init>", "(IIILjava/lang/String;Ljava/lang/String;)V"),
            handle, e->parent, e->id, name, share);
    else
        object = (*env)->NewObject(env, g_drawingClass,
            (*env)->GetMethodID(env, g_drawingClass, "<init>", "(IIILjava/lang/String;Ljava/lang/String;)V"),
            handle, e->parent, e->id, name, share);
    (*env)->DeleteLocalRef(env, name);
    (*env)->DeleteLocalRef(env, share);
    /* a drawing with a local copy is available offline since the copy was written */
    struct stat info;
    char *local = e->isFolder ? NULL : core_local_path(env, e->id);
    if (local != NULL && stat(local, &info) == 0) {
        struct tm when;
        localtime_r(&info.st_mtime, &when);
        (*env)->CallVoidMethod(env, object, (*env)->GetMethodID(env, g_drawingClass, "setOfflineAvailability", "(ZIIIIII)V"),
            JNI_TRUE, when.tm_hour, when.tm_min, when.tm_sec, when.tm_mday, when.tm_mon + 1, when.tm_year + 1900);
    }
    free(local);
    return object;
}

/* the drawing's entry object, or NULL */
jobject core_drawing_object(JNIEnv *env, int id)
{
    pthread_mutex_lock(&s_lock);
    fs_entry *e = find_drawing(id);
    jobject entry = e ? entry_object(env, e) : NULL;
    pthread_mutex_unlock(&s_lock);
    return entry;
}

void core_drawing_rights(int id, int *canShare, int *canEdit)
{
    pthread_mutex_lock(&s_lock);
    fs_entry *e = find_drawing(id);
    *canShare = e && strncmp(e->share, "by:", 3) != 0;
    *canEdit = e && e->edit;
    pthread_mutex_unlock(&s_lock);
}

/* the ids, sizes and versions of the account's drawings; returns their count */
int core_drawings(int **ids, int **sizes, int **versions)
{
    pthread_mutex_lock(&s_lock);
    int count = 0;
    *ids = malloc((s_count + 1) * sizeof(int));
    *sizes = malloc((s_count + 1) * sizeof(int));
    *versions = malloc((s_count + 1) * sizeof(int));
    for (int i = 0; i < s_count; i++) {
        if (!s_entries[i].isFolder) {
            (*ids)[count] = s_entries[i].id;
            (*sizes)[count] = s_entries[i].size;
            (*versions)[count++] = s_entries[i].version;
        }
    }
    pthread_mutex_unlock(&s_lock);
    return count;
}

JNIEXPORT jobjectArray JNICALL Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniGetFileSystemEntries
  (JNIEnv *env, jobject self, jint from, jint to)
{
    pthread_mutex_lock(&s_lock);
    jobjectArray batch = NULL;
    if (from >= 0 && from < s_count && to >= from) {
        int last = to < s_count ? to : s_count - 1;
        batch = (*env)->NewObjectArray(env, last - from + 1, g_entryClass, NULL);
        for (int i = from; i <= last; i++) {
            jobject entry = entry_object(env, &s_entries[i]);
            (*env)->SetObjectArrayElement(env, batch, i - from, entry);
            (*env)->DeleteLocalRef(env, entry);
        }
    }
    pthread_mutex_unlock(&s_lock);
    return batch;
}

JNIEXPORT jint JNICALL Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniGetVersionId
  (JNIEnv *env, jobject self, jint type, jint id, jstring path)
{
    pthread_mutex_lock(&s_lock);
    fs_entry *e = find_drawing(id);
    int version = e ? e->version : 0;
    pthread_mutex_unlock(&s_lock);
    return version;
}

/* ---- listeners ---- */

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawings_DrawingsActivityListener_jniInit
  (JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&s_lock);
    for (int i = 0; i < MAX_LISTENERS; i++) {
        if (s_listeners[i] == NULL) {
            s_listeners[i] = (*env)->NewGlobalRef(env, self);
            break;
        }
    }
    pthread_mutex_unlock(&s_lock);
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawings_DrawingsActivityListener_jniRemoveListeners
  (JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&s_lock);
    for (int i = 0; i < MAX_LISTENERS; i++) {
        if (s_listeners[i] != NULL && (*env)->IsSameObject(env, s_listeners[i], self)) {
            (*env)->DeleteGlobalRef(env, s_listeners[i]);
            s_listeners[i] = NULL;
        }
    }
    pthread_mutex_unlock(&s_lock);
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawings_DrawingsActivityListener_jniDestroy
  (JNIEnv *env, jobject self)
{
    Java_com_evrinex_autocadws_platform_app_drawings_DrawingsActivityListener_jniRemoveListeners(env, self);
}

/* calls the method on every drawings listener */
void core_listeners(JNIEnv *env, const char *method, const char *sig, ...)
{
    jobject listeners[MAX_LISTENERS];
    int count = 0;
    pthread_mutex_lock(&s_lock);
    for (int i = 0; i < MAX_LISTENERS; i++)
        if (s_listeners[i] != NULL)
            listeners[count++] = (*env)->NewLocalRef(env, s_listeners[i]);
    pthread_mutex_unlock(&s_lock);
    for (int i = 0; i < count; i++) {
        va_list args;
        va_start(args, sig);
        jclass cls = (*env)->GetObjectClass(env, listeners[i]);
        (*env)->CallVoidMethodV(env, listeners[i], (*env)->GetMethodID(env, cls, method, sig), args);
        va_end(args);
        if ((*env)->ExceptionCheck(env))
            (*env)->ExceptionDescribe(env);
        (*env)->DeleteLocalRef(env, cls);
        (*env)->DeleteLocalRef(env, listeners[i]);
    }
}

/* ---- thumbnails ---- */

static const char *extension(const char *name, char *ext, size_t size)
{
    const char *dot = strrchr(name, '.');
    snprintf(ext, size, "%s", dot ? dot + 1 : "");
    for (char *c = ext; *c; c++)
        *c = (char)tolower((unsigned char)*c);
    return ext;
}

static char *asset(JNIEnv *env, const char *folder, const char *name, int *length)
{
    jstring f = core_jstr(env, folder), n = core_jstr(env, name);
    jbyteArray bytes = (*env)->CallStaticObjectMethod(env, g_resourceClass,
        (*env)->GetStaticMethodID(env, g_resourceClass, "getFileFromResource", "(Ljava/lang/String;Ljava/lang/String;)[B"), f, n);
    (*env)->DeleteLocalRef(env, f);
    (*env)->DeleteLocalRef(env, n);
    if (bytes == NULL)
        return NULL;
    *length = (*env)->GetArrayLength(env, bytes);
    char *data = malloc(*length);
    (*env)->GetByteArrayRegion(env, bytes, 0, *length, (jbyte *)data);
    (*env)->DeleteLocalRef(env, bytes);
    return data;
}

/* an image drawing pictures itself; a drawing the core does not read gets the app's placeholder,
 * as pixels for the drawing formats and as the file for any other */
static jobject make_thumbnail(JNIEnv *env, int id, const char *name)
{
    char ext[16], path[512];
    extension(name, ext, sizeof ext);
    if (!strcmp(ext, "png") || !strcmp(ext, "jpg") || !strcmp(ext, "gif") || !strcmp(ext, "bmp")) {
        snprintf(path, sizeof path, "/api/drawings/get?ticket=%s&id=%d", core_ticket(), id);
        core_response response = core_request(env, "GET", path, NULL, 0);
        if (response.status != STATUS_OK || response.data == NULL) {
            core_response_free(&response);
            return NULL;
        }
        return core_image(env, IMAGE_ENCODED, response.data, response.length, 0, 0, NULL);
    }
    int length, width, height;
    jint *pixels;
    char *placeholder = asset(env, THUMBNAIL_ASSETS, THUMBNAIL_PLACEHOLDER, &length);
    if (placeholder == NULL)
        return NULL;
    if (strcmp(ext, "dwg") && strcmp(ext, "dxf") && strcmp(ext, "dwf"))
        return core_image(env, IMAGE_FILE, placeholder, length, 0, 0, NULL);
    int decoded = core_decode_image(env, placeholder, length, &width, &height, &pixels);
    free(placeholder);
    return decoded ? core_image(env, IMAGE_BITMAP, NULL, 0, width, height, pixels) : NULL;
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniRequestDrawingThumbnail
  (JNIEnv *env, jobject self, jint type, jint id, jstring path)
{
    pthread_mutex_lock(&s_lock);
    fs_entry *e = find_drawing(id);
    jobject thumbnail = e && e->thumbnail ? (*env)->NewLocalRef(env, e->thumbnail) : NULL;
    char *name = e ? strdup(e->name) : NULL;
    if (e)
        e->cancelled = 0;
    pthread_mutex_unlock(&s_lock);
    if (name == NULL)
        return;
    if (thumbnail == NULL)
        thumbnail = make_thumbnail(env, id, name);
    free(name);
    if (thumbnail == NULL)
        return;
    pthread_mutex_lock(&s_lock);
    e = find_drawing(id);
    jobject entry = NULL;
    if (e != NULL) {
        if (e->thumbnail == NULL)
            e->thumbnail = (*env)->NewGlobalRef(env, thumbnail);
        if (!e->cancelled)
            entry = entry_object(env, e);
    }
    pthread_mutex_unlock(&s_lock);
    if (entry != NULL) {
        core_listeners(env, "thumbnailLoaded",
            "(L" "com/evrinex/autocadws/platform/entries/DrawingEntryData;Lcom/evrinex/autocadws/platform/services/graphics/AndroidImage;)V",
            entry, thumbnail);
        core_manager(env, "drawingThumbnailLoaded",
            "(Lcom/evrinex/autocadws/platform/entries/DrawingEntryData;Lcom/evrinex/autocadws/platform/services/graphics/AndroidImage;)V",
            entry, thumbnail);
    }
}

/* memory is short: the thumbnails go, and are made again when asked for */
JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniHandleLowMemoryAlert
  (JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&s_lock);
    for (int i = 0; i < s_count; i++) {
        if (s_entries[i].thumbnail) {
            core_image_free(env, s_entries[i].thumbnail);
            (*env)->DeleteGlobalRef(env, s_entries[i].thumbnail);
        }
        s_entries[i].thumbnail = NULL;
    }
    pthread_mutex_unlock(&s_lock);
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniCancelDrawingThumbnailRequest
  (JNIEnv *env, jobject self, jint type, jint id, jstring path)
{
    pthread_mutex_lock(&s_lock);
    fs_entry *e = find_drawing(id);
    if (e)
        e->cancelled = 1;
    pthread_mutex_unlock(&s_lock);
}

/* ---- opening ---- */

/* the path of a drawing's local copy: <app dir>/drawings/<user id>/<drawing id> */
char *core_local_path(JNIEnv *env, int id)
{
    char *dir = core_app_dir(env);
    char *path = malloc(strlen(dir ? dir : "") + 64);
    sprintf(path, "%s/drawings/%d/%d", dir ? dir : "", core_user_id(), id);
    free(dir);
    return path;
}

static unsigned int crc32(const char *data, int length)
{
    unsigned int crc = 0xFFFFFFFFu;
    for (int i = 0; i < length; i++) {
        crc ^= (unsigned char)data[i];
        for (int bit = 0; bit < 8; bit++)
            crc = (crc >> 1) ^ (0xEDB88320u & (0u - (crc & 1u)));
    }
    return ~crc;
}

int core_version_of(const char *data, int length)
{
    return (int)(crc32(data, length) & 0x7fffffffu);
}

int core_local_version(JNIEnv *env, int id)
{
    char *local = core_local_path(env, id), *data = NULL;
    int length = 0, version = core_read_file(env, local, &data, &length) ? core_version_of(data, length) : -1;
    free(local);
    free(data);
    return version;
}

void core_drawing_copy(int id, int *size, int *version)
{
    pthread_mutex_lock(&s_lock);
    fs_entry *e = find_drawing(id);
    *size = e ? e->size : 0;
    *version = e ? e->version : 0;
    pthread_mutex_unlock(&s_lock);
}

int core_fetch_part(JNIEnv *env, int id, char **data, int *received, int length, int size)
{
    char url[512];
    snprintf(url, sizeof url, "/api/drawings/get?ticket=%s&id=%d&offset=%d&length=%d", core_ticket(), id, *received, length);
    core_response part = core_request(env, "GET", url, NULL, 0);
    int status = part.status == STATUS_OK && part.length == 0 && *received < size ? 0 : part.status;
    if (status == STATUS_OK) {
        *data = realloc(*data, *received + part.length + 1);
        memcpy(*data + *received, part.data ? part.data : "", part.length);
        *received += part.length;
    }
    core_response_free(&part);
    return status;
}

void core_open_editor(JNIEnv *env, int id, int isOffline)
{
    jobject entry = core_drawing_object(env, id);
    int canShare, canEdit;
    core_drawing_rights(id, &canShare, &canEdit);
    if (entry != NULL)
        core_manager(env, "showEditor", "(Lcom/evrinex/autocadws/platform/entries/DrawingEntryData;ZZZZZ)V",
                     entry, (jboolean)isOffline, JNI_FALSE, JNI_TRUE, JNI_FALSE, (jboolean)canShare);
}

JNIEXPORT jint JNICALL Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniOpenDrawing
  (JNIEnv *env, jobject self, jint type, jint id, jstring path)
{
    pthread_mutex_lock(&s_lock);
    fs_entry *e = find_drawing(id);
    int version = e ? e->version : 0;
    int tooNew = e && strncmp(e->format, "AC", 2) == 0 && strcmp(e->format, NEWEST_DWG_FORMAT) > 0;
    pthread_mutex_unlock(&s_lock);
    if (e == NULL)
        return OPEN_FAILED;
    int localVersion = core_local_version(env, id), hasLocal = localVersion >= 0;
    if (core_offline()) {
        if (!hasLocal) {
            core_show_message(env, "drawingNotAvailableOffline");
            return OPEN_FAILED;
        }
        core_open_editor(env, id, 1);
        return OPEN_SUCCESS;
    }
    if (tooNew) {
        core_manager(env, "displayUpdateVersionMessage", "()V");
        return OPEN_FAILED;
    }
    if (hasLocal && localVersion != version)
        return OPEN_CONFLICT;
    core_open_editor(env, id, 0);
    return OPEN_SUCCESS;
}

/* keeps the local copy on the account's timeline, as an earlier version of the drawing */
JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniStoreOfflineVersionOnTimeline
  (JNIEnv *env, jobject self, jint type, jint id, jstring path)
{
    char *local = core_local_path(env, id), *data = NULL, url[512];
    int length = 0;
    if (core_read_file(env, local, &data, &length)) {
        snprintf(url, sizeof url, "/api/drawings/timeline?ticket=%s&id=%d", core_ticket(), id);
        core_response response = core_request(env, "POST", url, data, length);
        core_response_free(&response);
    }
    free(data);
    free(local);
}

/* opens without the conflict check: the local copy offline, else the account's copy, which the
 * viewer downloads and keeps in place of the stale local one */
JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniDirectOpenDrawing
  (JNIEnv *env, jobject self, jint type, jint id, jstring path, jboolean isOffline)
{
    if (!isOffline) {
        char *local = core_local_path(env, id);
        remove(local);
        free(local);
    }
    core_open_editor(env, id, isOffline);
}

/* ---- the how-to-upload header, and the drawings screen's questions ---- */

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniCloseHowToUpload
  (JNIEnv *env, jobject self)
{
    core_set_pref_bool(env, "HowToUploadClosed", 1);
}

JNIEXPORT jboolean JNICALL Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniDidCloseHowToUpload
  (JNIEnv *env, jobject self)
{
    return core_pref_bool(env, "HowToUploadClosed", 0);
}

int core_local_storage_enabled(JNIEnv *env)
{
    return core_pref_bool(env, "LocalStorageEnabled", 1);
}

JNIEXPORT jboolean JNICALL Java_com_evrinex_autocadws_platform_app_drawings_DrawingsActivity_jniOfflineMode
  (JNIEnv *env, jobject self)
{
    return core_offline();
}

JNIEXPORT jboolean JNICALL Java_com_evrinex_autocadws_platform_app_drawings_DrawingsActivity_jniLocalStorageEnabled
  (JNIEnv *env, jobject self)
{
    return core_local_storage_enabled(env);
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawings_DrawingsActivity_jniDisplayNoConnection
  (JNIEnv *env, jobject self)
{
    core_manager(env, "displayNoConnectionMessage", "()V");
}
