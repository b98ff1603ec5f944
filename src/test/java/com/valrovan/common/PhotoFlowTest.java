/*
 * Drives the avatar flow end to end. TakePhoto starts PhotoTools, whose successful pick makes the
 * bridge start uCrop for a result. Feeding uCrop's result back to CommonActivity should write
 * avatar.png. Storage is granted before launch, so TakePhoto goes straight to PhotoTools instead
 * of asking. nextCrop searches CommonActivity's started-for-result intents, so the flow expects
 * the bridge to hold this activity. Native graphics mode lets bitmaps really encode, decode and
 * crop. The error and cancel tests check that nothing is cropped or saved.
 */
package com.valrovan.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.valrovan.photo.PhotoTools;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.view.UCropView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoFlowTest {
    private Application app;
    private CommonActivity activity;
    private File avatar;

    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        // Granted before launch, so TakePhoto does not stop at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(CommonActivity.class, launch).setup().get();
        // The same name SaveBitmapTwo would give type "avatar": type plus ".png" in the external
        // files directory.
        avatar = new File(activity.getExternalFilesDir(null), "avatar.png");
    }

    /** Runs TakePhoto("avatar") up to the picker, and answers it with the result given. */
    private PhotoTools pick(int resultCode, Intent data) {
        activity.TakePhoto("avatar");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PhotoTools.class.getName(), started.getComponent().getClassName());
        assertEquals("avatar", started.getStringExtra("type"));
        // Building PhotoTools from the started intent runs its onCreate, which opens the picker.
        PhotoTools photo = Robolectric.buildActivity(PhotoTools.class, started).setup().get();
        ShadowActivity.IntentForResult picker = shadowOf(photo).getNextStartedActivityForResult();
        assertEquals("image/*", picker.intent.getType());
        // Delivers the answer to PhotoTools' onActivityResult for the picker's request.
        shadowOf(photo).receiveResult(picker.intent, resultCode, data);
        assertTrue(photo.isFinishing());
        return photo;
    }

    /** The next activity started for uCrop's request code, or null. */
    private ShadowActivity.IntentForResult nextCrop() {
        // Drains started-for-result intents until one carries uCrop's request code, and returns
        // null when the queue runs out.
        ShadowActivity.IntentForResult next;
        do {
            next = shadowOf(activity).getNextStartedActivityForResult();
        } while (next != null && next.requestCode != UCrop.REQUEST_CROP);
        return next;
    }

    private void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 rounds of idling and a 10 ms sleep, about five seconds, so work that
        // ends off the main thread can post back; the final assert fails the test if the condition
        // never holds.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void takePhotoCropsAndSavesAvatar() throws Exception {
        File picked = new File(app.getCacheDir(), "picked.png");
        // A real 60 by 40 PNG gives uCrop a decodable input.
        Bitmap image = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pick(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        ShadowActivity.IntentForResult crop = nextCrop();
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        // The picked URI reaches uCrop unchanged through the JSON hand-off.
        assertEquals(Uri.fromFile(picked), crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI));

        UCropActivity ucrop = Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().get();
        UCropView view = (UCropView) ucrop.findViewById(com.yalantis.ucrop.R.id.ucrop);
        // Waits until the image is loaded before asking for the crop.
        idleUntil(() -> view.getCropImageView().getViewBitmap() != null);
        shadowOf(ucrop).clickMenuItem(com.yalantis.ucrop.R.id.menu_crop);
        idleUntil(ucrop::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(ucrop).getResultCode());

        // Reusing the crop intent matches the original request, so CommonActivity sees uCrop's
        // request code.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(ucrop).getResultIntent());
        Bitmap cropped = BitmapFactory.decodeFile(UCrop.getOutput(shadowOf(ucrop).getResultIntent()).getPath());
        Bitmap saved = BitmapFactory.decodeFile(avatar.getPath());
        // Compares only width and height, which survive the PNG re-encode.
        assertEquals(cropped.getWidth(), saved.getWidth());
        assertEquals(cropped.getHeight(), saved.getHeight());
    }

    @Test
    public void cancelledPickCropsNothing() {
        pick(Activity.RESULT_CANCELED, null);
        // A cancelled pick leaves no uCrop request at all.
        assertNull(nextCrop());
    }

    @Test
    public void cropErrorSavesNothing() {
        // An error result with an empty intent must not produce an avatar file.
        activity.onActivityResult(UCrop.REQUEST_CROP, UCrop.RESULT_ERROR, new Intent());
        assertFalse(avatar.exists());
    }
}
