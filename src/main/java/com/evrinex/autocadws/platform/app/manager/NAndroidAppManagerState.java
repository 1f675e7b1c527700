/*
 * Lifecycle states of the app manager, read through its getState.
 */
package com.evrinex.autocadws.platform.app.manager;

public enum NAndroidAppManagerState  {
	NONE,
	UNINITIALIZED,
	INITIALIZED,
	RUNNING
}
