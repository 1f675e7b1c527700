/*
 * Stand-in for the app's native core library (WSCore): images. An AndroidImage refers by its
 * handle to one of these: a file's bytes, encoded image bytes, or a bitmap's pixels. Images are
 * decoded through AndroidGraphicsServices.decodeImage into an NAndroidImageDecodeResult.
 */
#include <stdlib.h>
#include <string.h>

#include "core.h"
#include "com_evrinex_autocadws_platform_services_graphics_AndroidImage.h"
#include "com_evrinex_autocadws_platform_services_graphics_NAndroidImageDecodeResult.h"

#define MAX_IMAGES 1024

typedef struct { int type; char *data; int length; int width; int height; jint *pixels; } image;

static void *s_images[MAX_IMAGES];
static void *s_decoding[MAX_IMAGES];

static image *image_of(JNIEnv *env, jobject self)
{
    return core_slot_get(s_images, MAX_IMAGES, core_handle_of(env, self));
}

jobject core_image(JNIEnv *env, int type, char *data, int length, int width, int height, jint *pixels)
{
    image *img = malloc(sizeof *img);
    *img = (image){type, data, length, width, height, pixels};
    int handle = core_slot_add(s_images, MAX_IMAGES, img);
    jclass cls = g_imageClass;
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(I)V"), handle);
}

void core_image_free(JNIEnv *env, jobject androidImage)
{
    int handle = core_handle_of(env, androidImage);
    image *img = core_slot_get(s_images, MAX_IMAGES, handle);
    core_slot_remove(s_images, MAX_IMAGES, handle);
    if (img != NULL) {
        free(img->data);
        free(img->pixels);
        free(img);
    }
}

static jbyteArray bytes_of(JNIEnv *env, image *img)
{
    if (img == NULL || img->data == NULL)
        return NULL;
    jbyteArray bytes = (*env)->NewByteArray(env, img->length);
    (*env)->SetByteArrayRegion(env, bytes, 0, img->length, (const jbyte *)img->data);
    return bytes;
}

JNIEXPORT jint JNICALL Java_com_evrinex_autocadws_platform_services_graphics_AndroidImage_jniGetAndroidImageType
  (JNIEnv *env, jobject self)
{
    image *img = image_of(env, self);
    return img ? img->type : IMAGE_NONE;
}

JNIEXPORT jbyteArray JNICALL Java_com_evrinex_autocadws_platform_services_graphics_AndroidImage_jniGetAndroidFileImageData
  (JNIEnv *env, jobject self)
{
    return bytes_of(env, image_of(env, self));
}

JNIEXPORT jbyteArray JNICALL Java_com_evrinex_autocadws_platform_services_graphics_AndroidImage_jniGetAndroidEncodedImageData
  (JNIEnv *env, jobject self)
{
    return bytes_of(env, image_of(env, self));
}

JNIEXPORT jint JNICALL Java_com_evrinex_autocadws_platform_services_graphics_AndroidImage_jniGetAndroidBitmapImageWidth
  (JNIEnv *env, jobject self)
{
    image *img = image_of(env, self);
    return img ? img->width : 0;
}

JNIEXPORT jint JNICALL Java_com_evrinex_autocadws_platform_services_graphics_AndroidImage_jniGetAndroidBitmapImageHeight
  (JNIEnv *env, jobject self)
{
    image *img = image_of(env, self);
    return img ? img->height : 0;
}

JNIEXPORT jintArray JNICALL Java_com_evrinex_autocadws_platform_services_graphics_AndroidImage_jniGetAndroidBitmapImagePixels
  (JNIEnv *env, jobject self)
{
    image *img = image_of(env, self);
    if (img == NULL || img->pixels == NULL)
        return NULL;
    jintArray pixels = (*env)->NewIntArray(env, img->width * img->height);
    (*env)->SetIntArrayRegion(env, pixels, 0, img->width * img->height, img->pixels);
    return pixels;
}

/* ---- decoding: the result collects the rows decodeImage hands in ---- */

static image *decode_result_of(JNIEnv *env, jobject self)
{
    return core_slot_get(s_decoding, MAX_IMAGES, core_handle_of(env, self));
}

JNIEXPORT jint JNICALL Java_com_evrinex_autocadws_platform_services_graphics_NAndroidImageDecodeResult_jniCreateAndroidImageDecodeResult
  (JNIEnv *env, jobject self)
{
    return core_slot_add(s_decoding, MAX_IMAGES, calloc(1, sizeof(image)));
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_services_graphics_NAndroidImageDecodeResult_jniInitDecodeResult
  (JNIEnv *env, jobject self, jint width, jint height)
{
    image *result = decode_result_of(env, self);
    if (result == NULL)
        return;
    result->type = IMAGE_BITMAP;
    result->width = width;
    result->height = height;
    result->pixels = calloc((size_t)width * height, sizeof(jint));
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_services_graphics_NAndroidImageDecodeResult_jniAppendResult
  (JNIEnv *env, jobject self, jint row, jint rows, jintArray pixels)
{
    image *result = decode_result_of(env, self);
    if (result == NULL || result->pixels == NULL || row + rows > result->height)
        return;
    (*env)->GetIntArrayRegion(env, pixels, 0, rows * result->width, result->pixels + row * result->width);
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_services_graphics_NAndroidImageDecodeResult_jniDestroy
  (JNIEnv *env, jobject self)
{
    image *result = decode_result_of(env, self);
    if (result == NULL)
        return;
    core_slot_remove(s_decoding, MAX_IMAGES, core_handle_of(env, self));
    free(result->pixels);
    free(result);
}

int core_decode_image(JNIEnv *env, const char *data, int length, int *width, int *height, jint **pixels)
{
    jbyteArray bytes = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, bytes, 0, length, (const jbyte *)data);
    jobject result = (*env)->CallStaticObjectMethod(env, g_graphicsClass,
        (*env)->GetStaticMethodID(env, g_graphicsClass, "decodeImage",
            "([B)Lcom/evrinex/autocadws/platform/services/graphics/NAndroidImageDecodeResult;"), bytes);
    (*env)->DeleteLocalRef(env, bytes);
    if ((*env)->ExceptionCheck(env) || result == NULL) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    image *decoded = decode_result_of(env, result);
    int ok = decoded != NULL && decoded->pixels != NULL;
    if (ok) {
        *width = decoded->width;
        *height = decoded->height;
        *pixels = decoded->pixels;
        decoded->pixels = NULL;
    }
    jclass cls = (*env)->GetObjectClass(env, result);
    (*env)->CallVoidMethod(env, result, (*env)->GetMethodID(env, cls, "destroy", "()V"));
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, result);
    return ok;
}
