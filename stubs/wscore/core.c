/*
 * Stand-in for the app's native core library (WSCore): start-up part.
 * Keeps the localization values, the configuration, the terms approval, the run count and the
 * network state, and answers the formatting helpers. Settings are kept through
 * AndroidDictionaryServices, so they last across starts.
 */
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#include "core.h"
#include "com_evrinex_autocadws_platform_app_manager_NAndroidAppManager.h"
#include "com_evrinex_autocadws_platform_app_manager_AndroidConfiguration.h"
#include "com_evrinex_autocadws_platform_services_localization_AndroidLocalizationServices.h"
#include "com_evrinex_autocadws_platform_util_NFormatUtil.h"
#include "com_evrinex_autocadws_platform_util_NStringUtils.h"

#define PKG "com/evrinex/autocadws/platform/"
#define DEFAULT_HELP_URL "http://www.app-host.example/help/"
#define NETWORK_NONE 1

JavaVM *g_vm;
jclass g_dictionaryClass;
jclass g_localizationClass;
jclass g_storageClass;
jclass g_managerClass;
jclass g_commClass;
jclass g_contactClass;
jclass g_imageClass;
jclass g_graphicsClass;
jclass g_resourceClass;
jclass g_entryClass;
jclass g_folderClass;
jclass g_drawingClass;

static jclass global_class(JNIEnv *env, const char *name)
{
    jclass local = (*env)->FindClass(env, name);
    jclass global = (*env)->NewGlobalRef(env, local);
    (*env)->DeleteLocalRef(env, local);
    return global;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    g_vm = vm;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK)
        return JNI_ERR;
    g_dictionaryClass = global_class(env, PKG "services/dictionary/AndroidDictionaryServices");
    g_localizationClass = global_class(env, PKG "services/localization/AndroidLocalizationServices");
    g_storageClass = global_class(env, PKG "services/storage/AndroidStorageServices");
    g_managerClass = global_class(env, PKG "app/manager/NAndroidAppManager");
    g_commClass = global_class(env, PKG "services/comm/AndroidCommRequest");
    g_contactClass = global_class(env, PKG "entries/ContactEntryData");
    g_imageClass = global_class(env, PKG "services/graphics/AndroidImage");
    g_graphicsClass = global_class(env, PKG "services/graphics/AndroidGraphicsServices");
    g_resourceClass = global_class(env, PKG "services/resource/AndroidResourceServices");
    g_entryClass = global_class(env, PKG "entries/FileSystemEntryData");
    g_folderClass = global_class(env, PKG "entries/FolderEntryData");
    g_drawingClass = global_class(env, PKG "entries/DrawingEntryData");
    return JNI_VERSION_1_6;
}

JNIEnv *core_env(void)
{
    JNIEnv *env;
    if ((*g_vm)->GetEnv(g_vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK)
        (*g_vm)->AttachCurrentThread(g_vm, (void **)&env, NULL);
    return env;
}

char *core_utf(JNIEnv *env, jstring s)
{
    if (s == NULL)
        return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

jstring core_jstr(JNIEnv *env, const char *s)
{
    return s == NULL ? NULL : (*env)->NewStringUTF(env, s);
}

/* ---- settings ---- */

static jmethodID dictionary_method(JNIEnv *env, const char *name, const char *sig)
{
    return (*env)->GetStaticMethodID(env, g_dictionaryClass, name, sig);
}

int core_pref_bool(JNIEnv *env, const char *key, int def)
{
    jstring k = core_jstr(env, key);
    jboolean v = (*env)->CallStaticBooleanMethod(env, g_dictionaryClass,
        dictionary_method(env, "getPreferencesBoolean", "(Ljava/lang/String;Z)Z"), k, (jboolean)def);
    (*env)->DeleteLocalRef(env, k);
    return v;
}

void core_set_pref_bool(JNIEnv *env, const char *key, int value)
{
    jstring k = core_jstr(env, key);
    (*env)->CallStaticVoidMethod(env, g_dictionaryClass,
        dictionary_method(env, "setPreferencesBoolean", "(Ljava/lang/String;Z)V"), k, (jboolean)value);
    (*env)->DeleteLocalRef(env, k);
}

int core_pref_int(JNIEnv *env, const char *key, int def)
{
    jstring k = core_jstr(env, key);
    jint v = (*env)->CallStaticIntMethod(env, g_dictionaryClass,
        dictionary_method(env, "getPreferencesInt", "(Ljava/lang/String;I)I"), k, (jint)def);
    (*env)->DeleteLocalRef(env, k);
    return v;
}

void core_set_pref_int(JNIEnv *env, const char *key, int value)
{
    jstring k = core_jstr(env, key);
    (*env)->CallStaticVoidMethod(env, g_dictionaryClass,
        dictionary_method(env, "setPreferencesInt", "(Ljava/lang/String;I)V"), k, (jint)value);
    (*env)->DeleteLocalRef(env, k);
}

int core_pref_has(JNIEnv *env, const char *key)
{
    jstring k = core_jstr(env, key);
    jboolean v = (*env)->CallStaticBooleanMethod(env, g_dictionaryClass,
        dictionary_method(env, "contains", "(Ljava/lang/String;)Z"), k);
    (*env)->DeleteLocalRef(env, k);
    return v;
}

char *core_pref_string(JNIEnv *env, const char *key)
{
    if (!core_pref_has(env, key))
        return NULL;
    jstring k = core_jstr(env, key);
    jstring v = (jstring)(*env)->CallStaticObjectMethod(env, g_dictionaryClass,
        dictionary_method(env, "getPreferencesString", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;"), k, NULL);
    (*env)->DeleteLocalRef(env, k);
    return core_utf(env, v);
}

void core_set_pref_string(JNIEnv *env, const char *key, const char *value)
{
    jstring k = core_jstr(env, key), v = core_jstr(env, value);
    (*env)->CallStaticVoidMethod(env, g_dictionaryClass,
        dictionary_method(env, "setPreferencesString", "(Ljava/lang/String;Ljava/lang/String;)V"), k, v);
    (*env)->DeleteLocalRef(env, k);
    (*env)->DeleteLocalRef(env, v);
}

void core_pref_remove(JNIEnv *env, const char *key)
{
    jstring k = core_jstr(env, key);
    (*env)->CallStaticVoidMethod(env, g_dictionaryClass, dictionary_method(env, "remove", "(Ljava/lang/String;)V"), k);
    (*env)->DeleteLocalRef(env, k);
}

/* ---- handle tables ---- */

static pthread_mutex_t s_slotsLock = PTHREAD_MUTEX_INITIALIZER;

int core_slot_add(void **slots, int count, void *item)
{
    pthread_mutex_lock(&s_slotsLock);
    int slot = 0;
    while (slot < count && slots[slot] != NULL)
        slot++;
    if (slot < count)
        slots[slot] = item;
    pthread_mutex_unlock(&s_slotsLock);
    return slot < count ? slot + 1 : 0;
}

void *core_slot_get(void **slots, int count, int handle)
{
    pthread_mutex_lock(&s_slotsLock);
    void *item = handle >= 1 && handle <= count ? slots[handle - 1] : NULL;
    pthread_mutex_unlock(&s_slotsLock);
    return item;
}

void core_slot_remove(void **slots, int count, int handle)
{
    pthread_mutex_lock(&s_slotsLock);
    if (handle >= 1 && handle <= count)
        slots[handle - 1] = NULL;
    pthread_mutex_unlock(&s_slotsLock);
}

int core_handle_of(JNIEnv *env, jobject object)
{
    jclass cls = (*env)->GetObjectClass(env, object);
    int handle = (*env)->GetIntField(env, object, (*env)->GetFieldID(env, cls, "_nativeObject", "I"));
    (*env)->DeleteLocalRef(env, cls);
    return handle;
}

/* ---- calls into the manager ---- */

void core_manager(JNIEnv *env, const char *name, const char *sig, ...)
{
    jmethodID getInstance = (*env)->GetStaticMethodID(env, g_managerClass, "getInstance",
        "()L" PKG "app/manager/NAndroidAppManager;");
    jobject manager = (*env)->CallStaticObjectMethod(env, g_managerClass, getInstance);
    va_list args;
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, manager, (*env)->GetMethodID(env, g_managerClass, name, sig), args);
    va_end(args);
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionDescribe(env);
    (*env)->DeleteLocalRef(env, manager);
}

typedef struct { void (*work)(void *); void *arg; } async_job;

static void *async_main(void *p)
{
    async_job job = *(async_job *)p;
    free(p);
    JNIEnv *env;
    (*g_vm)->AttachCurrentThread(g_vm, (void **)&env, NULL);
    job.work(job.arg);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

void core_async(void (*work)(void *), void *arg)
{
    async_job *job = malloc(sizeof *job);
    job->work = work;
    job->arg = arg;
    pthread_t thread;
    pthread_create(&thread, NULL, async_main, job);
    pthread_detach(thread);
}

/* ---- key/value tables: localization (language, key) and configuration ("", key) ---- */

typedef struct { char *scope; char *key; char *value; } entry;
typedef struct { entry *items; int count; int capacity; } table;

static table s_localization;
static table s_configuration;
static char *s_language;
static int s_networkType;

static void table_put(table *t, const char *scope, const char *key, const char *value)
{
    for (int i = 0; i < t->count; i++) {
        if (strcmp(t->items[i].scope, scope) == 0 && strcmp(t->items[i].key, key) == 0) {
            free(t->items[i].value);
            t->items[i].value = strdup(value);
            return;
        }
    }
    if (t->count == t->capacity) {
        t->capacity = t->capacity ? t->capacity * 2 : 64;
        t->items = realloc(t->items, t->capacity * sizeof(entry));
    }
    t->items[t->count].scope = strdup(scope);
    t->items[t->count].key = strdup(key);
    t->items[t->count].value = strdup(value);
    t->count++;
}

static const char *table_get(table *t, const char *scope, const char *key)
{
    for (int i = 0; i < t->count; i++)
        if (strcmp(t->items[i].scope, scope) == 0 && strcmp(t->items[i].key, key) == 0)
            return t->items[i].value;
    return NULL;
}

/* ---- localization ---- */

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_services_localization_AndroidLocalizationServices_jniSetCurrentLanguage
  (JNIEnv *env, jobject self, jstring language)
{
    free(s_language);
    s_language = core_utf(env, language);
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_services_localization_AndroidLocalizationServices_jniSetLocalizedValue
  (JNIEnv *env, jobject self, jstring language, jstring key, jstring value)
{
    char *l = core_utf(env, language), *k = core_utf(env, key), *v = core_utf(env, value);
    if (l && k && v)
        table_put(&s_localization, l, k, v);
    free(l); free(k); free(v);
}

JNIEXPORT jstring JNICALL Java_com_evrinex_autocadws_platform_services_localization_AndroidLocalizationServices_jniGetValue
  (JNIEnv *env, jobject self, jstring resource)
{
    char *k = core_utf(env, resource);
    const char *v = k && s_language ? table_get(&s_localization, s_language, k) : NULL;
    free(k);
    if (v != NULL)
        return core_jstr(env, v);
    /* not localized for this language: the string resource of that name */
    jmethodID m = (*env)->GetStaticMethodID(env, g_localizationClass, "getLocalizedString",
                                            "(Ljava/lang/String;)Ljava/lang/String;");
    return (jstring)(*env)->CallStaticObjectMethod(env, g_localizationClass, m, resource);
}

char *core_localize(JNIEnv *env, const char *key)
{
    jstring k = core_jstr(env, key);
    jstring v = Java_com_evrinex_autocadws_platform_services_localization_AndroidLocalizationServices_jniGetValue(env, NULL, k);
    char *text = core_utf(env, v);
    (*env)->DeleteLocalRef(env, k);
    return text ? text : strdup(key);
}

void core_show_message(JNIEnv *env, const char *key)
{
    char *text = core_localize(env, key);
    jstring message = core_jstr(env, text);
    core_manager(env, "showMessage", "(Ljava/lang/String;)V", message);
    (*env)->DeleteLocalRef(env, message);
    free(text);
}

JNIEXPORT jstring JNICALL Java_com_evrinex_autocadws_platform_services_localization_AndroidLocalizationServices_jniGetCurrentLanguage
  (JNIEnv *env, jobject self)
{
    return core_jstr(env, s_language ? s_language : "");
}

/* ---- manager: start-up ---- */

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniInit
  (JNIEnv *env, jobject self)
{
    core_set_pref_int(env, "TimesRun", core_pref_int(env, "TimesRun", 0) + 1);
    /* a start begins signed out */
    Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniLogout(env, self);
}

JNIEXPORT jint JNICALL Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniGetApplicationTimesRun
  (JNIEnv *env, jobject self)
{
    return core_pref_int(env, "TimesRun", 0);
}

JNIEXPORT jboolean JNICALL Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniDidApproveTOS
  (JNIEnv *env, jobject self)
{
    return core_pref_bool(env, "TOSApproved", 0);
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniApproveTOS
  (JNIEnv *env, jobject self)
{
    core_set_pref_bool(env, "TOSApproved", 1);
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniSetConfiguration
  (JNIEnv *env, jobject self, jstring key, jstring value)
{
    char *k = core_utf(env, key), *v = core_utf(env, value);
    if (k && v)
        table_put(&s_configuration, "", k, v);
    free(k); free(v);
}

JNIEXPORT jstring JNICALL Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniGetConfigurationValue
  (JNIEnv *env, jobject self, jstring option)
{
    char *k = core_utf(env, option);
    const char *v = k ? table_get(&s_configuration, "", k) : NULL;
    free(k);
    return core_jstr(env, v ? v : "");
}

const char *core_config(const char *option)
{
    return table_get(&s_configuration, "", option);
}

int core_network_type(void)
{
    return s_networkType;
}

int core_offline(void)
{
    return s_networkType == NETWORK_NONE;
}

static jstring configured_url(JNIEnv *env, const char *option, const char *def)
{
    const char *v = table_get(&s_configuration, "", option);
    return core_jstr(env, v ? v : def);
}

JNIEXPORT jstring JNICALL Java_com_evrinex_autocadws_platform_app_manager_AndroidConfiguration_jniGetBaseHostUrl
  (JNIEnv *env, jclass cls)
{
    return configured_url(env, "baseHostUrl", DEFAULT_HOST_URL);
}

JNIEXPORT jstring JNICALL Java_com_evrinex_autocadws_platform_app_manager_AndroidConfiguration_jniGetBaseHelpUrl
  (JNIEnv *env, jclass cls)
{
    return configured_url(env, "baseHelpUrl", DEFAULT_HELP_URL);
}

char *core_app_dir(JNIEnv *env)
{
    jmethodID m = (*env)->GetStaticMethodID(env, g_storageClass, "getApplicationDirPath", "()Ljava/lang/String;");
    jstring dir = (jstring)(*env)->CallStaticObjectMethod(env, g_storageClass, m);
    char *path = core_utf(env, dir);
    (*env)->DeleteLocalRef(env, dir);
    return path;
}

JNIEXPORT jstring JNICALL Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniGetLocalizationAbsoluteDataPath
  (JNIEnv *env, jobject self)
{
    char *dir = core_app_dir(env);
    if (dir == NULL)
        return NULL;
    mkdir(dir, 0700);
    char path[4096];
    snprintf(path, sizeof path, "%s/localization.xml", dir);
    free(dir);
    return core_jstr(env, path);
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniNetworkConnectivityChanged
  (JNIEnv *env, jobject self, jint type)
{
    s_networkType = type;
}

JNIEXPORT jboolean JNICALL Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniOfflineMode
  (JNIEnv *env, jobject self)
{
    return s_networkType == NETWORK_NONE;
}

/* ---- formatting helpers ---- */

JNIEXPORT jstring JNICALL Java_com_evrinex_autocadws_platform_util_NFormatUtil_jniFormatBytes
  (JNIEnv *env, jclass cls, jdouble size)
{
    static const char *units[] = {"B", "KB", "MB", "GB", "TB"};
    int unit = 0;
    while (size >= 1024 && unit < 4) {
        size /= 1024;
        unit++;
    }
    char text[64];
    if (unit == 0)
        snprintf(text, sizeof text, "%.0f %s", size, units[unit]);
    else
        snprintf(text, sizeof text, "%.1f %s", size, units[unit]);
    return core_jstr(env, text);
}

JNIEXPORT jstring JNICALL Java_com_evrinex_autocadws_platform_util_NStringUtils_jniParentFolderFromPath
  (JNIEnv *env, jclass cls, jstring path)
{
    char *p = core_utf(env, path);
    if (p == NULL)
        return NULL;
    char *slash = strrchr(p, '/');
    if (slash == NULL)
        p[0] = '\0';
    else if (slash == p)
        p[1] = '\0';
    else
        *slash = '\0';
    jstring result = core_jstr(env, p);
    free(p);
    return result;
}
