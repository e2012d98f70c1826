/*
 * Builds FBLoginActivity through Robolectric's full setup. It then checks that the standard
 * content frame holds exactly one child view, the inflated layout, and that the activity runs
 * under the expected application package.
 */
package taltezo.common.hybridframe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FBLoginActivityTest {

    @Test
    public void showsItsLayout() {
        FBLoginActivity activity = Robolectric.buildActivity(FBLoginActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertNotNull(content);
        assertEquals(1, content.getChildCount());
        assertEquals("tw.org.taitra.miceiti", activity.getPackageName());
    }
}
