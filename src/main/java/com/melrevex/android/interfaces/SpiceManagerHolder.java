/*
 * Gives components the host's RoboSpice SpiceManager for running requests.
 */
package com.melrevex.android.interfaces;

import com.octo.android.robospice.SpiceManager;

public interface SpiceManagerHolder {
	public SpiceManager getSpiceManager();
}
