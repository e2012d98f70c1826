/*
 * Drives the photo gallery on Robolectric with native graphics, so decoded bitmaps have real pixel
 * sizes. The first test launches the app from Start, opens the album menu and taps a grid cell. It
 * then works the ImageFlipperActivity buttons: favourite, fullscreen, rotate and slide show. The
 * second test seeds a slider menu, a photo list file and saved favourites. It then checks the
 * favourites grid, icon loading into recycled rows from a MockWebServer, and rotation of cached
 * pictures. Both rely on AppHost for launching, waiting and pumping, and on DataConfig's singleton
 * for lists, preferences and the file cache.
 */
package taltezo.common.hybridframe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import taltezo.common.hybridframe.AppHost;
import taltezo.common.hybridframe.data.DataConfig;
import taltezo.common.hybridframe.data.Photo;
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
        // Start hands over to MainActivity; the large timeout covers the whole launch chain before
        // the menu can be switched.
        MainActivity main = host.waitFor(MainActivity.class, 20000);
        main.switchViewWithId("album");
        // Switching menus fills the grid asynchronously, so the looper is pumped before the
        // visible grid is looked up.
        host.pump(1000);
        GridView grid = shownGrid(main);
        // The album holds two photos; tapping cell 1 opens the flipper on the photo the favourite
        // assertion below expects to be p2.
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        host.pump(1000);
        ImageFlipperActivity flipper = host.waitFor(ImageFlipperActivity.class, 2000);

        // a tap shows the bar with every button
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A DOWN and an UP at the same point with no time between them read as a tap rather
            // than a swipe, so the flipper stays on the same photo.
            flipper.findViewById(R.id.vf_images).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 200, 200, 0));
        }
        assertTrue(flipper.findViewById(R.id.btn_download).isShown());
        flipper.findViewById(R.id.btn_add_favorite).performClick();
        // The photo just added is expected at index 0 of DataConfig's favourites list.
        assertEquals("p2", DataConfig.getInstance().getListFavorite().get(0).getId());
        // Fullscreen and its exit swap which of the two toggle buttons is visible, so each click
        // is checked by the other button becoming visible.
        flipper.findViewById(R.id.btn_fullscreen).performClick();
        assertEquals(View.VISIBLE, flipper.findViewById(R.id.btn_fullscreen_exit).getVisibility());
        flipper.findViewById(R.id.btn_fullscreen_exit).performClick();
        assertEquals(View.VISIBLE, flipper.findViewById(R.id.btn_fullscreen).getVisibility());
        // Rotation is only clicked here; its effect on cached files is checked in the second test.
        flipper.findViewById(R.id.btn_rotate).performClick();
        flipper.findViewById(R.id.btn_slideshow).performClick();
        host.pump(500);
        // host.reached records reached activities by simple class name, so the slide show is
        // detected without holding its instance.
        assertTrue(host.reached.contains("SlideShowActivity"));
    }

    /**
     * Several menu views can share fl_content, and only a visible GridView counts. If more than
     * one is visible, the last one wins. If none is, null comes back.
     */
    private static GridView shownGrid(MainActivity main) {
        GridView grid = null;
        for (int i = 0; i < ((android.view.ViewGroup) main.findViewById(R.id.fl_content)).getChildCount(); i++) {
            View v = ((android.view.ViewGroup) main.findViewById(R.id.fl_content)).getChildAt(i);
            if (v instanceof GridView && v.getVisibility() == View.VISIBLE) {
                grid = (GridView) v;
            }
        }
        return grid;
    }

    @Test
    public void theSlideShowMenuListsTheFavourites() throws Exception {
        // Every path gets a 30-pixel square PNG except /late.png, which gets a 10-pixel one after
        // a 500 ms body delay, so that download finishes after the others.
        MockWebServer icons = new MockWebServer();
        icons.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public MockResponse dispatch(okhttp3.mockwebserver.RecordedRequest request) {
                return request.getPath().equals("/late.png") ? png(10).setBodyDelay(500, java.util.concurrent.TimeUnit.MILLISECONDS) : png(30);
            }
        });
        icons.start();
        AppHost host = new AppHost();
        AppHost.launchedWith(AppHost.menu("slides", DataConfig.TYPE_IMAGE_SLIDER, "幻燈片"));
        // The slider's list file has three photos, p1 to p3; only p2 and p3 take their icons from
        // the mock server.
        File list = new File(AppHost.app().getFilesDir(), "slides/photos.json");
        list.getParentFile().mkdirs();
        String p2 = "{\"id\":\"p2\",\"iconUrl\":\"" + icons.url("/p2.png") + "\",\"imageUrl\":\"http://127.0.0.1/p2.png\"}";
        String p3 = "{\"id\":\"p3\",\"iconUrl\":\"" + icons.url("/p3.png") + "\",\"imageUrl\":\"http://127.0.0.1/p3.png\"}";
        Files.write(list.toPath(), ("{\"listPhoto\":[{\"id\":\"p1\",\"iconUrl\":\"http://127.0.0.1/p1.png\",\"imageUrl\":\"http://127.0.0.1/p1.png\"},"
                + p2 + "," + p3 + "]}").getBytes(StandardCharsets.UTF_8));
        // Favourites are saved as JSON under DataConfig's preference key. The grid then shows two
        // items with p2 first, not the file's three, which shows the slider menu lists favourites.
        DataConfig.getInstance().getSharedPref().edit().putString(DataConfig.getInstance().getPref_photolist(), "{\"listFavorite\":[" + p2 + "," + p3 + "]}").apply();
        MainActivity main = (MainActivity) host.start(new Intent(AppHost.app(), MainActivity.class), 0);
        GridView grid = shownGrid(main);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("p2", ((Photo) grid.getAdapter().getItem(0)).getId());

        // a row recycled for an icon already loaded keeps it when the earlier item's download ends late
        View row = grid.getAdapter().getView(1, null, grid);
        // Lets item 1's 30-pixel icon load into row first.
        host.pump(1000);
        // Item 0 is pointed at the slow icon by reflection. row is then bound to item 0 and at
        // once rebound to item 1. The 10-pixel result arrives after the 30-pixel one, and a width
        // of 30 shows it did not overwrite the row.
        org.robolectric.util.ReflectionHelpers.setField(grid.getAdapter().getItem(0), "iconUrl", icons.url("/late.png").toString());
        grid.getAdapter().getView(0, row, grid);
        grid.getAdapter().getView(1, row, grid);
        // 1500 exceeds the 500 ms delay, so the late download has surely ended before the check.
        host.pump(1500);
        android.graphics.drawable.BitmapDrawable shown = (android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) row.findViewById(R.id.iv_image_small)).getDrawable();
        assertEquals(30, shown.getBitmap().getWidth());
        icons.shutdown();

        // the flipper over the favourites turns the favourite shown, and a picture not loaded yet not at all
        DataConfig.getInstance().getFileCache().saveFile(android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888), "http://127.0.0.1/p3.png");
        // The index extra picks the starting photo and the target extra picks the favourites list
        // as the flipper's source.
        ImageFlipperActivity flipper = (ImageFlipperActivity) host.start(new Intent(main, ImageFlipperActivity.class).putExtra("index", 1).putExtra("target", "favorite"), 300);
        flipper.findViewById(R.id.btn_rotate).performClick();
        assertEquals(30, android.graphics.BitmapFactory.decodeFile(DataConfig.getInstance().getFileCache().getFile("http://127.0.0.1/p3.png").getPath()).getWidth());
        // Index 0 is p2, whose picture was never cached. The rotate click must pass without a file
        // to turn, and nothing is asserted beyond not failing.
        flipper = (ImageFlipperActivity) host.start(new Intent(main, ImageFlipperActivity.class).putExtra("index", 0).putExtra("target", "favorite"), 300);
        flipper.findViewById(R.id.btn_rotate).performClick();
    }

    /**
     * Encodes a blank square of the given side as lossless PNG, so a decoded width tells which
     * response reached a view.
     */
    private static MockResponse png(int side) {
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(side, side, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return new MockResponse().setBody(new okio.Buffer().write(out.toByteArray()));
    }
}
