/*
 * Exposes phone-related device features to the web client. BaseUnit.init checks READ_PHONE_STATE
 * and READ_PHONE_NUMBERS. Once onPermissonGrand receives this unit's code, the line number is read
 * and sent as showSelfPhone. callPhone stores the number and dials directly when CALL_PHONE is
 * held; otherwise it requests that permission under PER_CALL, which onPermissonGrand maps back to
 * dialling lastPhone. doTakeSelfInfo sends the brand and model as showSelfInfo.
 */
package com.gartavel.silu.shipper.web;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.gartavel.silu.shipper.FullscreenActivity;
import com.gartavel.silu.shipper.Logger;

import java.util.HashMap;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * @Describe 本机电话号码
 */
public class SelfTakeUnit extends BaseUnit{
    private static String TAG = "selfTake";

    @Override
    public void init(Bundle bundle) {
        super.init(bundle);
        Logger.d(TAG,"厂家"+Build.BRAND);
        Logger.d(TAG,Build.MODEL);
    }

    public SelfTakeUnit(FullscreenActivity activity,int indexOfParent){
        super(activity,indexOfParent);
    }

    @Override
    public String[] showPermissons() {
        return new String[]{
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS
        };
    }

    @Override
    public void onResum() {

    }

    @Override
    public void onPermissonGrand(int indexOfParent) {
        // This unit's own code triggers the line-number read, while PER_CALL places the call that
        // callPhone had to hold back.
        if(indexOfParent == this.indexOfParent){
            doTakeSelfPhone();
        }else if(indexOfParent == PER_CALL){
            doCallPhone(lastPhone);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public void doTakeSelfPhone(){
        String phone = null;
        try{
            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            // A missing permission or other failure is caught and only logged. A null number sends
            // nothing, but an empty string is still sent to the client.
            phone = tm.getLine1Number();
            Logger.d(TAG,phone+"-----phone");
        }catch (Exception e){
            Logger.d(TAG,e+"-----phone");
            e.printStackTrace();
        }
        if(phone!=null){
            activity.sendToClient("showSelfPhone",phone);
        }
    }

    public void doTakeSelfInfo(){
        Map<String ,Object> map =new HashMap<>();
        map.put("brand",""+Build.BRAND);
        map.put("model",""+Build.MODEL);
        activity.sendToClient("showSelfInfo",map);
    }
    /**
     * Number from the latest callPhone request, kept so the call can be placed once PER_CALL is
     * granted.
     */
    private String  lastPhone= "";
    public void callPhone(String phone){
        lastPhone = phone;
        String[] perms = {Manifest.permission.CALL_PHONE};
        if (EasyPermissions.hasPermissions(activity, perms)) {
            // Already have permission, do the thing
            doCallPhone(phone) ;
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(activity,
                    "拍照过程需要用到相机权限", PER_CALL, perms);
        }

    }

    private void doCallPhone(String phone){
        // ACTION_CALL dials immediately without showing the dialer, which is why CALL_PHONE is
        // checked first.
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + phone));
        this.context.startActivity(intent);
    }

    /**
     * Starts a fresh FullscreenActivity in a new task, then kills the current process, so the app
     * comes back in a new process.
     */
    private void  doRestart(){
        Intent intent = new Intent(this.context, FullscreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
        this.context.startActivity(intent);
        //  杀掉当前进程，并在稍后重新启动它，实现真正的重启
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
