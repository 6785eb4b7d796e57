/*
 * Application class whose onCreate only calls the superclass and adds no startup work.
 */
package com.gallalio.android.barmaker;

import android.app.Application;

public class BarMakerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
