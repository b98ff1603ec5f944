/*
 * Extends the SDK's Unity activity with native services that scripts call by method name: battery
 * level, free disk space, clipboard copy, full-screen mode, APK install and restart, photo picking
 * and cropping, and runtime permission prompts. A broadcast receiver registered in onCreate keeps
 * BattteryValue current until onDestroy unregisters it. TakePhoto stores the photo type and sets
 * callbackType to 1 before asking for storage permissions. onRequestPermissionsResult reads those
 * fields to open the picker once access is granted, or to show a re-ask or settings dialog. The
 * dialog and toast texts are fields that SetPermissionTip or RequestPermission can override with
 * non-empty strings.
 */
package com.valrovan.common;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.valrovan.photo.PhotoTools;
import com.valrovan.unityplugins.ValroVanSdkBridge;
import com.valrovan.unityplugins.ValroVanSdkUnityActivity;
import com.yalantis.ucrop.UCrop;

import io.github.noodle1983.Boostrap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class CommonActivity extends ValroVanSdkUnityActivity {
    //电池
    private int BattteryValue = 100;
    /**
     * Holds the application context from onCreate; it is null until then. The toasts, clipboard
     * lookups and activity starts made through it are not tied to this activity instance.
     */
    private Context mContext = null;
    private PhotoTools phototools;
    /**
     * Request code shared by every runtime permission request made here;
     * onRequestPermissionsResult acts only on results carrying this code.
     */
    private int REQUEST_CODE_ASK_PERMISSIONS = 1;
    private String phototype;
    /**
     * Filled by TakePhoto and used twice: as the "type" extra when PhotoTools is started, and when
     * a crop result is saved. It keeps the last value until the next TakePhoto call.
     */
    private String takePhotoType = "";
    /**
     * Cleared to 0 by RequestPermission and after each fully granted result, so a grant for an
     * unrelated request does not open the photo picker.
     */
    private int callbackType = 0;//权限通过后的操作，1 为拍照
    private String refuseTip = "";//拒绝后提示信息
    /**
     * Re-ask dialog texts chosen by GetRefusePermissionTip: the storage text for either external
     * storage permission, the microphone text for RECORD_AUDIO, and the default text otherwise.
     */
    private String refuseCameraTip = "The app does not have the necessary permissions. [Storage space] is only for storing avatars. Please ensure that the app has the appropriate permissions it needs to function as intended.";
    private String refuseVoiceTip = "The app does not have the necessary permissions. [Microphone] is only for voice chat. Please ensure that the app has the appropriate permissions it needs to function as intended.";
    private String defaultTip = "The app does not have the necessary permissions. Please ensure that the app has the appropriate permissions it needs to function as intended.";
    /**
     * Texts for the open-settings dialog, chosen by GetPermissionSettingTip with the same storage,
     * microphone and default split as the re-ask texts.
     */
    private String settingCameraTip = "The app does not have the necessary permissions. [Storage space] is only for storing avatars. Please ensure that the app has the appropriate permissions it needs to function as intended. Otherwise, you will not be able to use self-select avatars.";
    private String settingVoiceTip = "The app does not have the necessary permissions. [Microphone] is only for voice chat. Please ensure that the app has the appropriate permissions it needs to function as intended. Otherwise, voice communication will not be allowed.";
    private String settingDefaultTip = "The app does not have the necessary permissions. Please ensure that the app has the appropriate permissions it needs to function as intended. Otherwise, the corresponding function will not be available.";
    private String copyTip = "Copy successful";

    /**
     * Button labels for both permission dialogs; SetPermissionTip can replace each one.
     */
    private String settingTitleTip = "Settings";
    private String cancelTitleTip = "Cancel";
    private String sureTitleTip = "Confirm";
    /**
     * Last list passed to requestPermission, kept so the confirm button of the re-ask dialog can
     * request the same set again.
     */
    private ArrayList<String> curPermissionList;
    private BattteryReceiver receiver;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the full-screen flags once at creation; onWindowFocusChanged reapplies them
        // whenever focus returns.
        hideBarFunc();
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current level
        // at once and BattteryValue is set before the level first changes.
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        receiver = new BattteryReceiver();
        registerReceiver(receiver, filter);
        mContext = getApplicationContext();
        
        this.phototools = new PhotoTools();
        curPermissionList = new ArrayList<String>();


        //Unity 启动前初始化原生库
        Boostrap.InitNativeLibBeforeUnityPlay(getApplicationContext().getFilesDir().getPath());

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }


    /**
     * 处理图片裁剪的结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful UCrop result is processed. A UCrop error result code is only logged,
        // whatever the request code, and any other result falls through to the superclass call
        // alone.
        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            Log.d("Unity", "onActivityResult REQUEST_CROP"); 
            Uri resultUri = UCrop.getOutput(data);
            if (resultUri != null) {
                try {
                    Log.d("Unity", "onActivityResult REQUEST_CROP-" + resultUri.toString());
                    //获取图片 并保存到本地
                    phototools.SaveBitmapTwo(this,resultUri,takePhotoType);
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, "SaveBitmapTwo Fail!", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            Log.d("Unity", "onActivityResult RESULT_ERROR"); 
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy, pairing the registration made in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }


    //更新版本
    public void InstallAPK(String str) 
    {
        // str is the file system path of the package file to install.
        Log.d("Unity", "InstallAPK");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(str);
        // From Android 7 a file URI in an intent throws FileUriExposedException, so the installer
        // gets a content URI from the manifest's FileProvider and a grant to read it.
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(mContext, getPackageName() + ".fileprovider", file) : Uri.fromFile(file);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK is required because the intent is started from the application context rather
        // than an activity; the read grant lets the installer open the content URI.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mContext.startActivity(intent);
    }

    //重启APK
    public void RestartAPK() 
    {
        Log.d("Unity", "RestartAPK");
        // Finishes this activity, starts the package's launch activity with CLEAR_TOP, then kills
        // the current process. The kill comes last because nothing after it runs.
        finish();
        Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    //电池电量回调
    public int GetBattteryValue() {
        // Returns the last percentage computed by BattteryReceiver, or 100 before any broadcast
        // has arrived.
        return BattteryValue;
    }

    //选择照片，type 参数传给 PhotoTools
    public void TakePhoto(String type) {
        Log.d("Unity", "takePhoto");
        this.callbackType = 1;//权限通过后拍照
        this.takePhotoType = type;
        // CheckPermission returns null below Android 6, and that case opens the picker directly.
        // If permissions are missing, a request is sent and callbackType stays 1, so
        // onRequestPermissionsResult opens the picker once every permission is granted.
        ArrayList<String> noPermissionList = CheckPermission(this);
        if (noPermissionList != null && noPermissionList.size() > 0) {
            requestPermission(noPermissionList,true);
        } else {
            OnHandlerTakePhoto();
            this.callbackType = 0;//重置状态
        }
    }

    public void OnHandlerTakePhoto() {
        // PhotoTools is started as an activity carrying the stored type; NEW_TASK is set because
        // the start goes through the application context.
        Intent intent = new Intent(this, PhotoTools.class);
        intent.putExtra("type", this.takePhotoType);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    //复制文本到剪切板
    public void CopyTextToClipboard(final String s) 
    {
        Log.d("Unity", "copyTextToClipboard");
        // Clipboard and toast work is posted to the UI thread, so the method may be called from
        // any thread.
        runOnUiThread(new Runnable()
        {
           public void run()
            {
                ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE); 
                // "data" is only the clip label. The toast shows copyTip, which SetPermissionTip
                // can change.
                ClipData mClipData = ClipData.newPlainText("data", s);
                cmb.setPrimaryClip(mClipData);
                Toast.makeText(mContext, copyTip, Toast.LENGTH_SHORT).show();
                return;
            }
        });
    }

    public void hideBarFunc() {
        int uiFlags;
        // From KitKat on, the layout flags let content draw behind the hidden bars, and
        // IMMERSIVE_STICKY lets a swipe show them briefly before they hide again. Older versions
        // can only hide the navigation bar.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
            uiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        } else {
            uiFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        }

        Log.d("Unity", "hideBar" + uiFlags);
        // Touches the decor view, so it must run on the UI thread; hideBar wraps it for callers on
        // other threads.
        getWindow().getDecorView().setSystemUiVisibility(uiFlags);
    }

    //隐藏虚拟按键
    public void hideBar() {
        Log.d("Unity", "hideBar");
        runOnUiThread(new Runnable() {
            public void run() {
                hideBarFunc();
            }
        });

    }

    //焦点改变时触发
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the flags each time focus comes back, for example after a dialog or another
        // app, since the bars may have been shown in the meantime.
        if (hasFocus) {
            hideBar();
        }
    }

    //获取存储卡剩余内存
    public int GetSDCardFreeDiskSpace() {
        int size = 0;
        try {
            // Free bytes are divided by 1024*1024 in long arithmetic before the cast, giving whole
            // mebibytes rounded down; for example, 5,368,709,120 bytes gives 5120.
            size = (int)(Environment.getExternalStorageDirectory().getFreeSpace() / (1024 * 1024));
        } catch (Throwable t) {
            // On any failure it reports a fixed 100000 instead of 0 and shows a toast.
            size = 100000;
            Toast.makeText(mContext, "GetSDCardFreeDiskSpace Fail!", Toast.LENGTH_SHORT).show();
        }
        return size;
    }
    //获取内置卡剩余内存
    public int GetRomFreeDiskSpace() {
        int size = 0;
        try {
            // Uses the same conversion as GetSDCardFreeDiskSpace, applied to the internal data
            // partition.
            size = (int)(Environment.getDataDirectory().getFreeSpace() / (1024 * 1024));
        } catch (Throwable t) {
            size = 100000;
            Toast.makeText(mContext, "GetRomFreeDiskSpace Fail!", Toast.LENGTH_SHORT).show();
        }
        return size;
    }

    //未开启权限的列表 6.0以下不用检查
    public ArrayList<String> CheckPermission(Context context) {
        // Returns null, not an empty list, below Android 6, so callers must check for both null
        // and empty.
        ArrayList<String> noPermissionList = null;
        //这里可以根据api的大小判断出来 是否需要动态获取权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] PERMISSION_LIST = {
                Manifest.permission.READ_EXTERNAL_STORAGE,//读取权限
                Manifest.permission.WRITE_EXTERNAL_STORAGE//写入权限
            };
            noPermissionList = new ArrayList<String>();
            for (String PermissionItem : PERMISSION_LIST) {
                // Missing permissions are added in declaration order, read before write.
                if (!CheckPermissionByType(PermissionItem)) {
                    noPermissionList.add(PermissionItem);
                }
            }             
        }
        return noPermissionList;
    }
    //判断单项权限
    public boolean CheckPermissionByType(String permissionStr) {
        // Below Android 6 permissions are granted at install time, so every permission counts as
        // held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
           return true;
        } else {
            if (ContextCompat.checkSelfPermission(this, permissionStr) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }
        }      
    }

    //单项权限申请
    private boolean RequestPermissionByType(String permission,String permissionTip,boolean checkSetting) {
        
        boolean isNeedRequest = true;
        // When the rationale should be shown, the method returns false and, if checkSetting is
        // set, offers a dialog that opens this app's settings page. Otherwise it returns true,
        // meaning a normal request can go ahead.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)){//检验权限是否拒绝
            isNeedRequest = false;//需要手动设置
            if (checkSetting) {
                new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setMessage(permissionTip)
                .setPositiveButton(settingTitleTip,new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface arg0, int arg1){
                         Intent intent = new Intent();
                         intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                         // The package URI makes the settings screen open on this app's own
                         // details page.
                         Uri uri = Uri.fromParts("package", getPackageName(), null);
                         intent.setData(uri);
                         startActivity(intent);
                    }
                    
                })
                .setNegativeButton(cancelTitleTip, new DialogInterface.OnClickListener(){
                  public void onClick(DialogInterface arg0, int i){
                  }
                })
                .create().show();
            }  
        }
        return isNeedRequest;
    }

    //外部接口主动请求权限
    public void RequestPermission(String permissionType,String refuseCameraTip,String refuseVoiceTip,String defaultTip,String settingCameraTip,String settingVoiceTip,String settingDefaultTip) {
        // Clears callbackType so that a grant from this request does not open the photo picker.
        this.callbackType = 0;
        ArrayList<String> temp = new ArrayList<String>();
        temp.add(permissionType);
        // Only non-empty tips replace the current ones; an empty string keeps the previous text.
        // None of the arguments may be null, since equals is called on each.
        if (!refuseCameraTip.equals("")){
            this.refuseCameraTip = refuseCameraTip;
        }
        if (!refuseVoiceTip.equals("")){
            this.refuseVoiceTip = refuseVoiceTip;
        }
        if (!defaultTip.equals("")){
            this.defaultTip = defaultTip;
        }
        if (!settingCameraTip.equals("")){
            this.settingCameraTip = settingCameraTip;
        }
        if (!settingVoiceTip.equals("")){
            this.settingVoiceTip = settingVoiceTip;
        }
        if (!settingDefaultTip.equals("")){
            this.settingDefaultTip = settingDefaultTip;
        }
        // Requests the single permission named by permissionType.
        requestPermission(temp,false);
    }
    
    //请求权限
    private void requestPermission(ArrayList<String> noPermissionList,boolean isOnce) {
        // A null or empty list does nothing: no system prompt appears and no result callback
        // follows.
        if (noPermissionList != null && noPermissionList.size() > 0) {
            String[] noPArray = new String[noPermissionList.size()];
            for (int i = 0;i< noPermissionList.size();i++) {
                noPArray[i] = noPermissionList.get(i);
            }
            curPermissionList = noPermissionList;
            // The result arrives later, asynchronously, in onRequestPermissionsResult with
            // REQUEST_CODE_ASK_PERMISSIONS.
            ActivityCompat.requestPermissions(CommonActivity.this, noPArray, REQUEST_CODE_ASK_PERMISSIONS);
            
        }
    }

    //申请权限回调
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_ASK_PERMISSIONS) {
            // An empty result array, which the system can deliver when a request is interrupted,
            // is ignored, and callbackType keeps its value.
            if (grantResults.length > 0) {
                Boolean isNoPermission = false;
                String refusePer = "";
                // refusePer ends up as the last denied permission. For example, results GRANTED
                // then DENIED for read and write storage leave write storage, which selects the
                // storage texts.
                for (int i=0;i<grantResults.length;i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        isNoPermission = true;
                        refusePer = permissions[i];
                    }
                }
                if (!isNoPermission) {//所有权限通过
                    if (this.callbackType == 1) {
                        OnHandlerTakePhoto();//调取相册 裁剪
                    } 
                    // Reset only on a full grant. After a denial callbackType stays 1, so a later
                    // successful re-ask still opens the picker.
                    this.callbackType = 0;
                } else {//有拒绝的权限 
                    // If the rationale should be shown, the user gets an explanation whose confirm
                    // button requests curPermissionList again. Otherwise only the system settings
                    // page can grant the permission.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, refusePer)) {//再次申请权限的提示
                        String refusetip = GetRefusePermissionTip(refusePer);
                        new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                        .setMessage(refusetip)
                        .setPositiveButton(sureTitleTip,new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface arg0, int arg1){
                                requestPermission(curPermissionList,false);
                            }
                        })
                        .create().show();
                    } else {//到设置开启权限的提示
                        String tip = GetPermissionSettingTip(refusePer);
                        new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                                .setMessage(tip)
                                .setPositiveButton(settingTitleTip,new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface arg0, int arg1){
                                         Intent intent = new Intent();
                                         intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                         Uri uri = Uri.fromParts("package", getPackageName(), null);
                                         intent.setData(uri);
                                         startActivity(intent);
                                    }
                                    
                                })
                                .setNegativeButton(cancelTitleTip, new DialogInterface.OnClickListener(){
                                  public void onClick(DialogInterface arg0, int i){
                                    }
                                })
                                .create().show();
                    }
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    //调用图片裁剪拓展接口
    public void doCrop(String cropUriStr) {
        try
        {
            // Builds the JSON by string concatenation, using the value exactly as given; for
            // example, abc becomes {"cropUriStr":"abc"}.
            String cropStr = '"' + cropUriStr + '"';
            Log.e("Unity doCrop-", "调用sdk图片裁剪拓展接口-cropStr：" + cropStr);
            String jsonStr = "{\"cropUriStr\":" + cropStr + "}";
            // Forwards to the bridge under the method name doCrop; only a NullPointerException
            // from this block is caught and printed.
            ValroVanSdkBridge.valrovanInvokeMethod("doCrop", jsonStr);
        }
        catch (NullPointerException exception)
        {
            exception.printStackTrace();
        }
    }

    //获取请求权限开启的提示语
    public String GetPermissionSettingTip(String permissionStr){
        String tip = "";
        // Both storage permissions share the storage text, RECORD_AUDIO gets the microphone text,
        // and anything else gets the default. The argument must not be null.
        if (permissionStr.equals(Manifest.permission.READ_EXTERNAL_STORAGE) || permissionStr.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            tip = settingCameraTip;
        } else if (permissionStr.equals(Manifest.permission.RECORD_AUDIO)){
            tip = settingVoiceTip;
        } else {
            tip = settingDefaultTip;
        }
        return tip;
    }

    //获取再次请求权限的提示语
    public String GetRefusePermissionTip(String permissionStr){
        String tip = "";
        // Uses the same three-way split as GetPermissionSettingTip, picking from the re-ask texts
        // instead.
        if (permissionStr.equals(Manifest.permission.READ_EXTERNAL_STORAGE) || permissionStr.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            tip = refuseCameraTip;
        } else if (permissionStr.equals(Manifest.permission.RECORD_AUDIO)){
            tip = refuseVoiceTip;
        } else {
            tip = defaultTip;
        }
        return tip;
    }

    //提示语设置
    public void SetPermissionTip(String refuseCameraTip,String refuseVoiceTip,String defaultTip,String settingCameraTip,String settingVoiceTip,String settingDefaultTip,String copyTip,String sureTitleTip,String cancelTitleTip,String settingTitleTip){
        // Follows the same empty-means-keep rule as RequestPermission, extended to the copy toast
        // and the three button labels. New values affect only dialogs and toasts shown afterwards.
        if (!refuseCameraTip.equals("")){
            this.refuseCameraTip = refuseCameraTip;
        }
        if (!refuseVoiceTip.equals("")){
            this.refuseVoiceTip = refuseVoiceTip;
        }
        if (!defaultTip.equals("")){
            this.defaultTip = defaultTip;
        }
        if (!settingCameraTip.equals("")){
            this.settingCameraTip = settingCameraTip;
        }
        if (!settingVoiceTip.equals("")){
            this.settingVoiceTip = settingVoiceTip;
        }
        if (!settingDefaultTip.equals("")){
            this.settingDefaultTip = settingDefaultTip;
        }
        if (!copyTip.equals("")){
            this.copyTip = copyTip;
        }
        if (!sureTitleTip.equals("")){
            this.sureTitleTip = sureTitleTip;
        }
        if (!cancelTitleTip.equals("")){
            this.cancelTitleTip = cancelTitleTip;
        }
        if (!settingTitleTip.equals("")){
            this.settingTitleTip = settingTitleTip;
        }
    }

    /**
     * An inner class, so it can write the outer BattteryValue directly; onCreate creates and
     * registers it.
     */
    class BattteryReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (Intent.ACTION_BATTERY_CHANGED.endsWith(intent.getAction()))
            {
                int level = intent.getIntExtra("level", 100);

                int scale = intent.getIntExtra("scale", 100);

                // Turns level into a percentage with integer division, rounding down. For example,
                // level 37 with scale 50 gives 74; missing extras default to 100 and 100, giving
                // 100.
                BattteryValue = (level * 100) / scale;
            }
        }
    }

}
