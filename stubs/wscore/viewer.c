/*
 * Stand-in for the app's native core library (WSCore): the viewer.
 * Loads the open drawing's bytes from the web host (or its local copy), keeps the view's zoom and
 * offset, fills the render buffers the Java side passes (the sheet's frame and what the tools
 * add; the core does not read DWG/DXF/DWF), saves the drawing with the tools' shapes after its
 * own bytes a moment after each change and on close, and shares it.
 */
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#include "core.h"
#include "viewer.h"
#include "com_evrinex_autocadws_platform_app_drawing_DrawingActivity.h"
#include "com_evrinex_autocadws_platform_app_manager_NAndroidAppManager.h"
#include "com_evrinex_autocadws_platform_services_graphics_GLSurfaceDrawingView.h"

#define PART_BYTES 32768
#define RENDER_MS 100
#define SAVE_MS 500
/* the last line of a saved drawing that has markup: the drawing's own length and the markup's */
#define MARKUP_TRAILER "#markup %d %d\n"

viewer_state g_viewer;
static jobject s_activity;
static pthread_mutex_t s_answerLock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t s_answered = PTHREAD_COND_INITIALIZER;
static int s_answer = -1;
static pthread_mutex_t s_saveLock = PTHREAD_MUTEX_INITIALIZER;

/* calls a method of the open DrawingActivity */
void core_activity(JNIEnv *env, const char *name, const char *sig, ...)
{
    jobject activity = s_activity ? (*env)->NewLocalRef(env, s_activity) : NULL;
    if (activity == NULL)
        return;
    va_list args;
    va_start(args, sig);
    jclass cls = (*env)->GetObjectClass(env, activity);
    (*env)->CallVoidMethodV(env, activity, (*env)->GetMethodID(env, cls, name, sig), args);
    va_end(args);
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionDescribe(env);
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, activity);
}

void core_render(JNIEnv *env, int toolRender)
{
    core_activity(env, "invokeGLRender", "(Z)V", (jboolean)toolRender);
}

/* waits for the user's answer to a question the activity shows */
static int wait_answer(JNIEnv *env, const char *question)
{
    pthread_mutex_lock(&s_answerLock);
    s_answer = -1;
    pthread_mutex_unlock(&s_answerLock);
    core_activity(env, question, "()V");
    pthread_mutex_lock(&s_answerLock);
    while (s_answer < 0)
        pthread_cond_wait(&s_answered, &s_answerLock);
    int answer = s_answer;
    pthread_mutex_unlock(&s_answerLock);
    return answer;
}

static void answer(int value)
{
    pthread_mutex_lock(&s_answerLock);
    s_answer = value;
    pthread_cond_signal(&s_answered);
    pthread_mutex_unlock(&s_answerLock);
}

void viewer_reset(void)
{
    free(g_viewer.data);
    int width = g_viewer.width, height = g_viewer.height;
    memset(&g_viewer, 0, sizeof g_viewer);
    g_viewer.width = width;
    g_viewer.height = height;
    g_viewer.scale = 1;
    tools_clear();
}

static int account_version(int id)
{
    int size, version;
    core_drawing_copy(id, &size, &version);
    return version;
}

/* the account's copy, a part at a time with the loading progress; 0 when it can't be had */
static int download(JNIEnv *env, int id, int reportProgress)
{
    int size, version;
    core_drawing_copy(id, &size, &version);
    char *data = NULL;
    int received = 0;
    do {
        if (core_fetch_part(env, id, &data, &received, PART_BYTES, size) != STATUS_OK) {
            free(data);
            return 0;
        }
        if (reportProgress)
            core_activity(env, "updateProgress", "(D)V", size > 0 ? (double)received / size : 1.0);
    } while (received < size);
    free(g_viewer.data);
    g_viewer.data = data;
    g_viewer.length = received;
    return 1;
}

/* the drawing as it is saved: its own bytes, then the tools' shapes and the trailer (malloc'ed) */
static char *saved_bytes(int *length)
{
    int markupLength = 0;
    char *markup = tools_markup(&markupLength), trailer[64] = "";
    if (markup != NULL)
        snprintf(trailer, sizeof trailer, MARKUP_TRAILER, g_viewer.length, markupLength);
    int trailerLength = strlen(trailer);
    *length = g_viewer.length + markupLength + trailerLength;
    char *bytes = malloc(*length + 1);
    if (g_viewer.length > 0)
        memcpy(bytes, g_viewer.data, g_viewer.length);
    if (markup != NULL)
        memcpy(bytes + g_viewer.length, markup, markupLength);
    memcpy(bytes + g_viewer.length + markupLength, trailer, trailerLength);
    free(markup);
    return bytes;
}

/* a loaded drawing's saved shapes go to the tools in place of theirs, and its bytes keep only its own */
static void read_markup(JNIEnv *env)
{
    int end = g_viewer.length, start = end - 1, own = 0, markupLength = 0;
    while (start > 0 && g_viewer.data[start - 1] != '\n')
        start--;
    char line[64] = "";
    if (start >= 0 && end - start < (int)sizeof line) {
        memcpy(line, g_viewer.data + start, end - start);
        line[end - start] = '\0';
    }
    int found = sscanf(line, MARKUP_TRAILER, &own, &markupLength) == 2 && own >= 0 && markupLength >= 0 && own + markupLength == start;
    tools_read_markup(env, found ? g_viewer.data + own : "", found ? markupLength : 0);
    if (found)
        g_viewer.length = own;
}

static void keep_local_copy(JNIEnv *env)
{
    if (!core_local_storage_enabled(env))
        return;
    char *local = core_local_path(env, g_viewer.id);
    int length;
    char *bytes = saved_bytes(&length);
    core_write_file(env, local, bytes, length);
    free(bytes);
    free(local);
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniInit
  (JNIEnv *env, jobject self, jobject entryData, jboolean forceOffline, jboolean cleanOld, jboolean animate, jboolean syncClean)
{
    if (s_activity)
        (*env)->DeleteGlobalRef(env, s_activity);
    s_activity = (*env)->NewGlobalRef(env, self);
    jclass entryClass = (*env)->GetObjectClass(env, entryData);
    jobject idData = (*env)->CallObjectMethod(env, entryData, (*env)->GetMethodID(env, entryClass,
        "getFileSystemEntryIdData", "()Lcom/evrinex/autocadws/platform/entries/FileSystemEntryIdData;"));
    jclass idClass = (*env)->GetObjectClass(env, idData);
    int id = (*env)->CallIntMethod(env, idData, (*env)->GetMethodID(env, idClass, "getId", "()I"));
    viewer_reset();
    g_viewer.id = id;
    g_viewer.user = core_user_id();
    core_drawing_rights(id, &g_viewer.canShare, &g_viewer.canEdit);

    char *local = core_local_path(env, id), *localData = NULL;
    int localLength = 0, hasLocal = core_read_file(env, local, &localData, &localLength);
    free(local);
    int offline = forceOffline || core_offline();
    /* a local copy the account's copy has moved away from: the user chooses */
    if (!offline && hasLocal && core_version_of(localData, localLength) != account_version(id))
        offline = !wait_answer(env, "offlineConflictOnOpen");
    int loaded = !offline && download(env, id, 1);
    /* offline, or the account's copy can't be had: the local copy */
    if (!loaded && hasLocal) {
        g_viewer.data = localData;
        g_viewer.length = localLength;
        localData = NULL;
        loaded = offline = 1;
    }
    free(localData);
    if (!loaded) {
        core_manager(env, "displayNoConnectionMessage", "()V");
        core_activity(env, "closeActivity", "()V");
        return;
    }
    if (offline)
        core_activity(env, "updateProgress", "(D)V", 1.0);
    else
        keep_local_copy(env);
    read_markup(NULL);
    g_viewer.offline = offline;
    g_viewer.version = account_version(id);
    g_viewer.frameWidth = g_viewer.width;
    g_viewer.frameHeight = g_viewer.height;
    g_viewer.loaded = 1;
    core_activity(env, "backColorChanged", "(I)V", VIEWER_BACK_COLOR);
    core_activity(env, "handleAllCommandsApplied", "()V");
    core_render(env, 0);
}

JNIEXPORT jboolean JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniViewerRenderingInitialized
  (JNIEnv *env, jobject self)
{
    return g_viewer.loaded;
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_services_graphics_GLSurfaceDrawingView_resetupGraphics
  (JNIEnv *env, jclass cls, jint width, jint height)
{
    g_viewer.width = width;
    g_viewer.height = height;
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniPerformRenderOnViewer
  (JNIEnv *env, jobject self)
{
    core_render(env, 0);
}

/* the tiles are the GPU's; the stand-in only counts the ones it was given */
JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniCopyImageBuffers
  (JNIEnv *env, jobject self, jintArray textureIds)
{
    g_viewer.tiles = textureIds ? (*env)->GetArrayLength(env, textureIds) : 0;
}

/* the view's tiles are drawn again off the UI thread, then shown */
static void render_later(void *unused)
{
    usleep(RENDER_MS * 1000);
    core_render(core_env(), 0);
}

/* screen = drawing * scale + offset; the view is transformed by screen' = screen / zoom + (x, y) */
JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniViewXformed
  (JNIEnv *env, jobject self, jdouble zoom, jdouble x, jdouble y)
{
    if (zoom <= 0)
        return;
    g_viewer.scale /= zoom;
    g_viewer.offsetX = g_viewer.offsetX / zoom + x;
    g_viewer.offsetY = g_viewer.offsetY / zoom + y;
    core_async(render_later, NULL);
}

typedef struct { float *vertices; unsigned char *colors; int capacity; int count; } line_buffers;

/* appends a segment, as GL coordinates, to the line buffers */
static void add_line(void *ctx, double ax, double ay, double bx, double by, unsigned int argb)
{
    line_buffers *lines = ctx;
    if (lines->count + 4 > lines->capacity)
        return;
    double points[4] = {ax, ay, bx, by};
    for (int i = 0; i < 4; i += 2) {
        double sx = points[i] * g_viewer.scale + g_viewer.offsetX, sy = points[i + 1] * g_viewer.scale + g_viewer.offsetY;
        lines->vertices[lines->count + i] = (float)(g_viewer.width ? 2 * sx / g_viewer.width - 1 : 0);
        lines->vertices[lines->count + i + 1] = (float)(g_viewer.height ? 1 - 2 * sy / g_viewer.height : 0);
        unsigned char *c = lines->colors + (lines->count + i) * 2;
        c[0] = (argb >> 16) & 0xFF; c[1] = (argb >> 8) & 0xFF; c[2] = argb & 0xFF; c[3] = (argb >> 24) & 0xFF;
    }
    lines->count += 4;
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniCopyBuffers
  (JNIEnv *env, jobject self, jobject lines, jobject lineColors, jobject points, jobject pointColors, jintArray lengths)
{
    float *vertices = (*env)->GetDirectBufferAddress(env, lines);
    unsigned char *colors = (*env)->GetDirectBufferAddress(env, lineColors);
    /* a float buffer's capacity counts floats, a byte buffer's bytes: 4 colour bytes a vertex */
    jlong vertexCapacity = (*env)->GetDirectBufferCapacity(env, lines);
    jlong colorCapacity = (*env)->GetDirectBufferCapacity(env, lineColors) / 2;
    line_buffers buffers = {vertices, colors, (int)(vertexCapacity < colorCapacity ? vertexCapacity : colorCapacity), 0};
    if (vertices != NULL && colors != NULL && g_viewer.loaded)
        tools_segments(add_line, &buffers);
    jint sizes[4] = {buffers.count, buffers.count * 2, 0, 0};
    (*env)->SetIntArrayRegion(env, lengths, 0, 4, sizes);
}

JNIEXPORT jboolean JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniEditPermissions
  (JNIEnv *env, jobject self)
{
    return g_viewer.canEdit;
}

/* ---- saving: a changed drawing is saved to the account (or kept locally offline) ---- */

static int upload(JNIEnv *env)
{
    char url[512];
    snprintf(url, sizeof url, "/api/drawings/save?ticket=%s&id=%d", core_ticket(), g_viewer.id);
    int length;
    char *bytes = saved_bytes(&length);
    core_response response = core_request(env, "POST", url, bytes, length);
    free(bytes);
    int saved = response.status == STATUS_OK;
    core_response_free(&response);
    if (saved) {
        core_drawings_reload(env);
        g_viewer.version = account_version(g_viewer.id);
    }
    return saved;
}

/* saves the changes not saved yet, one save at a time */
static void save(JNIEnv *env)
{
    pthread_mutex_lock(&s_saveLock);
    int changed = g_viewer.changed, saved = 1;
    /* the viewer's own session: not once it is closed or another user signed in */
    if (changed > g_viewer.saved && s_activity != NULL && g_viewer.user == core_user_id()) {
        if (!core_offline() && !g_viewer.offline)
            core_drawings_reload(env);
        if (core_offline() || g_viewer.offline) {
            keep_local_copy(env);
        } else if (account_version(g_viewer.id) != g_viewer.version) {
            /* the account's copy changed meanwhile: take it, or keep the user's copy locally */
            if (wait_answer(env, "syncFailed") && download(env, g_viewer.id, 0)) {
                read_markup(env);
                g_viewer.version = account_version(g_viewer.id);
                keep_local_copy(env);
            } else {
                keep_local_copy(env);
            }
        } else if ((saved = upload(env))) {
            keep_local_copy(env);
        }
        if (saved)
            g_viewer.saved = changed;
    }
    pthread_mutex_unlock(&s_saveLock);
}

static void save_later(void *changed)
{
    usleep(SAVE_MS * 1000);
    /* a later change saves once it is a moment old */
    if ((int)(intptr_t)changed == g_viewer.changed)
        save(core_env());
}

void viewer_save_later(void)
{
    core_async(save_later, (void *)(intptr_t)g_viewer.changed);
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniBackClicked
  (JNIEnv *env, jobject self)
{
    save(env);
    core_activity(env, "closeActivity", "()V");
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniSyncFailedResponse
  (JNIEnv *env, jobject self, jboolean download)
{
    answer(download);
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniOfflineConflictOnOpenResponse
  (JNIEnv *env, jobject self, jboolean download)
{
    answer(download);
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniOnDestroy
  (JNIEnv *env, jobject self)
{
    if (s_activity != NULL && (*env)->IsSameObject(env, s_activity, self)) {
        (*env)->DeleteGlobalRef(env, s_activity);
        s_activity = NULL;
    }
}

/* ---- sharing the open drawing ---- */

typedef struct { char *emails; char *message; int allowEdit; int allowDownload; } share_job;

static void share(void *p)
{
    share_job *job = p;
    JNIEnv *env = core_env();
    char url[512], form[4096] = "";
    snprintf(url, sizeof url, "/api/drawings/share?ticket=%s&id=%d", core_ticket(), g_viewer.id);
    core_form_add(form, sizeof form, "emails", job->emails);
    core_form_add(form, sizeof form, "message", job->message);
    core_form_add(form, sizeof form, "allowEdit", job->allowEdit ? "true" : "false");
    core_form_add(form, sizeof form, "allowDownload", job->allowDownload ? "true" : "false");
    core_response response = core_request(env, "POST", url, form, -1);
    if (response.status == STATUS_OK)
        core_drawings_reload(env);
    core_manager(env, "shareDrawingReturned", "(I)V", response.status);
    core_response_free(&response);
    free(job->emails);
    free(job->message);
    free(job);
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniShareDrawing
  (JNIEnv *env, jobject self, jstring emails, jstring message, jboolean allowEdit, jboolean allowDownload)
{
    share_job *job = malloc(sizeof *job);
    *job = (share_job){core_utf(env, emails), core_utf(env, message), allowEdit, allowDownload};
    core_async(share, job);
}
