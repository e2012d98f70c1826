/*
 * Builds a non-cancelable dialog from a custom layout with a title, an optional message, an input
 * field, a custom content area and up to three buttons. The constructor inflates the layout and
 * hides each optional part. Each setter fills one part and makes it visible, so the dialog shows
 * only what was set. show() picks button backgrounds and spacer visibility from which buttons are
 * visible, then displays the dialog. By default a button click closes the dialog, but passing a
 * listener to a button setter replaces that behaviour for that button.
 */
package taltezo.common.hybridframe.tools;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tw.org.taitra.miceiti.R;

public class AlertDialog {
    /**
     * Created in the constructor, so dismiss and show operate on it for the whole life of this
     * object.
     */
    android.app.AlertDialog dialog;
    private LinearLayout ll_layout;                             //root layout
    private EditText et_input;                                  //input message内容
    private TextView tv_message;                                //message内容
    private TextView tv_title;                                  //设置标题
    private LinearLayout ll_content;                                  //自定义内容布局
    private LinearLayout ll_input;                                  //输入框布局
    private Button btn_ok;                                      //ok button
    private Button btn_cancel;                                  //cancel button
    private Button btn_no;                                      //no button
    private ImageView imageView;
    private View view_space_1;
    private View view_space_2;

    public int click_num = 0;

    /**
     * The context must be an Activity, because initComponent casts it to get a layout inflater;
     * any other context throws ClassCastException.
     */
    public AlertDialog(Context mContext) {
        initComponent(mContext);
    }

    //show dialog
    public void show() {
        // Any exception from styling or showing is printed and not rethrown, so a failed show
        // leaves the dialog hidden without the caller knowing.
        if (dialog != null) {
            try {
                //根据button数量设计button背景
                if (btn_ok.getVisibility() == View.VISIBLE)
                    btn_ok.setBackgroundResource(R.drawable.alertdialog_bottom_button);

                // Example: with OK and Cancel visible and No hidden, OK gets the ok drawable,
                // Cancel gets the cancel drawable, and only the first spacer appears; with all
                // three visible both spacers appear.
                if (btn_cancel.getVisibility() == View.VISIBLE) {
                    btn_ok.setBackgroundResource(R.drawable.alertdialog_ok_button);
                    btn_cancel.setBackgroundResource(R.drawable.alertdialog_cancel_button);

                    //显示两个按钮中的空白
                    view_space_1.setVisibility(View.VISIBLE);
                    // In this case No keeps its current background; only the spacer before it is
                    // shown.
                    if (btn_no.getVisibility() == View.VISIBLE)
                        view_space_2.setVisibility(View.VISIBLE);
                } else {
                    // With Cancel hidden, No takes the cancel drawable, and the second spacer
                    // separates it from OK.
                    if (btn_no.getVisibility() == View.VISIBLE) {
                        btn_no.setBackgroundResource(R.drawable.alertdialog_cancel_button);
                        //显示两个按钮中的空白
                        view_space_2.setVisibility(View.VISIBLE);
                    }
                }

                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //dismiss dialog
    public void dismiss() {
        // Closes the dialog but keeps the instance and its content, so a later show displays it
        // again.
        dialog.dismiss();
    }

    //初始化界面
    private void initComponent(final Context mContext) {
        //初始化Dialog
        LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
        View customView = inflater.inflate(R.layout.alertdialog, null);

        dialog = new android.app.AlertDialog.Builder(mContext).setView(customView).create();
        // The back key and outside touches cannot close it, so only the buttons or dismiss() close
        // it.
        dialog.setCancelable(false);

        //初始化组件
        btn_ok = customView.findViewById(R.id.btn_ok);//确定
        btn_cancel = customView.findViewById(R.id.btn_cancel);
        btn_no = customView.findViewById(R.id.btn_no);

        ll_layout = customView.findViewById(R.id.ll_layout);//根布局
        et_input = customView.findViewById(R.id.et_input);//输入内容
        tv_message = customView.findViewById(R.id.tv_message);//提示信息
        tv_title = customView.findViewById(R.id.tv_title);//设置标题
        ll_content = customView.findViewById(R.id.ll_content);//设置布局
        ll_input = customView.findViewById(R.id.ll_input);//设置输入框布局

        view_space_1 = customView.findViewById(R.id.view_space_1);
        view_space_2 = customView.findViewById(R.id.view_space_2);

        //初始化内容
        tv_title.setText(""); //title
        tv_message.setText("");  //message
        et_input.setText("");//输入内容
        et_input.setHint("");//输入提示

        //初始化OnClickListener
        btn_ok.setOnClickListener(onClickListener);
        // onClickListener is a field initializer, which Java runs before the constructor body, so
        // it is already set when these calls attach it.
        btn_cancel.setOnClickListener(onClickListener);
        btn_no.setOnClickListener(onClickListener);

        //隐藏控件
        tv_message.setVisibility(View.GONE);//提示
        // btn_ok is not hidden here, so its visibility comes from the layout; the other parts stay
        // hidden until their setters run.
        et_input.setVisibility(View.GONE);//输入框
        btn_cancel.setVisibility(View.GONE);
        btn_no.setVisibility(View.GONE);
        ll_content.setVisibility(View.GONE);
        ll_input.setVisibility(View.GONE);
    }

    /**
     * ll_layout holds one background at a time, so whichever of these two methods runs last wins.
     */
    public void setBackgroundColor(int color) {
        ll_layout.setBackgroundColor(color);
    }

    public void setBackgroundResource(int resId) {
        ll_layout.setBackgroundResource(resId);
    }

    //设置标题
    public void setTitle(String title_message) {
        tv_title.setText(title_message);
    }

    /**
     * A null color leaves the current color unchanged.
     */
    public void setTitleColor(Integer color) {
        if (null != color) {
            tv_title.setTextColor(color);
        }
    }

    /**
     * Each null argument leaves that property as it was; when both background arguments are given,
     * the resource is applied last and replaces the color.
     */
    public void setTitle(String title_message, Integer title_size, Integer title_color, Integer title_background_color, Integer title_background_resId) {
        setTitle(title_message);
        if (null != title_size) {
            // Sizes are in scaled pixels, the unit TextView.setTextSize(float) uses.
            tv_title.setTextSize(title_size);
        }
        if (null != title_color) {
            tv_title.setTextColor(title_color);
        }
        if (null != title_background_color) {
            tv_title.setBackgroundColor(title_background_color);
        }
        if (null != title_background_resId) {
            tv_title.setBackgroundResource(title_background_resId);
        }
    }

    //设置message内容
    public void setMessage(String message) {
        // Setting the text also reveals the message view hidden in initComponent.
        tv_message.setText(message);
        tv_message.setVisibility(View.VISIBLE);
    }

    public void setMessageColor(Integer message_color) {
        if (null != message_color) {
            tv_message.setTextColor(message_color);
        }
    }

    public void setMessage(String message, Integer message_size, Integer message_color, Integer message_background_color, Integer message_background_resId) {
        setMessage(message);
        if (null != message_size) {
            tv_message.setTextSize(message_size);
        }
        if (null != message_color) {
            tv_message.setTextColor(message_color);
        }
        if (null != message_background_color) {
            tv_message.setBackgroundColor(message_background_color);
        }
        if (null != message_background_resId) {
            tv_message.setBackgroundResource(message_background_resId);
        }
    }

    //设置输入框
    public void setInputText(String hintString, String message) {
        // Both the field and its wrapper layout must be made visible, since initComponent hid
        // both.
        et_input.setHint(hintString);
        et_input.setText(message);
        et_input.setVisibility(View.VISIBLE);
        ll_input.setVisibility(View.VISIBLE);
    }

    //获取输入框
    public EditText getInput() {
        // Returns the live field, so callers can attach listeners or change it directly.
        return et_input;
    }

    /**
     * Unlike the title and message variants, these primitive arguments are always applied: the
     * colors are color ints and the size is in scaled pixels.
     */
    public void setInputText(String hintString, int hintColor, String message, int message_size, int input_color) {
        setInputText(hintString, message);
        et_input.setHintTextColor(hintColor);
        et_input.setTextSize(message_size);
        et_input.setTextColor(input_color);
    }

    //设置button
    public void setNeutralButton(String CancelMessage) {
        // Keeps the shared listener, so a click on this button closes the dialog.
        btn_cancel.setVisibility(View.VISIBLE);
        btn_cancel.setText(CancelMessage);
    }

    public void setNeutralButton(String CancelMessage, View.OnClickListener listener) {
        btn_cancel.setVisibility(View.VISIBLE);
        btn_cancel.setText(CancelMessage);
        // Replaces the shared listener, so the dialog stays open on click unless this listener
        // calls dismiss().
        btn_cancel.setOnClickListener(listener);
    }

    /**
     * The resource is applied after the color, so it is the background that remains, until show()
     * replaces it with the cancel drawable.
     */
    public void setNeutralButton(String CancelMessage, View.OnClickListener listener, int message_size, int message_color, int message_background_color, int message_background_resId) {
        setNeutralButton(CancelMessage, listener);
        btn_cancel.setTextSize(message_size);
        btn_cancel.setTextColor(message_color);
        btn_cancel.setBackgroundColor(message_background_color);
        btn_cancel.setBackgroundResource(message_background_resId);
    }

    //设置button
    public void setNegativeButton(String NoMessage) {
        btn_no.setVisibility(View.VISIBLE);
        btn_no.setText(NoMessage);
    }

    public void setNegativeButton(String NoMessage, View.OnClickListener listener) {
        btn_no.setVisibility(View.VISIBLE);
        btn_no.setText(NoMessage);
        btn_no.setOnClickListener(listener);
    }

    /**
     * show() replaces this background only when Cancel is hidden; with Cancel visible, the styling
     * given here stays.
     */
    public void setNegativeButton(String NoMessage, View.OnClickListener listener, int message_size, int message_color, int message_background_color, int message_background_resId) {
        setNegativeButton(NoMessage, listener);
        btn_no.setTextSize(message_size);
        btn_no.setTextColor(message_color);
        btn_no.setBackgroundColor(message_background_color);
        btn_no.setBackgroundResource(message_background_resId);
    }

    //设置button
    public void setPositiveButton(String OkMessage) {
        btn_ok.setVisibility(View.VISIBLE);
        btn_ok.setText(OkMessage);
    }

    public void setPositiveButton(String OkMessage, View.OnClickListener listener) {
        btn_ok.setVisibility(View.VISIBLE);
        btn_ok.setText(OkMessage);
        btn_ok.setOnClickListener(listener);
    }

    /**
     * show() resets OK's background whenever OK is visible, as it is after this call, so the
     * resource given here does not last.
     */
    public void setPositiveButton(String OkMessage, View.OnClickListener listener, int message_size, int message_color, int message_background_color, int message_background_resId) {
        setPositiveButton(OkMessage, listener);
        btn_ok.setTextSize(message_size);
        btn_ok.setTextColor(message_color);
        btn_ok.setBackgroundColor(message_background_color);
        btn_ok.setBackgroundResource(message_background_resId);
    }

    //获取输入文字
    public String getInputText() {
        // Works even while the field is hidden, returning the empty text set in initComponent
        // unless something changed it.
        return et_input.getText().toString();
    }

    //设置自定义内容布局
    public void setView(View view) {
        // Each call appends another child instead of replacing one; a view that already has a
        // parent makes addView throw IllegalStateException.
        ll_content.addView(view);
        ll_content.setVisibility(View.VISIBLE);
    }

    //按钮响应事件
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == imageView) {
                click_num += 1;
                return;
            }

            // Clicks on any button still using this listener close the dialog.
            dialog.dismiss();
        }
    };
}
