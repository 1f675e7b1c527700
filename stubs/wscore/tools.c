/*
 * Stand-in for the app's native core library (WSCore): the viewer's tools. It keeps only the
 * shapes the tools add, in the open drawing's state.
 */
#include "core.h"
#include "viewer.h"
#include "com_evrinex_autocadws_platform_app_drawing_DrawingActivity.h"

/* the ids of Tools */
#define TOOL_SELECT 100

static int s_tool = TOOL_SELECT;
static int s_tapCount;

void tools_clear(void)
{
    s_tool = TOOL_SELECT;
    s_tapCount = 0;
}

void tools_lines(float *vertices, unsigned char *colors, int capacity, int *count, line_adder add)
{
}

JNIEXPORT jint JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniCurrentToolId
  (JNIEnv *env, jobject self)
{
    return s_tool;
}

JNIEXPORT jint JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniCurrentToolTapCount
  (JNIEnv *env, jobject self)
{
    return s_tapCount;
}
