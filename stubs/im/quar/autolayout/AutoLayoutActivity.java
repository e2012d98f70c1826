/*
 * Stand-in for im.quar.autolayout's AutoLayoutActivity (the library is not served): an AppCompatActivity.
 * The app's layouts are written in dp, so there are no design pixel sizes to scale.
 */
package im.quar.autolayout;

import androidx.appcompat.app.AppCompatActivity;

public class AutoLayoutActivity extends AppCompatActivity {
}
