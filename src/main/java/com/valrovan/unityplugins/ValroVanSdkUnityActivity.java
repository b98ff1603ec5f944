package com.valrovan.unityplugins;

import android.app.Activity;
import android.os.Bundle;

/**
 * The SDK's Unity host activity. On creation it makes itself known to ValroVanSdkBridge, whose
 * calls act on it.
 */
public class ValroVanSdkUnityActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ValroVanSdkBridge.activity = this;
    }
}
