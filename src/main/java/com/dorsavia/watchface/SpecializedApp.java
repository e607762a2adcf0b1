/*
 * Application subclass that stores itself in a static field during onCreate, so getInstance
 * returns null until that has run.
 */
package com.dorsavia.watchface;

import android.app.Application;

public class SpecializedApp extends Application {
    protected static SpecializedApp instance;

    public static SpecializedApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
    }
}
