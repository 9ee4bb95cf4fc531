package com.syrifen.app.system;

interface ISettingsGrant {
    int grantSecureSettings() = 1;
    boolean openColorSession(IBinder client) = 2;
    int setAppSaturation(String targetPackage, int level) = 3;
    String displaySaturationState() = 4;
    int setDisplaySaturation(int level) = 5;
    void restoreAppColors() = 6;
    String inspectAppColor(String targetPackage) = 7;
    void destroy() = 16777114;
}
