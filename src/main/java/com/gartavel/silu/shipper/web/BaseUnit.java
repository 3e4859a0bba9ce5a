/*
 * Base for feature units hosted by FullscreenActivity. Each unit names the runtime permissions it
 * needs, and init checks them. Missing permissions are requested with the unit's indexOfParent as
 * the request code. When all are already held, onPermissonGrand is called directly with that same
 * code. Subclasses supply the permission list, the grant handler, and the resume and
 * activity-result hooks, and one reused Toast backs showTip.
 */
package com.gartavel.silu.shipper.web;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.gartavel.silu.shipper.FullscreenActivity;
import com.gartavel.silu.shipper.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * @Describe 扩展功能抽象类
 */
public abstract class BaseUnit {

    /*图片照相*/
    public static int PER_CAMERA = 93;
    /*图片读取*/
    public static int PER_READ = 92;

    /*电话*/
    public static int PER_CALL = 91;

    /**
     * ARRAY_PHOTO has the same value as PER_CALL. ARRAY_PHOTO is passed to startActivityForResult,
     * while PER_CALL is a permission request code.
     */
    public static int ARRAY_PHOTO = 91;
    public static int CAMERA_PHOTO = 94;

    protected FullscreenActivity activity;

    private static String TAG = "BaseUnit";
    /*构造器*/
    public BaseUnit(FullscreenActivity activity,int indexOfParent){
        this.activity = activity;
        this.indexOfParent=indexOfParent;
        if(activity instanceof Context){
            context = activity;
        }
        // The Toast is created once and reused by showTip, so a new tip replaces the text of the
        // current one rather than queueing another.
        mToast = Toast.makeText(activity,  "", Toast.LENGTH_SHORT);
    }
    /*父亲的的index*/
    public int indexOfParent = 0;

    /*上下文 接口就是把于FullscreenActivity */
    protected Context  context ;
    public void init(Bundle bundle){
        Logger.d(TAG,"init");
        checkPermissons();
    }

    public  void checkPermissons(){
        String[] permissons = showPermissons();
        List<String> mPermissionList = new ArrayList<>();
        Logger.i(TAG, this + " == 权限   " + mPermissionList);
        for (String permisson : permissons) {
            // Only permissions not yet granted are collected. An empty list from showPermissons
            // therefore goes straight to onPermissonGrand.
            if (ContextCompat.checkSelfPermission(context, permisson) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permisson);
            }
        }
        Logger.d(TAG,""+mPermissionList);
        if ( mPermissionList.size()>0){//有权限没有通过，需要申请
            String[] mArr = mPermissionList.toArray(new String[mPermissionList.size()]);
            // indexOfParent doubles as the permission request code, so the result can be matched
            // back to this unit. onPermissonGrand is not called on this path.
            ActivityCompat.requestPermissions(activity, mArr, indexOfParent);
        }else {
            onPermissonGrand(indexOfParent);
        }
    }

    public abstract void onPermissonGrand(int i);

    public abstract void onResum() ;

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract String[] showPermissons();

    private Toast mToast;
    public void showTip(String string){
        mToast.setText(string);
        mToast.show();
    }
}
