/*
 * Wraps the SharedPreferences file in one typed field per key. Each read accessor passes its key
 * and the default used when the key is absent. edit() returns an editor over the same preferences
 * whose fields write under the same keys. Both sides build a fresh field object on every call, so
 * nothing is cached here and each read goes to the SharedPreferences instance.
 */
package com.melrevex.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.googlecode.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import com.googlecode.androidannotations.api.sharedpreferences.BooleanPrefField;
import com.googlecode.androidannotations.api.sharedpreferences.EditorHelper;
import com.googlecode.androidannotations.api.sharedpreferences.IntPrefEditorField;
import com.googlecode.androidannotations.api.sharedpreferences.IntPrefField;
import com.googlecode.androidannotations.api.sharedpreferences.SharedPreferencesHelper;

/**
 * Typed accessors over the private "MelreVexPrefs" file. Each key string equals its method name
 * in MelreVexPrefs. Renaming a key makes values stored under the old name unreadable.
 */
public final class MelreVexPrefs_
    extends SharedPreferencesHelper {

    public MelreVexPrefs_(Context context) {
        // MODE_PRIVATE limits the file to this app's own user id.
        super(context.getSharedPreferences("MelreVexPrefs", Context.MODE_PRIVATE));
    }

    /**
     * Each call creates a new editor; its field methods return the editor type, so several puts
     * can be chained on one instance.
     */
    public MelreVexPrefs_.MelreVexPrefsEditor_ edit() {
        return new MelreVexPrefs_.MelreVexPrefsEditor_(getSharedPreferences());
    }

    public BooleanPrefField forceCategoriesReload() {
        return booleanField("forceCategoriesReload", false);
    }

    public BooleanPrefField forceCompleteReload() {
        return booleanField("forceCompleteReload", false);
    }

    public BooleanPrefField forceListReload() {
        return booleanField("forceListReload", false);
    }

    /**
     * The only int key; a missing entry reads as 0.
     */
    public IntPrefField forceListReloadId() {
        return intField("forceListReloadId", 0);
    }

    public BooleanPrefField isAboutBugDone() {
        return booleanField("isAboutBugDone", false);
    }

    public BooleanPrefField isDownloading() {
        return booleanField("isDownloading", false);
    }

    /**
     * The only key whose missing value reads as true, so a fresh install reports a first run until
     * false is stored.
     */
    public BooleanPrefField isFirstRun() {
        return booleanField("isFirstRun", true);
    }

    public static final class MelreVexPrefsEditor_
        extends EditorHelper<MelreVexPrefs_.MelreVexPrefsEditor_>
    {


        /**
         * Package-private, so code outside this package gets an editor only through edit().
         */
        MelreVexPrefsEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        /**
         * Editor fields carry no default, since they only write values.
         */
        public BooleanPrefEditorField<MelreVexPrefs_.MelreVexPrefsEditor_> forceCategoriesReload() {
            return booleanField("forceCategoriesReload");
        }

        public BooleanPrefEditorField<MelreVexPrefs_.MelreVexPrefsEditor_> forceCompleteReload() {
            return booleanField("forceCompleteReload");
        }

        public BooleanPrefEditorField<MelreVexPrefs_.MelreVexPrefsEditor_> forceListReload() {
            return booleanField("forceListReload");
        }

        public IntPrefEditorField<MelreVexPrefs_.MelreVexPrefsEditor_> forceListReloadId() {
            return intField("forceListReloadId");
        }

        public BooleanPrefEditorField<MelreVexPrefs_.MelreVexPrefsEditor_> isAboutBugDone() {
            return booleanField("isAboutBugDone");
        }

        public BooleanPrefEditorField<MelreVexPrefs_.MelreVexPrefsEditor_> isDownloading() {
            return booleanField("isDownloading");
        }

        public BooleanPrefEditorField<MelreVexPrefs_.MelreVexPrefsEditor_> isFirstRun() {
            return booleanField("isFirstRun");
        }

    }

}
