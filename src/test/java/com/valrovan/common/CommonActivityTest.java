/*
 * Checks CommonActivity's behaviour under Robolectric, each test on a fresh activity started from
 * the package's launch intent. Tests call a public method and then inspect results through
 * shadows: window flags, registered receivers, permission requests, dialogs, toasts, the
 * clipboard, started intents and process kills. Permission answers are fed in by calling
 * onRequestPermissionsResult directly. Main-looper work is flushed with idle() before results are
 * read.
 */
package com.valrovan.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CommonActivityTest {
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;
    /**
     * The three flags that count as bars hidden; checks AND with this mask so other set flags do
     * not matter.
     */
    private static final int HIDDEN = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private Application app;
    private CommonActivity activity;

    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume, so work done on start has
        // already happened.
        activity = Robolectric.buildActivity(CommonActivity.class, launch).setup().get();
    }

    @Test
    public void startHidesBarsAndRegistersBatteryReceiver() {
        // Masking checks that all three flags are set together.
        assertEquals(HIDDEN, activity.getWindow().getDecorView().getSystemUiVisibility() & HIDDEN);
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.intentFilter.hasAction(Intent.ACTION_BATTERY_CHANGED)));
    }

    @Test
    public void batteryBroadcastGivesPercentage() {
        // Before any broadcast arrives, the activity reports 100.
        assertEquals(100, activity.GetBattteryValue());
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50));
        shadowOf(Looper.getMainLooper()).idle();
        // 45 divided by the scale of 50 gives 90, which shows the level is scaled and not returned
        // raw.
        assertEquals(90, activity.GetBattteryValue());
    }

    @Test
    public void freeSpaceIsMiBOfTheFolderRead() {
        // 1,048,576 bytes.
        long mib = 1024 * 1024;
        // The delta of 16 MiB allows for free space changing between the two reads.
        assertEquals(Environment.getExternalStorageDirectory().getFreeSpace() / mib, activity.GetSDCardFreeDiskSpace(), 16);
        // The ROM figure is compared with the free space of the folder named by ANDROID_DATA; the
        // check that follows keeps the test from passing on two zeros.
        long rom = new File(System.getenv("ANDROID_DATA")).getFreeSpace() / mib;
        assertTrue(rom > 0);
        assertEquals(rom, activity.GetRomFreeDiskSpace(), 16);
    }

    /**
     * Triggers the storage request through TakePhoto, grants READ and denies WRITE, and returns
     * the dialog the activity showed. The rationale flag set on WRITE decides which tip the dialog
     * carries. Clearing started activities afterwards means later reads see only what a dialog
     * click starts.
     */
    private AlertDialog denyStorage(boolean rationale) {
        activity.TakePhoto("avatar");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {READ, WRITE}, request.requestedPermissions);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, rationale);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        shadowOf(app).clearNextStartedActivities();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void deniedWithRationaleShowsReaskTipAndConfirmAsksAgain() {
        AlertDialog dialog = denyStorage(true);
        // With a rationale, the message is the refuse tip for the denied permission.
        assertEquals(activity.GetRefusePermissionTip(WRITE), shadowOf(dialog).getMessage());
        // "Confirm" is the button text before SetPermissionTip changes it.
        assertEquals("Confirm", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        // assertNotSame proves the click made a new request rather than leaving the first one as
        // the latest.
        assertNotSame(first, again);
        assertArrayEquals(new String[] {READ, WRITE}, again.requestedPermissions);
    }

    @Test
    public void deniedWithoutRationaleShowsSettingsTipAndOpensAppDetails() {
        AlertDialog dialog = denyStorage(false);
        // Without a rationale, the settings tip is shown instead.
        assertEquals(activity.GetPermissionSettingTip(WRITE), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen is aimed at this app through a package: URI.
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.getData());
    }

    @Test
    public void requestPermissionAsksAndEmptyTipsKeepOldOnes() {
        // Kept so the test can show that an empty argument leaves the existing text in place.
        String oldSetting = activity.GetPermissionSettingTip(AUDIO);
        // Only the third argument is non-empty, and it becomes AUDIO's refuse tip.
        activity.RequestPermission(AUDIO, "", "Voice please", "", "", "", "");
        assertArrayEquals(new String[] {AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals("Voice please", activity.GetRefusePermissionTip(AUDIO));
        assertEquals(oldSetting, activity.GetPermissionSettingTip(AUDIO));
    }

    /**
     * A storage grant after TakePhoto starts PhotoTools with the type. A grant that arrives after
     * a later RequestPermission(AUDIO) starts nothing, even though TakePhoto was called again
     * before it.
     */
    @Test
    public void grantOpensPhotoOnlyAfterTakePhoto() {
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        activity.TakePhoto("avatar");
        shadowOf(app).clearNextStartedActivities();
        // Request code 1 is passed directly, not read from the recorded request.
        activity.onRequestPermissionsResult(1, new String[] {READ, WRITE}, granted);
        assertEquals("avatar", shadowOf(app).getNextStartedActivity().getStringExtra("type"));
        activity.TakePhoto("avatar");
        activity.RequestPermission(AUDIO, "", "", "", "", "", "");
        shadowOf(app).clearNextStartedActivities();
        activity.onRequestPermissionsResult(1, new String[] {AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void setPermissionTipReplacesNonEmptyTexts() {
        String oldVoice = activity.GetRefusePermissionTip(AUDIO);
        // Non-empty arguments replace the matching texts: the first sets the storage refuse tip,
        // the sixth the settings tip, the seventh the copy toast and the eighth the confirm
        // button.
        activity.SetPermissionTip("Storage?", "", "", "", "", "Go to settings", "Copied", "OK", "", "");
        assertEquals("Storage?", activity.GetRefusePermissionTip(READ));
        // The storage text does not touch AUDIO's refuse tip.
        assertEquals(oldVoice, activity.GetRefusePermissionTip(AUDIO));
        // CAMERA takes the new settings tip, so the sixth argument applies beyond the storage
        // permissions.
        assertEquals("Go to settings", activity.GetPermissionSettingTip(Manifest.permission.CAMERA));
        activity.CopyTextToClipboard("x");
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
        // The eighth argument replaces "Confirm" on the refuse dialog.
        assertEquals("OK", denyStorage(true).getButton(AlertDialog.BUTTON_POSITIVE).getText());
    }

    @Test
    public void tipsFollowThePermission() {
        String storage = activity.GetRefusePermissionTip(READ);
        // READ and WRITE share one refuse tip.
        assertEquals(storage, activity.GetRefusePermissionTip(WRITE));
        assertTrue(storage.contains("[Storage space]"));
        assertTrue(activity.GetRefusePermissionTip(AUDIO).contains("[Microphone]"));
        assertTrue(activity.GetPermissionSettingTip(READ).contains("self-select avatars"));
        assertTrue(activity.GetPermissionSettingTip(AUDIO).contains("voice communication"));
        // CAMERA has no text of its own and gets the general one.
        assertTrue(activity.GetPermissionSettingTip(Manifest.permission.CAMERA).contains("corresponding function"));
    }

    @Test
    public void copyTextToClipboard() {
        activity.CopyTextToClipboard("code-123");
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is the first item of the primary clip.
        assertEquals("code-123", clipboard.getPrimaryClip().getItemAt(0).getText());
        // The default toast text when SetPermissionTip has not changed it.
        assertEquals("Copy successful", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hideBarAndFocusHideBars() {
        View decor = activity.getWindow().getDecorView();
        // Clearing the flags first proves that hideBar sets them.
        decor.setSystemUiVisibility(0);
        activity.hideBar();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HIDDEN, decor.getSystemUiVisibility() & HIDDEN);
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(false);
        // Losing focus leaves the flags as they are.
        assertEquals(0, decor.getSystemUiVisibility());
        // Regaining focus hides the bars again, with no idle needed.
        activity.onWindowFocusChanged(true);
        assertEquals(HIDDEN, decor.getSystemUiVisibility() & HIDDEN);
    }

    @Test
    public void installApkOpensInstallerOnFile() throws IOException {
        File apk = new File(app.getExternalFilesDir(null), "update.apk");
        // Two bytes are enough, since the test only checks that the installer can read the file
        // through the URI.
        Files.write(apk.toPath(), new byte[] {'P', 'K'});
        activity.InstallAPK(apk.getPath());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Android 7 and later need a content URI that the installer is granted to read.
        assertEquals("content", intent.getData().getScheme());
        try (InputStream in = app.getContentResolver().openInputStream(intent.getData())) {
            // Reading through the content resolver proves the URI resolves to the file that was
            // written.
            assertArrayEquals(new byte[] {'P', 'K'}, in.readAllBytes());
        }
        assertEquals("application/vnd.android.package-archive", intent.getType());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION;
        // Masking checks that both flags are set, whatever else is.
        assertEquals(flags, intent.getFlags() & flags);
    }

    @Test
    public void restartApkStartsLaunchIntentAndKillsProcess() {
        activity.RestartAPK();
        // The restart finishes this activity, starts the launch activity with CLEAR_TOP, and kills
        // its own process; ShadowProcess only records the kill.
        assertTrue(activity.isFinishing());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(CommonActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
