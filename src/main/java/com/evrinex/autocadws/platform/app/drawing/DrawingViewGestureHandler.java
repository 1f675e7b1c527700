/*
 * Connects a ComplexGestureDetector to the drawing screen. Raw touch events go to the detector,
 * which calls back through the delegate methods to ask whether event handling, scaling and long
 * taps are allowed. It reports taps, swipes, scrolls and scales through the listener methods.
 * During a pan or zoom, the GL view and the drawing view get a temporary transformation. When the
 * gesture ends, that transform is cleared, painting is flagged, and the activity receives the
 * final transform. Taps and moves go to the activity's current tool, and a render is requested
 * where needed.
 */
package com.evrinex.autocadws.platform.app.drawing;

import android.view.MotionEvent;

import com.evrinex.autocadws.platform.app.drawing.gestures.GestureActionPhase;
import com.evrinex.autocadws.platform.app.drawing.gestures.complex.ComplexGestureDetector;
import com.evrinex.autocadws.platform.app.drawing.gestures.complex.ComplexGestureDetectorDelegate;
import com.evrinex.autocadws.platform.app.drawing.gestures.complex.ComplexGestureDetectorListener;
import com.evrinex.autocadws.platform.app.drawing.toolbar.ToolbarView;
import com.evrinex.autocadws.platform.app.drawing.tools.Tools;
import com.evrinex.autocadws.platform.services.graphics.GLSurfaceDrawingView;

public class DrawingViewGestureHandler
  implements ComplexGestureDetectorListener, ComplexGestureDetectorDelegate
{
  /**
   * Milliseconds before a long tap, for tools other than the markup brush.
   */
  private static final int LONG_TAP_DURATION = 300;
  private DrawingActivity _drawingActivity;
  private DrawingView _drawingView;
  private GLSurfaceDrawingView _drawingGlView;
  private ComplexGestureDetector _gestureDetector;
  
  public DrawingViewGestureHandler(DrawingActivity drawingActivity, DrawingView drawingView)
  {
    _drawingActivity = drawingActivity;
    _drawingView = drawingView;
    _drawingGlView = _drawingView.getDrawingGlView();
    // This handler is passed twice, as the listener and as the delegate.
    _gestureDetector = new ComplexGestureDetector(_drawingActivity, this, this);
  }
  
  public boolean handleTouchEvent(MotionEvent event)
  {
    return _gestureDetector.onTouchEvent(event);
  }
  
  public void enableScrolling()
  {
    _gestureDetector.enableScrolling();
  }
  
  public void disableScrolling()
  {
    _gestureDetector.disableScrolling();
  }
  
  public boolean isXforming()
  {
    return _gestureDetector.isXforming();
  }
  
  public float getViewWidth()
  {
    return _drawingGlView.getWidth();
  }
  
  public float getViewHeight()
  {
    return _drawingGlView.getHeight();
  }
  
  /**
   * Only y is tested, and x is ignored. For example, a toolbar 120 high with 40 visible rejects
   * any y above 80.
   */
  public boolean isTouchInViewBounds(float x, float y)
  {
    ToolbarView toolbarView = _drawingView.getToolbarView();
    int toolbarHeight = toolbarView.getHeight();
    if (y > toolbarHeight - toolbarView.getToolbarVisibleHeight()) {
      return false;
    }
    return true;
  }
  
  public boolean allowEventHandling()
  {
    boolean isPainting = _drawingView.isPainting();
    boolean isLoading = !_drawingActivity.isFullyLoaded();
    boolean isInitialized = _drawingActivity.viewerRenderingInitialized();
    boolean isClosing = _drawingView.isClosing();
    // Events are refused while painting, loading or closing, or before viewer rendering is
    // initialised.
    return (!isPainting) && (!isLoading) && (isInitialized) && (!isClosing);
  }
  
  public boolean allowScale(GestureActionPhase currentPhase)
  {
    if (_drawingView.isMagnifierVisible()) {
      return false;
    }
    return toolAllowsScale(currentPhase);
  }
  
  private boolean toolAllowsScale(GestureActionPhase currentPhase)
  {
    int toolId = _drawingActivity.currentToolId();
    // Select and no tool always allow scaling. Any other tool allows it only after at least one
    // tap, and never in the MOVING phase.
    return (toolId == Tools.SELECT) || (toolId == Tools.NO_TOOL) || ((_drawingActivity.currentToolTapCount() > 0) && (currentPhase != GestureActionPhase.MOVING));
  }
  
  public boolean allowLongTap()
  {
    // With select, a long tap needs multiselect. The markup brush always allows it. Other tools
    // allow it only after their first tap.
    int toolId = _drawingActivity.currentToolId();
    if (toolId == Tools.SELECT) {
      return _drawingActivity.getCanMultiselect();
    }
    if (toolId == Tools.DRAW_MARKUP_BRUSH) {
      return true;
    }
    return _drawingActivity.currentToolTapCount() > 0;
  }
  
  public boolean longTapDisablesScrolling()
  {
    return true;
  }
  
  public int longTapDuration()
  {
    // Zero makes a brush long tap fire at once, while other tools wait 300 ms.
    if (_drawingActivity.currentToolId() == Tools.DRAW_MARKUP_BRUSH) {
      return 0;
    }
    return LONG_TAP_DURATION;
  }
  
  public void onTouchDown(float x, float y)
  {
    _drawingView.setMagnifierLastPoint(x, y);
    _drawingView.displayMagnifier(x, y, true);
  }
  
  public void onTouchMove(float x, float y, boolean significantMove)
  {
    // The tool moves and re-renders only on significant moves, but the magnifier follows every
    // move.
    if (significantMove)
    {
      _drawingActivity.handleTapMove(x, y);
      
      _drawingActivity.performRenderOnTool();
    }
    _drawingView.displayMagnifier(x, y, false);
  }
  
  public void onTouchUp(float x, float y)
  {
    _drawingView.hideMagnifier();
    
    // A long tap disables scrolling, so it is turned back on at release.
    enableScrolling();
  }
  
  public void onSwipeBegin()
  {
    _drawingView.resetMagnifierTimer();
  }
  
  public void onSwipe(float deltaX, float deltaY)
  {
    // The GL view gets the negated vertical delta, and the drawing view gets it unchanged.
    _drawingGlView.setTransformation(1.0F, deltaX, -deltaY, true);
    
    _drawingView.setTransformation(1.0F, deltaX, deltaY);
  }
  
  public void onScaleBegin()
  {
    _drawingView.resetMagnifierTimer();
  }
  
  public void onScale(float focusX, float focusY, float scaleDelta)
  {
    _drawingView.resetMagnifierTimer();
    
    _drawingGlView.setTransformation(scaleDelta, focusX, focusY, true);
    
    // Here the sign flips the other way: the drawing view gets the negated focus y.
    _drawingView.setTransformation(scaleDelta, focusX, -focusY);
  }
  
  public void onScaleEnd(float focusX, float focusY, float totalScaleFactor)
  {
    // Painting is set before the final transform is handed over, so allowEventHandling refuses
    // events until painting is cleared.
    _drawingView.setPainting(true);
    
    // Resets the GL view to identity, with the last argument false, so the activity's own
    // transform takes over.
    _drawingGlView.setTransformation(1.0F, 0.0F, 0.0F, false);
    _drawingActivity.viewXformed(totalScaleFactor, focusX, focusY);
  }
  
  public void onTapDown(float x, float y)
  {
    _drawingActivity.handleTapDown(x, y);
    // A render at tap down happens only when neither a long tap nor scrolling is available.
    if ((!allowLongTap()) && (!_gestureDetector.isScrollingEnabled())) {
      _drawingActivity.performRenderOnTool();
    }
  }
  
  public void onTapUp(float x, float y)
  {
    _drawingActivity.handleTapUp(x, y);
    if (_drawingView.shouldRenderToolOnActionUp()) {
      _drawingActivity.performRenderOnTool();
    }
  }
  
  public boolean onDoubleTap(float x, float y)
  {
    // Leaving full screen takes priority over in-place text editing. False means the double tap
    // was not handled.
    if (_drawingActivity.inFullScreen())
    {
      _drawingActivity.toggleFullScreen();
      return true;
    }
    if (_drawingActivity.shouldEditInPlace(x, y))
    {
      _drawingActivity.setTool(Tools.EDIT_TEXT);
      
      return true;
    }
    return false;
  }
  
  public void onLongTapDown(float x, float y)
  {
    _drawingActivity.handleLongTapDown(x, y);
  }
  
  public void onScrollBegin() {}
  
  public void onScroll(float deltaX, float deltaY)
  {
    _drawingGlView.setTransformation(1.0F, deltaX, -deltaY, true);
    
    _drawingView.setTransformation(1.0F, deltaX, deltaY);
  }
  
  public void onScrollFinished(float deltaX, float deltaY)
  {
    _drawingView.setPainting(true);
    
    _drawingGlView.setTransformation(1.0F, 0.0F, 0.0F, false);
    
    // A pan passes a scale of exactly 1.0.
    _drawingActivity.viewXformed(1.0D, deltaX, deltaY);
  }
  
  public void onScrollingEnabled()
  {
    // While scrolling is enabled, only the select tool stops tool rendering. Disabling scrolling
    // restores it for every tool.
    if (_drawingActivity.currentToolId() == Tools.SELECT) {
      _drawingGlView.setToolRendering(false);
    }
  }
  
  public void onScrollingDisabled()
  {
    _drawingGlView.setToolRendering(true);
  }
}
