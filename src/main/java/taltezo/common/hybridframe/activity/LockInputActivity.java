/*
 * Asks for the app passcode and compares it with the passlock stored in DataConfig. A match
 * finishes the screen, and a wrong code shows a toast. The type extra sets the outcome:
 * cancel_lock and start_lock return RESULT_OK on a match, and start_lock also holds back the back
 * key so the screen can't be dismissed without the code. Cancel returns RESULT_CANCELED, and only
 * one instance stays registered in ActivitySet.
 */
package taltezo.common.hybridframe.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import taltezo.common.hybridframe.data.DataConfig;
import taltezo.common.hybridframe.tools.ToastTools;

import tw.org.taitra.miceiti.R;

public class LockInputActivity extends BasicActivity {
    private EditText et_password;
    private Button btn_ok,btn_cancel;
    /**
     * Stays empty unless the intent has extras, in which case it takes the type extra.
     */
    private String type="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_input);
        LockInputActivity activity = (LockInputActivity) ActivitySet.get(LockInputActivity.class.getName());
        if (null != activity) {
            activity.finish();
        }
        ActivitySet.add(LockInputActivity.class.getName(), this);
        matomoTrackScreen("onCreate:" + DataConfig.getInstance().getUserid(),"LockInputActivity");
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            type = bundle.getString("type");
            Log.d("TYPE",type);
        }
        initData();
        initView();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivitySet.remove(LockInputActivity.class.getName());
    }

    private void initData() {
    }

    private void initView() {
        btn_ok = this.findViewById(R.id.btn_ok);
        btn_cancel = this.findViewById(R.id.btn_cancel);
        btn_ok.setOnClickListener(this.clickEvent());
        btn_cancel.setOnClickListener(this.clickEvent());
        et_password = this.findViewById(R.id.et_password);
        // Any editor action, such as the keyboard's done key, runs the same check as OK; returning
        // true consumes the action only after a match.
        et_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return onCLickOKEvent();
            }
        });
    }

    private View.OnClickListener clickEvent() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                if (v == btn_ok) {
                    if(onCLickOKEvent()){
                        return;
                    }
                }
                if(v == btn_cancel){
                    Intent intent = new Intent();
                    setResult(RESULT_CANCELED,intent);
                    finish();
                }
            }
        };
    }

    /**
     * Returns true after a match and finish(), false after a wrong code. For types other than
     * cancel_lock and start_lock, a match finishes without setting a result, so the caller gets
     * the default RESULT_CANCELED.
     */
    private boolean onCLickOKEvent(){
        if (et_password.getText().toString().equals(DataConfig.getInstance().getPasslock())) {
            if(type.equals("cancel_lock")||type.equals("start_lock")){
                Intent intent = new Intent();
                setResult(RESULT_OK,intent);
            }
            finish();
        } else {
            ToastTools.showToast(LockInputActivity.this,"輸入密碼錯誤",Toast.LENGTH_SHORT);
            return false;
        }
        return true;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("onKeyDown",""+keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // For start_lock, returning false skips super.onKeyDown, where the default back
                // handling starts, so back doesn't close the lock screen.
                if(type.equals("start_lock")){
                    return false;
                }
                break;
            case KeyEvent.KEYCODE_HOME:
                finish();
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
