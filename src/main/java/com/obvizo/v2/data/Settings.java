/*
 * Parses the settings asset on the first lookup and keeps its gbsettings.sections object for the
 * process; each getter then reads one key of the section with the given id, falling back to a
 * default. It reads the asset through GBApplication's context, so the application's onCreate must
 * have run.
 */
package com.obvizo.v2.data;

import com.obvizo.v2.GBApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Per-section settings, read once from the app's settings file (assets/settings.json).
 */
public class Settings {

    private static final String SETTINGS_FILE = "settings.json";

    private static JSONObject mSections;

    // The section's settings, empty for an unknown section
    private static JSONObject getSection(String sectionId) {
        if (mSections == null) {
            try (InputStream in = GBApplication.getAppContext().getAssets().open(SETTINGS_FILE)) {
                // The \\A delimiter makes next() return the whole file as one token.
                String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                mSections = new JSONObject(json).getJSONObject("gbsettings").getJSONObject("sections");
            } catch (IOException | JSONException e) {
                // A missing file, bad JSON or absent gbsettings/sections keys all land here;
                // mSections stays null, so the next lookup tries again.
                throw new IllegalStateException("Unreadable " + SETTINGS_FILE, e);
            }
        }
        JSONObject section = mSections.optJSONObject(sectionId);
        return section != null ? section : new JSONObject();
    }

    public static SettingsConstants.ModuleType getGbsettingsSectionsType(String sectionId) {
        // A type absent from ModuleType, such as "VIDEO", makes valueOf throw
        // IllegalArgumentException.
        String type = getSection(sectionId).optString("type", null);
        return type != null ? SettingsConstants.ModuleType.valueOf(type) : null;
    }

    public static boolean getGbsettingsSectionsDisablenotificationplayer(String sectionId) {
        return getSection(sectionId).optBoolean("disableNotificationPlayer");
    }

    public static boolean getGbsettingsSectionsLivenobufferwhenstopped(String sectionId) {
        return getSection(sectionId).optBoolean("liveNoBufferWhenStopped");
    }
}
