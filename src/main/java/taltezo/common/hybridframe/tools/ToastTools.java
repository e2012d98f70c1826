/*
 * Shows a toast with a custom layout and the given text near the bottom of the screen. A toast
 * this class showed earlier is cancelled first, so a new message replaces the old one rather than
 * waiting behind it. context must be an Activity, because its layout inflater is taken by casting.
 */
package taltezo.common.hybridframe.tools;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import tw.org.taitra.miceiti.R;

public class ToastTools {
    private static Toast toastStart;

    public static void showToast(Context context, String msg, int showTime) {
        LayoutInflater inflater = ((Activity)(context)).getLayoutInflater();
        View view = inflater.inflate(R.layout.toast, null);
        TextView txtMsg = (TextView) view.findViewById(com.zhihu.matisse.R.id.message);
        txtMsg.setText(msg);

        if (toastStart != null) {
            toastStart.cancel();
        }

        toastStart = new Toast(context); // 创建新的Toast实例
        // Placed 150 pixels above the bottom edge, centred horizontally.
        toastStart.setGravity(Gravity.BOTTOM, 0, 150); // 设置Toast显示位置
        // showTime should be Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
        toastStart.setDuration(showTime); // 设置显示时长
        toastStart.setView(view); // 设置要显示的内容
        toastStart.show(); // 显示Toast
    }
}
