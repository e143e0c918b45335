/*
 * Host callbacks for toggling the action bar and highlighting offline state.
 */
package com.melrevex.android.interfaces;

public interface GeneralUiHolder {

	public void setActionBarEnabled(boolean enabled);

	public void highlightOffline();

}
