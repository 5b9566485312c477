/*
 * Bridges a WebView page to native features: the page calls postMessage with a JSON string naming
 * a method and a taskId, and reflection routes the call to a public method of this object with
 * that name. Methods that start another screen store the taskId in the hosting Activity's intent
 * before calling startActivityForResult. Attachments also store their request details there.
 * Unknown method names, parse errors and any exception thrown by the target are reported by
 * calling the page's onError function with the taskId.
 */
package com.mitetia.mobile.gsds.javascript;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.mitetia.mobile.gsds.application.SysApplication;
import com.mitetia.mobile.gsds.barcode.CaptureActivity;
import com.mitetia.mobile.gsds.constants.Constant;
import com.mitetia.mobile.gsds.recorder.RecorderActivity;
import com.mitetia.mobile.gsds.util.SystemDateFormat;
import com.mitetia.mobile.gsds.vo.NsrVo;
import com.mitetia.mobile.gsds.vo.UserDetails;
import com.mitetia.mobile.gsds.vo.ZrrVo;
import com.mitetia.mobile.gsds.voicerecognition.VoiceRecognitionActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class JavaScriptObject {
    private Context context;
    private Handler handler;
    private WebView webView;
    /**
     * Holds the taskId of the latest postMessage call. Each call overwrites it, and the launching
     * methods read it, so it only reflects the most recent request.
     */
    private Integer taskId = 0;

    public JavaScriptObject(Context c, Handler h, WebView w) {
        context = c;
        handler = h;
        webView = w;
    }

    /**
     * WebView invokes this on its own JavaScript thread, not the UI thread, which is why the error
     * callbacks are sent through webView.post.
     */
    @JavascriptInterface
    public void postMessage(String paramsStr) {
        try {
            Map<String,Object> params = new ObjectMapper().readValue(paramsStr,Map.class);
            final String methodName = (String) params.get("method");
            taskId = (Integer) params.get("taskId");

            Method method = null;

            // getMethods returns every public method, inherited ones included, and the loop keeps
            // the first name match. Overloads are not told apart.
            Method[] methods = getClass().getMethods();

            for(int i=0;i<methods.length;i++) {
                Method tempMethod = methods[i];

                if(tempMethod.getName().equals(methodName)) {
                    method = tempMethod;
                    break;
                }
            }

            if(method != null) {
                // Parameterless targets get no arguments. Any other target receives the whole raw
                // JSON and re-parses it itself. For example,
                // {"method":"downloadFile","taskId":3,"url":"..."} hands downloadFile the full
                // string, and it reads "url".
                if(method.getParameterTypes().length == 0) {
                    method.invoke(this);
                } else {
                    method.invoke(this,paramsStr);
                }
            } else {
                final String id = String.valueOf(taskId); // 本次调用的taskId，不受之后调用影响
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:onError("+id+", {msg : '接口不存在!'})");
                    }
                });
            }
        } catch (Exception e) {
            final String id = String.valueOf(taskId);
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:onError("+id+", {msg : '调用接口出错!'})");
                }
            });
        }
    }

    /**
     * 不需要返回数据
     */
    public void back() {
        SysApplication.getInstance().back();
    }

    /**
     * 获取附件
     * @param paramsStr
     * @throws Exception
     */
    public void attachment(String paramsStr) throws Exception {

        Map<String,Object> params = new ObjectMapper().readValue(paramsStr,Map.class);

        // "type" must be a JSON integer. A missing value fails on unboxing, and a string value
        // fails the cast. Either failure is reported through postMessage's catch.
        int type = (Integer) params.get("type");

        // The bundle is merged into the hosting Activity's own intent, not the launched one. All
        // four branches use the same request code, so only the stored type records which branch
        // ran.
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putInt("taskId", taskId);
        bundle.putString("params",paramsStr);


        if (type == 1) { // 相册
            Intent i = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            ((Activity) context).getIntent().putExtras(bundle);
            ((Activity) context).startActivityForResult(i, Constant.REQUEST_CODE_FOR_ATTACHMENT);
        } else if (type == 2) { // 摄像头
            // The camera app writes the photo to the EXTRA_OUTPUT file instead of returning it, so
            // the file's name and path are kept in the bundle.
            File pictureFileDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

            if (!pictureFileDir.exists()) {
                pictureFileDir.mkdirs();
            }

            String fileName = SystemDateFormat.systemDateFormat() + ".jpg";
            String fileStr = pictureFileDir.getAbsolutePath() + File.separator
                    + fileName;
            bundle.putString("fileName", fileName);
            bundle.putString("filePath", fileStr);
            Intent i = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            Uri uri = Uri.fromFile(new File(fileStr));
            i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            ((Activity) context).getIntent().putExtras(bundle);
            ((Activity) context)
                    .startActivityForResult(i, Constant.REQUEST_CODE_FOR_ATTACHMENT);
        } else if(type == 3) { // 语音
            Intent i = new Intent(context, RecorderActivity.class);
            ((Activity) context).getIntent().putExtras(bundle);
            ((Activity) context).startActivityForResult(i, Constant.REQUEST_CODE_FOR_ATTACHMENT);
        } else if(type == 4) { // 文件
            // Any openable file type is accepted. A type outside 1 to 4 launches nothing and sends
            // no callback to the page.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");// 设置类型
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            ((Activity) context).getIntent().putExtras(bundle);
            try {
                ((Activity) context).startActivityForResult(
                        Intent.createChooser(intent, "选择文件上传"),
                        Constant.REQUEST_CODE_FOR_ATTACHMENT);
            } catch (ActivityNotFoundException ex) {
                // If no app can handle the chooser, only this toast appears, and the page receives
                // neither a result nor onError.
                Toast.makeText(context, "请先安装有效的文件管理器!",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 语音识别
     * @throws Exception
     */
    public void voiceRecognition() throws Exception {
        // Voice recognition and QR scanning store just the taskId and read no other parameters.
        Intent i = new Intent(context, VoiceRecognitionActivity.class);
        ((Activity) context).getIntent().putExtra("taskId", taskId);
        ((Activity) context).startActivityForResult(i,
                Constant.REQUEST_CODE_FOR_VOICE_RECOGNITION);
    }

    /**
     * 扫描二维码
     * @throws Exception
     */
    public void scanQRCode() throws Exception {
        Intent i = new Intent(context, CaptureActivity.class);
        ((Activity) context).getIntent().putExtra("taskId", taskId);
        ((Activity) context).startActivityForResult(i,
                Constant.REQUEST_CODE_FOR_SCANQRCODE);
    }

    /**
     * 根据页面(JS)传入的值设置纳税人信息<br>
     *     {"nsrsbh": "", "nsrmc": ""}
     * @throws Exception
     */
    public void setNsrVo(String paramsStr) throws Exception {
        Map<String,Object> params = new ObjectMapper().readValue(paramsStr,Map.class);

        // A missing "nsrsbh" key clears the shared static value. A key that is present but null
        // still builds an object, and a missing "nsrmc" leaves the name null.
        if(!params.containsKey("nsrsbh")) {
            UserDetails.nsrVo = null;
        } else {
            NsrVo nsrVo = new NsrVo();
            nsrVo.setNsrsbh((String) params.get("nsrsbh"));
            nsrVo.setNsrmc((String) params.get("nsrmc"));

            UserDetails.nsrVo = nsrVo;
        }
    }

    /**
     * 根据页面(JS)传入的值设置自然人信息<br>
     *     {"nsrsbh": "", "nsrmc": ""}
     * @throws Exception
     */
    public void setZrrVo(String paramsStr) throws Exception {
        Map<String,Object> params = new ObjectMapper().readValue(paramsStr,Map.class);

        // Follows the same rules as setNsrVo but writes UserDetails.zrrVo.
        if(!params.containsKey("nsrsbh")) {
            UserDetails.zrrVo = null;
        } else {
            ZrrVo zrrVo = new ZrrVo();
            zrrVo.setNsrsbh((String) params.get("nsrsbh"));
            zrrVo.setNsrmc((String) params.get("nsrmc"));

            UserDetails.zrrVo = zrrVo;
        }
    }

    /**
     * 相册
     */
    public void pickPhoto() {
        // Uses request code 1 and stores no taskId, unlike attachment type 1.
        Intent picture = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ((Activity) context).startActivityForResult(picture,
                1);
    }

    /**
     * 下载文件
     * @param paramsStr
     * @throws Exception
     */
    public void downloadFile(String paramsStr) throws Exception {
        Map<String,Object> params = new ObjectMapper().readValue(paramsStr,Map.class);

        String url = (String) params.get("url");

        // A missing "url" makes Uri.parse throw. A URI that no app can handle throws
        // ActivityNotFoundException. postMessage turns both into an onError callback.
        Uri uri = Uri.parse(url);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(it);
    }
}
