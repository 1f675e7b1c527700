/*
 * Gesture phases. During MOVING, scaling is refused for most drawing tools.
 */
package com.evrinex.autocadws.platform.app.drawing.gestures;

public enum GestureActionPhase
{
  FINISHED,  PRE_MOVING,  MOVING;
}
