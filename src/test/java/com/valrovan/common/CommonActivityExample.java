/*
 * Launches CommonActivity under Robolectric from the package's launch intent and prints what its
 * public methods return, as a walk-through rather than a check, since it asserts nothing. It feeds
 * in a battery broadcast and flushes the main looper before reading the level. It sets the copy
 * toast text before copying. It also shows the storage permission request that TakePhoto makes
 * when permissions are not yet granted.
 */
package com.valrovan.common;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches the app as Android's launcher does, then does the part of Unity's scripts,
 * calling the activity's public methods and printing what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonActivityExample {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start and resume, so the activity is fully started before its
        // methods are called.
        CommonActivity activity = Robolectric.buildActivity(CommonActivity.class, launch).setup().get();
        System.out.println("Started " + activity.getComponentName().getClassName());

        // A level of 45 on a scale of 50 is printed as 90 percent.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50));
        // Idling delivers the queued broadcast to the activity's receiver before the level is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("GetBattteryValue: " + activity.GetBattteryValue() + "%");
        System.out.println("GetSDCardFreeDiskSpace: " + activity.GetSDCardFreeDiskSpace() + " MiB");
        System.out.println("GetRomFreeDiskSpace: " + activity.GetRomFreeDiskSpace() + " MiB");
        System.out.println("CheckPermission: missing " + activity.CheckPermission(activity));

        // Only the seventh text is non-empty and becomes the copy toast; the empty strings leave
        // the other tips as they were.
        activity.SetPermissionTip("", "", "", "", "", "", "Copied to clipboard", "", "", "");
        activity.CopyTextToClipboard("ROOM-1234");
        // Runs anything CopyTextToClipboard posted to the main looper before the latest toast is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("CopyTextToClipboard: toast \"" + ShadowToast.getTextOfLatestToast() + "\"");

        activity.TakePhoto("avatar");
        // With storage not granted, TakePhoto asks for permissions instead of opening the picker,
        // and the shadow records the names asked for.
        System.out.println("TakePhoto: asks for " + String.join(", ", shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        System.out.println("GetRefusePermissionTip: " + activity.GetRefusePermissionTip(Manifest.permission.RECORD_AUDIO));
    }
}
