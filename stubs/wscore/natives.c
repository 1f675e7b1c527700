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

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniHandleLowMemoryAlert
  (JNIEnv * a0, jobject a1)
{
}

JNIEXPORT jboolean JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniToolRequiresMagnification
  (JNIEnv * a0, jobject a1)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniCanUndo
  (JNIEnv * a0, jobject a1)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniCanRedo
  (JNIEnv * a0, jobject a1)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniShouldEditInPlace
  (JNIEnv * a0, jobject a1, jdouble a2, jdouble a3)
{
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniGetSelectionSize
  (JNIEnv * a0, jobject a1)
{
    return 0;
}

JNIEXPORT jobjectArray JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniGetToolKnobs
  (JNIEnv * a0, jobject a1)
{
    return NULL;
}

JNIEXPORT jobject JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniGetToolHintData
  (JNIEnv * a0, jobject a1)
{
    return NULL;
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniSetCanMultiselect
  (JNIEnv * a0, jobject a1, jboolean a2)
{
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniDeleteSelectedShapes
  (JNIEnv * a0, jobject a1)
{
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniSetTool
  (JNIEnv * a0, jobject a1, jint a2)
{
}

JNIEXPORT jboolean JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniSetToolColor
  (JNIEnv * a0, jobject a1, jint a2)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniToolRestartsUponTapUp
  (JNIEnv * a0, jobject a1)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniShouldDisplayToolContextMenu
  (JNIEnv * a0, jobject a1)
{
    return JNI_FALSE;
}

JNIEXPORT jobjectArray JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniGetLayouts
  (JNIEnv * a0, jobject a1)
{
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniGetSelectedLayoutIndex
  (JNIEnv * a0, jobject a1)
{
    return 0;
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniSetDefaultTool
  (JNIEnv * a0, jobject a1)
{
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniFinishCurrentTool
  (JNIEnv * a0, jobject a1)
{
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniSetCtbIndex
  (JNIEnv * a0, jobject a1, jint a2, jboolean a3)
{
}

JNIEXPORT jint JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniCtbIndex
  (JNIEnv * a0, jobject a1)
{
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniGetCanMultiselect
  (JNIEnv * a0, jobject a1)
{
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniDeselect
  (JNIEnv * a0, jobject a1)
{
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniEditFinished
  (JNIEnv * a0, jobject a1, jint a2, jstring a3)
{
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniEditCanceled
  (JNIEnv * a0, jobject a1, jint a2)
{
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniCopySelectionImage
  (JNIEnv * a0, jobject a1, jintArray a2, jint a3, jint a4)
{
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniRenderMagnifier
  (JNIEnv * a0, jobject a1, jintArray a2, jint a3, jint a4, jint a5, jint a6, jint a7)
{
}

JNIEXPORT jboolean JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniPerformRenderOnTool
  (JNIEnv * a0, jobject a1, jboolean a2, jintArray a3, jfloatArray a4)
{
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniHandleTapDown
  (JNIEnv * a0, jobject a1, jdouble a2, jdouble a3)
{
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniHandleTapUp
  (JNIEnv * a0, jobject a1, jdouble a2, jdouble a3)
{
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniHandleTapMove
  (JNIEnv * a0, jobject a1, jdouble a2, jdouble a3)
{
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniBeforeClose
  (JNIEnv * a0, jobject a1)
{
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniResetSelectTool
  (JNIEnv * a0, jobject a1)
{
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniSetLayout
  (JNIEnv * a0, jobject a1, jint a2, jboolean a3)
{
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniUndo
  (JNIEnv * a0, jobject a1)
{
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniRedo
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
