/*
 * Lets a host ask a component to refresh its favorites and featured lists.
 */
package com.melrevex.android.interfaces;

public interface ListsUser {
	public void refreshFavorites();

	public void refreshFeatured();
}
