/*
 * An abstract activity control that lets the user pick a gallery image and upload it as a
 * multipart POST; the response text goes to the subclass through onSucess. On API 23 and later,
 * onCreate first checks the external storage permission and requests it with code 1002; it then
 * opens the picker with request code 1001. onActivityResult turns the returned Uri into a file
 * path through the MediaStore DATA column, shows a progress dialog and starts UploadThread with
 * that path. uploadFile builds the multipart body by hand over HttpURLConnection and blocks until
 * the response arrives, so it must run off the UI thread.
 */
package com.beldelin.platform.android.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.beldelin.platform.android.BeldelinLang;
import com.beldelin.platform.android.BeldelinToastUtil;
import com.beldelin.platform.android.BeldelinUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

public abstract  class UploadImgControl extends BeldelinActivityControl{
    /**
     * Target endpoint for uploadFile; a blank value makes every upload return null without
     * connecting.
     */
    private String requestURL = "";

    public UploadImgControl(String requestURL){
        this.requestURL = requestURL;
    }

    private void selectPic() {
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(i, 1001);
    }

    /**
     * Returns null for a blank URL or a non-200 status, the trimmed body on 200, and a JSON-like
     * string with retcode -1 for a malformed URL or -2 for I/O errors.
     */
    final String uploadFile(String storagePath)  {
        String result = null;
        
        // A fresh random boundary per request makes it unlikely that the file bytes contain the
        // delimiter.
        String BOUNDARY = UUID.randomUUID().toString();  //边界标识   随机生成

        final String PREFIX = "--", LINE_END = "\r\n";
        final String CONTENT_TYPE = "multipart/form-data";   //内容类型
        
        if(TextUtils.isEmpty(requestURL.trim())){
            Log.e("beldelinUploadImgControl", "requestURL isEmpty");
            return result;
        }

        try {
            URL url = new URL(requestURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(60000);
            conn.setConnectTimeout(60000);
            conn.setDoInput(true);  //允许输入流
            conn.setDoOutput(true); //允许输出流
            conn.setUseCaches(false);  //不允许使用缓存
            conn.setRequestMethod("POST");  //请求方式
            conn.setRequestProperty("Charset", "utf-8");  //设置编码
            conn.setRequestProperty("connection", "keep-alive");
            conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);

            File file = new File(storagePath);

            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());  //发送表单字段数据
            StringBuffer sb = new StringBuffer();
            // The part header is the boundary line, a form field named "file" carrying the file's
            // name, a content type, then a blank line before the raw bytes.
            sb.append(PREFIX).append(BOUNDARY).append(LINE_END)
                    .append("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"" + LINE_END)
                    .append("Content-Type: application/octet-stream; charset=utf-8" + LINE_END)
                    .append(LINE_END);
            dos.write(sb.toString().getBytes());
            try (InputStream is = new FileInputStream(file)) {
                byte[] bytes = new byte[1024];
                int len = 0;
                while ((len = is.read(bytes)) != -1) {
                    dos.write(bytes, 0, len);
                }
            }
            // The CRLF ends the file data, and the closing delimiter adds a trailing "--", giving
            // "--<boundary>--\r\n".
            dos.write(LINE_END.getBytes());
            byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();
            dos.write(end_data);
            dos.flush();

            // getResponseCode completes the request and waits for the server, so it must come
            // after the body is flushed.
            int res = conn.getResponseCode();
            BeldelinUtil.logd("beldelinUploadImgControl", "response code:" + res);
            if (res == HttpURLConnection.HTTP_OK) {
                InputStream input = conn.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                int b;
                // The whole body is read into memory one byte at a time and decoded as UTF-8 only
                // at the end, so multi-byte characters are not split.
                while ((b = input.read()) != -1) {
                    body.write(b);
                }
                result = body.toString("UTF-8");
                BeldelinUtil.logd("beldelinUploadImgControl", "result : " + result);
                if(!TextUtils.isEmpty(result)){
                	result = result.trim();
                }
            }
        } catch (MalformedURLException e) {
            Log.e("beldelinUploadImgControl", "MalformedURLException:" + e.getMessage());
            result = "{retcode:-1,errmsg:\""+e.getMessage()+"\"}";
        } catch (IOException e) {
            Log.e("beldelinUploadImgControl", "IOException:" + e.getMessage());
            result = "{retcode:-2,errmsg:\""+e.getMessage()+"\"}";
        }

        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        // Only a successful picker result with data continues; a cancel or any other request code
        // takes the else branch.
        if(requestCode == 1001 && resultCode == Activity.RESULT_OK && data!= null){

            Uri uri = data.getData();
            String[] proj = { MediaStore.Images.Media.DATA };
            Cursor actualimagecursor = activity.getContentResolver().query(uri, proj, null, null, null);
            // If the path cannot be resolved, the activity closes without calling onSucess, so the
            // subclass hears nothing.
            if (actualimagecursor == null || !actualimagecursor.moveToFirst()) {
                if (actualimagecursor != null) {
                    actualimagecursor.close();
                }
                activity.finish();
                return;
            }
            String img_path = actualimagecursor.getString(actualimagecursor.getColumnIndex(proj[0]));
            actualimagecursor.close();
            if (img_path == null) {
                activity.finish();
                return;
            }

            BeldelinToastUtil.showProgressDialog(activity, "", BeldelinLang.getInstance().loading());
            new UploadThread(this, img_path).start();
        }else{
            BeldelinToastUtil.hideProgressDialog();
            activity.finish();
        }
    }

    @Override
    @SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
        // Runtime permission checks apply only on API 23 and later; older versions open the picker
        // at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            int perm = activity.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", Process.myPid(), Process.myUid());
            if (perm == PackageManager.PERMISSION_DENIED) {
                activity.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1002);
            }else{
                selectPic();
            }
        }else{
            selectPic();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        if(requestCode == 1002){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                selectPic();
            } else {
                // A denial is reported through onSucess in the same retcode -2 shape as an upload
                // I/O error.
                onSucess("{retcode:-2,errmsg:\"Need Write External Storage Permission.\"}");
                activity.finish();
            }
        }
    }

    public abstract void onSucess(String response);
}
