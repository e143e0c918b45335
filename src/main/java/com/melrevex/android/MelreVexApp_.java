/*
 * Subclass that builds the preferences helper before handing over to MelreVexApp.onCreate.
 */
package com.melrevex.android;

public final class MelreVexApp_
    extends MelreVexApp
{

    private void init_() {
        mPrefs = new MelreVexPrefs_(this);
    }

    @Override
    public void onCreate() {
        init_();
        super.onCreate();
    }

}
