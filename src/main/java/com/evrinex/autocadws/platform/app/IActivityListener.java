package com.evrinex.autocadws.platform.app;

/**
 * Marker for activities that receive the app manager's callbacks while they are resumed.
 */
public interface IActivityListener
{
}
