/*
 * Image upload unit driven by the AndroidX ActivityResultRegistry instead of request codes.
 * chooseImage registers a callback and launches the gallery picker. takeCamera first requests
 * CAMERA, and on grant launches TakePicture into a file in the app files directory, shared through
 * a FileProvider Uri. Both paths then run uploadFile on a new thread; it posts the file as a
 * multipart form with OkHttp and reports the outcome as showUpload. onPermissonGrand registers a
 * further picker callback stored in chooseImageLauncher that uploads with the stored lastKey and
 * lastServerUrl.
 */
package com.gartavel.silu.shipper.web;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import com.gartavel.silu.shipper.FullscreenActivity;
import com.gartavel.silu.shipper.Logger;
import com.gartavel.silu.shipper.utils.Uri2PathUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ImageUnit2 extends BaseUnit{
    private  static String TAG = "image-unit";

    public ImageUnit2(FullscreenActivity activity,int indexOfParent){
        super(activity,indexOfParent);
    }

    @Override
    public void init(Bundle bundle) {
        super.init(bundle);
    }

    @Override
    public String[] showPermissons() {
        // When all three are already held, BaseUnit.init calls onPermissonGrand with indexOfParent
        // directly. Otherwise it requests the missing ones under that code.
        return new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };
    }

    @Override
    public void onResum() {

    }
    private ActivityResultLauncher chooseImageLauncher = null;
    @Override
    public void onPermissonGrand(int indexOfParent) {
        // Reacts only to this unit's own code. It registers a callback under the key
        // image-unit-launcher that resolves the returned Uri to a file path and uploads it.
        if(indexOfParent==this.indexOfParent){
            chooseImageLauncher = activity.getActivityResultRegistry().register(TAG+"-launcher", new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult activityResult) {
                    // A null result or null data intent is dropped without telling the client.
                    if(activityResult==null || activityResult.getData()==null){
                        return;
                    }

                    Uri uri = activityResult.getData().getData();
                    Logger.d(TAG,""+uri);
                    try{
                        Uri2PathUtil uri2Path = new Uri2PathUtil();
                        // The path is resolved twice. If it resolves to null, the failure is only
                        // logged and no upload or showUpload message follows.
                        if(uri2Path.getRealPathFromUri(activity, uri)!=null){
                            File file = new File(uri2Path.getRealPathFromUri(activity, uri));
                            Logger.d(TAG,file+" ==file ");
                            Logger.d(TAG,file+" ==file "+file.exists());
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The fields are read when the thread runs, so they hold
                                    // whatever chooseImage stored most recently.
                                    uploadFile(file,lastKey,lastServerUrl);
                                }
                            }).start();
                        }else {
                            Logger.d(TAG,uri+"获取文件失败");
                        }
                    }catch (Exception e){
                        Logger.d(TAG,e+" ====");
                    }
                }
            });
        }
    }
    private String lastKey="";
    private String  lastServerUrl ="";
    public void chooseImage(String key ,String serverUrl){
        Logger.d(TAG,key+" --- "+serverUrl);
        lastKey=key;
        lastServerUrl=serverUrl;
        Intent imageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The registry overload without a LifecycleOwner may be called at any time, unlike
        // registerForActivityResult. This is why the picker can be registered here and launched
        // immediately.
        activity.getActivityResultRegistry().register(TAG+"-choose", new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult activityResult) {
                if(activityResult==null || activityResult.getData()==null){
                    return;
                }
                Uri uri = activityResult.getData().getData();
                Logger.d(TAG,""+uri);
                try{
                    Uri2PathUtil uri2Path = new Uri2PathUtil();
                    if(uri2Path.getRealPathFromUri(activity, uri)!=null){
                        File file = new File(uri2Path.getRealPathFromUri(activity, uri));
                        Logger.d(TAG,file+" ==file");
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Uses the key and serverUrl captured from this call, not the
                                // shared lastKey and lastServerUrl fields.
                                uploadFile(file,key,serverUrl);
                            }
                        }).start();
                    }else {
                        Logger.d(TAG,uri+"获取文件失败");
                    }
                }catch (Exception e){
                    Logger.d(TAG,e+" ====");
                }
            }
        }).launch(imageIntent);
    }

    public void takeCamera(String key ,String serverUrl){
        // Only CAMERA is requested at this point. A refused or dismissed prompt, where granted is
        // false or null, ends the flow without any message to the client.
        activity.getActivityResultRegistry().register(TAG+"-permission", new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean granted) {
                if(granted!=null && granted){
                    // The target lives in app-private storage and is named from
                    // System.currentTimeMillis, so shots get distinct names unless taken in the
                    // same millisecond.
                    File file = new File(activity.getFilesDir(), System.currentTimeMillis()+".JPEG");
                    activity.getActivityResultRegistry().register(TAG+"-camera", new ActivityResultContracts.TakePicture(), new ActivityResultCallback<Boolean>() {
                        @Override
                        public void onActivityResult(Boolean taken) {
                            Logger.d(TAG,""+taken);
                            // Uploads only when the camera reports success. Otherwise nothing is
                            // uploaded or reported.
                            if(taken!=null && taken){
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        uploadFile(file,key,serverUrl);
                                    }
                                }).start();
                            }
                        }
                    }).launch(FileProvider.getUriForFile(activity, activity.getPackageName()+".fileprovider", file));
                }
            }
        }).launch(Manifest.permission.CAMERA);
    }

    /**
     * Builds the multipart body with the file under the form field upload, then posts it
     * synchronously. HTTP failure or a JSON code other than 200 becomes an IOException, reported
     * as code 500 with its message.
     */
    private void uploadFile(File file,String key,String serverUrl) {
        Logger.d(TAG,file+" ");

        final OkHttpClient client = new OkHttpClient();

        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("upload",file.getName(), RequestBody.create(MediaType.parse("multipart/form-data"), file))
                .build();
        Request request = new Request.Builder()
                .header("Authorization", "Client-ID " + UUID.randomUUID())
                .url(serverUrl)
                .post(requestBody)
                .build();

        try {
            Response response = client.newCall(request).execute();

            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("Unexpected code " + response);
            }

            String responseStr = response.body().string();

            JSONObject jsonObject=new JSONObject(responseStr);
            // For a reply like {"code":200,"message":"/files/a.jpg"}, the client receives the key,
            // path /files/a.jpg and code 200.
            if(200==jsonObject.getInt("code")){


                Map<String ,Object> map = new HashMap<>();
                map.put("key",key);
                map.put("path",jsonObject.get("message"));
                map.put("code",jsonObject.get("code"));
                activity.sendToClient("showUpload",map);
            }else {
                throw new IOException(""+jsonObject.get("message"));
            }

        } catch (Exception e) {
            Logger.d(TAG,""+e);
            e.printStackTrace();
            Map<String ,Object> map = new HashMap<>();
            map.put("key",key);
            map.put("code",500);
            map.put("message",e.getMessage());
            activity.sendToClient("showUpload",map);
        }
    }
    /**
     * Left empty because results in this unit arrive through registry callbacks rather than
     * request codes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
