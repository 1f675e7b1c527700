/*
 * Stand-in for the app's native core library (WSCore), shared declarations.
 * The real core cannot be had; this one does the plain work the Java side needs through the
 * same native methods and callbacks.
 */
#ifndef WSCORE_CORE_H
#define WSCORE_CORE_H

#include <jni.h>
#include <stddef.h>

#define DEFAULT_HOST_URL "http://www.app-host.example"

extern JavaVM *g_vm;
/* classes the core calls, cached in JNI_OnLoad with the application's class loader */
extern jclass g_dictionaryClass;
extern jclass g_localizationClass;
extern jclass g_storageClass;
extern jclass g_managerClass;
extern jclass g_commClass;
extern jclass g_contactClass;
extern jclass g_imageClass;
extern jclass g_graphicsClass;
extern jclass g_resourceClass;
extern jclass g_entryClass;
extern jclass g_folderClass;
extern jclass g_drawingClass;

JNIEnv *core_env(void);
/* a malloc'ed UTF-8 copy of a Java string, or NULL */
char *core_utf(JNIEnv *env, jstring s);
jstring core_jstr(JNIEnv *env, const char *s);

/* settings kept through AndroidDictionaryServices */
int core_pref_bool(JNIEnv *env, const char *key, int def);
void core_set_pref_bool(JNIEnv *env, const char *key, int value);
int core_pref_int(JNIEnv *env, const char *key, int def);
void core_set_pref_int(JNIEnv *env, const char *key, int value);

int core_pref_has(JNIEnv *env, const char *key);
/* a malloc'ed copy of a string setting, or NULL when it is not set */
char *core_pref_string(JNIEnv *env, const char *key);
void core_set_pref_string(JNIEnv *env, const char *key, const char *value);
void core_pref_remove(JNIEnv *env, const char *key);

/* the configuration value of that option, or NULL */
const char *core_config(const char *option);
/* AndroidStorageServices.getApplicationDirPath (malloc'ed), or NULL */
char *core_app_dir(JNIEnv *env);
/* the localized text of the key (malloc'ed) */
char *core_localize(JNIEnv *env, const char *key);
/* shows the localized text of the key as the manager's message */
void core_show_message(JNIEnv *env, const char *key);
int core_offline(void);
/* 1 none, 2 mobile, 3 Wi-Fi (0 before the first check) */
int core_network_type(void);

/* calls a method of the manager singleton: core_manager(env, "loginFailed", "(I)V", 0) */
void core_manager(JNIEnv *env, const char *name, const char *sig, ...);
/* runs work(arg) on a new thread attached to the VM */
void core_async(void (*work)(void *), void *arg);

/* handle tables: a free slot takes the item; its handle is the slot + 1 (0 when the table is full) */
int core_slot_add(void **slots, int count, void *item);
void *core_slot_get(void **slots, int count, int handle);
void core_slot_remove(void **slots, int count, int handle);
/* the handle a NativeReferencer holds */
int core_handle_of(JNIEnv *env, jobject object);

/* ---- the web host, through AndroidCommRequest.launchSync ---- */
#define STATUS_OK 200
typedef struct { int status; char *data; int length; } core_response;
/* requests base host url + path; body is form-encoded, or bodyLength bytes (-1: a C string; NULL for
 * a GET). Free with core_response_free. */
core_response core_request(JNIEnv *env, const char *method, const char *path, const char *body, int bodyLength);
void core_response_free(core_response *response);
/* appends "&name=value" (or "name=value" to an empty form) with the value form-encoded */
void core_form_add(char *form, size_t size, const char *name, const char *value);

/* ---- the session (account.c) ---- */
const char *core_ticket(void);
int core_user_id(void);

/* ---- the account's entries (drawings.c) ---- */
void core_drawings_reload(JNIEnv *env);
void core_drawings_clear(void);
int core_local_storage_enabled(JNIEnv *env);
/* the path of a drawing's local copy (malloc'ed) */
char *core_local_path(JNIEnv *env, int id);
jobject core_drawing_object(JNIEnv *env, int id);
int core_drawings(int **ids, int **sizes, int **versions);
/* what the user may do with the drawing: share it (it is the user's own), change it */
void core_drawing_rights(int id, int *canShare, int *canEdit);
void core_listeners(JNIEnv *env, const char *method, const char *sig, ...);
void core_open_editor(JNIEnv *env, int id, int isOffline);
/* a drawing's version: the CRC-32 of its bytes, as the web host gives it */
int core_version_of(const char *data, int length);
/* the version of the drawing's local copy, or -1 when there is none */
int core_local_version(JNIEnv *env, int id);
/* the size and version of the account's copy (0 when it is not listed) */
void core_drawing_copy(int id, int *size, int *version);
/* appends the next part (at most length bytes) of the account's copy of a drawing of that size to
 * *data; STATUS_OK, or the failed request's status (0 for a part missing) */
int core_fetch_part(JNIEnv *env, int id, char **data, int *received, int length, int size);

/* ---- file bytes through AndroidStorageServices (storage.c); 1 on success ---- */
int core_read_file(JNIEnv *env, const char *path, char **data, int *length);
int core_write_file(JNIEnv *env, const char *path, const char *data, int length);

/* ---- images (images.c): the kinds AndroidImage handles ---- */
#define IMAGE_NONE 0
#define IMAGE_FILE 1
#define IMAGE_ENCODED 2
#define IMAGE_BITMAP 3
/* a new AndroidImage that owns data (FILE, ENCODED) or pixels (BITMAP) */
jobject core_image(JNIEnv *env, int type, char *data, int length, int width, int height, jint *pixels);
/* releases the image's native data; the AndroidImage then has none */
void core_image_free(JNIEnv *env, jobject androidImage);
/* decodes through AndroidGraphicsServices.decodeImage; the pixels are malloc'ed */
int core_decode_image(JNIEnv *env, const char *data, int length, int *width, int *height, jint **pixels);

#endif
