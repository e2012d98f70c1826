/*
 * Acts as a pass-through screen for content shared from other apps. It shows the launcher layout,
 * saves an ACTION_SEND intent that carries a MIME type into the DataConfig singleton, and then
 * picks where to go. If a MainActivity is already registered in ActivitySet, it forwards there. If
 * not, it forwards to LauncherActivity and first saves the shared stream's file path in
 * DataConfig. It then finishes itself.
 */
package tw.pelnovia.taltezo.hybridframe;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import taltezo.common.hybridframe.activity.ActivitySet;
import taltezo.common.hybridframe.activity.LauncherActivity;
import taltezo.common.hybridframe.activity.MainActivity;
import taltezo.common.hybridframe.data.DataConfig;
import taltezo.common.hybridframe.tools.FileTools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Share extends Activity {
    private static String TAG = "Share";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_launcher);
        Log.d (TAG, "onCreate");


        Intent intent = getIntent ();
        final String action = intent.getAction();

        Log.d (TAG, "action:"+action);

        String type = intent.getType();

        Log.d (TAG, "type:"+type);

        // Only a single-item ACTION_SEND that has a MIME type is kept; ACTION_SEND_MULTIPLE or an
        // untyped send leaves the stored share intent unchanged.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            DataConfig.getInstance ().setShareIntent (intent);
        }

        //切換畫面
        Intent gtActivity = new Intent();

        // Whether the app is already running is decided only by finding MainActivity in
        // ActivitySet under its class name.
        MainActivity main = (MainActivity) ActivitySet.get(MainActivity.class.getName());

        if (main != null) {
            gtActivity.setClass (this, MainActivity.class);

        } else {
            gtActivity.setClass (this, LauncherActivity.class);

            Uri data = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            Log.d (TAG, "uri:"+data);
            File picFile = FileTools.uriToFile (this, data);

            Log.d (TAG, "file:"+picFile.getAbsolutePath ());

            // The path reaches DataConfig only when the resolved file exists on disk.
            if (picFile.exists()) {
                DataConfig.getInstance ().setShareFilePath (picFile.getAbsolutePath ());
            }
        }

        startActivity(gtActivity);

        finish();

    }


    /**
     * Builds a new Bundle with keys "share" and "title" rather than filling the bundle passed in.
     */
    private Bundle dealTextMessage (Intent intent, Bundle bundle) {

        //接收到的是文件text Ex:http://www.google.com
        String share = intent.getStringExtra(Intent.EXTRA_TEXT);
        //接收到的是圖片title
        String title = intent.getStringExtra(Intent.EXTRA_TITLE);

        Bundle bdl = new Bundle ();
        bdl.putString ("share", share);
        bdl.putString ("title", title);
        Log.d (TAG, "share:"+share+", title:"+title);

        return bdl;
    }

    private Bundle dealPicStream (Intent intent, Bundle bundle) {

        Uri data = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        Log.d (TAG, "uri:"+data);

        Bundle bdl = new Bundle ();
        bdl.putParcelable ("uri", data);

        return bdl;
    }

    /**
     * Copies every stream Uri into a list and stores it under "uris" in a new Bundle.
     */
    private Bundle dealMultiplePicStream (Intent intent, Bundle bundle) {

        ArrayList<Uri> files = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);


        Bundle bdl = new Bundle ();

        List<Uri> is = new ArrayList<> ();

        for (Uri uri: files) {
            Log.d (TAG, "uri:"+uri);
            is.add (uri);
        }

        bdl.putParcelableArrayList ("uris", (ArrayList<? extends Parcelable>) is);

        return bdl;

    }


}
