/*
 * Holds the build and device settings, set through init and setDeviceClass and then read through
 * the getters; the one shared instance lives in AppContextHolder.
 */
package com.allefen.config;

public final class AppConfig {

    private int configId;
    private String versionName;
    private int versionCode;
    private boolean debug;
    private PeelAppType appType;
    private int deviceClass;

    /**
     * Does not touch deviceClass, which has its own setter. Until init runs, the getters return 0,
     * null and false.
     */
    public void init(int configId, String versionName, int versionCode, boolean debug, PeelAppType appType) {
        this.configId = configId;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.debug = debug;
        this.appType = appType;
    }

    public void setDeviceClass(int deviceClass) {
        this.deviceClass = deviceClass;
    }

    public int getConfigId() {
        return configId;
    }

    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public boolean isDebug() {
        return debug;
    }

    public PeelAppType getAppType() {
        return appType;
    }
}
