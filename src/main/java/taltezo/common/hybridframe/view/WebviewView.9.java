package taltezo.common.hybridframe.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import taltezo.common.hybridframe.activity.MainActivity;
import taltezo.common.hybridframe.tools.DeviceUuidFactory;
import java.util.List;

public class WebviewView {

    public WebviewView wvv = null;

    private MainActivity mainActivity;

    private class MyJavaScript {
        private Context context;

        // 获取当前设备序列号
        @JavascriptInterface
        public void getSerial(final String callback) {
            Log.d("getSerial","getSerial");
            //请求读取设备id权限
            mainActivity.requestPermission(103);
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    // wailt permission
                    if(mainActivity.isPermission_READ_PHONE_STATE){

                        // 获取序列号
                        DeviceUuidFactory factory = new DeviceUuidFactory(mainActivity);
                        Log.d("Serial",factory.getSerial());

                        callBackToHTMLByString(callback,factory.getSerial());
                    }else {
                        myHandler.postDelayed(this,1000);
                    }
                }
            });
        }

        private void openURLSchemeForCheckInstall(String openScheme,String appDownloadURL,String packageName){
            boolean isGet = false;
            // force check install
            if(null!=packageName&&!packageName.isEmpty()){
                PackageManager pm = context.getPackageManager();
                List<PackageInfo> pinfoList = pm.getInstalledPackages(0);

                if (!pinfoList.isEmpty()) {
                    for(int i=0;i<pinfoList.size();i++){
                        Log.d("app",pinfoList.get(i).packageName);
                        if(packageName.equals(pinfoList.get(i).packageName)){
                            Log.d("app","isGet");
                            isGet = true;
                            break;
                        }
                    }
                }
            }

            if(isGet){
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(openScheme));
                    intent.setPackage(packageName);
                    mainActivity.startActivity(intent);
                } catch (Exception e) {
                    Log.e("exception",e.getMessage());
                    toBrowser(appDownloadURL);
                    // could not open url scheme.
                }
            }else{
                toBrowser(appDownloadURL);
            }
        }

        private void openGoingNetImageFunction(String opentype,boolean imageRotateable,boolean imageSignable,int imageMaxSidePixel, boolean imageSaveOrigianl,boolean imageSaveCopy,String listenCameraCallbackName){
            mainActivity.functionName = "openGoingNetImageFunction";

            mainActivity.imageRotateable = imageRotateable;
            mainActivity.imageSignable = imageSignable;
            mainActivity.imageMaxSidePixel = imageMaxSidePixel;
            mainActivity.imageSaveOrigianl = imageSaveOrigianl;
            mainActivity.imageSaveCopy = imageSaveCopy;

            mainActivity.listenCamearWVV = wvv;
            mainActivity.listenCameraCallbackName = listenCameraCallbackName;
            if(opentype.equals("camera")){
                openCameraWithCallback(listenCameraCallbackName);
            }else if(opentype.equals("gallery")){
                openGalleryWithCallback(listenCameraCallbackName);
            }else{
                toast("opentype is not support!",1);
            }
        }

        private void openGoingRepairImageFunction(String opentype,boolean imageRotateable,boolean imageSignable,String imageSignMessage,int imageMaxSidePixel, boolean imageSaveOrigianl,boolean imageSaveCopy,String listenCameraCallbackName){
            mainActivity.functionName = "openGoingRepairImageFunction";

            mainActivity.imageRotateable = imageRotateable;
            mainActivity.imageSignable = imageSignable;
            mainActivity.imageSignMessage = imageSignMessage;
            mainActivity.imageMaxSidePixel = imageMaxSidePixel;
            mainActivity.imageSaveOrigianl = imageSaveOrigianl;
            mainActivity.imageSaveCopy = imageSaveCopy;

            mainActivity.listenCamearWVV = wvv;
            mainActivity.listenCameraCallbackName = listenCameraCallbackName;
            if(opentype.equals("camera")){
                openCameraWithCallback(listenCameraCallbackName);
            }else if(opentype.equals("gallery")){
                openGalleryWithCallback(listenCameraCallbackName);
            }else{
                toast("opentype is not support!",1);
            }
        }
    }
}
