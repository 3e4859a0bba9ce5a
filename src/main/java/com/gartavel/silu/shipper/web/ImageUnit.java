/*
 * Lets the web client pick a gallery image or take a camera thumbnail, then uploads it as a
 * multipart form to a server URL. Results go back through activity.sendToClient as showUpload.
 * chooseImage and takeCamera store the key and URL in lastKey and lastServerUrl. Each then either
 * starts the system activity or requests permissions through EasyPermissions with PER_READ or
 * PER_CAMERA, and onPermissonGrand maps those codes back to the same launches. onActivityResult
 * turns the returned Uri or Bitmap into a File and starts a thread that runs uploadFile.
 * uploadFile posts the file with OkHttp and treats a JSON code of 200 as success.
 */
package com.gartavel.silu.shipper.web;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;

import com.gartavel.silu.shipper.FullscreenActivity;
import com.gartavel.silu.shipper.Logger;
import com.gartavel.silu.shipper.utils.Uri2PathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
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

import pub.devrel.easypermissions.EasyPermissions;

public class ImageUnit extends BaseUnit{
    private  static String TAG = "image-unit";

    public ImageUnit(FullscreenActivity activity,int indexOfParent){
        super(activity,indexOfParent);
    }

    @Override
    public void init(Bundle bundle) {
        super.init(bundle);
    }

    @Override
    public String[] showPermissons() {
        // No permissions are listed, so BaseUnit.init calls onPermissonGrand at once with
        // indexOfParent. That call launches something only if indexOfParent equals PER_READ or
        // PER_CAMERA.
        return new String[0];
    }

    @Override
    public void onResum() {

    }

    @Override
    public void onPermissonGrand(int indexOfParent) {
        // These codes are the ones chooseImage and takeCamera pass to EasyPermissions. A grant for
        // either request starts the same picker or camera intent that the request held back.
        if(indexOfParent==BaseUnit.PER_READ){
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            activity.startActivityForResult(intent, ARRAY_PHOTO);
        }else if(indexOfParent==BaseUnit.PER_CAMERA){
            Intent intent2 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            activity.startActivityForResult(intent2, CAMERA_PHOTO);
        }
    }
    /**
     * Key and URL of the most recent request. Results are uploaded with whatever these hold when
     * the upload thread runs, so a newer request overwrites an older one's values.
     */
    private String lastKey="";
    private String  lastServerUrl ="";
    private ActivityResultLauncher chooseImageLauncher = null;
    public void chooseImage(String key ,String serverUrl){
        Logger.d(TAG,key+" --- "+serverUrl);
        lastKey=key;
        lastServerUrl=serverUrl;
        // Both storage permissions must be held before the picker opens. Otherwise the request
        // uses PER_READ, so a grant routes to the gallery branch of onPermissonGrand.
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this.activity, perms)) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            activity.startActivityForResult(intent, ARRAY_PHOTO);
        } else {
            EasyPermissions.requestPermissions(activity, "拍照过程需要用到相机权限", BaseUnit.PER_READ, perms);
        }
    }


    public void takeCamera(String key ,String serverUrl){
        lastKey=key;
        lastServerUrl=serverUrl;
        // The camera path adds CAMERA to the storage pair. If any of the three is missing, a
        // request is made under PER_CAMERA.
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA};
        if (EasyPermissions.hasPermissions(this.activity, perms)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);// 调用系统相机
            activity.startActivityForResult(intent, CAMERA_PHOTO);
        } else {
            EasyPermissions.requestPermissions(activity, "拍照过程需要用到相机权限", BaseUnit.PER_CAMERA, perms);
        }
    }

    /**
     * Blocking upload run on a worker thread; it executes the call synchronously. A non-2xx HTTP
     * status or a JSON code other than 200 becomes an exception. That exception is reported as
     * code 500 with its message, and success reports the JSON message as path.
     */
    private void uploadFile(File file,String key,String serverUrl,RequestBody requestBody) {
        Logger.d(TAG,file+" ");
        final OkHttpClient client = new OkHttpClient();

        // Each request carries a freshly generated random Client-ID value in the Authorization
        // header.
        Request request = new Request.Builder()
                .header("Authorization", "Client-ID " + UUID.randomUUID())
                .url(serverUrl)
                .post(requestBody)
                .build();

        try {
            Response response = client.newCall(request).execute();

            if (!response.isSuccessful()) {
                // The body is never read on this path, so the response is closed here before the
                // throw.
                response.close();
                throw new IOException("Unexpected code " + response);
            }

            String responseStr = response.body().string();

            JSONObject jsonObject=new JSONObject(responseStr);
            // Success depends on the JSON code, not just the HTTP status. For example, HTTP 200
            // with {"code":500,"message":"x"} is rethrown as IOException("x") and reported as code
            // 500, message x.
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
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode ==  BaseUnit.ARRAY_PHOTO){
            // A null intent or Uri, as when the picker is dismissed, is reported for lastKey as
            // code 205, and nothing is uploaded.
            if(data == null || data.getData() == null) {
                Map<String ,Object> map = new HashMap<>();
                map.put("key",lastKey);
                map.put("code",205);
                map.put("message","取消");
                activity.sendToClient("showUpload",map);
                return;
            }
            Uri uri = data.getData();
            Logger.d(TAG,""+uri);
            try{
                Uri2PathUtil uri2Path = new Uri2PathUtil();
                // The path is resolved twice, once for the null test and again to build the File.
                // When it cannot be resolved, the failure is only logged and the client is not
                // told.
                if(uri2Path.getRealPathFromUri(activity, uri)!=null){
                    File file = new File(uri2Path.getRealPathFromUri(activity, uri));
                    Logger.d(TAG,file+" ==file");
                    RequestBody requestBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("upload",file.getName(), RequestBody.create(MediaType.parse("multipart/form-data"), file))
                            .build();
                    Logger.d(TAG,""+requestBody);
                    // The network call runs off the main thread. The anonymous Runnable reads
                    // lastKey and lastServerUrl when it runs, not when it is created.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            uploadFile(file,lastKey,lastServerUrl,requestBody);
                        }
                    }).start();
                }else {
                    Logger.d(TAG,uri+"获取文件失败");
                }
            }catch (Exception e){
                Logger.d(TAG,e+" ====");
            }
        }else if(requestCode==BaseUnit.CAMERA_PHOTO){
            // ACTION_IMAGE_CAPTURE without an output Uri returns only a small Bitmap under the
            // extra named data. Missing extras are treated as a cancellation.
            if(data==null || data.getExtras()==null){
                Map<String ,Object> map = new HashMap<>();
                map.put("key",lastKey);
                map.put("code",205);
                map.put("message","取消");
                activity.sendToClient("showUpload",map);
                return;
            }
            Bundle bundle = data.getExtras();
            //获取相机返回的数据，并转换为Bitmap图片格式，这是缩略图
            Bitmap bitmap = (Bitmap) bundle.get("data");
            System.out.println("获取图像成功");
            // The thumbnail is written to a file first because the multipart part is built from a
            // File.
            File file = saveScreenShot(bitmap);
            try{
                RequestBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("upload",file.getName(), RequestBody.create(MediaType.parse("multipart/form-data"), file))
                        .build();
                Logger.d(TAG,""+requestBody);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        uploadFile(file,lastKey,lastServerUrl,requestBody);
                    }
                }).start();
            }catch (Exception e){
                Logger.d(TAG,e+" ====");
            }

        }
        Logger.d(TAG,"==================");
        Logger.d(TAG,""+requestCode);
        Logger.d(TAG,""+resultCode);
        Logger.d(TAG,""+data);
    }

    /*保存Bitmap*/
    private File  saveScreenShot(Bitmap bitmap){
        String savePath;
        File filePic;
        // The file sits in the external storage root, named from the yyyyMMddHHmmss pattern. Two
        // captures in the same second get the same name, and the later one overwrites the earlier.
        savePath =  Environment.getExternalStorageDirectory().toString();
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");

        String currentTime = format.format(date);

        filePic = new File(savePath, currentTime + ".JPEG");
        try {
            OutputStream fos = new FileOutputStream(filePic);
            // Quality 100 is the least lossy JPEG setting. A write failure is shown as a toast,
            // but the File object is still returned and used for the upload.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
        } catch (Exception e) {
            Toast.makeText(activity, "exception:"+e,Toast.LENGTH_SHORT).show();
        }
        return filePic;
    }
}
