/*
 * Shows the activity_fblogin layout and nothing more; this class itself runs no login logic.
 */
package taltezo.common.hybridframe.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import tw.org.taitra.miceiti.R;

public class FBLoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fblogin);
    }
}
