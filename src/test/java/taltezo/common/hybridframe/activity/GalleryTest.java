package taltezo.common.hybridframe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import taltezo.common.hybridframe.AppHost;
import taltezo.common.hybridframe.data.DataConfig;
import tw.org.taitra.miceiti.R;
import tw.pelnovia.taltezo.hybridframe.Start;

/**
 * The photo gallery menu type: the album package's photos in a grid, the flipper and the slide show.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {

    @Test
    public void albumGridFlipperFavouritesAndSlideShow() throws Exception {
        AppHost.settingsServer();
        AppHost host = new AppHost();
        host.start(new Intent(AppHost.app(), Start.class), 0);
        MainActivity main = host.waitFor(MainActivity.class, 20000);
        main.switchViewWithId("album");
        host.pump(1000);
        GridView grid = null;
        for (int i = 0; i < ((android.view.ViewGroup) main.findViewById(R.id.fl_content)).getChildCount(); i++) {
            View v = ((android.view.ViewGroup) main.findViewById(R.id.fl_content)).getChildAt(i);
            if (v instanceof GridView && v.getVisibility() == View.VISIBLE) {
                grid = (GridView) v;
            }
        }
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        host.pump(1000);
        ImageFlipperActivity flipper = host.waitFor(ImageFlipperActivity.class, 2000);

        flipper.findViewById(R.id.btn_add_favorite).performClick();
        assertEquals("p2", DataConfig.getInstance().getListFavorite().get(0).getId());
        flipper.findViewById(R.id.btn_fullscreen).performClick();
        assertEquals(View.VISIBLE, flipper.findViewById(R.id.btn_fullscreen_exit).getVisibility());
        flipper.findViewById(R.id.btn_fullscreen_exit).performClick();
        assertEquals(View.VISIBLE, flipper.findViewById(R.id.btn_fullscreen).getVisibility());
        flipper.findViewById(R.id.btn_rotate).performClick();
        flipper.findViewById(R.id.btn_slideshow).performClick();
        host.pump(500);
        assertTrue(host.reached.contains("SlideShowActivity"));
    }
}
