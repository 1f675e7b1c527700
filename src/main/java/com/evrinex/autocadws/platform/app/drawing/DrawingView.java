/*
 * Builds and drives the on-screen drawing workspace: an OpenGL drawing surface with a snapshot
 * image over it, plus stacked overlay layers for the progress bar, measure readout, tool data
 * text, title and hint bar, tool knobs, context menu, magnifier and toolbar. Touches go to a
 * DrawingViewGestureHandler. The DrawingActivity calls back here to show progress, refresh knobs,
 * move overlays after a pan or zoom, and take or clear a snapshot of the selection image. Three
 * java.util.Timer instances drive the magnifier start delay, the painting progress bar delay and
 * the knob blink, and their tasks post to the UI thread before touching views. The painting
 * progress bar state is shared between the UI and timer threads under one lock object.
 */
package com.evrinex.autocadws.platform.app.drawing;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.evrinex.autocadws.R;
import com.evrinex.autocadws.platform.app.drawing.toolbar.ToolbarView;
import com.evrinex.autocadws.platform.app.drawing.tools.ToolContextMenuView;
import com.evrinex.autocadws.platform.app.drawing.tools.ToolDataTextView;
import com.evrinex.autocadws.platform.app.drawing.tools.ToolHintController;
import com.evrinex.autocadws.platform.app.drawing.tools.ToolKnobView;
import com.evrinex.autocadws.platform.app.drawing.tools.Tools;
import com.evrinex.autocadws.platform.entries.ToolHintData;
import com.evrinex.autocadws.platform.entries.ToolKnobData;
import com.evrinex.autocadws.platform.services.AndroidPlatformServices;
import com.evrinex.autocadws.platform.services.graphics.AndroidGraphicsServices;
import com.evrinex.autocadws.platform.services.graphics.GLSurfaceDrawingView;

import java.util.Timer;
import java.util.TimerTask;

public class DrawingView extends FrameLayout {
	private DrawingActivity _drawingActivity;
	private FrameLayout _drawingLayout;
	private View _progressBarLayout;
	private LinearLayout _topBarLayout;
	private RelativeLayout _toolbarLayout;
	private FrameLayout _magnifierLayout;
	private RelativeLayout _toolContextViewLayout;
	private RelativeLayout _toolKnobLayout;
	private RelativeLayout _measureToolLayout;
	private RelativeLayout _toolAuxLayout;
	
	private GLSurfaceDrawingView _drawingGlView;
	private ImageView _magnifierView;
	private ImageView _magnifierGlassView;
	private ImageView _imageView;
	private TextView _progressBarText;
	private View _measureToolView;
	private View _drawingTitleView;
	private View _zoomControlsLayout;
	private View _toolHintView;
	private ToolbarView _toolbarView;
	private ToolContextMenuView _toolContextMenuView;
	private ToolDataTextView _toolDataTextView;
	
	/**
	 * Snapshot of the selection image, sized to the GL surface; it is reused across snapshots
	 * until the GL size changes.
	 */
	private Bitmap _bitmap;
	
	/**
	 * Width of the measure readout, captured once the drawing is fully loaded; showMeasureTool
	 * uses it to keep the readout inside the drawing area.
	 */
	private int _measureToolViewBaseWidth;
	
	/**
	 * Nine values of an android.graphics.Matrix applied to the snapshot image. getImageMatrix
	 * hands out this array itself, so callers can change it in place and the next snapshotForTool
	 * applies the change.
	 */
	private float[] _viewMatrix;
	
	/**
	 * Touch point at which the magnifier last acted; movement is measured from here, not from the
	 * previous touch event.
	 */
	private float _magnifierLastX;
	private float _magnifierLastY;
	
	private int _lastX;
	private int _lastY;
	private String _lastLength;
	
	private boolean _magnifierVisible;
	
	/**
	 * Distances a touch must move before the magnifier is started (scaled by screen density) or
	 * re-rendered while shown (fixed).
	 */
	private float _magnifierXStartTolerance;
	private float _magnifierYStartTolerance;
	private float _magnifierXMoveTolerance;
	private float _magnifierYMoveTolerance;
	
	private Timer _magnifierTimer;
	private Timer _toolKnobAnimationTimer;

	private Bitmap _magnifierBitmap;
	
	/**
	 * True when the next snapshotForTool must rebuild the bitmap from the selection buffer;
	 * cleared after a successful rebuild and set again by clearSnapshot.
	 */
	private boolean _shouldClear;
	private boolean _isPainting;
	/**
	 * Turned off by showClosingMessage so percentage updates cannot overwrite the saving text.
	 */
	private boolean _allowProgressUpdates;
	private boolean _isClosing;
	
	/**
	 * Lock shared with ShowPaintingProgressBarTask, so scheduling, cancelling and the task's check
	 * of its cancel flag do not interleave.
	 */
	private Object _paintingProgressBarSyncObj;
	private Timer _paintingProgressBarTimer;
	/**
	 * Pending delayed progress bar task, or null when none is held.
	 */
	private ShowPaintingProgressBarTask _showPaintingProgressBarTask;
	private DrawingViewGestureHandler _gestureHandler;
	private ToolHintController _toolHintController;

	/**
	 * Scale applied per zoom button press; zoom out uses its inverse.
	 */
	private static final float ZOOM_FACTOR = 2.0f;
	
	private static final float MAGNIFIER_START_TOLERANCE = 1.4f;
	private static final float MAGNIFIER_MOVE_TOLERANCE = 0.7f;
	private static final float MAGNIFIER_SCALE = 1.5f;
	
	private static final int BASE_DPI = 160;

	/**
	 * Side in pixels of the square read from the GL surface for the magnifier, and also the size
	 * of the magnifier bitmap.
	 */
	private static final int MAGNIFIER_RECT_SIZE = 118;
	private static final int MAGNIFIER_DELAY_DURATION = 800; 
	private static final int MAGNIFIER_FADE_IN_DURATION = 500;
	private static final int MAGNIFIER_FADE_OUT_DURATION = 500;
	private static final int PAINTING_PROGRESS_BAR_DELAY_DURATION = 2500;

	private static final int TOOL_KNOB_STATIC_DURATION = 200;
	private static final int TOOL_KNOB_ANIM_DURATION = 800;
	/**
	 * One knob blink period: 200 ms static plus 800 ms transition, so 1000 ms.
	 */
	private static final int TOOL_KNOB_TOTAL_DURATION = TOOL_KNOB_STATIC_DURATION + TOOL_KNOB_ANIM_DURATION;
	
	public DrawingView(Context context) {
		super(context);
		// The context must be a DrawingActivity; any other context fails this cast.
		_drawingActivity = (DrawingActivity)context;
	    LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	    _drawingLayout = new FrameLayout(_drawingActivity);
		_drawingGlView = new GLSurfaceDrawingView(_drawingActivity);
		_imageView = new ImageView(_drawingActivity);
		_magnifierView = new ImageView(_drawingActivity);
		_magnifierView.setVisibility(View.INVISIBLE);
		_magnifierGlassView = new ImageView(_drawingActivity);
        _magnifierGlassView.setImageDrawable(this.getResources().getDrawable(R.drawable.magnifier_glass));
		_magnifierGlassView.setVisibility(View.INVISIBLE);
		_magnifierVisible = false;
		_magnifierTimer = new Timer();
		
        // Must run after the GL view and image view exist, since it sets their layout params and
        // computes the magnifier tolerances.
        resetDrawingContentSize();
        
		_drawingLayout.addView(_drawingGlView);
    	_drawingLayout.addView(_imageView);
 
    	_progressBarLayout = layoutInflater.inflate(R.layout.drawing_progress_bar, null);
    	_progressBarText = (TextView)_progressBarLayout.findViewById(R.id.progressBarText);

		_toolKnobLayout = new RelativeLayout(_drawingActivity);
		
		_measureToolLayout = new RelativeLayout(_drawingActivity);
		_measureToolView = layoutInflater.inflate(R.layout.measure, null);
		_measureToolView.setVisibility(View.INVISIBLE);
		((TextView)_measureToolView.findViewById(R.id.measure_lblMeasureTitle)).setText(AndroidPlatformServices.localize("distance"));
        _measureToolLayout.addView(_measureToolView);
        
		_toolbarLayout = new RelativeLayout(_drawingActivity);
		_toolbarView = new ToolbarView(_drawingActivity);
        RelativeLayout.LayoutParams toolbarParams = 
			new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		_toolbarView.setVisibility(View.INVISIBLE); //hidden until the drawing is fully loaded
		_toolbarLayout.addView(_toolbarView, toolbarParams);

		_magnifierLayout = new FrameLayout(_drawingActivity);
		_magnifierLayout.addView(_magnifierView);
		_magnifierLayout.addView(_magnifierGlassView);
		_toolContextMenuView = new ToolContextMenuView(_drawingActivity, null);
		_toolContextMenuView.setOnClickListener(new DoneButtonClickListener());
		_toolContextMenuView.setVisibility(View.INVISIBLE);
		_toolContextViewLayout = new RelativeLayout(_drawingActivity);
		_toolContextViewLayout.addView(_toolContextMenuView);

		_toolDataTextView = new ToolDataTextView(_drawingActivity);
		_toolDataTextView.setVisibility(View.GONE);
		RelativeLayout.LayoutParams toolDataTextParams =
			new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		_toolAuxLayout = new RelativeLayout(_drawingActivity);
		_toolAuxLayout.addView(_toolDataTextView, toolDataTextParams);
		
		 _drawingTitleView = layoutInflater.inflate(R.layout.drawing_title, null);
		 ((TextView)_drawingTitleView.findViewById(R.id.drawing_title_txtTitle)).setText(_drawingActivity.getDrawingName());
		 _toolHintView = layoutInflater.inflate(R.layout.tool_hint, null);
		 _toolHintView.setVisibility(GONE);
		 _toolHintController = new ToolHintController(_toolHintView);
		  
		_topBarLayout = new LinearLayout(_drawingActivity);
		_topBarLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams drawingTitleParams =
			new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		_topBarLayout.addView(_drawingTitleView, drawingTitleParams);
		LinearLayout.LayoutParams toolHintParams =
				new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		_topBarLayout.addView(_toolHintView, toolHintParams);
	
		// Zoom buttons are added to the top bar only on devices that do not report multi-touch.
		if(!hasMultiTouch()){
			_zoomControlsLayout = layoutInflater.inflate(R.layout.zoom_controls_layout, null);
			ZoomControls zoomControls = (ZoomControls)_zoomControlsLayout.findViewById(R.id.zoomControls);
			zoomControls.setOnZoomInClickListener(new ZoomInClickListener());
			zoomControls.setOnZoomOutClickListener(new ZoomOutClickListener());
			
			LinearLayout.LayoutParams zoomControlsParams = 
					new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			_topBarLayout.addView(_zoomControlsLayout, zoomControlsParams);			
		}
		
		//Order matters as we draw based on addition order (first on bottom, later on top)
		this.addView(_drawingLayout);
		this.addView(_progressBarLayout);
		this.addView(_measureToolLayout);
		this.addView(_toolAuxLayout);
		this.addView(_topBarLayout);
		this.addView(_toolKnobLayout);
		this.addView(_toolContextViewLayout);
		this.addView(_magnifierLayout);
		this.addView(_toolbarLayout);
		
		//Timer used to flip knobs
		_toolKnobAnimationTimer = new Timer();
		// Starts at once and repeats every 1000 ms; the task reverses each knob's transition so
		// the knobs blink. Stopped by cancelTimers.
		_toolKnobAnimationTimer.schedule(new ToolKnobAnimationTimerTask(_drawingActivity), 0, TOOL_KNOB_TOTAL_DURATION);
	
		_viewMatrix = new float[9];
		setUnitMatrix();
		// No snapshot exists yet, so the first snapshotForTool must build one.
		_shouldClear = true;
		
		_allowProgressUpdates = true;
		_isClosing = false;
		_paintingProgressBarSyncObj = new Object();
		_paintingProgressBarTimer = new Timer();
		_showPaintingProgressBarTask = null;
		
		_gestureHandler = new DrawingViewGestureHandler(_drawingActivity, this);
	}
	 
	/**
	 * Every touch is handed to the gesture handler, and its result decides whether the event is
	 * consumed.
	 */
	public boolean onTouchEvent(MotionEvent motionEvent) {
		//Forward touch events
		return _gestureHandler.handleTouchEvent(motionEvent);
    }
	
	public DrawingViewGestureHandler getGestureHandler(){
		return _gestureHandler;
	}
	
	private void setUnitMatrix() {
    	Matrix tempMatrix = new Matrix();
    	// A new Matrix is the identity, so this writes identity values into the existing array
    	// without replacing it, which keeps arrays returned by getImageMatrix current.
    	tempMatrix.getValues(_viewMatrix);
	}
	
	public void drawingFullyLoaded() {
		_progressBarLayout.setVisibility(View.GONE);
		_toolbarView.setVisibility(View.VISIBLE);
		_toolbarView.updateButtons();
		// The readout is INVISIBLE rather than GONE, so it has been laid out and its width is
		// available here.
		_measureToolViewBaseWidth = _measureToolView.getWidth();
	}
	
	public void setProgressText(String text) {
		_progressBarText.setText(text);
	}
	
	public void showProgressBar() {
		_progressBarLayout.setVisibility(View.VISIBLE);
	}
	
	public void hideProgressBar() {
		_progressBarLayout.setVisibility(View.GONE);
	}
	
	public void resetToolbars() {
		_toolbarView.toggleOffAllToolButtons();
	}
	
	public ToolbarView getToolbarView() {
		return _toolbarView;
	}

	public void setFullScreen(boolean isFullScreen) {
		_toolbarView.setFullScreen(isFullScreen);
		_drawingTitleView.setVisibility(isFullScreen ? GONE : VISIBLE);
	}

	public float[] getImageMatrix() {
		return _viewMatrix;
	}	
	
	/**
	 * Before the drawing is fully loaded only the flag is stored, so cancelPaintingProgressBar
	 * cannot hide the loading progress bar.
	 */
	public void setPainting(boolean value) {
		_isPainting = value;
		
		if (_drawingActivity.isFullyLoaded()) {
			synchronized (_paintingProgressBarSyncObj) {
				if (_isPainting) {
					// Painting has started: the progress bar appears only if painting still runs
					// after 2500 ms.
					schedulePaintingProgressBar();
				} else {
					cancelPaintingProgressBar();
				}
			}
		}
	}

	/**
	 * Does nothing while a task is held. The field stays set after the task fires, so the bar is
	 * scheduled at most once per painting stretch until cancelPaintingProgressBar clears it.
	 */
	private void schedulePaintingProgressBar() {
		if (_showPaintingProgressBarTask != null) 
			return;
		
		_showPaintingProgressBarTask = new ShowPaintingProgressBarTask(_drawingActivity, _paintingProgressBarSyncObj);
		_paintingProgressBarTimer.schedule(_showPaintingProgressBarTask, PAINTING_PROGRESS_BAR_DELAY_DURATION);
	}

	private void cancelPaintingProgressBar() {
		if (_showPaintingProgressBarTask != null) {
			// Also sets the task's own flag, so a run already posted to the UI thread skips
			// showing the bar.
			_showPaintingProgressBarTask.cancel();
			_showPaintingProgressBarTask = null;
		}
		// Hides the bar whether or not it was shown.
		hideProgressBar();
	}

	public boolean isPainting() {
		return _isPainting;
	}
	
	public boolean isClosing() {
		return _isClosing;
	}

	/** Stops the timers' threads once the activity is destroyed. */
	public void cancelTimers() {
		_toolKnobAnimationTimer.cancel();
		_magnifierTimer.cancel();
		_paintingProgressBarTimer.cancel();
	}

	/**
	 * Sizes the GL view and the snapshot image to the full display with zero margins, so the
	 * snapshot lies over the drawing surface. It then recomputes the magnifier tolerances for the
	 * display density.
	 */
	public void resetDrawingContentSize(){
		Display display = _drawingActivity.getWindowManager().getDefaultDisplay(); 
		int width = display.getWidth();
        int height = display.getHeight();
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        layoutParams.leftMargin = 0;
        layoutParams.topMargin = 0;
        _drawingGlView.setLayoutParams(layoutParams);
        _imageView.setLayoutParams(layoutParams);
        setMagnifierTolerance();
	}
	
	/**
	 * A cancelled java.util.Timer drops its pending tasks and cannot schedule again, so a fresh
	 * Timer replaces it; any magnifier start still waiting is discarded.
	 */
	public void resetMagnifierTimer() {
		_magnifierTimer.cancel();
		_magnifierTimer = new Timer();
	}

	public void setMagnifierLastPoint(float x, float y) {
		_magnifierLastX = x;
		_magnifierLastY = y;
	}

	/**
	 * Decides whether to re-render or start the magnifier for a touch at (x, y). While it is
	 * shown, it re-renders once the touch moves more than 0.7 on either axis. While it is hidden,
	 * a move beyond the density-scaled start tolerance, or forceStartMagnifier, schedules
	 * StartMagnifierTask after 800 ms, replacing any pending one. With a start tolerance of 2.1,
	 * moving from x 100 to 102 does nothing and keeps 100 as the last point, so a later move to
	 * 102.5 starts it.
	 */
	public void displayMagnifier(float x, float y, boolean forceStartMagnifier) {
		
		float xDif = _magnifierLastX - x;
		float yDif = _magnifierLastY - y;
		
		boolean updateLastPoint = forceStartMagnifier;
		
		//If the magnifier is already visible render it.
		//Else compute magnifier logic
		if (_magnifierVisible) {
			//Render if moved enough
			if (xDif < -_magnifierXMoveTolerance || xDif > _magnifierXMoveTolerance
					|| yDif < -_magnifierYMoveTolerance || yDif > _magnifierYMoveTolerance) 
			{
				renderMagnifier(x, y);
				updateLastPoint = true;
			}
		} else {
			//If moved enough or have to start
			if (xDif < -_magnifierXStartTolerance || xDif > _magnifierXStartTolerance
					|| yDif < -_magnifierYStartTolerance || yDif > _magnifierYStartTolerance
					|| forceStartMagnifier) 
			{			
				//Show after a delay if the current tool needs magnification
				if (_drawingActivity.toolRequiresMagnification()) 
				{
					resetMagnifierTimer();
					_magnifierTimer.schedule(new StartMagnifierTask(_drawingActivity, x, y), MAGNIFIER_DELAY_DURATION);
				}
				updateLastPoint = true;
			}
		}

		// Only a point that triggered an action becomes the new reference, so small moves add up
		// until one passes the tolerance.
		if (updateLastPoint) {
			_magnifierLastX = x;
			_magnifierLastY = y;
		}
	}
	
	/**
	 * Has the activity read a 118 x 118 square at the touch from the GL surface and copies it into
	 * a reused bitmap. The copy is shown scaled by 1.5 with its bottom edge at the touch, and the
	 * glass frame is drawn at the same origin. For x 300 and y 400 the offset is 59, so the image
	 * starts at (211, 223) and spans 177 px each way.
	 */
	private void renderMagnifier(float x, float y) {
		int glX = (int)x;
		// y is flipped from a top-left origin to a bottom-up origin. For example, with a height of
		// 800, y of 100 and an offset of 0, the result is 700.
		int glY = _drawingGlView.getHeight() - (int)y + _drawingGlView.getScreenYOffset();
		int offset = (int)(MAGNIFIER_RECT_SIZE / 2.0f);
		int magnifierX = (int)(x - offset * MAGNIFIER_SCALE);
		int magnifierY = (int)(y - MAGNIFIER_RECT_SIZE * MAGNIFIER_SCALE);

		_drawingActivity.renderMagnifier(glX, glY, MAGNIFIER_RECT_SIZE);
		
		if (_magnifierBitmap == null) {
			// Created once at the fixed magnifier size and reused for every render.
			_magnifierBitmap = Bitmap.createBitmap(MAGNIFIER_RECT_SIZE, MAGNIFIER_RECT_SIZE, Bitmap.Config.ARGB_8888);
		}		

		// The stride equals the width, so the buffer is read as consecutive 118-pixel rows.
		_magnifierBitmap.setPixels(_drawingGlView.getMagnifierBuffer(), 
				0, MAGNIFIER_RECT_SIZE, 0, 0, 
				MAGNIFIER_RECT_SIZE, MAGNIFIER_RECT_SIZE);

		_magnifierView.setImageBitmap(_magnifierBitmap);
        _magnifierView.setScaleType(ScaleType.MATRIX);

        Matrix matrix = new Matrix();
        // Scaling comes first and translation after, so the offset is in screen pixels and is not
        // itself scaled.
        matrix.setScale(MAGNIFIER_SCALE, MAGNIFIER_SCALE);
        matrix.postTranslate(magnifierX, magnifierY);

        _magnifierView.setImageMatrix(matrix);
		
        _magnifierGlassView.setScaleType(ScaleType.MATRIX);
        matrix = new Matrix();
        // The glass frame is placed unscaled at the same origin as the magnified image.
        matrix.setTranslate(magnifierX, magnifierY);
        _magnifierGlassView.setImageMatrix(matrix);
	}	
	
	/**
	 * Fades in only a hidden magnifier, so repeated calls do nothing; both views share one
	 * animation.
	 */
	private void showMagnifier() {
		if (!_magnifierVisible) {
	    	_magnifierVisible = true;
	    	//Disable scrolling while the magnifier is visible
	    	_gestureHandler.disableScrolling();

			AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setDuration(MAGNIFIER_FADE_IN_DURATION);
			_magnifierView.startAnimation(anim);
			_magnifierGlassView.startAnimation(anim);
			
	    	_magnifierView.setVisibility(View.VISIBLE);
			_magnifierGlassView.setVisibility(View.VISIBLE);
		}
	}

	public void hideMagnifier() {
		// Runs even when the magnifier is hidden, so a start still waiting in the timer is
		// discarded.
		resetMagnifierTimer();
		
		if (_magnifierVisible) {
	    	_magnifierVisible = false;
	    	
			AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
			anim.setDuration(MAGNIFIER_FADE_OUT_DURATION);
			
			_magnifierView.startAnimation(anim);
			_magnifierGlassView.startAnimation(anim);
			_magnifierView.setVisibility(View.GONE);
			_magnifierGlassView.setVisibility(View.GONE);
		}
	}

	/**
	 * When _shouldClear is set, builds the snapshot image from the selection buffer. On every call
	 * it then applies _viewMatrix to the image. The bitmap is recreated only when the GL size
	 * differs from its own. An allocation Error is logged and leaves _bitmap null.
	 */
	public void snapshotForTool() {
		if (_shouldClear) {
			if (_bitmap != null) {
				if (_bitmap.getWidth() != _drawingGlView.getGLWidth() 
						|| _bitmap.getHeight() != _drawingGlView.getGLHeight())
				{
					_bitmap.recycle();
					// Dropped at once, so a failed allocation below leaves no recycled bitmap.
					_bitmap = null;
					try
					{
						_bitmap = Bitmap.createBitmap(
								_drawingGlView.getGLWidth(),	
								_drawingGlView.getGLHeight(), 
								Bitmap.Config.ARGB_8888);
					} catch (Error e) {
						 Log.e("AutoCAD WS", "Error creating bitmap");
					}
				}
			} else {		
				try {
					_bitmap = Bitmap.createBitmap(
							_drawingGlView.getGLWidth(), 
							_drawingGlView.getGLHeight(), 
							Bitmap.Config.ARGB_8888);					
				} catch (Error e) {
					 Log.e("AutoCAD WS", "Error creating bitmap");
				}
			}

			// If bitmap creation failed, return before touching the image
			// view. _shouldClear stays true, so the next call tries again.
			if(_bitmap == null)
			{
				return;
			}
			
			//Copy the selection image in chunks of 10 lines
			int copyLength = 10 * _drawingGlView.getGLWidth();
			
			for (int i = 0; i < _drawingGlView.getGLWidth() * _drawingGlView.getGLHeight(); i += copyLength) {
				// Shortens the final chunk so it stops at the last pixel. The >= also catches a
				// chunk that fits exactly, which leaves its length unchanged.
				if (i + copyLength >= _drawingGlView.getGLWidth() * _drawingGlView.getGLHeight()) {
					copyLength = _drawingGlView.getGLWidth() * _drawingGlView.getGLHeight() - i;
				}
				
				_drawingActivity.copySelectionImage(_drawingGlView.getSelectionBuffer(), i, copyLength);
				
				int offset = 0;
				int stride = _drawingGlView.getGLWidth();     //image width
				int x = 0;
				int y = i / _drawingGlView.getGLWidth();      //start line
				int width = _drawingGlView.getGLWidth();      //copy width
				int height = copyLength / _drawingGlView.getGLWidth(); //copy height
				
				_bitmap.setPixels(_drawingGlView.getSelectionBuffer(), offset, stride, x, y, width, height);
			} 
			_imageView.setVisibility(View.VISIBLE);
			_imageView.setImageBitmap(_bitmap);
			_imageView.setScaleType(ScaleType.MATRIX);
			// Only a successful build clears the flag, so later calls just reapply the matrix.
			_shouldClear = false;
		}
		
		// Runs on every call, so a changed _viewMatrix moves the existing snapshot without
		// rebuilding it.
		Matrix matrix = new Matrix();
		matrix.setValues(_viewMatrix);
		_imageView.setImageMatrix(matrix);
		
	}

	/**
	 * Marks the snapshot for rebuild, erases and hides the kept bitmap without freeing it, and
	 * resets the view matrix to identity.
	 */
	public void clearSnapshot() {
		_shouldClear = true;
		
		if (_bitmap != null) {
			_bitmap.eraseColor(Color.TRANSPARENT);
			_imageView.setVisibility(View.GONE);
			_imageView.setImageBitmap(_bitmap);
		}
		setUnitMatrix();
	}

	public void hideSnapshot() {
		_imageView.setVisibility(View.GONE);
		
	}
	
	public void showSnapshot(){
		_imageView.setVisibility(View.VISIBLE);
	}

	public GLSurfaceDrawingView getDrawingGlView() {
		return _drawingGlView;
	}
	
	public int getMagnifierRectSize() {
		return MAGNIFIER_RECT_SIZE;
	}
	
	public void markFullRenderInTool() {
		_drawingGlView.markFullRenderInTool();
	}

	public boolean isMagnifierVisible(){
		return _magnifierVisible;
	}
	
	/**
	 * Sets the alpha byte to opaque; for example 0x00336699 becomes 0xFF336699, and any alpha
	 * already in newColor ends up as 0xFF as well.
	 */
	public void backColorChanged(int newColor){
		//mask for A8R8G8B8
		_drawingGlView.setClearColor(0xff << 24 | newColor);
	}
	
	/**
	 * Called only from the constructor, to decide whether zoom buttons are needed.
	 */
	private boolean hasMultiTouch(){
		return _drawingActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
	}
	
	/**
	 * Zooms about the center of the GL view for the zoom buttons. The GL view is reset to an
	 * identity transform, and the activity receives the inverse scale plus a translation of center
	 * times (1 - scale). For a width of 480 and scale 2, fx is 240, tx is -240 and the passed
	 * scale is 0.5. The center uses integer division, so an odd width of 481 also gives 240.
	 */
	private void handleZoom(float scale) {
		float fx = _drawingGlView.getWidth() / 2;
		float fy = _drawingGlView.getHeight()  / 2;
		float tx =  fx * (1 - scale);
		float ty =  fy * (1 - scale);

		// Marks painting so the delayed progress bar can appear while the new view renders.
		setPainting(true);
		
		_drawingGlView.setTransformation(1.0f, 0, 0, false);
		_drawingActivity.viewXformed(1.0f / scale, tx, ty);
	}
	
	/**
	 * False for selection and the four transform tools, true for every other tool.
	 */
	public boolean shouldRenderToolOnActionUp() {
		int currentToolId = _drawingActivity.currentToolId();
		return !(currentToolId == Tools.SELECT || currentToolId == Tools.TRANSFORM_MOVE 
				|| currentToolId == Tools.TRANSFORM_ROTATE || currentToolId == Tools.TRANSFORM_SCALE
				|| currentToolId == Tools.TRANSFORM_COPY_PASTE);
	}

	/**
	 * The start tolerance scales with density relative to 160 dpi: at 240 dpi it is 240 / 160 *
	 * 1.4 = 2.1. The cast applies to the dpi value first, so the division is in floating point.
	 * The move tolerance stays fixed at 0.7.
	 */
	private void setMagnifierTolerance(){
		_magnifierXStartTolerance = (float)AndroidGraphicsServices.getScreenXDpi() / BASE_DPI * MAGNIFIER_START_TOLERANCE;
		_magnifierYStartTolerance = (float)AndroidGraphicsServices.getScreenYDpi() / BASE_DPI * MAGNIFIER_START_TOLERANCE;
		
		_magnifierXMoveTolerance =  MAGNIFIER_MOVE_TOLERANCE;
		_magnifierYMoveTolerance =  MAGNIFIER_MOVE_TOLERANCE;
	}
		
	/**
	 * Moves the knobs and the visible context menu after a pan or zoom without rebuilding them. X
	 * is scaled about the left edge and y about the display bottom, then the offsets are added and
	 * each view is centered on its point. For a display height of 800, scale 2 and knob y 700, the
	 * scaled y is 800 * (1 - 2) + 1400 = 600.
	 */
	public void setTransformation(float scaleFactor, float xOffset, float yOffset) {
		Display display = _drawingActivity.getWindowManager().getDefaultDisplay(); 
		int deviceHeight = display.getHeight();
		
		// reposition knobs
		for (int i = 0; i < _toolKnobLayout.getChildCount(); i++) {
			View view = _toolKnobLayout.getChildAt(i);
			// Only ToolKnobView children are moved.
			if (view instanceof ToolKnobView)
			{
				ToolKnobView knob = (ToolKnobView)view;
				RelativeLayout.LayoutParams layoutParams = 
					new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// scale knob position relative to zoom center
				double scaledKnobX = knob.getKnobX() * scaleFactor;
				//knob coordinates origin CC - CL in OpenGL origin is CL - CC 
				double scaledKnobY = (deviceHeight * (1-scaleFactor) + knob.getKnobY() * scaleFactor);
				// translate knob by x/y offset
				
				layoutParams.leftMargin = 
					(int)(Math.round(scaledKnobX - knob.getKnobWidth() / 2.0 + xOffset));
				layoutParams.topMargin = 
					(int)(Math.round(scaledKnobY - knob.getKnobHeight() / 2.0 + yOffset)) ;
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				
				knob.setLayoutParams(layoutParams);
				knob.invalidate();
			}
		}
		
		// Placed like a knob, but above it: horizontally centered, with its bottom a quarter of
		// the knob height above the scaled knob point.
		if (_toolContextMenuView.getVisibility() == View.VISIBLE) {
			RelativeLayout.LayoutParams layoutParams = 
				new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			double scaledKnobX = _toolContextMenuView.getKnobX() * scaleFactor;
			//knob coordinates origin CC - CL in OpenGL origin is CL - CC 
			double scaledKnobY = (deviceHeight * (1-scaleFactor) + _toolContextMenuView.getKnobY() * scaleFactor);

			layoutParams.leftMargin = 
				(int)(Math.round(scaledKnobX - _toolContextMenuView.getDrawableWidth() / 2.0 + xOffset));
			layoutParams.topMargin = 
				(int)(Math.round(scaledKnobY - _toolContextMenuView.getDrawableHeight() - _toolContextMenuView.getKnobHeight() / 4.0 + yOffset));
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			
			_toolContextMenuView.setLayoutParams(layoutParams);
			_toolContextMenuView.invalidate();
		}
	}
	
	/**
	 * Rebuilds the knob layer from scratch for the given knob data; null clears all knobs and
	 * hides the context menu. Types 0 and 3 get tool knob images, and type 1 gets snap images only
	 * while the magnifier is hidden. Any other type gets no knob view. Each knob view is centered
	 * on its point, using the first image's minimum size.
	 */
	public void refreshToolView(ToolKnobData[] toolKnobData, boolean showToolContextMenuView) {
		_toolKnobLayout.removeAllViews();
		_toolContextMenuView.setVisibility(View.INVISIBLE);

		if (toolKnobData != null) {
			for (int i = 0; i < toolKnobData.length; i++) {
				ToolKnobData knobData = toolKnobData[i];
	
				ToolKnobView knobView = new ToolKnobView(_drawingActivity, knobData);
				Drawable[] drawables = null;
				//Knob types 0 and 3 use the tool knob images, type 1 the snap knob images
				if (knobData.getType() == 0 || knobData.getType() == 3) {
					drawables = new Drawable[2];
					drawables[0] = this.getResources().getDrawable(R.drawable.tool_knob_01);
					drawables[1] = this.getResources().getDrawable(R.drawable.tool_knob_02);
				} 
				else if (knobData.getType() == 1 && !_magnifierVisible) {
					drawables = new Drawable[2];
					drawables[0] = this.getResources().getDrawable(R.drawable.snap_knob_01);
					drawables[1] = this.getResources().getDrawable(R.drawable.snap_knob_02);
				} 
				
				// These stay 0 when no knob view is made, so for a type 2 knob the context menu
				// sits directly above the point.
				int knobWidth = 0, knobHeight = 0;
				if (drawables != null) {
						// A two-image TransitionDrawable, which ToolKnobAnimationTimerTask
						// reverses each period to make the knob blink.
						TransitionDrawable transDrawable = new TransitionDrawable(drawables);
					
					knobView.setImageDrawable(transDrawable);
			        knobView.setScaleType(ScaleType.MATRIX);
					knobView.setImageMatrix(new Matrix());

					knobWidth = drawables[0].getMinimumWidth();
					knobHeight = drawables[0].getMinimumHeight();
	
					RelativeLayout.LayoutParams layoutParams = 
						new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					
					layoutParams.leftMargin = (int)Math.round(knobData.getX() - knobWidth / 2.0);
					layoutParams.topMargin  = (int)Math.round(knobData.getY() - knobHeight / 2.0);
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					
					knobView.setKnobSize(knobWidth, knobHeight);
					_toolKnobLayout.addView(knobView, layoutParams);
				}
				
				//Knob types 2 and 3 carry the context menu
				if (showToolContextMenuView && (knobData.getType() == 2 
						|| knobData.getType() == 3)) 
				{
					// The single context menu view is reused, so when several type 2 or 3 knobs
					// are given, the last one decides its place and data. For a knob at (200,
					// 300), a 100 x 40 menu and a knob height of 32, the menu goes to left 150 and
					// top 252.
					int drawableWidth = _toolContextMenuView.getDrawableWidth();
					int drawableHeight = _toolContextMenuView.getDrawableHeight();

					RelativeLayout.LayoutParams layoutParams = 
						new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					layoutParams.leftMargin = (int)Math.round(knobData.getX() - drawableWidth / 2.0);
					layoutParams.topMargin  = (int)Math.round(knobData.getY() - drawableHeight - knobHeight / 4.0 );
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					
					_toolContextMenuView.setKnobSize(knobWidth, knobHeight);
					_toolContextMenuView.setKnobData(knobData);
					_toolContextMenuView.setLayoutParams(layoutParams);
					_toolContextMenuView.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * Shows the tool data text only for non-null, valid data; otherwise the text is removed from
	 * layout.
	 */
	public void refreshToolDataView(ToolHintData toolDataObj) {
		
		if (toolDataObj != null && toolDataObj.isValid()) {
			_toolDataTextView.setToolData(toolDataObj);
			_toolDataTextView.setVisibility(View.VISIBLE);
		} else {
			_toolDataTextView.setVisibility(View.GONE);
		}
		
		_toolDataTextView.invalidate();
	}

	public void updateToolHint(String hint) {
		_toolHintController.displayHint(hint);
	}
	
	/**
	 * Converts a fraction to a percent label, so 0.456 shows as 46%. Ignored once closing has
	 * started.
	 */
	public void updateProgress(double value) {
		if (_allowProgressUpdates)
		{
			int progress = (int)Math.round(100.0 * value);
			_progressBarText.setText(String.valueOf(progress) + "%");
		}
	}
	
	/**
	 * Marks the view as closing and switches the progress layer to the saving message.
	 */
	public void closeRequested() {
		_isClosing = true;
		showClosingMessage();
	}
	
	/**
	 * Blocks percentage updates first, so updateProgress cannot replace the saving text, and hides
	 * the toolbar while saving shows.
	 */
	private void showClosingMessage() {
		_allowProgressUpdates = false;
		_progressBarText.setText(AndroidPlatformServices.localize("saving") + "...");
		_progressBarLayout.setVisibility(View.VISIBLE);
		_toolbarView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Stores the point and text in fields and reads them on the UI thread, so if several calls
	 * queue before a runnable runs, it shows the newest values. The readout is placed at the point
	 * and shifted left by however far it would overflow the right edge. If it would reach under
	 * the toolbar at the bottom, it moves above the point. For x 400, a width of 150 and a
	 * 480-wide layout, xDif is 70 and the left margin becomes 330.
	 */
	public void showMeasureTool(int x, int y, String length) {
		
		_lastX = x;
		_lastY = y;
		_lastLength = length;
		_drawingActivity.runOnUiThread(new Runnable() {		
			public void run() {
				//Make sure it doesn't overlap when it is already displayed
				if (_measureToolView.getVisibility() != View.GONE) {
					hideMeasureTool();						
				}
				
				int leftMargin = _lastX;
				int topMargin = _lastY;

				// Uses the width captured at full load rather than the current width.
				int xDif = _lastX + _measureToolViewBaseWidth - _drawingLayout.getWidth();
				int yDif = _lastY + _measureToolView.getHeight() + _toolbarView.getToolbarVisibleHeight() - _drawingLayout.getHeight();
				
				if (xDif > 0) {
					//show on left side
					leftMargin -= xDif;
				} 
				if (yDif > 0) {
					//show on top side
					topMargin = _lastY - _measureToolView.getHeight(); 
				}

				//Display the measured length
				((TextView)_measureToolView.findViewById(R.id.measure_lblMeasureResult)).setText(_lastLength);
				//Reposition
				((RelativeLayout.LayoutParams)_measureToolView.getLayoutParams()).setMargins(leftMargin, topMargin, 0, 0);
				_measureToolView.setVisibility(View.VISIBLE);
			}
		});
	}

	public void hideMeasureTool() {
		_measureToolView.setVisibility(View.GONE);
	}

	/**
	 * Hides the context menu and the whole knob layer.
	 */
	public void hideToolPreview() {
		if(_toolContextMenuView != null) {
			_toolContextMenuView.setVisibility(View.INVISIBLE);
		}
		if(_toolKnobLayout != null) {
			_toolKnobLayout.setVisibility(View.INVISIBLE);
		}
	}
	
	//Inner classes
	private class ZoomInClickListener implements View.OnClickListener{

		public void onClick(View view) {
			handleZoom(ZOOM_FACTOR);		
		}
	}
	
	private class ZoomOutClickListener implements View.OnClickListener{

		public void onClick(View view) {
			// Zoom out uses the inverse factor, 0.5.
			handleZoom(1.0f / ZOOM_FACTOR);		
		}
	}
	
	/**
	 * Delayed task that shows an empty progress bar once painting has lasted 2500 ms. The cancel
	 * flag is checked under the shared lock on the timer thread, and again on the UI thread, since
	 * a cancel can come between posting and running.
	 */
	private class ShowPaintingProgressBarTask extends TimerTask {

		private DrawingActivity drawingActivity;
		private Object _paintingProgressBarSyncObj;
		private boolean _isCanceled;
		
		public ShowPaintingProgressBarTask(DrawingActivity drawingActivity, Object paintingProgressBarSyncObj) {
			this.drawingActivity = drawingActivity;
			_paintingProgressBarSyncObj = paintingProgressBarSyncObj;
			_isCanceled = false;
		}
		
		@Override
		public void run() {
			//sync between the timer
			synchronized (_paintingProgressBarSyncObj) {
				//post on UI thread only if needed
				if (!_isCanceled) {
					drawingActivity.runOnUiThread(new Runnable() {
						public void run() {
							//check again to see if the task hasn't been canceled in the mean time
							if (!_isCanceled) {
								setProgressText("");
								showProgressBar();
							}
						}
					});
				}
			}
		}
		
		@Override
		public boolean cancel() {
			// Set before the base cancel, so a run already posted to the UI thread sees it, even
			// though TimerTask.cancel cannot recall that run.
			_isCanceled = true;
			return super.cancel();
		}
    }
	
	private class DoneButtonClickListener implements View.OnClickListener{
		public void onClick(View view) {
			_drawingActivity.finishCurrentTool();	
		}
	}
	
	/**
	 * Each period, reverses every knob's TransitionDrawable toward its other image over 800 ms on
	 * the UI thread. The casts hold because refreshToolView adds only knob views that carry a
	 * TransitionDrawable to this layer.
	 */
	private class ToolKnobAnimationTimerTask extends TimerTask {
		
		
		private DrawingActivity drawingActivity;
		
		public ToolKnobAnimationTimerTask(DrawingActivity drawingActivity) {
			this.drawingActivity = drawingActivity;
		}
		
		@Override
		public void run() {
				//Perform animation on the UI Thread 
		        drawingActivity.runOnUiThread(new Runnable() {
	            public void run() {
	            	int count = _toolKnobLayout.getChildCount();
	        		for (int i = 0; i < count; i++) {
	        			ImageView knobImage = (ImageView)_toolKnobLayout.getChildAt(i);
	        			TransitionDrawable transDrawable = (TransitionDrawable) knobImage.getDrawable();
	        			transDrawable.reverseTransition(TOOL_KNOB_ANIM_DURATION);
	        		}
	            }
	        });
		}
	}
	
	/**
	 * Fires after the magnifier delay and hands the touch point captured at scheduling to the UI
	 * thread.
	 */
	private class StartMagnifierTask extends TimerTask {
		
		private DrawingActivity drawingActivity;
		private float _touchX;
		private float _touchY;
		
		public StartMagnifierTask(DrawingActivity drawingActivity, float x, float y) {
			this.drawingActivity = drawingActivity;
			_touchX = x;
			_touchY = y;
		}
		
		@Override
		public void run() {
			drawingActivity.runOnUiThread(new Runnable() {
				public void run() {
					//Important: Render the magnifier then show it.
					//Else we are showing the old picture.
					renderMagnifier(_touchX, _touchY);
					showMagnifier();	
				}
			});
		}
    }
}
