/*
 * Stand-in for the app's native core library (WSCore), shared declarations.
 * The real core cannot be had; this one does the plain work the Java side needs through the
 * same native methods and callbacks.
 */
#ifndef WSCORE_CORE_H
#define WSCORE_CORE_H

#include <jni.h>

extern JavaVM *g_vm;
/* classes the core calls, cached in JNI_OnLoad with the application's class loader */
extern jclass g_dictionaryClass;
extern jclass g_localizationClass;
extern jclass g_storageClass;
extern jclass g_managerClass;

JNIEnv *core_env(void);
/* a malloc'ed UTF-8 copy of a Java string, or NULL */
char *core_utf(JNIEnv *env, jstring s);
jstring core_jstr(JNIEnv *env, const char *s);

/* settings kept through AndroidDictionaryServices */
int core_pref_bool(JNIEnv *env, const char *key, int def);
void core_set_pref_bool(JNIEnv *env, const char *key, int value);
int core_pref_int(JNIEnv *env, const char *key, int def);
void core_set_pref_int(JNIEnv *env, const char *key, int value);

#endif
