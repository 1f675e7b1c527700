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
int core_offline(void);

/* calls a method of the manager singleton: core_manager(env, "loginFailed", "(I)V", 0) */
void core_manager(JNIEnv *env, const char *name, const char *sig, ...);
/* runs work(arg) on a new thread attached to the VM */
void core_async(void (*work)(void *), void *arg);

/* ---- the web host, through AndroidCommRequest.launchSync ---- */
#define STATUS_OK 200
typedef struct { int status; char *data; int length; } core_response;
/* requests base host url + path; body is form-encoded (NULL for a GET). Free with core_response_free. */
core_response core_request(JNIEnv *env, const char *method, const char *path, const char *body);
void core_response_free(core_response *response);
/* appends "&name=value" (or "name=value" to an empty form) with the value form-encoded */
void core_form_add(char *form, size_t size, const char *name, const char *value);

#endif
