/*
 * Stand-in for the app's native core library (WSCore): the open drawing's state, shared by the
 * viewer and the tools.
 */
#ifndef WSCORE_VIEWER_H
#define WSCORE_VIEWER_H

#include <jni.h>
#include <stdarg.h>

typedef struct {
    int id;
    char *data;          /* the drawing's bytes */
    int length;
    int version;         /* the account's version the bytes were loaded from */
    int loaded;
    int offline;
    int changed;         /* the user changed the drawing */
    int canShare, canEdit;
    int width, height;   /* the view */
    int frameWidth, frameHeight;
    double scale, offsetX, offsetY;
    int tiles;
} viewer_state;

extern viewer_state g_viewer;

typedef void (*line_adder)(float *vertices, unsigned char *colors, int capacity, int *count,
                           double ax, double ay, double bx, double by, unsigned int argb);

void core_activity(JNIEnv *env, const char *name, const char *sig, ...);
void core_render(JNIEnv *env, int toolRender);
/* a fresh view for a newly opened drawing */
void viewer_reset(void);
/* drops the shapes the tools added (tools.c) */
void tools_clear(void);
/* the tools' shapes, as lines */
void tools_lines(float *vertices, unsigned char *colors, int capacity, int *count, line_adder add);

#endif
