package com.evrinex.autocadws.platform.app.drawing.gestures.complex;

import android.app.Activity;
import android.graphics.Matrix;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.evrinex.autocadws.platform.app.drawing.gestures.GestureActionPhase;
import com.evrinex.autocadws.platform.app.drawing.gestures.scale.ScaleGestureDetector;
import com.evrinex.autocadws.platform.app.drawing.gestures.scroller.InertialScroller;
import com.evrinex.autocadws.platform.app.drawing.gestures.scroller.InertialScrollerListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ComplexGestureDetector
{
    /*************************************************************************************************
     *                                     MEMBER VARIABLES
     *************************************************************************************************/

    // Touch events latched onto regardless of whether we have an action pending
    private boolean             _isDownDuringInterimAction;
    
    private ComplexGestureDetectorDelegate  _delegate;

    private ComplexGestureDetectorListener  _listener;

    private Activity                   _context;
    
    private ScaleGestureDetector       _scaleDetector;
    
    private GestureDetector            _doubleTapDetector;

    private ComplexScaleListener            _scaleListener;
    
    private MotionEvent    _lastInboundEvent;

    /*************************************************************************************************
     *                                       SWIPE DATA
     *************************************************************************************************/

    // _swipe: current x and y relative to statPoint
    private float       _swipeInitialX;
    private float       _swipeInitialY;
    private float       _swipeLastDx;
    private float       _swipeLastDy;
    // used when we need to know the distance
    private List<Float> _swipePrevX;
    private List<Float> _swipePrevY;
    private List<Long>  _swipePrevTime;
    
    private GestureActionPhase  _actionPhase;
    private boolean             _isScrollingEnabled;
    private boolean             _isScaling;
    private boolean             _isSwiping;

    /*************************************************************************************************
     *                                       SCALE DATA
     *************************************************************************************************/

    private boolean _isScalingDone;
    private float   _lastFocusX;
    private float   _lastFocusY;
    private float   _lastScaleFactor;
    private boolean _isScaleSwiping;
    private float   _focusDx;
    private float   _focusDy;

    /*************************************************************************************************
     *                                    INERTIAL SCROLL DATA
     *************************************************************************************************/

    private InertialScroller _inertialScroller;
    private float            _swipeDx;
    private float            _swipeDy;

    /*************************************************************************************************
     *                                       PRIVATE CONSTANTS
     *************************************************************************************************/

    private static final float  TAP_TOLERANCE                   = 10.0f;
    /**
     * Path length in pixels that must be covered before release speed is measured.
     */
    private static final float  SWIPE_INERTIA_DIST_THRESHOLD    = 40f;
    /**
     * Pixels per millisecond.
     */
    private static final float  SWIPE_INERTIA_VELOCITY_THRESHOLD= 0.25f;

    /*************************************************************************************************
     *                                   PUBLIC MEMBER FUNCTIONS
     *************************************************************************************************/

    public ComplexGestureDetector(Activity activity, ComplexGestureDetectorListener listener, ComplexGestureDetectorDelegate delegate)
    {
        _context = activity;
        _listener = listener;
        _delegate = delegate;
        _scaleListener = new ComplexScaleListener();
        _scaleDetector = new ScaleGestureDetector( _context, _scaleListener );
        // GestureDetector requires an OnGestureListener. The stub returns false throughout, so
        // only the double-tap listener has an effect.
        _doubleTapDetector = new GestureDetector( _context, new StubGestureListener() );
        _doubleTapDetector.setOnDoubleTapListener( new ComplexDoubleTapListener() );
        _lastInboundEvent = null;
        _swipeInitialX = 0.0f;
        _swipeInitialY = 0.0f;
        _swipePrevX = new ArrayList<Float>();
        _swipePrevY = new ArrayList<Float>();
        _swipePrevTime = new ArrayList<Long>();
        _actionPhase = GestureActionPhase.FINISHED;
        _isScrollingEnabled = true;
        _isScaling = false;
        _isSwiping = false;
        _isScalingDone = true;
        _isScaleSwiping = false;
        _longTapTimer = null;
    }
    
    public boolean isScrollingEnabled()
    {
        return _isScrollingEnabled;
    }

    public boolean onTouchEvent(MotionEvent ev)
    {
        boolean result = true;

        //
        // If any of the touch point is outside of the view bounds
        // we do not handle any events until all touch points are up.
        //
        boolean touchIsInBounds = true;
        // One pointer outside the view is enough to treat the whole event as out of bounds.
        for ( int i = 0; i < ev.getPointerCount(); ++i )
            touchIsInBounds = touchIsInBounds && _delegate.isTouchInViewBounds( ev.getX( i ), ev.getY( i ) );

        if ( touchIsInBounds == true )
        {
            // Iff we allow touch handling should we... well handle touches.
            if ( shouldHandleTouchEvent( ev ))
            {
                // The framework recycles its event once delivered, so a copy is kept.
                if ( _lastInboundEvent != null )
                    _lastInboundEvent.recycle();
                _lastInboundEvent = MotionEvent.obtain( ev );
                
                // An event the double-tap detector consumes never reaches the scale detector or
                // the single-pointer handlers.
                if ( _doubleTapDetector.onTouchEvent( ev ) == true )
                {
                    // If a double tap gesture is occurring, then stop long tap detection.
                    cancelLongTap();
                }
                else
                {
                    // Because scale detection is more resilient to false positives, we send
                    // all events to it so that it can quickly come to a determination of if
                    // a scale gesture is done.  Though this may result in a false positive
                    // about a scale gesture while double tapping, the double tap gesture
                    // detector always wins.
                    _scaleDetector.onTouchEvent( ev );
                    
                    // _isScaling is set by the scale listener during the call just made.
                    if ( _isScaling == true )
                    {
                        // If a scale gesture is occurring, then stop long tap detection.
                        cancelLongTap();
                        // Marks the next down or up as the tail of this scale, so onTouchDown or
                        // onTouchUp swallows it instead of starting or ending a swipe.
                        _isScalingDone = false;
                        
                        // Since the scale detector uses the same focus for a short bit of
                        // time even if we have two touch points, we must stop swipe detection
                        // for the duration of this scale initialization.  If this isn't explicitly
                        // reset here, then we may receive an onScrollBegin below that we must have.
                        _isSwiping = false;
                    }
                    else if ( ev.getPointerCount() == 1 )
                    {
                        // With one pointer the pointer-index bits are zero, so the unmasked action
                        // matches these constants.
                        switch ( ev.getAction() )
                        {
                            case MotionEvent.ACTION_DOWN:
                                result = onTouchDown( ev );
                                break;
                            case MotionEvent.ACTION_MOVE:
                                result = onTouchMove( ev );
                                break;
                            case MotionEvent.ACTION_UP:                                
                                result = onTouchUp( ev );
                                break;
                        }
                    }
                    else
                    {
                        // Multi-finger events that the scale detector has not claimed stop the
                        // swipe but dispatch nothing.
                        _isSwiping = false;
                    }
                }
            }
            else
            {
                // If we should not be handling a touch event for whatever reason,
                // then stop long tap detection.
                cancelLongTap();
            }
        }
        else
        {
            // We need to create a synthetic pointer up touch event using the cached touch
            // event if a threshold for a pointer up is reached.  This gives the user a pleasant
            // coming down from the gesture.
            //
            // We do this only if we have recieved at least some touch point that was in bounds
            // since we last had no touch point in bounds.  To see if this was the case, we
            // check our cached event for nullity.  The pointer count check here does not account
            // for how many of the touch points are in bounds, though it errs on the side of
            // doing these handling if all touch points are not in bounds.
            //
            if (( _lastInboundEvent != null ) &&
                ( ev.getAction() == MotionEvent.ACTION_UP ||
                  ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP ))
            {
                // A scale pan is finished by the synthetic up below. A pointer up here would end
                // the scale detector's gesture a second time.
                if ( _isScaleSwiping == false )
                {
                    // Only generate a pointer up if we are not already finalizing a scale pan. It
                    // lifts the pointer that went up, so the focus moves to the one left down.
                    MotionEvent pointerUp = MotionEvent.obtain( _lastInboundEvent );
                    pointerUp.setAction( MotionEvent.ACTION_POINTER_UP | ( ev.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT ) );
                    _scaleDetector.onTouchEvent( pointerUp );
                }
                
                // If we reach either below case, then we are at the end of all of the touches
                // so we attempt to generate an up event and clear the last inbound event.  We
                // do not worry about the end of a pointer here because we do not need to finalize
                // any other gestures other than scale pan.  (The prior action up takes care of this.)
                if ( ev.getAction() == MotionEvent.ACTION_UP ||
                     ev.getPointerCount() == 1 )
                {
                    // Ends the gesture at the last in-bounds position. Clearing the cache means
                    // later out-of-bounds ups produce nothing more.
                    MotionEvent up = MotionEvent.obtain( _lastInboundEvent );
                    up.setAction( MotionEvent.ACTION_UP );
                    onTouchUp( up );
                    
                    _lastInboundEvent.recycle();
                    _lastInboundEvent = null;
                }
            }
            else
            {
                // If we have an invalid pointer above, then we must be sure to cancel
                // all test for long tapgestures as well.
                cancelLongTap();
            }
        }

        return result;
    }

    private boolean shouldHandleTouchEvent( MotionEvent ev )
    {
        boolean shouldHandle = false;
        
        // ACTION_UP passes even while handling is disallowed, so a gesture already in progress can
        // still finish.
        if ( _delegate.allowEventHandling() == true || ev.getAction() == MotionEvent.ACTION_UP)
        {
            // Once an event arrives while handling is disallowed, everything is dropped until the
            // next ACTION_DOWN. The rest of that gesture is ignored even after handling is allowed
            // again.
            if ( _isDownDuringInterimAction == true )
            {
                // We do not do anything with the stream of events until we
                // have captured a down event following a set of events
                // occurring during the last interim action.
                if ( ev.getAction() == MotionEvent.ACTION_DOWN )
                {
                    _isDownDuringInterimAction = false;
                    shouldHandle = true;
                }
            }
            else
            {
                // We have an event and it happened while we are allowed to handle touches,
                // so handle it.
                shouldHandle = true;
            }
        }
        else
        {
            // We are not currently allowed to handle events, though as long as
            // the up event is not the case, we must latch onto all events until
            // the interim handling has concluded.
            _isDownDuringInterimAction = true;
        }
        
        return shouldHandle;
    }

    /*************************************************************************************************
     *
     *
     *                              LONG TAP DETECTION SUPPORT
     *
     *
     *************************************************************************************************/
    
    // The long tap gesture detector is really just a specific kind of below touch
    // down event gesture detector.
    private Timer               _longTapTimer;
    
    /**
     * Only one long tap is ever pending, because any earlier timer is cancelled first.
     */
    private void setLongTapAtTouch( float x, float y, int duration )
    {
        // We agregate the touch cordinates in our timer task so that we are entirely
        // independent of what the rest of the class is doing with regard to touch handling.
        cancelLongTap();
        // Each Timer owns its own background thread. cancelLongTap discards it.
        _longTapTimer = new Timer();
        _longTapTimer.schedule( new LongTapTask( x, y, _longTapTimer ), duration );
    }
    
    private void cancelLongTap()
    {
        // We stop the timer if there's one currently running, and reset subsequently.
        if ( _longTapTimer != null )
        {
            _longTapTimer.cancel();
            _longTapTimer = null;
        }
    }

    /**
     * Runs on the UI thread, which delivers the touch events, posted there by the timer's task.
     */
    private void handleLongTapDown( float x, float y )
    {
        _actionPhase = GestureActionPhase.MOVING;
        
        if ( _delegate.longTapDisablesScrolling() == true ) 
            disableScrolling();
        
        _listener.onLongTapDown( x, y );
    }
    
    private class LongTapTask extends TimerTask
    {
        private float _touchX;
        private float _touchY;
        private Timer _timer;
        
        public LongTapTask( float x, float y, Timer timer )
        {
            _touchX = x;
            _touchY = y;
            _timer = timer;
        }
        
        @Override
        public void run()
        {
            _context.runOnUiThread( new Runnable()
            {
                public void run()
                {
                    // A long tap cancelled or replaced since its timer fired is dropped.
                    if ( _longTapTimer == _timer )
                        handleLongTapDown( _touchX, _touchY );
                }
            } );
        }
    }
    
    /*************************************************************************************************
     *
     *
     *                                     ONTOUCH DETECTION
     *
     *
     *************************************************************************************************/

    private boolean onTouchDown( MotionEvent ev )
    {
        // Always cancel our long tap so if we've only done a simple tap, then our earlier long tap gets cancelled.
        cancelLongTap();
        
        boolean result = true;
        
        // A down that follows an unfinished scale only clears the flag; no tap or swipe starts.
        if ( _isScalingDone == false )
            _isScalingDone = true;
        else
        {
            float x = ev.getX( 0 );
            float y = ev.getY( 0 );
            _swipeInitialX = x;
            _swipeInitialY = y;
            _swipePrevX.clear();
            _swipePrevY.clear();
            _swipePrevTime.clear();
    
            // A down during an inertial scroll only stops it. No onTouchDown is sent and the phase
            // is left as it was.
            if ( _inertialScroller != null )
            {
                _inertialScroller.stop();
                _inertialScroller = null;
            }
            else
            {
                _actionPhase = GestureActionPhase.PRE_MOVING;
                _listener.onTouchDown( x, y );
                
                // When scrolling is disabled, for example by a long tap, a tap down is reported at
                // once. The phase skips PRE_MOVING, so startMoving is not consulted.
                if ( _isScrollingEnabled == true )
                {
                    if ( _delegate.allowLongTap() )
                        setLongTapAtTouch( x, y, _delegate.longTapDuration() );
                }
                else
                {
                    _actionPhase = GestureActionPhase.MOVING;
                    _listener.onTapDown( x, y );
                }
            }
        }
        
        return result;
    }

    private boolean onTouchMove( MotionEvent ev )
    {
        boolean result = true;
        float x = ev.getX( 0 );
        float y = ev.getY( 0 );

        float dx = x - _swipeInitialX;
        float dy = y - _swipeInitialY;
        _swipeLastDx = dx;
        _swipeLastDy = dy;

        if ( _isScaleSwiping == true )
            _scaleListener.handleScale( x - _focusDx, y - _focusDy, 1.0f );
        else
        {
            if ( _actionPhase == GestureActionPhase.PRE_MOVING )
            {
                // Until the finger leaves the tolerance box, moves are ignored and no samples are
                // recorded.
                if ( startMoving( dx, dy ) == false )
                    return true;
                else
                    _actionPhase = GestureActionPhase.MOVING;
            }

            if ( _isScrollingEnabled == true )
            {
                if ( _isSwiping == false )
                {
                    // The tolerance is a square, tested per axis. dx 8 and dy 8 still count as a
                    // tap, although the distance is about 11.3.
                    if ( dx < -TAP_TOLERANCE || dx > TAP_TOLERANCE || dy < -TAP_TOLERANCE || dy > TAP_TOLERANCE )
                    {
                        _listener.onSwipeBegin();
                        _isSwiping = true;
                    }
                }
                else if ( dx < -TAP_TOLERANCE || dx > TAP_TOLERANCE || dy < -TAP_TOLERANCE || dy > TAP_TOLERANCE )
                    _listener.onSwipe( dx, dy );
    
                _swipePrevX.add( x );
                _swipePrevY.add( y );
                _swipePrevTime.add( ev.getEventTime() );
            }
            else
            {
                boolean significantTouch = ( dx < -TAP_TOLERANCE || dx > TAP_TOLERANCE || dy < -TAP_TOLERANCE || dy > TAP_TOLERANCE );
                _listener.onTouchMove( x, y, significantTouch );
            }
        }
        return result;
    }

    private boolean onTouchUp( MotionEvent ev )
    {
        cancelLongTap();
        
        boolean result = true;
        float x = ev.getX( 0 );
        float y = ev.getY( 0 );
        float dx = x - _swipeInitialX;
        float dy = y - _swipeInitialY;

        // Taken before the listener runs, so a listener that toggles scrolling in onTouchUp does
        // not change how this up is classified.
        final boolean wasScrollEnabled = _isScrollingEnabled;

        _listener.onTouchUp( x, y );
        
        if ( _isScaleSwiping == true )
        {
            // Complete two finger scale swipe.
            _scaleListener.handleScaleEnd();
            
            _isScaleSwiping = false;
            _isScalingDone = true;
            _isScaling = false;
            _isSwiping = false;
            _actionPhase = GestureActionPhase.FINISHED;
        }
        else if ( _isScalingDone == false )
            _isScalingDone = true;
        else
        {
            // Still PRE_MOVING means no move cleared the tolerance while a long tap was allowed,
            // so the tap down is reported now.
            if ( _actionPhase == GestureActionPhase.PRE_MOVING )
            {
                // Some tap down may have been canceld by a movement, though
                // a move back to the initial touchpoint should be interpreted
                // as a tap down.
                _listener.onTapDown( _swipeInitialX, _swipeInitialY );
            }
            
            if ( wasScrollEnabled == true )
            {
                // The bounds are strict, so a displacement of exactly 10 is not a tap here. It
                // also never started a swipe in onTouchMove, which needs more than 10.
                if ( dx > -TAP_TOLERANCE && dx < TAP_TOLERANCE && dy > -TAP_TOLERANCE && dy < TAP_TOLERANCE )
                    _listener.onTapUp( x, y );
                else if ( _isSwiping == true )
                {
                    _listener.onScrollBegin();
                    // If inertia started, the scroller listener later sends onScrollFinished and
                    // resets _isSwiping and the phase.
                    if ( startInertialScroller( dx, dy, x, y, ev ) == true )
                        return true;
                    
                    _listener.onScrollFinished( dx, dy );
                }
            }
            else
            {
                // Within tolerance, the tap is reported at the start point; otherwise it is
                // reported at the release point.
                if ( dx > -TAP_TOLERANCE && dx < TAP_TOLERANCE && dy > -TAP_TOLERANCE && dy < TAP_TOLERANCE )
                    _listener.onTapUp( _swipeInitialX, _swipeInitialY );
                else
                    _listener.onTapUp( x, y );
            }
            
            _isSwiping = false;
            _actionPhase = GestureActionPhase.FINISHED;
        }

        return result;
    }

    /*************************************************************************************************
     *
     *
     *                             GESTURE LISTENER/DETECTOR CLASSES
     *
     *
     *************************************************************************************************/
    
    private class ComplexScaleListener implements ScaleGestureDetector.OnScaleGestureListener
    {
        // scale data
        // x, y are relative to the modong origin
        // startpoint for the scale pivot
        private float _initialX;
        private float _initialY;
        private float  _scale;
        private float  _transX;
        private float  _transY;

        public boolean allowScale()
        {
            return _delegate.allowScale( _actionPhase );
        }
        
        @Override
        public boolean onScale( ScaleGestureDetector detector )
        {
            if ( this.allowScale() == true )
            {
                _isSwiping = false;
                _isScaling = true;
                _lastFocusX = detector.getFocusX();
                _lastFocusY = detector.getFocusY();
                _lastScaleFactor = detector.getScaleFactor();
                
                handleScale( _lastFocusX, _lastFocusY, _lastScaleFactor );
            }
            
            return true;
        }
        
        /**
         * Reports the accumulated scale and the translation of the view, with y flipped to a
         * bottom-left origin.
         */
        public void handleScale( float focusX, float focusY, float scaleFactor )
        {
            // Scale multiplies up over the gesture, starting from the factor seen in onScaleBegin.
            // For example, 1.1 then 1.2 gives 1.32.
            _scale *= scaleFactor;
            _transX = focusX - _initialX;
            _transY = focusY - _initialY;

            // Verify sign for components of translation vector.
            // This is because on mobile we use windows with the origin at top left,
            // and on desktop we use windows with origin at bottom left.
            
            float cx = focusX;
            float cy = _delegate.getViewHeight() - focusY;

            float ix = _initialX;
            float iy = _delegate.getViewHeight() - _initialY;

            float tx = cx - ix ;
            float ty = cy - iy ;
            
            Matrix mat = new Matrix();
            // Scaling about the pivot and then translating gives a translation of ix*(1-scale)+tx.
            // For example, ix 100, scale 2 and tx 10 give -90.
            mat.postScale( _scale, _scale, ix, iy );
            mat.postTranslate( tx, ty );
            float[] data = new float[ 9 ];
            mat.getValues( data );
            
            // Indices 2 and 5 of the 3x3 value array are the x and y translation.
            _listener.onScale( data[ 2 ], data[ 5 ], _scale );
        }

        @Override
        public boolean onScaleBegin( ScaleGestureDetector detector )
        {
            boolean continueRecognition = true;

            if ( this.allowScale() == false ) 
                continueRecognition =  false;
            else
            {
                _listener.onScaleBegin();
                
                _scale = detector.getScaleFactor();
                _initialX = detector.getFocusX();
                _initialY = detector.getFocusY();
                // If the gesture began while swiping, the center of the scaling
                // is not the center of detector.
                if ( _isSwiping == true )
                {
                        // The swipe already displaced the view by the last swipe delta, so the
                        // pivot is moved back by that delta.
                        _initialX -= _swipeLastDx;
                        _initialY -= _swipeLastDy;
                }
                _isSwiping = false;
                _isScaling = true;
                _isScaleSwiping = false;
            }

            return continueRecognition;
        }

        @Override
        public void onScaleEnd( ScaleGestureDetector detector, int currentPointerCount )
        {
            _isSwiping = false;
            _isScaling = false;
            // With no pointers left the scale is finalized. Otherwise the remaining finger carries
            // on as a pan until the up.
            if ( currentPointerCount == 0 )
            {
                handleScaleEnd();
                _isScaleSwiping = false;
            }
            else
            {
                // Keep track of the position of our single finger if we are left with one.
                _focusDx = detector.getFocusX() - _lastFocusX;
                _focusDy = detector.getFocusY() - _lastFocusY;
                _isScaleSwiping = true;
            }
        }
        
        // Verify sign for components of translation vector.
        // This is because on mobile we use windows with the origin at top left,
        // and on desktop we use windows with origin at bottom left.
        public void handleScaleEnd()
        {
            // This uses the unflipped y and inverts the scale. For example, initial x 100, scale 2
            // and transX 10 give dx -90 and scale 0.5.
            _listener.onScaleEnd( _initialX * ( 1 - _scale ) + _transX, _initialY * ( 1 - _scale ) + _transY, 1.0f / _scale );
        }
    }

    /* StubGestureListener used to have a double tap detector around */
    private class StubGestureListener implements GestureDetector.OnGestureListener
    {
        @Override
        public boolean onDown( MotionEvent e )
        {
            return false;
        }

        @Override
        public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY )
        {
            return false;
        }

        @Override
        public void onLongPress( MotionEvent e )
        {
        }

        @Override
        public boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY )
        {
            return false;
        }

        @Override
        public void onShowPress( MotionEvent e )
        {
        }

        @Override
        public boolean onSingleTapUp( MotionEvent e )
        {
            return false;
        }
    }
    
    private class ComplexDoubleTapListener implements GestureDetector.OnDoubleTapListener
    {
        @Override
        public boolean onDoubleTap( MotionEvent e )
        {
            // Reports pointer 0's position. The listener's return value decides whether the
            // detector consumes the event.
            return _listener.onDoubleTap( e.getX(), e.getY() );
        }

        @Override
        public boolean onDoubleTapEvent( MotionEvent e )
        {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed( MotionEvent e )
        {
            return false;
        }
    }

    /*************************************************************************************************
     *
     *
     *                             INERTIAL SCROLLER SPECIFIC FUNCTIONS
     *
     *
     *************************************************************************************************/

    public boolean isXforming()
    {
        return _isScaling || _isSwiping;
    }

    /*************************************************************************************************
     *
     *
     *                                  INTERNAL UTILITY FUNCTIONS
     *
     *
     *************************************************************************************************/
    public void disableScrolling()
    {
        _listener.onScrollingDisabled();
        _isScrollingEnabled = false;
    }

    public void enableScrolling()
    {
        _listener.onScrollingEnabled();
        _isScrollingEnabled = true;
    }

    // Start the drawing move. When user puts down a finger the "move" is not started.
    // The "move actually starts once the user starts dragging the finger"
    // Only start the move if the user actally started moving his fingers.
    private boolean startMoving( float dx, float dy )
    {
        // With long taps allowed, the first move past tolerance cancels the pending long tap and
        // calls enableScrolling. Without them, any first move reports a tap down at the start
        // point.
        if ( _delegate.allowLongTap() )
        {
            if ( dx < -TAP_TOLERANCE || dx > TAP_TOLERANCE || dy < -TAP_TOLERANCE || dy > TAP_TOLERANCE )
            {
                // A significant movement cancels the pending long tap and enables scrolling.
                cancelLongTap();
                enableScrolling();
            }
            else
                return false;
        }
        else
        {
            cancelLongTap();
            _listener.onTapDown( _swipeInitialX, _swipeInitialY );
        }
        
        return true;
    }

    /**
     * Estimates the release speed from the recorded move samples. Returns true only when an
     * inertial scroller was started; the caller then leaves the finishing callbacks to that
     * scroller.
     */
    private boolean startInertialScroller( float dx, float dy, float x, float y, MotionEvent ev )
    {
        float cx = x;
        float cy = y;
        float totalDist = 0f;
        int i;
        boolean start = false;
        for ( i = _swipePrevX.size() - 1; i >= 0; --i )
        {
            float px = _swipePrevX.get( i );
            float py = _swipePrevY.get( i );

            // Walks backwards from the release point and adds up the path length until it passes
            // 40 px. With empty sample lists the loop never runs and no inertia starts. Nor does
            // it start if the whole path stays at or under 40 px.
            totalDist += FloatMath.sqrt( ( cx - px ) * ( cx - px ) + ( cy - py ) * ( cy - py ) );
            if ( totalDist > SWIPE_INERTIA_DIST_THRESHOLD )
            {
                // Event times are in milliseconds, so speed is pixels per millisecond. For
                // example, 50 px over the last 100 ms gives 0.5, which is above 0.25 and starts
                // inertia. The same 50 px over 400 ms gives 0.125, which does not.
                float time = ev.getEventTime() - _swipePrevTime.get( i );
                float speed = totalDist / time;
                // The direction runs from the sample where the threshold was crossed to the
                // release point, not from the last sample.
                float angle = (float) Math.atan2( y - py, x - px );
                if ( speed > SWIPE_INERTIA_VELOCITY_THRESHOLD )
                {
                    _swipeDx = dx;
                    _swipeDy = dy;
                    _inertialScroller = new InertialScroller( this._context, speed, angle, new ComplexInertialScrollerListener() );
                    _inertialScroller.start();
                    start = true;
                }
                break;
            }
            cx = px;
            cy = py;
        }

        return start;
    }

    private class ComplexInertialScrollerListener implements InertialScrollerListener
    {

        @Override
        public void onScroll( float dx, float dy )
        {
            // Inertial deltas are added to the finger's final delta, so the listener keeps getting
            // offsets from the original touch-down.
            _listener.onScroll( _swipeDx + dx, _swipeDy + dy );
        }

        @Override
        public void onScrollFinished( float dx, float dy )
        {
            _listener.onScrollFinished( _swipeDx + dx, _swipeDy + dy );
            _isSwiping = false;
            _actionPhase = GestureActionPhase.FINISHED;
            _inertialScroller = null;
        }

        @Override
        public void onScrollStopped( float dx, float dy )
        {
            // Shifts the start point by the total offset of swipe plus inertia, so later deltas
            // include it. For example, start 300, swipe 100 and inertia 30 give 170; a later move
            // to 300 then gives dx 130.
            _swipeInitialX -= _swipeDx + dx;
            _swipeInitialY -= _swipeDy + dy;
            _inertialScroller = null;
        }

    }
}
