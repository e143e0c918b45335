/*
 * Signals that the download queue changed; QueueListFragment reloads it in response.
 */
package com.melrevex.android.interfaces;

public interface QueueHolder {
	public void notifyQueue();
}
