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
    int user;            /* who opened it */
    char *data;          /* the drawing's bytes */
    int length;
    int version;         /* the account's version the bytes were loaded from */
    int loaded;
    int offline;
    int changed;         /* the user's changes so far */
    int saved;           /* how many of them are saved */
    int canShare, canEdit;
    int width, height;   /* the view */
    int frameWidth, frameHeight;
    double scale, offsetX, offsetY;
    int tiles;
} viewer_state;

extern viewer_state g_viewer;

#define VIEWER_BACK_COLOR 0x1E2A38

/* receives a segment from drawing point a to b with its colour */
typedef void (*segment_fn)(void *ctx, double ax, double ay, double bx, double by, unsigned int argb);

void core_activity(JNIEnv *env, const char *name, const char *sig, ...);
void core_render(JNIEnv *env, int toolRender);
/* a fresh view for a newly opened drawing */
void viewer_reset(void);
/* the drawing changed: it is saved a moment after the last change */
void viewer_save_later(void);
/* drops the shapes the tools added (tools.c) */
void tools_clear(void);
/* the shapes as markup text, saved after the drawing's bytes (malloc'ed; NULL when there are none) */
char *tools_markup(int *length);
/* the shapes of saved markup in place of the tools' own; with env, the activity shows them */
void tools_read_markup(JNIEnv *env, const char *markup, int length);
/* the sheet's frame, the tools' shapes and the figure of the tool in use, as segments */
void tools_segments(segment_fn emit, void *ctx);

#endif
