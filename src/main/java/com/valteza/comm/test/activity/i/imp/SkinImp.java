/*
 * Gives the activity the skin context of the current SkinManager and, when that manager is a
 * SimpleSkinManager, watches its preferences file so that changes there reach onChanged; onDestroy
 * must run to stop the watching.
 */
package com.valteza.comm.test.activity.i.imp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.valteza.comm.skin.SkinManager;
import com.valteza.comm.skin.imp.SimpleSkinManager;
import com.valteza.comm.test.activity.i.Skin;

/**
 * Service "skin_service": the chosen skin's context. SimpleSkinManager keeps the choice in its
 * preferences, so a change there calls onChanged.
 */
public class SkinImp implements Skin {
    Activity activity;
    SharedPreferences preferences;
    // held here: SharedPreferences keeps its listeners only weakly
    SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Runs for a change to any key in that file, not only the chosen skin.
            onChanged();
        }
    };

    public SkinImp(Activity activity) {
        this.activity = activity;
        SkinManager skinManager = SkinManager.Instance();
        // Only a SimpleSkinManager names a preferences file; with any other manager, preferences
        // stays null and no listener is registered.
        if (skinManager instanceof SimpleSkinManager) {
            preferences = activity.getApplicationContext().getSharedPreferences(
                    ((SimpleSkinManager) skinManager).getLocalClassName(), Context.MODE_PRIVATE);
            preferences.registerOnSharedPreferenceChangeListener(listener);
        }
    }

    @Override
    public Context getContext() {
        SkinManager skinManager = SkinManager.Instance();
        // Null when there is no SkinManager instance.
        return skinManager == null ? null : skinManager.getSkinContext();
    }

    /**
     * Called when the chosen skin changes.
     */
    public void onChanged() {
    }

    /**
     * Unregisters only if the constructor registered, then drops the activity.
     */
    public void onDestroy() {
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(listener);
            preferences = null;
        }
        activity = null;
    }
}
