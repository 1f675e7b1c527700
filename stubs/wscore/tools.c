/*
 * Stand-in for the app's native core library (WSCore): the viewer's tools. It keeps only the
 * shapes the tools add, in the open drawing's state (drawing coordinates: the view's at load),
 * with the selection, the colour, the view mode, the layouts and the undo and redo stacks, and
 * draws them as lines (GL buffers) and pixels (the tool snapshot and the magnifier).
 */
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "core.h"
#include "viewer.h"
#include "com_evrinex_autocadws_platform_app_drawing_DrawingActivity.h"

/* the ids of Tools */
#define TOOL_CIRCLE 0
#define TOOL_LINE 1
#define TOOL_POLYLINE 2
#define TOOL_RECT 3
#define TOOL_TEXT 5
#define TOOL_CLOUD 6
#define TOOL_BRUSH 15
#define TOOL_MOVE 20
#define TOOL_SCALE 21
#define TOOL_ROTATE 22
#define TOOL_COPY 23
#define TOOL_EDIT_TEXT 30
#define TOOL_SELECT 100
#define TOOL_MEASURE 200

/* knob types as DrawingView draws them */
#define KNOB_TOOL 0
#define KNOB_TOOL_WITH_MENU 3

#define MAX_POINTS 512
#define MAX_SELECTION 30
#define MAX_UNDO 50
#define TAP_TOLERANCE 10.0
#define NEW_TEXT 1
#define EDITED_TEXT 2

typedef struct {
    int tool;            /* the tool that drew it */
    unsigned int color;
    int count;
    double *points;      /* x, y pairs */
    char *text;
    int selected;
} shape;

typedef struct { shape *items; int count; } shape_list;

static shape_list s_shapes;
static shape_list s_undo[MAX_UNDO], s_redo[MAX_UNDO];
static int s_undoCount, s_redoCount;
static pthread_mutex_t s_lock = PTHREAD_MUTEX_INITIALIZER;

static int s_tool = TOOL_SELECT;
static int s_stage;                 /* two-point tools: 1 once the first point is tapped */
static double s_points[MAX_POINTS * 2];
static int s_count;                 /* the current tool's points */
static double s_lastX, s_lastY;     /* the last touch, drawing coordinates */
static unsigned int s_color = 0xFFFF0000;
static int s_multiselect;
static int s_ctb;
static int s_layout;
static int s_editTarget = -1;
static double s_textX, s_textY;
static jint *s_image;
static int s_imageWidth, s_imageHeight;
static const char *s_layouts[] = {"Model", "Layout1"};

/* ---- shapes and the undo stack ---- */

static shape_list copy_list(shape_list *from)
{
    shape_list copy = {malloc((from->count + 1) * sizeof(shape)), from->count};
    for (int i = 0; i < from->count; i++) {
        copy.items[i] = from->items[i];
        copy.items[i].points = malloc(from->items[i].count * 2 * sizeof(double) + 1);
        memcpy(copy.items[i].points, from->items[i].points, from->items[i].count * 2 * sizeof(double));
        copy.items[i].text = from->items[i].text ? strdup(from->items[i].text) : NULL;
    }
    return copy;
}

static void free_list(shape_list *list)
{
    for (int i = 0; i < list->count; i++) {
        free(list->items[i].points);
        free(list->items[i].text);
    }
    free(list->items);
    list->items = NULL;
    list->count = 0;
}

static void clear_stack(shape_list *stack, int *count)
{
    while (*count > 0)
        free_list(&stack[--*count]);
}

/* keeps the shapes as they are before a change */
static void push_undo(void)
{
    if (s_undoCount == MAX_UNDO) {
        free_list(&s_undo[0]);
        memmove(s_undo, s_undo + 1, (MAX_UNDO - 1) * sizeof(shape_list));
        s_undoCount--;
    }
    s_undo[s_undoCount++] = copy_list(&s_shapes);
    clear_stack(s_redo, &s_redoCount);
    g_viewer.changed++;
}

static void add_shape(int tool, int count, const double *points, const char *text)
{
    s_shapes.items = realloc(s_shapes.items, (s_shapes.count + 1) * sizeof(shape));
    shape *s = &s_shapes.items[s_shapes.count++];
    s->tool = tool;
    s->color = s_color;
    s->count = count;
    s->points = malloc(count * 2 * sizeof(double) + 1);
    memcpy(s->points, points, count * 2 * sizeof(double));
    s->text = text ? strdup(text) : NULL;
    s->selected = 0;
}

void tools_clear(void)
{
    pthread_mutex_lock(&s_lock);
    free_list(&s_shapes);
    clear_stack(s_undo, &s_undoCount);
    clear_stack(s_redo, &s_redoCount);
    s_tool = TOOL_SELECT;
    s_stage = s_count = 0;
    s_multiselect = s_ctb = s_layout = 0;
    s_editTarget = -1;
    pthread_mutex_unlock(&s_lock);
}

/* ---- geometry ---- */

static void to_drawing(double sx, double sy, double *x, double *y)
{
    *x = (sx - g_viewer.offsetX) / g_viewer.scale;
    *y = (sy - g_viewer.offsetY) / g_viewer.scale;
}

static void to_screen(double x, double y, double *sx, double *sy)
{
    *sx = x * g_viewer.scale + g_viewer.offsetX;
    *sy = y * g_viewer.scale + g_viewer.offsetY;
}

static unsigned int shown_color(unsigned int argb)
{
    if (s_ctb == 0)
        return argb;
    unsigned int gray = (((argb >> 16) & 0xFF) * 30 + ((argb >> 8) & 0xFF) * 59 + (argb & 0xFF) * 11) / 100;
    return (argb & 0xFF000000) | gray << 16 | gray << 8 | gray;
}

/* calls emit for each segment of a tool's figure through the points */
static void figure(int tool, int count, const double *p, const char *text, unsigned int color, segment_fn emit, void *ctx)
{
    if (tool == TOOL_CIRCLE && count >= 2) {
        double r = hypot(p[2] - p[0], p[3] - p[1]);
        for (int i = 0; i < 24; i++)
            emit(ctx, p[0] + r * cos(i * M_PI / 12), p[1] + r * sin(i * M_PI / 12),
                 p[0] + r * cos((i + 1) * M_PI / 12), p[1] + r * sin((i + 1) * M_PI / 12), color);
    } else if ((tool == TOOL_RECT || tool == TOOL_CLOUD) && count >= 2) {
        double corners[5][2] = {{p[0], p[1]}, {p[2], p[1]}, {p[2], p[3]}, {p[0], p[3]}, {p[0], p[1]}};
        for (int i = 0; i < 4; i++) {
            double ax = corners[i][0], ay = corners[i][1], bx = corners[i + 1][0], by = corners[i + 1][1];
            int bumps = tool == TOOL_CLOUD ? (int)fmax(1, hypot(bx - ax, by - ay) / 20) : 1;
            for (int b = 0; b < bumps; b++) {
                double x0 = ax + (bx - ax) * b / bumps, y0 = ay + (by - ay) * b / bumps;
                double x1 = ax + (bx - ax) * (b + 1) / bumps, y1 = ay + (by - ay) * (b + 1) / bumps;
                if (tool == TOOL_RECT) {
                    emit(ctx, x0, y0, x1, y1, color);
                    continue;
                }
                /* a cloud's bump: half a circle over the piece of the edge */
                double cx = (x0 + x1) / 2, cy = (y0 + y1) / 2, r = hypot(x1 - x0, y1 - y0) / 2, start = atan2(y0 - cy, x0 - cx);
                for (int k = 0; k < 4; k++)
                    emit(ctx, cx + r * cos(start - k * M_PI / 4), cy + r * sin(start - k * M_PI / 4),
                         cx + r * cos(start - (k + 1) * M_PI / 4), cy + r * sin(start - (k + 1) * M_PI / 4), color);
            }
        }
    } else if (tool == TOOL_TEXT && count >= 1) {
        /* a text is shown by its baseline */
        emit(ctx, p[0], p[1], p[0] + 8 * strlen(text ? text : ""), p[1], color);
    } else {
        for (int i = 0; i + 1 < count; i++)
            emit(ctx, p[2 * i], p[2 * i + 1], p[2 * i + 2], p[2 * i + 3], color);
    }
}

static int draws(int tool)
{
    return tool == TOOL_CIRCLE || tool == TOOL_LINE || tool == TOOL_POLYLINE || tool == TOOL_RECT
        || tool == TOOL_CLOUD || tool == TOOL_BRUSH || tool == TOOL_MEASURE;
}

static int two_point(int tool)
{
    return tool == TOOL_CIRCLE || tool == TOOL_LINE || tool == TOOL_RECT || tool == TOOL_CLOUD || tool == TOOL_MEASURE;
}

void tools_segments(segment_fn emit, void *ctx)
{
    pthread_mutex_lock(&s_lock);
    /* the sheet: a frame inset from the view the drawing was opened in */
    double w = g_viewer.frameWidth, h = g_viewer.frameHeight, m = w / 10;
    double frame[10] = {m, m, w - m, m, w - m, h - m, m, h - m, m, m};
    figure(TOOL_LINE, 5, frame, NULL, shown_color(0xFFFFFFFF), emit, ctx);
    for (int i = 0; i < s_shapes.count; i++) {
        shape *s = &s_shapes.items[i];
        figure(s->tool, s->count, s->points, s->text, shown_color(s->selected ? 0xFF00A0FF : s->color), emit, ctx);
    }
    if (draws(s_tool))
        figure(s_tool == TOOL_MEASURE ? TOOL_LINE : s_tool, s_count, s_points, NULL, shown_color(s_color), emit, ctx);
    pthread_mutex_unlock(&s_lock);
}

static double segment_distance(double px, double py, double ax, double ay, double bx, double by)
{
    double dx = bx - ax, dy = by - ay, length = dx * dx + dy * dy;
    double t = length > 0 ? fmax(0, fmin(1, ((px - ax) * dx + (py - ay) * dy) / length)) : 0;
    return hypot(px - ax - t * dx, py - ay - t * dy);
}

typedef struct { double x, y, best; } hit_test;

static void nearest(void *ctx, double ax, double ay, double bx, double by, unsigned int color)
{
    hit_test *hit = ctx;
    hit->best = fmin(hit->best, segment_distance(hit->x, hit->y, ax, ay, bx, by));
}

/* the topmost shape within the tap tolerance of the drawing point, or -1 */
static int shape_at(double x, double y)
{
    for (int i = s_shapes.count - 1; i >= 0; i--) {
        shape *s = &s_shapes.items[i];
        hit_test hit = {x, y, INFINITY};
        figure(s->tool, s->count, s->points, s->text, 0, nearest, &hit);
        if (hit.best < TAP_TOLERANCE / g_viewer.scale)
            return i;
    }
    return -1;
}

/* ---- pixels: the tool snapshot and the magnifier ---- */

static void plot(void *ctx, double ax, double ay, double bx, double by, unsigned int color)
{
    double x0, y0, x1, y1;
    to_screen(ax, ay, &x0, &y0);
    to_screen(bx, by, &x1, &y1);
    int steps = (int)fmax(fabs(x1 - x0), fabs(y1 - y0)) + 1;
    for (int i = 0; i <= steps && steps < 100000; i++) {
        int x = (int)lround(x0 + (x1 - x0) * i / steps), y = (int)lround(y0 + (y1 - y0) * i / steps);
        if (x >= 0 && y >= 0 && x < s_imageWidth && y < s_imageHeight)
            s_image[y * s_imageWidth + x] = (jint)color;
    }
}

static void rasterize(void)
{
    if (s_imageWidth != g_viewer.width || s_imageHeight != g_viewer.height) {
        free(s_image);
        s_imageWidth = g_viewer.width;
        s_imageHeight = g_viewer.height;
        s_image = malloc((size_t)s_imageWidth * s_imageHeight * sizeof(jint) + 1);
    }
    for (int i = 0; i < s_imageWidth * s_imageHeight; i++)
        s_image[i] = (jint)(0xFF000000u | VIEWER_BACK_COLOR);
    tools_segments(plot, NULL);
}

JNIEXPORT jboolean JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniPerformRenderOnTool
  (JNIEnv *env, jobject self, jboolean backup, jintArray selectionBuffer, jfloatArray glRotationMatrix)
{
    if (!g_viewer.loaded || g_viewer.width <= 0)
        return JNI_FALSE;
    rasterize();
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniCopySelectionImage
  (JNIEnv *env, jobject self, jintArray buffer, jint position, jint length)
{
    if (s_image != NULL && position >= 0 && position + length <= s_imageWidth * s_imageHeight
        && length <= (*env)->GetArrayLength(env, buffer))
        (*env)->SetIntArrayRegion(env, buffer, 0, length, s_image + position);
}

/* the square at (x, y) of GL's bottom-up coordinates, as rows from the top */
JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniRenderMagnifier
  (JNIEnv *env, jobject self, jintArray buffer, jint x, jint y, jint size, jint screenHeight, jint surfaceYOffset)
{
    if (size <= 0 || (*env)->GetArrayLength(env, buffer) < size * size)
        return;
    rasterize();
    jint *pixels = malloc((size_t)size * size * sizeof(jint));
    for (int row = 0; row < size; row++) {
        int screenY = screenHeight + surfaceYOffset - (y + size - 1 - row);
        for (int col = 0; col < size; col++) {
            int screenX = x + col;
            int inside = screenX >= 0 && screenY >= 0 && screenX < s_imageWidth && screenY < s_imageHeight;
            pixels[row * size + col] = inside ? s_image[screenY * s_imageWidth + screenX] : (jint)(0xFF000000u | VIEWER_BACK_COLOR);
        }
    }
    (*env)->SetIntArrayRegion(env, buffer, 0, size * size, pixels);
    free(pixels);
}

/* ---- what the tools tell the activity ---- */

static void hint(JNIEnv *env)
{
    const char *key = "";
    if (s_tool == TOOL_CIRCLE)
        key = s_stage ? "dragOrTapToRadius" : "tapToCenterPoint";
    else if (s_tool == TOOL_LINE)
        key = s_stage ? "dragOrTapToEndPoint" : "tapToFirstPoint";
    else if (s_tool == TOOL_RECT)
        key = s_stage ? "dragOrTapToOtherCorner" : "tapToFirstCornerPoint";
    else if (s_tool == TOOL_CLOUD)
        key = s_stage ? "dragOrTapToOtherCorner" : "dragToDrawCloud";
    else if (s_tool == TOOL_MEASURE)
        /* a measurement shown: a tap closes the tool */
        key = s_stage ? "dragOrTapToSecondPoint" : s_count == 2 ? "tapToCloseMeasureTool" : "tapToFirstPoint";
    else if (s_tool == TOOL_POLYLINE)
        key = s_count == 0 ? "tapToFirstPoint" : s_count == 1 ? "dragOrTapToNextPoint" : "specifyNextPoint";
    else if (s_tool == TOOL_BRUSH)
        key = "dragToDrawFreeline";
    else if (s_tool == TOOL_TEXT)
        key = "tapToInsertionPoint";
    else if (s_tool >= TOOL_MOVE && s_tool <= TOOL_COPY)
        key = (const char *[]){"tapToBasePoint", "dragOrTapToScaleFactor", "dragOrTapToRotationAngle", "tapToBasePoint"}[s_tool - TOOL_MOVE];
    char *text = key[0] ? core_localize(env, key) : strdup("");
    jstring message = core_jstr(env, text);
    core_activity(env, "updateToolHint", "(Ljava/lang/String;)V", message);
    (*env)->DeleteLocalRef(env, message);
    free(text);
}

static int selection_size(void)
{
    int count = 0;
    for (int i = 0; i < s_shapes.count; i++)
        count += s_shapes.items[i].selected;
    return count;
}

static void selection_changed(JNIEnv *env)
{
    int count = selection_size(), text = 0;
    for (int i = 0; i < s_shapes.count; i++)
        if (s_shapes.items[i].selected && s_shapes.items[i].tool == TOOL_TEXT)
            text = 1;
    core_activity(env, count ? "showEditToolbar" : "hideEditToolbar", "()V");
    core_activity(env, count == 1 && text ? "showEditTextButton" : "hideEditTextButton", "()V");
}

/* a change is done: the undo buttons follow it, and the drawing is saved a moment later */
static void stack_changed(JNIEnv *env)
{
    core_activity(env, "actionsStackChanged", "()V");
    viewer_save_later();
}

/* the shapes as they are saved after the drawing's bytes, a line each: the tool, the colour, the
 * count of points, the points and the text's length:text (malloc'ed; NULL when there are none) */
char *tools_markup(int *length)
{
    pthread_mutex_lock(&s_lock);
    size_t size = 1;
    for (int i = 0; i < s_shapes.count; i++)
        size += 64 + s_shapes.items[i].count * 52 + (s_shapes.items[i].text ? strlen(s_shapes.items[i].text) : 0);
    char *markup = s_shapes.count ? malloc(size) : NULL;
    int n = 0;
    for (int i = 0; i < s_shapes.count; i++) {
        shape *s = &s_shapes.items[i];
        n += sprintf(markup + n, "%d %08x %d", s->tool, s->color, s->count);
        for (int k = 0; k < 2 * s->count; k++)
            n += sprintf(markup + n, " %.17g", s->points[k]);
        n += sprintf(markup + n, " %d:%s\n", s->text ? (int)strlen(s->text) : 0, s->text ? s->text : "");
    }
    pthread_mutex_unlock(&s_lock);
    *length = n;
    return markup;
}

void tools_read_markup(JNIEnv *env, const char *markup, int length)
{
    char *copy = malloc(length + 1), *end = copy + length;
    memcpy(copy, markup, length);
    *end = '\0';
    pthread_mutex_lock(&s_lock);
    free_list(&s_shapes);
    clear_stack(s_undo, &s_undoCount);
    clear_stack(s_redo, &s_redoCount);
    for (char *p = copy; p < end; ) {
        int tool = (int)strtol(p, &p, 10);
        unsigned int color = (unsigned int)strtoul(p, &p, 16);
        int count = (int)strtol(p, &p, 10);
        if (count < 0 || count > MAX_POINTS)
            break;
        for (int k = 0; k < 2 * count; k++)
            s_points[k] = strtod(p, &p);
        int textLength = (int)strtol(p, &p, 10);
        if (*p != ':' || textLength < 0 || textLength > end - p - 1)
            break;
        char *text = textLength ? strndup(p + 1, textLength) : NULL;
        add_shape(tool, count, s_points, text);
        s_shapes.items[s_shapes.count - 1].color = color;
        free(text);
        p += 1 + textLength + (p[1 + textLength] == '\n');
    }
    s_count = 0;
    pthread_mutex_unlock(&s_lock);
    free(copy);
    if (env != NULL) {
        selection_changed(env);
        core_activity(env, "actionsStackChanged", "()V");
        core_render(env, 1);
    }
}

/* another tool, or the same anew: no points yet, no tool data, and a drag pans until the tool's tap down */
static void start_tool(JNIEnv *env, int tool)
{
    if (s_tool == TOOL_MEASURE && tool != TOOL_MEASURE)
        core_activity(env, "distanceMeasureToolHide", "()V");
    s_tool = tool;
    s_stage = s_count = 0;
    core_activity(env, "enableScrolling", "()V");
    core_activity(env, "refreshToolDataView", "()V");
}

/* back to the default tool once a tool is done */
static void tool_done(JNIEnv *env, int changed)
{
    start_tool(env, TOOL_SELECT);
    core_activity(env, "clearToolView", "()V");
    core_activity(env, "toolFinished", "()V");
    selection_changed(env);
    if (changed)
        stack_changed(env);
    hint(env);
    core_render(env, 1);
}

static void measure(JNIEnv *env)
{
    double sx, sy;
    char text[64];
    to_screen(s_points[2], s_points[3], &sx, &sy);
    snprintf(text, sizeof text, "%.2f", hypot(s_points[2] - s_points[0], s_points[3] - s_points[1]));
    jstring distance = core_jstr(env, text);
    core_activity(env, "distanceMeasureToolChanged", "(IILjava/lang/String;)V", (jint)sx, (jint)sy, distance);
    (*env)->DeleteLocalRef(env, distance);
}

static void edit_text(JNIEnv *env, int callback, const char *old)
{
    jstring text = core_jstr(env, old);
    core_activity(env, "showTextEditorActivity", "(ZILjava/lang/String;)V", JNI_FALSE, callback, text);
    (*env)->DeleteLocalRef(env, text);
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniSetTool
  (JNIEnv *env, jobject self, jint tool)
{
    start_tool(env, tool);
    if (tool == TOOL_EDIT_TEXT) {
        /* the text under a double tap, else the one selected text */
        int target = s_editTarget;
        for (int i = 0; target < 0 && i < s_shapes.count; i++)
            if (s_shapes.items[i].selected && s_shapes.items[i].tool == TOOL_TEXT)
                target = i;
        s_editTarget = target;
        if (target >= 0)
            edit_text(env, EDITED_TEXT, s_shapes.items[target].text);
        else
            tool_done(env, 0);
        return;
    }
    hint(env);
    core_activity(env, "refreshToolView", "()V");
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniSetDefaultTool
  (JNIEnv *env, jobject self)
{
    start_tool(env, TOOL_SELECT);
    core_activity(env, "clearToolView", "()V");
    core_activity(env, "toolFinished", "()V");
}

JNIEXPORT jint JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniCurrentToolId
  (JNIEnv *env, jobject self)
{
    return s_tool;
}

JNIEXPORT jint JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniCurrentToolTapCount
  (JNIEnv *env, jobject self)
{
    return two_point(s_tool) ? (s_count > 0) + s_stage : s_count;
}

JNIEXPORT jboolean JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniToolRestartsUponTapUp
  (JNIEnv *env, jobject self)
{
    return s_tool == TOOL_BRUSH;
}

JNIEXPORT jboolean JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniShouldDisplayToolContextMenu
  (JNIEnv *env, jobject self)
{
    return s_tool == TOOL_POLYLINE && s_count >= 2;
}

JNIEXPORT jboolean JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniToolRequiresMagnification
  (JNIEnv *env, jobject self)
{
    return draws(s_tool) && s_tool != TOOL_BRUSH;
}

/* ---- touches ---- */

static double s_downX, s_downY;
static int s_measured;              /* the tap down came while a measurement was shown */

/* the tools a drag works with: the touch goes to them instead of panning the view */
static int takes_drag(int tool)
{
    return draws(tool) || (tool >= TOOL_MOVE && tool <= TOOL_COPY);
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniHandleTapDown
  (JNIEnv *env, jobject self, jdouble sx, jdouble sy)
{
    double x, y;
    to_drawing(sx, sy, &x, &y);
    pthread_mutex_lock(&s_lock);
    s_downX = s_lastX = x;
    s_downY = s_lastY = y;
    s_measured = s_tool == TOOL_MEASURE && s_count == 2 && !s_stage;
    if (two_point(s_tool)) {
        if (!s_stage) {
            s_points[0] = s_points[2] = x;
            s_points[1] = s_points[3] = y;
        } else {
            s_points[2] = x;
            s_points[3] = y;
        }
        s_count = 2;
    } else if ((s_tool == TOOL_POLYLINE || s_tool == TOOL_BRUSH) && s_count < MAX_POINTS) {
        if (s_tool == TOOL_BRUSH)
            s_count = 0;
        s_points[2 * s_count] = x;
        s_points[2 * s_count + 1] = y;
        s_count++;
    } else if (s_tool == TOOL_MOVE || s_tool == TOOL_SCALE || s_tool == TOOL_ROTATE || s_tool == TOOL_COPY) {
        push_undo();
        if (s_tool == TOOL_COPY) {
            /* the copies are the new selection */
            int count = s_shapes.count;
            for (int i = 0; i < count; i++) {
                if (s_shapes.items[i].selected) {
                    shape original = s_shapes.items[i];
                    s_shapes.items[i].selected = 0;
                    add_shape(original.tool, original.count, original.points, original.text);
                    s_shapes.items[s_shapes.count - 1].color = original.color;
                    s_shapes.items[s_shapes.count - 1].selected = 1;
                }
            }
        }
    }
    pthread_mutex_unlock(&s_lock);
    if (takes_drag(s_tool))
        core_activity(env, "disableScrolling", "()V");
}

/* moves, scales or rotates the selection as the touch goes from the last point to (x, y) */
static void transform(double x, double y)
{
    double minX = INFINITY, minY = INFINITY, maxX = -INFINITY, maxY = -INFINITY;
    for (int i = 0; i < s_shapes.count; i++)
        for (int k = 0; s_shapes.items[i].selected && k < s_shapes.items[i].count; k++) {
            minX = fmin(minX, s_shapes.items[i].points[2 * k]);
            maxX = fmax(maxX, s_shapes.items[i].points[2 * k]);
            minY = fmin(minY, s_shapes.items[i].points[2 * k + 1]);
            maxY = fmax(maxY, s_shapes.items[i].points[2 * k + 1]);
        }
    double cx = (minX + maxX) / 2, cy = (minY + maxY) / 2;
    double before = hypot(s_lastX - cx, s_lastY - cy), after = hypot(x - cx, y - cy);
    if ((s_tool == TOOL_SCALE || s_tool == TOOL_ROTATE) && before * g_viewer.scale <= TAP_TOLERANCE)
        return; /* a step from the centre has no factor or direction yet */
    double k = s_tool == TOOL_SCALE ? after / before : 1;
    double turn = s_tool == TOOL_ROTATE ? atan2(y - cy, x - cx) - atan2(s_lastY - cy, s_lastX - cx) : 0;
    double dx = s_tool == TOOL_MOVE || s_tool == TOOL_COPY ? x - s_lastX : 0, dy = s_tool == TOOL_MOVE || s_tool == TOOL_COPY ? y - s_lastY : 0;
    for (int i = 0; i < s_shapes.count; i++) {
        shape *s = &s_shapes.items[i];
        for (int p = 0; s->selected && p < s->count; p++) {
            double px = s->points[2 * p] - cx, py = s->points[2 * p + 1] - cy;
            s->points[2 * p] = cx + k * (px * cos(turn) - py * sin(turn)) + dx;
            s->points[2 * p + 1] = cy + k * (px * sin(turn) + py * cos(turn)) + dy;
        }
    }
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniHandleTapMove
  (JNIEnv *env, jobject self, jdouble sx, jdouble sy)
{
    double x, y;
    to_drawing(sx, sy, &x, &y);
    pthread_mutex_lock(&s_lock);
    if (two_point(s_tool) && s_count == 2) {
        s_points[2] = x;
        s_points[3] = y;
    } else if (s_tool == TOOL_POLYLINE && s_count > 0) {
        s_points[2 * s_count - 2] = x;
        s_points[2 * s_count - 1] = y;
    } else if (s_tool == TOOL_BRUSH && s_count > 0 && s_count < MAX_POINTS) {
        s_points[2 * s_count] = x;
        s_points[2 * s_count + 1] = y;
        s_count++;
    } else if (s_tool == TOOL_MOVE || s_tool == TOOL_SCALE || s_tool == TOOL_ROTATE || s_tool == TOOL_COPY) {
        transform(x, y);
    }
    s_lastX = x;
    s_lastY = y;
    int measuring = s_tool == TOOL_MEASURE && s_count == 2;
    pthread_mutex_unlock(&s_lock);
    if (measuring)
        measure(env);
    if (two_point(s_tool))
        core_activity(env, "refreshToolDataView", "()V");
    core_render(env, 1);
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniHandleTapUp
  (JNIEnv *env, jobject self, jdouble sx, jdouble sy)
{
    double x, y;
    to_drawing(sx, sy, &x, &y);
    pthread_mutex_lock(&s_lock);
    int tool = s_tool, done = 0, changed = 0, moved = hypot(x - s_downX, y - s_downY) * g_viewer.scale > TAP_TOLERANCE;
    if (tool == TOOL_MEASURE && s_measured && !moved) {
        done = 1;
    } else if (two_point(tool) && s_count == 2) {
        s_points[2] = x;
        s_points[3] = y;
        if (!s_stage && !moved) {
            s_stage = 1;
        } else if (tool == TOOL_MEASURE) {
            s_stage = 0;
        } else {
            push_undo();
            add_shape(tool, 2, s_points, NULL);
            done = changed = 1;
        }
    } else if (tool == TOOL_BRUSH && s_count >= 2) {
        push_undo();
        add_shape(tool, s_count, s_points, NULL);
        s_count = 0;
        changed = 1;
    } else if (tool == TOOL_TEXT) {
        s_textX = x;
        s_textY = y;
    } else if (tool == TOOL_SELECT && !moved) {
        int hit = shape_at(x, y);
        if (!s_multiselect)
            for (int i = 0; i < s_shapes.count; i++)
                s_shapes.items[i].selected = 0;
        if (hit >= 0 && s_multiselect && s_shapes.items[hit].selected)
            s_shapes.items[hit].selected = 0;
        else if (hit >= 0 && selection_size() >= MAX_SELECTION)
            changed = -1;
        else if (hit >= 0)
            s_shapes.items[hit].selected = 1;
    } else if (tool == TOOL_MOVE || tool == TOOL_SCALE || tool == TOOL_ROTATE || tool == TOOL_COPY) {
        transform(x, y);
        done = changed = 1;
    }
    pthread_mutex_unlock(&s_lock);
    if (tool == TOOL_MEASURE && s_count == 2 && !s_stage && !done)
        measure(env);
    if (tool == TOOL_TEXT) {
        edit_text(env, NEW_TEXT, "");
    } else if (tool == TOOL_SELECT && !moved) {
        if (changed < 0)
            core_activity(env, "maxSelectionReached", "()V");
        selection_changed(env);
        core_render(env, 1);
    } else if (done) {
        tool_done(env, changed);
    } else {
        if (changed)
            stack_changed(env);
        hint(env);
        core_render(env, 1);
    }
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniFinishCurrentTool
  (JNIEnv *env, jobject self)
{
    int changed = 0;
    pthread_mutex_lock(&s_lock);
    if (s_tool == TOOL_POLYLINE && s_count >= 2) {
        push_undo();
        add_shape(TOOL_POLYLINE, s_count, s_points, NULL);
        changed = 1;
    }
    pthread_mutex_unlock(&s_lock);
    tool_done(env, changed);
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniResetSelectTool
  (JNIEnv *env, jobject self)
{
    s_editTarget = -1;
}

JNIEXPORT jobjectArray JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniGetToolKnobs
  (JNIEnv *env, jobject self)
{
    jclass knobClass = (*env)->FindClass(env, "com/evrinex/autocadws/platform/entries/ToolKnobData");
    jmethodID init = (*env)->GetMethodID(env, knobClass, "<init>", "(DDI)V");
    pthread_mutex_lock(&s_lock);
    /* a two-point tool waiting for its second tap shows its first point only */
    int count = draws(s_tool) && s_tool != TOOL_BRUSH ? (two_point(s_tool) && s_stage ? 1 : s_count) : 0;
    jobjectArray knobs = (*env)->NewObjectArray(env, count, knobClass, NULL);
    for (int i = 0; i < count; i++) {
        double sx, sy;
        to_screen(s_points[2 * i], s_points[2 * i + 1], &sx, &sy);
        int type = s_tool == TOOL_POLYLINE && i == count - 1 && count >= 2 ? KNOB_TOOL_WITH_MENU : KNOB_TOOL;
        jobject knob = (*env)->NewObject(env, knobClass, init, sx, sy, type);
        (*env)->SetObjectArrayElement(env, knobs, i, knob);
        (*env)->DeleteLocalRef(env, knob);
    }
    pthread_mutex_unlock(&s_lock);
    return knobs;
}

JNIEXPORT jobject JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniGetToolHintData
  (JNIEnv *env, jobject self)
{
    if (!two_point(s_tool) || s_count != 2)
        return NULL;
    double ax, ay, bx, by;
    to_screen(s_points[0], s_points[1], &ax, &ay);
    to_screen(s_points[2], s_points[3], &bx, &by);
    double length = hypot(s_points[2] - s_points[0], s_points[3] - s_points[1]);
    /* radians, along the line on the screen */
    double angle = atan2(by - ay, bx - ax);
    char text[64];
    snprintf(text, sizeof text, "%.2f", length);
    jclass hintClass = (*env)->FindClass(env, "com/evrinex/autocadws/platform/entries/ToolHintData");
    jstring formatted = core_jstr(env, text);
    jobject data = (*env)->NewObject(env, hintClass, (*env)->GetMethodID(env, hintClass, "<init>", "(DDDDZLjava/lang/String;)V"),
                                     (ax + bx) / 2, (ay + by) / 2, angle, length, JNI_TRUE, formatted);
    (*env)->DeleteLocalRef(env, formatted);
    return data;
}

/* ---- text ---- */

JNIEXPORT jboolean JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniShouldEditInPlace
  (JNIEnv *env, jobject self, jdouble sx, jdouble sy)
{
    double x, y;
    to_drawing(sx, sy, &x, &y);
    pthread_mutex_lock(&s_lock);
    int hit = shape_at(x, y);
    s_editTarget = hit >= 0 && s_shapes.items[hit].tool == TOOL_TEXT ? hit : -1;
    pthread_mutex_unlock(&s_lock);
    return s_editTarget >= 0;
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniEditFinished
  (JNIEnv *env, jobject self, jint callback, jstring text)
{
    char *value = core_utf(env, text);
    pthread_mutex_lock(&s_lock);
    int changed = value != NULL && value[0] != '\0';
    if (changed && callback == NEW_TEXT) {
        double point[2] = {s_textX, s_textY};
        push_undo();
        add_shape(TOOL_TEXT, 1, point, value);
    } else if (changed && callback == EDITED_TEXT && s_editTarget >= 0 && s_editTarget < s_shapes.count) {
        push_undo();
        free(s_shapes.items[s_editTarget].text);
        s_shapes.items[s_editTarget].text = strdup(value);
    } else {
        changed = 0;
    }
    s_editTarget = -1;
    pthread_mutex_unlock(&s_lock);
    free(value);
    tool_done(env, changed);
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniEditCanceled
  (JNIEnv *env, jobject self, jint callback)
{
    s_editTarget = -1;
    tool_done(env, 0);
}

/* ---- selection ---- */

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniSetCanMultiselect
  (JNIEnv *env, jobject self, jboolean value)
{
    s_multiselect = value;
}

JNIEXPORT jboolean JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniGetCanMultiselect
  (JNIEnv *env, jobject self)
{
    return s_multiselect;
}

JNIEXPORT jint JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniGetSelectionSize
  (JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&s_lock);
    int count = selection_size();
    pthread_mutex_unlock(&s_lock);
    return count;
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniDeselect
  (JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&s_lock);
    for (int i = 0; i < s_shapes.count; i++)
        s_shapes.items[i].selected = 0;
    pthread_mutex_unlock(&s_lock);
    selection_changed(env);
    core_render(env, 1);
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniDeleteSelectedShapes
  (JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&s_lock);
    if (selection_size() > 0) {
        push_undo();
        int kept = 0;
        for (int i = 0; i < s_shapes.count; i++) {
            if (s_shapes.items[i].selected) {
                free(s_shapes.items[i].points);
                free(s_shapes.items[i].text);
            } else {
                s_shapes.items[kept++] = s_shapes.items[i];
            }
        }
        s_shapes.count = kept;
    }
    pthread_mutex_unlock(&s_lock);
    selection_changed(env);
    stack_changed(env);
    core_render(env, 1);
}

/* ---- colour, view mode, layouts ---- */

JNIEXPORT jboolean JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniSetToolColor
  (JNIEnv *env, jobject self, jint color)
{
    if (!g_viewer.canEdit)
        return JNI_FALSE;
    pthread_mutex_lock(&s_lock);
    s_color = (unsigned int)color;
    int recolor = selection_size() > 0;
    if (recolor) {
        push_undo();
        for (int i = 0; i < s_shapes.count; i++)
            if (s_shapes.items[i].selected)
                s_shapes.items[i].color = (unsigned int)color;
    }
    pthread_mutex_unlock(&s_lock);
    if (recolor) {
        stack_changed(env);
        core_render(env, 1);
    }
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniSetCtbIndex
  (JNIEnv *env, jobject self, jint index, jboolean finished)
{
    s_ctb = index;
    core_render(env, 1);
}

JNIEXPORT jint JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniCtbIndex
  (JNIEnv *env, jobject self)
{
    return s_ctb;
}

JNIEXPORT jobjectArray JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniGetLayouts
  (JNIEnv *env, jobject self)
{
    int count = sizeof s_layouts / sizeof s_layouts[0];
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jobjectArray layouts = (*env)->NewObjectArray(env, count, stringClass, NULL);
    for (int i = 0; i < count; i++) {
        jstring name = core_jstr(env, s_layouts[i]);
        (*env)->SetObjectArrayElement(env, layouts, i, name);
        (*env)->DeleteLocalRef(env, name);
    }
    return layouts;
}

JNIEXPORT jint JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniGetSelectedLayoutIndex
  (JNIEnv *env, jobject self)
{
    return s_layout;
}

/* another layout: its own view of the sheet */
JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniSetLayout
  (JNIEnv *env, jobject self, jint index, jboolean setViewerLayout)
{
    if (index < 0 || index >= (int)(sizeof s_layouts / sizeof s_layouts[0]))
        return;
    s_layout = index;
    g_viewer.scale = 1;
    g_viewer.offsetX = g_viewer.offsetY = 0;
    core_render(env, 0);
}

/* ---- undo and redo ---- */

static void step(JNIEnv *env, shape_list *from, int *fromCount, shape_list *to, int *toCount)
{
    pthread_mutex_lock(&s_lock);
    int moved = *fromCount > 0;
    if (moved) {
        to[(*toCount)++] = s_shapes;
        s_shapes = from[--*fromCount];
        g_viewer.changed++;
    }
    pthread_mutex_unlock(&s_lock);
    if (moved) {
        selection_changed(env);
        stack_changed(env);
        core_render(env, 1);
    }
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniUndo
  (JNIEnv *env, jobject self)
{
    step(env, s_undo, &s_undoCount, s_redo, &s_redoCount);
}

JNIEXPORT void JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniRedo
  (JNIEnv *env, jobject self)
{
    step(env, s_redo, &s_redoCount, s_undo, &s_undoCount);
}

JNIEXPORT jboolean JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniCanUndo
  (JNIEnv *env, jobject self)
{
    return s_undoCount > 0;
}

JNIEXPORT jboolean JNICALL Java_com_evrinex_autocadws_platform_app_drawing_DrawingActivity_jniCanRedo
  (JNIEnv *env, jobject self)
{
    return s_redoCount > 0;
}
