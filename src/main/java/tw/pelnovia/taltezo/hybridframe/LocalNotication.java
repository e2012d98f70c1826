/*
 * Bounces a notification tap to Start. The incoming extras are copied onto a new intent,
 * push_service is set after the copy so it overrides any extra of that name, and this activity
 * then finishes at once.
 */
package tw.pelnovia.taltezo.hybridframe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 點下推播通知時開啟的畫面：帶著通知的 extras 轉給 Start，並標記 push_service=notification，
 * 讓 Start 把 web_id、web_title、web_content 與 display_top_title 交給頁面。
 */
public class LocalNotication extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent start = new Intent(this, Start.class);
        if (getIntent().getExtras() != null) {
            start.putExtras(getIntent().getExtras());
        }
        start.putExtra("push_service", "notification");
        start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(start);
        finish();
    }
}
