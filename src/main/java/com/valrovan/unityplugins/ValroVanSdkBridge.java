package com.valrovan.unityplugins;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.yalantis.ucrop.UCrop;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * The SDK's entry: runs a named method with JSON arguments on the host activity.
 */
public class ValroVanSdkBridge {
    static Activity activity;

    public static void valrovanInvokeMethod(String method, String json) {
        try {
            if (method.equals("doCrop")) {
                // uCrop is started from the host activity, so its result returns there.
                Uri source = Uri.parse(new JSONObject(json).getString("cropUriStr"));
                Uri destination = Uri.fromFile(new File(activity.getCacheDir(), "crop.jpg"));
                UCrop.of(source, destination).start(activity);
            }
        } catch (JSONException e) {
            Log.e("Unity", "valrovanInvokeMethod " + method, e);
        }
    }
}
