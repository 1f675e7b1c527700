/*
 * Stand-in for the app's native core library (WSCore): the native methods whose work the stand-in
 * does not do yet. Each answers the plain default (nothing, false, zero or null).
 */
#include <jni.h>

#include "com_evrinex_autocadws_platform_app_drawing_DrawingActivity.h"
#include "com_evrinex_autocadws_platform_app_drawings_DrawingsActivity.h"
#include "com_evrinex_autocadws_platform_app_drawings_DrawingsActivityListener.h"
#include "com_evrinex_autocadws_platform_app_manager_AndroidConfiguration.h"
#include "com_evrinex_autocadws_platform_app_manager_NAndroidAppManager.h"
#include "com_evrinex_autocadws_platform_services_comm_AndroidCommRequest.h"
#include "com_evrinex_autocadws_platform_services_graphics_AndroidImage.h"
#include "com_evrinex_autocadws_platform_services_graphics_GLSurfaceDrawingView.h"
#include "com_evrinex_autocadws_platform_services_graphics_NAndroidImageDecodeResult.h"
#include "com_evrinex_autocadws_platform_services_localization_AndroidLocalizationServices.h"
#include "com_evrinex_autocadws_platform_services_storage_AndroidStorageServices.h"
#include "com_evrinex_autocadws_platform_services_threading_AndroidThread.h"
#include "com_evrinex_autocadws_platform_services_timer_AndroidTimer.h"
#include "com_evrinex_autocadws_platform_util_NFormatUtil.h"
#include "com_evrinex_autocadws_platform_util_NStringUtils.h"

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniBeforeClose
  (JNIEnv * a0, jobject a1)
{
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniChangeRechabilityStatus
  (JNIEnv * a0, jobject a1, jboolean a2)
{
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniDestroy
  (JNIEnv * a0, jobject a1)
{
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniGoActive
  (JNIEnv * a0, jobject a1)
{
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_manager_NAndroidAppManager_jniGoInactive
  (JNIEnv * a0, jobject a1)
{
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_services_threading_AndroidThread_jniRun
  (JNIEnv * a0, jobject a1, jint a2)
{
}
