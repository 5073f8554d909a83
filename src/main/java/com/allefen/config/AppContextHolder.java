/*
 * Holds the application Context and the shared AppConfig. getContext returns null until setContext
 * runs, and Prefs needs the Context before it can work.
 */
package com.allefen.config;

import android.content.Context;

public final class AppContextHolder {

    public static final AppConfig appConfig = new AppConfig();

    private static Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context appContext) {
        context = appContext;
    }
}
