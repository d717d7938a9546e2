/*
 * Reads the app's version code at startup and starts one background thread that runs
 * onBackgroundInit, a hook that does nothing here. It then passes that executor to SelroVexHelper
 * and opens it.
 */
package com.dormedex.imakonyv.ui;

import android.app.Application;
import android.content.pm.PackageManager;

import app.selrovex.SelroVexHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainApplication extends Application {

    private ExecutorService executor;
    /**
     * Static so any class can read it; it stays 0 until onCreate runs.
     */
    private static int versionCode;

    public static int getVersionCode() {
        return versionCode;
    }

    /**
     * standard executor for background work
     */
    private void runInitInBackground() {
        // The null check keeps repeated calls from creating a second executor.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
            executor.execute(new Runnable() {

                @Override
                public void run() {
                    onBackgroundInit();
                }

            });
        }
    }

    protected void onBackgroundInit() {

    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Package name incorrect");
        }

        // Must run first so that the executor passed on the next line is not null.
        runInitInBackground();
        SelroVexHelper.getInstance(this, executor).open();
    }

}
