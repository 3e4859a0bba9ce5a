/*
 * Downloads a file from a URL on a background thread into the app's private files directory as
 * driver.apk, then hands it to AppUtils.installApk. The constructor fixes the target path.
 * doInBackground streams params[0] into that path and updates the progress dialog on every
 * 1024-byte read. Only after the output is flushed and closed does it call DownCAECP_Ok, which
 * installs on a separate thread. A null return means success. A returned exception makes
 * onPostExecute dismiss the dialog and show a failure toast.
 */
package com.gartavel.silu.shipper.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.gartavel.silu.shipper.Logger;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class CAECP_DownloadFile extends AsyncTask {
    private static String TAG="downloadfile";
    static String chattemp = "/sdcard/caecp/chat.caecp";
    static String usertemp  = "/sdcard/caecp/user.caecp";
    ProgressDialog m_pDialog = null;
    Context context;
    String path = "/sdcard/caecp/caecp.apk";

    public CAECP_DownloadFile(ProgressDialog pDialog, Context context) {
        m_pDialog = pDialog;
        this.context = context;
        // Replaces the field's default, so every download is written under the app's files
        // directory, whatever the context.
        path = context.getFilesDir()+"/driver.apk";
        Logger.d(TAG,path);
    }

    public void DownCAECP_Ok(){
        // Installs on a new thread, so doInBackground returns without waiting for the installer
        // call.
        new Thread(){
            public void run() {
                try {
                    AppUtils.installApk(context,  path);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.d(TAG,e.getMessage());
                }
            }
        }.start();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            // The parameter is joined to an empty string, so any object's toString form is parsed
            // as the URL.
            URL url = new URL("" + params[0]);
            URLConnection conexion = url.openConnection();
            conexion.connect();
            // this will be useful so that you can show a tipical 0-100%
            // progress bar
            int lenghtOfFile = conexion.getContentLength();

            // download the file
            InputStream input = new BufferedInputStream(url.openStream());
            OutputStream output = new FileOutputStream(path);

            byte data[] = new byte[1024];

            long total = 0;
            int count = 0;
            while ((count = input.read(data)) != -1) {
                total += count;
                // publishing the progress....
                int a = (int) (total * 100 / lenghtOfFile);
                m_pDialog.setProgress(a);
                output.write(data, 0, count);
            }
            output.flush();
            output.close();
            input.close();
            // Runs only after both streams are closed, so the installer sees the complete file.
            DownCAECP_Ok();
        } catch (Exception e) {
            Logger.d(TAG,""+e);
            // Returning the exception instead of null is the failure signal that onPostExecute
            // checks.
            return e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result != null) {
            m_pDialog.dismiss();
            Toast.makeText(context, "下载失败:" + result, Toast.LENGTH_LONG).show();
        }
    }

}
