/*
 * Stand-in for the app's native core library (WSCore): its requests to the web host.
 * Each request is a native object that an AndroidCommRequest refers to by its handle; the Java
 * side reads the URL, method, body and timeout back and hands the response in.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "core.h"
#include "com_evrinex_autocadws_platform_services_comm_AndroidCommRequest.h"

#define MAX_REQUESTS 64
#define TIMEOUT_MS 30000

typedef struct {
    char *url;
    const char *method;
    const char *body;
    int bodyLength;
    core_response response;
} comm_request;

static void *s_requests[MAX_REQUESTS];

static comm_request *request_of(JNIEnv *env, jobject self)
{
    return core_slot_get(s_requests, MAX_REQUESTS, core_handle_of(env, self));
}

core_response core_request(JNIEnv *env, const char *method, const char *path, const char *body, int bodyLength)
{
    comm_request request = {0};
    const char *base = core_config("baseHostUrl");
    request.url = malloc(strlen(base ? base : DEFAULT_HOST_URL) + strlen(path) + 1);
    sprintf(request.url, "%s%s", base ? base : DEFAULT_HOST_URL, path);
    request.method = method;
    request.body = body;
    request.bodyLength = body != NULL && bodyLength < 0 ? (int)strlen(body) : bodyLength;
    request.response.status = -1;
    int handle = core_slot_add(s_requests, MAX_REQUESTS, &request);
    if (handle) {
        jobject java = (*env)->NewObject(env, g_commClass, (*env)->GetMethodID(env, g_commClass, "<init>", "(I)V"), handle);
        (*env)->CallVoidMethod(env, java, (*env)->GetMethodID(env, g_commClass, "launchSync", "()V"));
        if ((*env)->ExceptionCheck(env))
            (*env)->ExceptionClear(env);
        (*env)->DeleteLocalRef(env, java);
        core_slot_remove(s_requests, MAX_REQUESTS, handle);
    }
    free(request.url);
    return request.response;
}

void core_response_free(core_response *response)
{
    free(response->data);
    response->data = NULL;
    response->length = 0;
}

void core_form_add(char *form, size_t size, const char *name, const char *value)
{
    size_t at = strlen(form);
    at += snprintf(form + at, at < size ? size - at : 0, "%s%s=", at ? "&" : "", name);
    for (const unsigned char *c = (const unsigned char *)(value ? value : ""); *c && at + 4 < size; c++) {
        if ((*c >= 'a' && *c <= 'z') || (*c >= 'A' && *c <= 'Z') || (*c >= '0' && *c <= '9') || strchr("-_.*", *c))
            form[at++] = *c;
        else if (*c == ' ')
            form[at++] = '+';
        else
            at += sprintf(form + at, "%%%02X", *c);
    }
    if (at < size)
        form[at] = '\0';
}

JNIEXPORT jstring JNICALL Java_com_evrinex_autocadws_platform_services_comm_AndroidCommRequest_jniGetURL
  (JNIEnv *env, jobject self)
{
    comm_request *request = request_of(env, self);
    return request ? core_jstr(env, request->url) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_evrinex_autocadws_platform_services_comm_AndroidCommRequest_jniGetMethod
  (JNIEnv *env, jobject self)
{
    comm_request *request = request_of(env, self);
    return core_jstr(env, request ? request->method : "GET");
}

JNIEXPORT jbyteArray JNICALL Java_com_evrinex_autocadws_platform_services_comm_AndroidCommRequest_jniGetBody
  (JNIEnv *env, jobject self)
{
    comm_request *request = request_of(env, self);
    if (request == NULL || request->body == NULL)
        return NULL;
    jbyteArray body = (*env)->NewByteArray(env, request->bodyLength);
    (*env)->SetByteArrayRegion(env, body, 0, request->bodyLength, (const jbyte *)request->body);
    return body;
}

JNIEXPORT jint JNICALL Java_com_evrinex_autocadws_platform_services_comm_AndroidCommRequest_jniGetTimeoutInterval
  (JNIEnv *env, jobject self)
{
    return TIMEOUT_MS;
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_services_comm_AndroidCommRequest_jniHandleAndroidReadBytes
  (JNIEnv *env, jobject self, jbyteArray data, jint count)
{
    comm_request *request = request_of(env, self);
    if (request == NULL || count <= 0)
        return;
    core_response *response = &request->response;
    response->data = realloc(response->data, response->length + count + 1);
    (*env)->GetByteArrayRegion(env, data, 0, count, (jbyte *)response->data + response->length);
    response->length += count;
    response->data[response->length] = '\0';
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_services_comm_AndroidCommRequest_jniHandleAndroidResponse
  (JNIEnv *env, jobject self, jint code)
{
    comm_request *request = request_of(env, self);
    if (request != NULL)
        request->response.status = code;
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_services_comm_AndroidCommRequest_jniHandleAndroidError
  (JNIEnv *env, jobject self, jstring message, jint code)
{
    comm_request *request = request_of(env, self);
    if (request != NULL)
        request->response.status = code;
}
