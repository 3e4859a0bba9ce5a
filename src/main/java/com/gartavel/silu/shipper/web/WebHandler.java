/*
 * Exposes native phone features to JavaScript running in the WebView; each @JavascriptInterface
 * method can be called by name from the page. Some calls are handled here directly: clipboard, the
 * contact-insert screen, the push registration ID, the app version, restarting and the update
 * prompt. Image and self-info calls are passed to every unit of the matching type in the
 * activity's units list, found with instanceof. Results go back to the page asynchronously through
 * the activity's sendToClient, as an event name plus a payload. The only mutable state is the
 * progress dialog field, which the upgrade flow fills.
 */
package com.gartavel.silu.shipper.web;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.jpush.android.api.JPushInterface;

import com.amap.api.location.AMapLocation;
import com.gartavel.silu.shipper.FullscreenActivity;
import com.gartavel.silu.shipper.Logger;
import com.gartavel.silu.shipper.R;
import com.gartavel.silu.shipper.location.ILocationReceive;
import com.gartavel.silu.shipper.location.LocationFinder;
import com.gartavel.silu.shipper.utils.AppUtils;
import com.gartavel.silu.shipper.utils.CAECP_DownloadFile;

import java.util.HashMap;
import java.util.Map;

public class WebHandler
{
    /**
     * Stays null until the user confirms an upgrade; each confirmation replaces it with a new
     * dialog that is handed to the downloader.
     */
    ProgressDialog m_pDialog = null;
    private FullscreenActivity context;
    private WebView webView;
    private static String TAG="webhandler";
    public WebHandler(FullscreenActivity activity, WebView view)
    {
        context = activity;
        webView = view;
    }
    @JavascriptInterface
    public void takeCurrentLocation()
    {
        // Runs later, when LocationFinder delivers a fix, so the JavaScript call itself returns
        // nothing and the page must listen for "showCurrentlocation".
        ILocationReceive lr = new ILocationReceive()
        {
            @Override
            public void onReceived(AMapLocation location)
            {
                // Each value except address is stored twice, under its readable key and under a
                // one-letter key, so the page can read either form.
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("latitude", location.getLatitude());
                map.put("t", location.getLatitude());
                map.put("longitude", location.getLongitude());
                map.put("u", location.getLongitude());
                map.put("province", location.getProvince());
                map.put("d", location.getProvince());
                map.put("city", location.getCity());
                map.put("e", location.getCity());
                map.put("district", location.getDistrict());
                map.put("f", location.getDistrict());
                map.put("address", location.getAddress());
                map.put("street", location.getStreet());
                map.put("l", location.getStreet());
                map.put("streetNum", location.getStreetNum());
                map.put("n", location.getStreetNum());
                map.put("adCode", location.getAdCode());
                map.put("h", location.getAdCode());
                context.sendToClient("showCurrentlocation", map);
            }
        };
        // The finder is not kept; constructing it with the callback is the whole request.
        new LocationFinder(context, lr);
    }
    @JavascriptInterface
    public void restart()
    {
        Intent intent = new Intent(context, FullscreenActivity.class);

        // Add new Flag to start new Activity
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);

        // The launch request must be issued first, since nothing in this process runs after
        // killProcess.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    @JavascriptInterface
    public void chooseImage(String key,String serverUrl)
    {
        // A failure in any unit is logged and swallowed, so it never reaches the JavaScript
        // bridge, but units later in the list are skipped.
        try
        {
            // Every ImageUnit in the list receives the request; if none is registered, the call
            // does nothing.
            for (BaseUnit unit : context.units)
            {
                if (unit instanceof ImageUnit) ((ImageUnit) unit).chooseImage(key,serverUrl);
            }
        }catch (Exception e)
        {
            e.printStackTrace();
            Logger.d(TAG,""+e);
        }

    }
    @JavascriptInterface
    public void takeCamera(String key,String serverUrl)
    {
        try
        {
            for (BaseUnit unit : context.units)
            {
                if (unit instanceof ImageUnit) ((ImageUnit) unit).takeCamera(key,serverUrl);
            }
        }catch (Exception e)
        {
            e.printStackTrace();
            Logger.d(TAG,""+e);
        }

    }
    @JavascriptInterface
    public void callPhone(String tel){
        // Unlike the image methods, this has no try/catch, so a unit's exception is not caught
        // here.
        for (BaseUnit unit : context.units)
        {
            if (unit instanceof SelfTakeUnit) ((SelfTakeUnit) unit).callPhone(tel);
        }
    }
    @JavascriptInterface
    public void takeSelfPhone(){
        for (BaseUnit unit : context.units)
        {
            // Despite the method name, this only triggers each SelfTakeUnit's permission check.
            if (unit instanceof SelfTakeUnit) ((SelfTakeUnit) unit).checkPermissons();
        }
    }
    @JavascriptInterface
    public void takeDeviceId()
    {
        String deviceId = JPushInterface.getRegistrationID(context);
        Logger.i("jpushunit",deviceId);
        // The JPush registration ID is sent to the page as the "showDeviceId" payload.
        context.sendToClient("showDeviceId",deviceId);
    }

    @JavascriptInterface
    public void copy(String label){
        ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        // "simple text" is only the clip's description; the label argument is the text that is
        // copied.
        ClipData mClipData = ClipData.newPlainText("simple text",label);
        cm.setPrimaryClip(mClipData);
    }
    @JavascriptInterface
    public void addContract(String mobileNumber,String name){
        //跳转到联系人界面
        Intent intent = new Intent(Intent.ACTION_INSERT, Uri.withAppendedPath(Uri.parse("content://com.android.contacts"),"contacts"));
        intent.setType("vnd.android.cursor.dir/person");
        intent.setType("vnd.android.cursor.dir/contact");
        intent.setType("vnd.android.cursor.dir/raw_contact");
        // Name and phone only prefill the system's insert screen; the user still decides whether
        // to save.
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE,mobileNumber);
        context.startActivity(intent);
    }

    @JavascriptInterface
    public void updateApp(final String url){
        try
        {
            // The dialog is only a prompt; nothing downloads unless the positive button is
            // pressed.
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setMessage("检测到有新版本发布,是否进行下载升级?");
            dialog.setTitle("程序更新提示");
            dialog.setPositiveButton("升级", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    // The progress dialog is built only on confirmation, so cancelling leaves
                    // m_pDialog unchanged.
                    m_pDialog = new ProgressDialog(context);
                    m_pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    m_pDialog.setTitle("程序升级中");
                    m_pDialog.setMessage("正在下载最新版的应用,请等候…");
                    m_pDialog.setIcon(R.drawable.ic_launcher_background);
                    m_pDialog.setProgress(100);
                    m_pDialog.setIndeterminate(false);
                    m_pDialog.setCancelable(true);
                    m_pDialog.show();
                    // The downloader receives the dialog and the activity, and execute starts
                    // fetching the url given by the page.
                    CAECP_DownloadFile downloader = new CAECP_DownloadFile(m_pDialog, context);
                    downloader.execute(url);
                }
            });
            dialog.setNegativeButton("取消", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    dialogInterface.dismiss();
                }
            });
            dialog.create().show();
        }catch (Exception e)
        {
           // Any failure while building or showing the prompt is only logged; the page gets no
           // reply.
           Logger.d(TAG,e.getMessage());
        }
    }
    @JavascriptInterface
    public void takeVersion(){
        String version=AppUtils.getVersionName(context);
        Logger.d(TAG,version);
        // The version name from AppUtils is sent to the page as "showVersion".
        context.sendToClient("showVersion",version);
    }

    @JavascriptInterface
    public void takeSelfInfo(){
        for (BaseUnit unit : context.units)
        {
            // Each SelfTakeUnit collects and reports its own info; with none registered, nothing
            // is sent.
            if (unit instanceof SelfTakeUnit) ((SelfTakeUnit) unit).doTakeSelfInfo();
        }
    }
}
