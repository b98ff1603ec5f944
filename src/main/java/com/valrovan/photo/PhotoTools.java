/*
 * Opens the system image picker as soon as the activity is created. On a successful pick it passes
 * the chosen URI as JSON to the bridge's doCrop call, which starts uCrop from the host activity.
 * It finishes whether or not an image was picked. SaveBitmapTwo is a separate step: it decodes the
 * image behind a URI and writes it as a PNG named after the type into the app's external files
 * directory.
 */
package com.valrovan.photo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.valrovan.unityplugins.ValroVanSdkBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Lets the player pick an image for the avatar and hands it to the SDK's crop. SaveBitmapTwo saves
 * the cropped image.
 */
public class PhotoTools extends Activity {
    /**
     * Ties the picker's answer to onActivityResult, which ignores any other request code.
     */
    private static final int REQUEST_PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "type" extra is only logged here; nothing in this class forwards it to the crop or
        // to SaveBitmapTwo.
        Log.d("Unity", "PhotoTools type-" + getIntent().getStringExtra("type"));
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a different request code skips the crop, but finish below still
        // runs.
        if (requestCode == REQUEST_PICK && resultCode == RESULT_OK) {
            // The URI's string form is placed in a one-key JSON object, and the bridge turns it
            // back into a Uri with Uri.parse.
            ValroVanSdkBridge.valrovanInvokeMethod("doCrop", "{\"cropUriStr\":\"" + data.getData() + "\"}");
        }
        // Runs in every case, so the activity exists only for the length of one pick.
        finish();
    }

    //保存裁剪后的图片为 <type>.png，放在 Unity 的持久化目录
    public void SaveBitmapTwo(Activity activity, Uri uri, String type) throws IOException {
        Bitmap bitmap;
        // try-with-resources closes the provider stream even when decoding throws.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        // decodeStream returns null when the bytes are not a decodable image, and that becomes an
        // IOException here.
        if (bitmap == null) {
            throw new IOException("Cannot decode " + uri);
        }
        // For type "avatar" the file is avatar.png; any existing file with that name is
        // overwritten.
        File file = new File(activity.getExternalFilesDir(null), type + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect; compress returns false when
            // writing fails.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("Cannot write " + file);
            }
        }
    }
}
