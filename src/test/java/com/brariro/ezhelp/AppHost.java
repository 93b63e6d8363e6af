/*
 * Test helpers that do the host's part for the app. installPackage makes the package manager
 * report a package name. serveStartedService takes the next startService intent, builds
 * EzHelpService from it and registers its binder, so the app's later bindService reaches that
 * instance.
 */
package com.brariro.ezhelp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the host's part: installs packages in its package manager, and, which Robolectric leaves
 * out, creates the service that the app started and lets the app's bindService reach it.
 */
public class AppHost
{
    public static void installPackage(String name)
    {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        // After this, getInstalledPackages lists the name, which is how SessionManager finds an
        // add-on.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    public static ServiceController<EzHelpService> serveStartedService()
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<EzHelpService> service = Robolectric.buildService(EzHelpService.class, started);
        // The binder must be registered before the app calls bindService; the messenger is a
        // field, so onBind works even before create.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EzHelpService.class), service.get().onBind(started));
        // startCommand passes the started intent, so onStartCommand reads ADDON_NAME and
        // PINCH_SUPPORT as the app set them.
        return service.create().startCommand(0, 1);
    }
}
