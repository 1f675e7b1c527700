/*
 * Stand-in for the app's native core library (WSCore): the account part.
 * Signs in against the web host (a ticket for the session), creates accounts, asks for a
 * forgotten password, and keeps the saved credentials through AndroidDictionaryServices.
 */
#include <stdlib.h>
#include <string.h>

#include "core.h"
#include "com_evrinex_autocadws_platform_app_manager_NAndroidAppManager.h"

/* the connection statuses LoginActivity tells apart */
#define CONNECT_FAILED_INVALID_USER 0x0
#define CONNECT_FAILED_NO_CONNECTION 0x2
#define CONNECT_FAILED_EMAIL_REGISTERED 0x3
#define HTTP_UNAUTHORIZED 401
#define HTTP_CONFLICT 409

#define SAVED_USERNAME "SavedUsername"
#define SAVED_PASSWORD "SavedPassword"

static char *s_ticket;
static char *s_email;
static int s_userId;

/* signs in; the status LoginActivity understands, or -1 when signed in */
static int sign_in(JNIEnv *env, const char *email, const char *password)
{
    if (core_offline())
        return CONNECT_FAILED_NO_CONNECTION;
    char form[1024] = "";
    core_form_add(form, sizeof form, "email", email);
    core_form_add(form, sizeof form, "password", password);
    core_response response = core_request(env, "POST", "/api/account/login", form, -1);
    int result = CONNECT_FAILED_NO_CONNECTION;
    if (response.status == STATUS_OK && response.data != NULL && strchr(response.data, '\n') != NULL) {
        char *id = strchr(response.data, '\n');
        *id++ = '\0';
        free(s_ticket);
        free(s_email);
        s_ticket = strdup(response.data);
        s_email = strdup(email);
        s_userId = atoi(id);
        result = -1;
    } else if (response.status == HTTP_UNAUTHORIZED) {
        result = CONNECT_FAILED_INVALID_USER;
    }
    core_response_free(&response);
    return result;
}

const char *core_ticket(void)
{
    return s_ticket ? s_ticket : "";
}

int core_user_id(void)
{
    return s_userId;
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniLogin
  (JNIEnv *env, jobject self, jstring username, jstring password, jboolean isPersistent)
{
    char *u = core_utf(env, username), *p = core_utf(env, password);
    int status = sign_in(env, u ? u : "", p ? p : "");
    free(u); free(p);
    if (status >= 0) {
        if (isPersistent)
            core_manager(env, "autoLoginFailed", "()V");
        else
            core_manager(env, "loginFailed", "(I)V", status);
        return;
    }
    core_drawings_reload(env);
    core_manager(env, isPersistent ? "autoLoginSucceeded" : "loginSucceeded", "()V");
    core_manager(env, "showDrawings", "()V");
}

JNIEXPORT jboolean JNICALL Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniLogout
  (JNIEnv *env, jobject self)
{
    free(s_ticket);
    free(s_email);
    s_ticket = s_email = NULL;
    s_userId = 0;
    core_drawings_clear();
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniCreateAccount
  (JNIEnv *env, jobject self, jstring email, jstring firstName, jstring lastName, jstring password)
{
    if (core_offline()) {
        core_manager(env, "handleRegisterFailed", "(I)V", CONNECT_FAILED_NO_CONNECTION);
        return;
    }
    char *e = core_utf(env, email), *f = core_utf(env, firstName), *l = core_utf(env, lastName), *p = core_utf(env, password);
    char form[2048] = "";
    core_form_add(form, sizeof form, "email", e);
    core_form_add(form, sizeof form, "firstName", f);
    core_form_add(form, sizeof form, "lastName", l);
    core_form_add(form, sizeof form, "password", p);
    core_response response = core_request(env, "POST", "/api/account/create", form, -1);
    if (response.status == STATUS_OK) {
        jstring je = core_jstr(env, e), jp = core_jstr(env, p);
        core_manager(env, "handleRegisterSuccess", "(Ljava/lang/String;Ljava/lang/String;)V", je, jp);
    } else {
        core_manager(env, "handleRegisterFailed", "(I)V",
                     response.status == HTTP_CONFLICT ? CONNECT_FAILED_EMAIL_REGISTERED : response.status);
    }
    core_response_free(&response);
    free(e); free(f); free(l); free(p);
}

/* the new account's owner signs in with it, and it is kept for the next start */
JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniRegisterSuccess
  (JNIEnv *env, jobject self, jstring username, jstring password)
{
    Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniSaveUsername(env, self, username);
    Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniSavePassword(env, self, password);
    Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniLogin(env, self, username, password, JNI_FALSE);
}

static void forgot_password(void *email)
{
    JNIEnv *env = core_env();
    char form[1024] = "";
    core_form_add(form, sizeof form, "email", email);
    core_response response = core_request(env, "POST", "/api/account/forgot", form, -1);
    core_manager(env, "forgotPasswordReturned", "(Z)V", (jboolean)(response.status == STATUS_OK));
    core_response_free(&response);
    free(email);
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniForgotPassword
  (JNIEnv *env, jobject self, jstring emailAddress)
{
    core_async(forgot_password, core_utf(env, emailAddress));
}

static jstring saved(JNIEnv *env, const char *key)
{
    char *v = core_pref_string(env, key);
    jstring result = core_jstr(env, v);
    free(v);
    return result;
}

static void save(JNIEnv *env, const char *key, jstring value)
{
    char *v = core_utf(env, value);
    core_set_pref_string(env, key, v ? v : "");
    free(v);
}

JNIEXPORT jstring JNICALL Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniGetSavedUsername
  (JNIEnv *env, jobject self)
{
    return saved(env, SAVED_USERNAME);
}

JNIEXPORT jstring JNICALL Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniGetSavedPassword
  (JNIEnv *env, jobject self)
{
    return saved(env, SAVED_PASSWORD);
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniSaveUsername
  (JNIEnv *env, jobject self, jstring username)
{
    save(env, SAVED_USERNAME, username);
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniSavePassword
  (JNIEnv *env, jobject self, jstring password)
{
    save(env, SAVED_PASSWORD, password);
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniClearSavedLoginInfo
  (JNIEnv *env, jobject self)
{
    core_pref_remove(env, SAVED_USERNAME);
    core_pref_remove(env, SAVED_PASSWORD);
}

JNIEXPORT jstring JNICALL Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniGetTicket
  (JNIEnv *env, jobject self)
{
    return core_jstr(env, s_ticket ? s_ticket : "");
}

JNIEXPORT jobject JNICALL Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniMe
  (JNIEnv *env, jobject self)
{
    if (s_email == NULL)
        return NULL;
    jmethodID init = (*env)->GetMethodID(env, g_contactClass, "<init>", "(ILjava/lang/String;)V");
    return (*env)->NewObject(env, g_contactClass, init, s_userId, core_jstr(env, s_email));
}
