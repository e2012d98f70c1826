/*
 * Entry point for deep links, alarms and push notifications. It turns the incoming intent into a
 * Bundle of extras and forwards it to MainActivity if one is registered in ActivitySet, or to
 * LauncherActivity otherwise, then finishes. The deep-link step also saves the link minus its
 * scheme in DataConfig. The three sources are checked in order: URI data, then an alarm "from"
 * extra, then a push_service extra. A later match replaces the Bundle built by an earlier one.
 */
package tw.pelnovia.taltezo.hybridframe;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import taltezo.common.hybridframe.activity.ActivitySet;
import taltezo.common.hybridframe.activity.LauncherActivity;
import taltezo.common.hybridframe.activity.MainActivity;
import taltezo.common.hybridframe.data.DataConfig;
import taltezo.common.hybridframe.receiver.AlarmReceiver;
import taltezo.common.hybridframe.tools.StringTools;

import java.util.HashMap;
import java.util.Map;

public class Start extends Activity {

     private static String TAG = "Start";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_launcher);
        Log.d (TAG, "onCreate");

        //App_code為空時關閉殘留的MainActivity
        try {
            if (DataConfig.getInstance().getApp_code() == null) {
                MainActivity main = (MainActivity) ActivitySet.get(MainActivity.class.getName());
                if (main != null) {
                    main.finish();
                }
            }
        }catch(Exception e){
            Log.e("exception:",e.toString());
        }

        Bundle data = null;


        if( getIntent ().getData() !=null ){
            Uri uri = getIntent ().getData();
            if(uri!=null){
                String url = uri.toString();
                // the password in the query is masked in every log line
                Log.e(TAG,  "url: " + url.replaceAll("password=[^&#]*", "password=***"));

                String scheme = uri.getScheme();
                Log.e(TAG, "scheme: "+ scheme);

                String host = uri.getHost();
                Log.e(TAG, "host: " + host);

                int port = uri.getPort();
                Log.e(TAG, "port: " + port);


                String path = uri.getPath();
                Log.e(TAG, "path: " + path);

                // The returned segment list is not kept.
                uri.getPathSegments();

                String query = uri.getQuery();//就是key=value
                Log.e(TAG, "query: " + (query != null ? query.replaceAll("password=[^&#]*", "password=***") : null));

                String userid = uri.getQueryParameter("userid");
                Log.e(TAG, "userid: " + userid);

                String password = uri.getQueryParameter("password");
                Log.e(TAG, "password: " + (password != null ? "***" : null));

                String web_id = uri.getQueryParameter("web_id");
                String web_title = uri.getQueryParameter("web_title");
                String web_content = uri.getQueryParameter("web_content");
                data=new Bundle ();
                data.putString ("from", "notification");
                data.putString ("web_id", web_id);
                data.putString ("web_title", web_title);
                data.putString ("web_content", web_content);
                // The unmasked query string is passed on to the next activity.
                data.putString ("query", query);

                url=url.replace(scheme+"://","");
                if(url.length()>0){
                    DataConfig.getInstance().setScheme_parameter(url);
                }else{
                    DataConfig.getInstance().setScheme_parameter(null);
                }
            }
        }

        String msg = "";
        if ( getIntent ().getExtras() != null) {
            for (String key: getIntent ().getExtras().keySet()) {
                msg += "键：" + key + "-值：" + getIntent ().getExtras().get(key)+"\n";
            }

            Log.d("推播",msg);

            // replaceNullToEmpty lets a missing "from" compare as "" instead of throwing. Alarm
            // data is recognised by "from" holding AlarmReceiver's class name.
            if (StringTools.replaceNullToEmpty((String) getIntent ().getExtras ().get ("from")).equals(AlarmReceiver.class.getName())) {

                String from = (String) getIntent ().getExtras ().get ("from");
                String alarm_title = (String) getIntent ().getExtras ().get ("alarm_title");
                String channel_name = (String) getIntent ().getExtras ().get ("channel_name");
                String channel_content = (String) getIntent ().getExtras ().get ("channel_content");
                String alarm_id = (String) getIntent ().getExtras ().get ("alarm_id");
                // Unboxing requires the alarm intent to carry "requestCode" as an Integer.
                int requestCode = (Integer) getIntent ().getExtras ().get ("requestCode");

                data=new Bundle ();
                data.putString ("from", from);
                data.putString ("alarm_title", alarm_title);
                data.putString ("channel_name", channel_name);
                data.putString ("channel_content", channel_content);
                data.putString ("alarm_id", alarm_id);
                data.putInt ("requestCode", requestCode);

            }

            // Runs after the alarm check, so a notification intent overwrites any Bundle built
            // above.
            if (StringTools.replaceNullToEmpty(getIntent ().getStringExtra ("push_service")).equals("notification")) {

                String web_id = (String) getIntent ().getExtras ().get ("web_id");
                String web_title = (String) getIntent ().getExtras ().get ("web_title");
                String web_content = (String) getIntent ().getExtras ().get ("web_content");
                boolean display_top_title = true;
                // Defaults to true when the extra is absent. When present, only "true" (any case)
                // gives true; "yes", for example, gives false.
                if (getIntent ().getStringExtra ("display_top_title") != null) {
                    display_top_title = Boolean.parseBoolean(getIntent ().getStringExtra ("display_top_title"));
                }

                Log.d (TAG, "display_top_title:"+display_top_title);

                data=new Bundle ();
                data.putString ("from", "notification");
                data.putString ("web_id", web_id);
                data.putString ("web_title", web_title);
                data.putString ("web_content", web_content);
                data.putBoolean("display_top_title",display_top_title);

                // Every extra, including push_service itself, is flattened to text. HashMap's
                // toString yields a form like "{web_id=5, push_service=notification}", and that
                // string is passed under "payload".
                Map<String, String> payload = new HashMap<String, String> ();

                if (getIntent ().getExtras() != null) {
                    for (String key: getIntent ().getExtras().keySet()) {
                        payload.put(key, getIntent ().getExtras().get(key).toString());
                    }
                }

                Log.d ("Payload", payload.toString());

                data.putString ("payload", payload.toString());
            }
        }


        //切換畫面
        Intent intent = new Intent();

        MainActivity main = (MainActivity) ActivitySet.get(MainActivity.class.getName());

        // Both branches attach the same Bundle and finish. Only the target activity differs.
        if (main != null) {
            intent.setClass(this, MainActivity.class);
            if (data != null ) intent.putExtras(data);
            startActivity(intent);
            finish();
        } else {
            intent.setClass (this, LauncherActivity.class);
            if (data != null ) intent.putExtras(data);
            startActivity(intent);
            finish();
        }



    }



}
