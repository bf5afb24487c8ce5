/*
 * Static bridge between the game's JavaScript layer and Android, holding the Activity passed to
 * init for permission checks, the clipboard, voice recording and playback, and uploads. Results go
 * back to JavaScript through AppActivity.doJsFunction as events on zz.event, or on cc.vv.Tools for
 * file uploads. State is shared through static fields: the recorder's onStop stores
 * mRecordFilePath, which playLocalAudio and uploadAudioToServer then read, and openPhoto stores
 * ImageType and UserID, which QpHttp.formUpload builds into its upload query. Call init first;
 * getPhoneState must run before the IMEI, IMSI, MAC and UUID getters return anything but empty
 * strings.
 */
package org.cocos2dx.javascript.doormobi;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.audiohandle.play.AudioPlayListener;
import org.cocos2dx.javascript.audiohandle.play.AudioPlayManager;
import org.cocos2dx.javascript.audiohandle.play.AudioPlayMode;
import org.cocos2dx.javascript.audiohandle.recoder.AudioRecoderListener;
import org.cocos2dx.javascript.audiohandle.recoder.AudioRecoderManager;
import org.cocos2dx.javascript.audiohandle.recoder.DefaultRecoderBuilder;
import org.cocos2dx.javascript.audiohandle.recoder.RecoderBuilder;

public class NativeAPI {

    /**
     * Guards init: only the first call stores its Activity, and every later call returns at once,
     * so ctx keeps that first Activity.
     */
    public static boolean bInited = false;

    /**
     * Null until init runs, so any method that uses ctx needs init to have been called first.
     */
    public static Activity ctx = null;
    /**
     * Set by the recorder's onStop to the newest recording, and read later by playLocalAudio and
     * uploadAudioToServer.
     */
    public static String mRecordFilePath = "";

    /**
     * Filled by openPhoto. QpHttp.formUpload reads ImageType and UserID when it builds its query
     * string.
     */
    public static String UploadUrl = "";
    public static int ImageType;
    public static int UserID;

    public static void init(Activity activity){
        if (bInited)
            return;
        bInited = true;
        ctx = activity;
    }

    /**
     * Stores the upload parameters before handing off to ImageCrop, so a later formUpload sees the
     * values for this pick.
     */
    public static void openPhoto(String name,String url,int _type,int _userId){
        ImageType=_type;
        UserID=_userId;
        UploadUrl = url;
        ImageCrop.openPhoto(name);
    }

    /**
     * True only when the permission is currently granted to this app.
     */
    public static boolean checkPermission(String permission)
    {
        return ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED;
    }

    //权限申请
    public static void requestPermission(int code,String permission,boolean bClickNever)
    {
        // shouldShowRequestPermissionRationale is false both before the first request and after
        // the user chose never to be asked again. In those cases a request is made only by the
        // bClickNever branch, which opens settings; otherwise nothing happens.
        if (ActivityCompat.shouldShowRequestPermissionRationale(ctx, permission)) {
            ActivityCompat.requestPermissions(ctx, new String[]{permission}, code);
        } else if (bClickNever){
            //引导用户到应用设置授权
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // A "package" URI naming this app makes the settings screen open on this app's own
            // details page.
            Uri uri = Uri.fromParts("package", ctx.getPackageName(), null);
            intent.setData(uri);
            ctx.startActivity(intent);
        }
    }

    /**
     * Request codes passed to requestPermission, which Android hands back in the Activity's
     * permission-result callback so that each request can be told apart.
     */
    public static int READ_PHONE_STATE_REQUEST_CODE = 16;
    public static int WRITE_READ_STORAGE_REQUEST_CODE = 17;
    public static int AUDIO_REQUEST_CODE = 18;
    public static int INSTALL_PACKAGES_CODE = 19;

    /**
     * Returned by getChannelId. Being a static int, it reads 0 until something assigns it.
     */
    public static int channel;
    /**
     * Empty until getPhoneState fills these from Utils.
     */
    public static String imei="";
    public static String imsi= "";
    public static String macaddr = "";

    public static String uuid = "";

    /**
     * A plain holder shared by setShare and getShare. The last write wins, and there is no
     * synchronisation.
     */
    public static String shareData = "";

    public static void createFile() {
        Const.InitDoorMobiDIR(ctx);
    }

    public static void copyToClip(String data)
    {
        // Replaces the current primary clip with plain text under the label "Label".
        ClipboardManager clipboard = (ClipboardManager)ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Label", data);
        clipboard.setPrimaryClip(clip);
    }

    // 得到渠道ID
    public static int getChannelId()
    {
        return channel;
    }

    /**
     * Reads all four identifiers at once and caches them, so the getters below return the values
     * from the last call.
     */
    public static void getPhoneState()
    {
        imei = Utils.getImei(ctx);
        imsi = Utils.getImsi(ctx);
        macaddr = Utils.getDeviceMac(ctx);
        uuid = Utils.getDeviceUUID(ctx);
    }


    // 得到设备ID（对应平台设备绑定ID）
    public static String getIMEI()
    {
        return imei;
    }
    public static String getIMSI()
    {
        return imsi;
    }
    // 得到数据共享信息
    public static String getShare()
    {
        return shareData;
    }
    public static void setShare(String data)
    {
        shareData=data;
    }

    public static String getMacAddr()
    {
        return macaddr;
    }

    public static String getDeviceUUID()
    {
        return uuid;
    }
    public static String getDeviceID() {

        // Build.MODEL is the model name, so every device of the same model returns the same value.
        return android.os.Build.MODEL;
    }
    // 得到OS版本
    public static String getOSVersion()
    {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceBrand()
    {
        return Build.BRAND;
    }

    public static void startRecordVoice()
    {
        // 定义录音对象
        final RecoderBuilder builder = new DefaultRecoderBuilder()
                .setMAX_LENGTH(60000)
                .setMIN_LENGTH(1000)
                .setSAMPLEING_RATE(1000)
                .setSaveFolderPath(Environment.getExternalStorageDirectory()+"/record/");
        // The listener turns recorder events into JavaScript events. A normal stop reports whole
        // seconds and saves the file path, while a too-short recording and the sixty-second cutoff
        // each have their own event.
        AudioRecoderManager.getInstance().setAudioRecoderData(builder.create())
                .setAudioRecoderListener(new AudioRecoderListener() {
                    @Override
                    public void onStart() {

                    }
                    @Override
                    public void onSoundSize(int size) {

                    }
                    @Override
                    public void onStop(long time, String path) {
                        // Integer division truncates the time, so a time of 4700 is reported as
                        // "4".
                        AppActivity.doJsFunction("zz.event.emit(\"onEventConfirmRecordVoice\", \"" + time/1000 + "\")");
                        mRecordFilePath = path;
                    }
                    @Override
                    public void onFail(Exception e, String message) {
                        // A failure shows a toast only, and JavaScript receives no event for it.
                        Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCancel() {
                        AppActivity.doJsFunction("zz.event.emit(\"onEventCancelRecordVoice\")");
                    }

                    @Override
                    public void onSixtyTimeStop(long time){
                        AppActivity.doJsFunction("zz.event.emit(\"onEventAudioCountDown\", \"" + time/1000 + "\")");
                    }

                    @Override
                    public void onFailShortTime(Exception e, String message) {
                        AppActivity.doJsFunction("zz.event.emit(\"onEventAudioShortTime\")");
                    }
                });
        AudioRecoderManager.getInstance().start(ctx);
    }

    public static void confirmRecordVoice()
    {
        // Ends the recording started by startRecordVoice. The resulting onStop callback is what
        // sets mRecordFilePath.
        AudioRecoderManager.getInstance().stop(ctx);
    }

    public static void playLocalAudio()
    {
        // JavaScript is told only of playback start and stop. Progress, pause and failure are
        // ignored, so a failed play sends no event.
        AudioPlayManager.getInstance().init(ctx).setPlayListener(new AudioPlayListener() {
            @Override
            public void onPlay(String path) {
                AppActivity.doJsFunction("zz.event.emit(\"onEventAudioPlaying\")");
            }

            @Override
            public void onProgress(int totalTime, int currentTime) {

            }

            @Override
            public void onPause() {

            }

            @Override
            public void onStop() {
                AppActivity.doJsFunction("zz.event.emit(\"onEventAudioStop\")");
            }

            @Override
            public void onFail(Exception e, String message) {

            }
        });
        // Plays whatever mRecordFilePath holds at this moment, which is the latest recording whose
        // onStop has already fired.
        AudioPlayManager.getInstance().play(mRecordFilePath, ctx, AudioPlayMode.MEGAPHONE);
    }


    public static void playUrlAudio(String path)
    {
        // This listener matches the one in playLocalAudio. Its onPlay parameter named path hides
        // the method's own path argument.
        AudioPlayManager.getInstance().init(ctx).setPlayListener(new AudioPlayListener() {
            @Override
            public void onPlay(String path) {
                AppActivity.doJsFunction("zz.event.emit(\"onEventAudioPlaying\")");
            }

            @Override
            public void onProgress(int totalTime, int currentTime) {

            }

            @Override
            public void onPause() {

            }

            @Override
            public void onStop() {
                AppActivity.doJsFunction("zz.event.emit(\"onEventAudioStop\")");
            }

            @Override
            public void onFail(Exception e, String message) {

            }
        });
        AudioPlayManager.getInstance().play(path, ctx, AudioPlayMode.MEGAPHONE);
    }

    public static void stopAudio()
    {
        AudioPlayManager.getInstance().stop();
    }

    public static void clearAudioCache()
    {
        AudioPlayManager.getInstance().clearCache(ctx);
    }

    /**
     * Runs the whole request on the calling thread and blocks until the response has been read. It
     * posts the last recording as a multipart field named "files", and the filename is the full
     * local path.
     */
    public static void uploadAudioToServer(String url)
    {
        try {
            String end="\r\n";
            String twoHyphens="--";
            String boundary="letv";
            URL uploadUrl = new URL(url);
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) uploadUrl
                    .openConnection();

            // default trust managers: server certificates are verified
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, null,
                    new SecureRandom());
            SSLSocketFactory ssf = sslContext.getSocketFactory();

            // 100*1000 gives 100000 ms, so both the connect and the read timeout are 100 seconds.
            httpsURLConnection.setReadTimeout(100*1000);
            httpsURLConnection.setConnectTimeout(100*1000);
            httpsURLConnection.setDoInput(true);
            httpsURLConnection.setDoOutput(true);
            httpsURLConnection.setUseCaches(false);
            httpsURLConnection.setRequestMethod("POST");
            httpsURLConnection.setRequestProperty("Charset", "utf-8");
            httpsURLConnection.setRequestProperty("connection", "keep-alive");
            httpsURLConnection.setRequestProperty("Content-Type",
                    "multipart/form-data" + ";boundary=" + boundary);
            // The socket factory has to be set before getOutputStream opens the connection below.
            httpsURLConnection.setSSLSocketFactory(ssf);

            // When this is null, no body is written and JavaScript receives no event at all.
            if (mRecordFilePath != null)
            {
                DataOutputStream dos = new DataOutputStream(
                        httpsURLConnection.getOutputStream());
                StringBuffer sb = new StringBuffer();
                sb.append(twoHyphens + boundary + end);
                sb.append("Content-Disposition: form-data; name=\"files\"; filename=\"" + mRecordFilePath + "\"" + end);
                sb.append("Content-Type: application/octet-stream" + end);
                sb.append(end);// 这里需要再加上一个回车

                // The body is laid out as "--letv", the part headers, a blank line, the file
                // bytes, CRLF and then "--letv--". The boundary must match the one declared in
                // Content-Type.
                dos.write(sb.toString().getBytes());
                InputStream inputStream = new FileInputStream(mRecordFilePath);
                try {
                    // The file is copied in chunks of up to 1 MiB, so memory use stays fixed
                    // whatever the recording's size.
                    byte[] buffer = new byte[1024*1024];// 每次读1M
                    int len = 0;
                    while ((len = inputStream.read(buffer)) != -1) {
                        dos.write(buffer, 0, len);
                    }
                } finally {
                    inputStream.close();
                }
                dos.write(end.getBytes());
                dos.write((twoHyphens + boundary + twoHyphens + end).getBytes());
                dos.flush();

                // 得到响应码
                int code = httpsURLConnection.getResponseCode();
                // Only 200 counts as success, and each response line is emitted as its own event.
                // A 200 with an empty body emits nothing, while any other code or an exception
                // emits one event with an empty string.
                if (code == HttpURLConnection.HTTP_OK) {
                    // 返回数据
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream(), "utf-8"));
                    String line = bufferedReader.readLine();
                    while(line != null)
                    {
                        // escape the response so it stays inside the single-quoted JS string
                        String escaped = line.replace("\\", "\\\\").replace("'", "\\'");
                        AppActivity.doJsFunction("zz.event.emit('onEventUploadAudioToServer', '" + escaped + "')");
                        line = bufferedReader.readLine();
                    }
                    bufferedReader.close();
                }
                else {
                    AppActivity.doJsFunction("zz.event.emit(\"onEventUploadAudioToServer\", \"\")");
                }
            }
        }catch(Exception e)
        {
            AppActivity.doJsFunction("zz.event.emit(\"onEventUploadAudioToServer\", \"\")");
        }
    }


    public static void uploadFile(String url,String path)
    {
        // The caller's path is converted by QpUtils before it is pushed with FilePull.
        String filePath = QpUtils.getPngPathNameFromFile(path);

        IFilePullListener listener = new IFilePullListener() {
            @Override
            public void onDownloadResult(int code, String path) {
                // The result code is ignored, so uploadFileSuccess fires on every callback and
                // carries the path the callback reports.
                AppActivity.doJsFunction("cc.vv.Tools.triggerEvent(\"uploadFileSuccess\", \"" + path + "\")");
            }
        };

        new FilePull().push(ctx, url, filePath, listener);
    }




}
