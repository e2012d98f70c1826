/*
 * Lets the user switch a passcode lock on or off, with the stored passcode in DataConfig as the
 * only record of whether a lock exists. onCreate sets the checkbox from that passcode, and
 * displayForChecked shows the two password fields and the OK button only while it is checked. OK
 * saves the passcode once it passes checks. Unchecking while a passcode exists opens
 * LockInputActivity to verify it, and onActivityResult either clears the passcode or re-checks the
 * box.
 */
package taltezo.common.hybridframe.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import taltezo.common.hybridframe.data.DataConfig;
import taltezo.common.hybridframe.tools.StringTools;
import taltezo.common.hybridframe.tools.ToastTools;

import tw.org.taitra.miceiti.R;

public class LockSettingActivity extends BasicActivity {
    private LinearLayout ll_big_box, ll_small_box;
    private EditText et_password, et_password_confirm;
    private Button btn_ok, btn_cancel;
    private CheckBox chk_lock_on;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_setting);


        // Only one instance is kept: any earlier one registered under this class name is finished
        // before this one takes the entry, which onDestroy removes.
        LockSettingActivity activity = (LockSettingActivity) ActivitySet.get(LockSettingActivity.class.getName());
        if (activity != null) {
            activity.finish();
        }
        ActivitySet.add(LockSettingActivity.class.getName(), LockSettingActivity.this);

        matomoTrackScreen("onCreate:" + DataConfig.getInstance().getUserid(), "LockSettingActivity");

        initData();
        initView();

        // A null passcode counts as empty, so the box starts checked only when a non-empty
        // passcode is stored.
        if (StringTools.replaceNullToEmpty(DataConfig.getInstance().getPasslock()).length() > 0) {
            chk_lock_on.setChecked(true);
        } else {
            chk_lock_on.setChecked(false);
        }

        // This must run after initView, because it reads the checkbox and changes the views found
        // there.
        displayForChecked();
    }

    /**
     * Both branches clear the cancel button's margins; they differ in the background, since cancel
     * stands alone as the bottom button while OK is hidden.
     */
    private void displayForChecked() {
        if (chk_lock_on.isChecked()) {
            //開啟狀態
            et_password.setVisibility(View.VISIBLE);
            et_password_confirm.setVisibility(View.VISIBLE);

            btn_ok.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btn_cancel.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            btn_cancel.setBackgroundResource(R.drawable.alertdialog_cancel_button);
            btn_cancel.setLayoutParams(params);
        } else {
            //關閉狀態
            et_password.setVisibility(View.GONE);
            et_password_confirm.setVisibility(View.GONE);

            btn_ok.setVisibility(View.GONE);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btn_cancel.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            btn_cancel.setLayoutParams(params);

            btn_cancel.setBackgroundResource(R.drawable.alertdialog_bottom_button);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ActivitySet.remove(LockSettingActivity.class.getName());
    }

    private void initView() {
        ll_big_box = findViewById(R.id.ll_big_box);
        ll_small_box = findViewById(R.id.ll_small_box);

        btn_ok = findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(clickEvent());

        btn_cancel = findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(clickEvent());

        et_password = findViewById(R.id.et_password);
        et_password_confirm = findViewById(R.id.et_password_confirm);

        chk_lock_on = findViewById(R.id.chk_lock_on);
        chk_lock_on.setOnClickListener(clickEvent());

        // The keyboard action on the confirm field runs the same check as OK. Returning true,
        // which happens only for a too-short passcode, marks the action as handled.
        et_password_confirm.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                return onCLickOKEvent();
            }
        });
    }

    private View.OnClickListener clickEvent() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == btn_ok) {
                    if (onCLickOKEvent()) return;
                }
                if (v == btn_cancel) {
                    LockSettingActivity.this.finish();
                }

                if (v == chk_lock_on) {
                    // Verification is needed only when unchecking with a passcode stored. With no
                    // passcode, or when checking, the box just changes which views show. Nothing
                    // is saved until OK succeeds.
                    if (!chk_lock_on.isChecked() && StringTools.replaceNullToEmpty(DataConfig.getInstance().getPasslock()).length() > 0) {
                        //轉到鎖輸入畫面並取消鎖
                        Bundle bundle = new Bundle();
                        bundle.putString("type", "cancel_lock");
                        toActivityForResult(LockInputActivity.class, 1, bundle);
                    }
                    displayForChecked();
                }
            }
        };
    }

    /**
     * Returns true only when the first field has fewer than four characters. For example, "123"
     * gives a toast and true. "1234" with a matching confirm stores and persists the passcode,
     * then closes. "1234" against "1235" shows the mismatch toast and stays open; both of these
     * return false.
     */
    private boolean onCLickOKEvent() {
        if (et_password.getText().toString().length() < 4) {
            ToastTools.showToast(this, "密碼請輸入4 ~ 6碼數字。", Toast.LENGTH_SHORT);
            return true;
        }
        if (et_password.getText().toString().equals(et_password_confirm.getText().toString())) {
            ToastTools.showToast(this, "密碼設定完成。", Toast.LENGTH_SHORT);
            //儲存密碼資料
            DataConfig.getInstance().setPasslock(et_password.getText().toString());
            DataConfig.getInstance().savePasswordToSharePreference();
            finish();
        } else {
            ToastTools.showToast(this, "兩次輸入密碼不同，請確認。", Toast.LENGTH_SHORT);
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the cancel_lock check. RESULT_OK clears and persists an empty
        // passcode, so the box will start unchecked next time. RESULT_CANCELED keeps the lock, so
        // the box is re-checked and the fields reappear. Any other result leaves the box
        // unchecked.
        if (requestCode == 1) {
            if (resultCode == FragmentActivity.RESULT_OK) {
                DataConfig.getInstance().setPasslock("");
                DataConfig.getInstance().savePasswordToSharePreference();
                ToastTools.showToast(this, "已經取消密碼鎖", Toast.LENGTH_SHORT);
            }
            if (resultCode == FragmentActivity.RESULT_CANCELED) {
                chk_lock_on.setChecked(true);
                displayForChecked();
            }
        }
    }

    private void initData() {
    }
}
