package com.valteza.gansu.utils;

/**
 * The app's settings. The instance made last is the one getInstance returns; MyApplication makes
 * it at start.
 */
public abstract class ValtezaConfig {
    private static ValtezaConfig instance;

    public ValtezaConfig() {
        instance = this;
    }

    public static ValtezaConfig getInstance() {
        return instance;
    }

    public abstract String getString(int resId);

    public abstract String getDatabaseDir();

    /** the server's base URL */
    public abstract String getHost();

    public abstract String getHomePath();

    public abstract String getDownloadPath();

    public abstract String getCachePath();

    public abstract String getAttachmentPath();

    public abstract String getResourceDownloadPath();

    public abstract String getBookDownloadPath();

    public abstract String getCoursewareDownloadPath();
}
