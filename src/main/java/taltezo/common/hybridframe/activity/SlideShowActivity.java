/*
 * Plays the favorite photos listed in DataConfig as a looping full-screen slideshow that starts at
 * the "index" extra and closes on any touch. Each favorite's cached file is decoded into its own
 * flipper page, and the ViewFlipper cross-fades to the next page every 5 seconds. A new instance
 * finishes any instance already registered in ActivitySet before registering itself, so only one
 * stays open.
 */
package taltezo.common.hybridframe.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import taltezo.common.hybridframe.data.DataConfig;
import taltezo.common.hybridframe.data.FileCache;
import taltezo.common.hybridframe.data.Photo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tw.org.taitra.miceiti.R;

public class SlideShowActivity extends BasicActivity {
	private ViewFlipper vf_slideshow;
	FileCache fileCache;
	ExecutorService executorService;
	private int now_index;

	@Override
	public void onDestroy() {
		super.onDestroy();

        ActivitySet.remove(SlideShowActivity.class.getName());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sildeshow);

        // Finishes an earlier slideshow still registered under this class name, so a second launch
        // replaces it.
        SlideShowActivity activity = (SlideShowActivity) ActivitySet.get(SlideShowActivity.class.getName());
        if (activity != null) {
            activity.finish();
        }

        ActivitySet.add(SlideShowActivity.class.getName(), this);

        matomoTrackScreen("onCreate:" + DataConfig.getInstance().getUserid(), SlideShowActivity.class.getSimpleName());

		Bundle bundle = this.getIntent().getExtras();
		// finish() does not return early, so without extras the rest of onCreate still runs with
		// now_index left at 0.
		if(bundle == null) {
			finish();
		}else{
			now_index = bundle.getInt("index");
		}

		fileCache = new FileCache(this);
		executorService = Executors.newFixedThreadPool(5);

		vf_slideshow = findViewById(R.id.vf_slideshow);

		vf_slideshow.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch stops the loop and closes the screen with a slide-out transition;
				// returning false leaves the event unconsumed.
				vf_slideshow.stopFlipping();
				vf_slideshow.setAutoStart(false);
				finish();
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
				return false;
			}
		});

		// 跑圖片
		for(int i=0;i <DataConfig.getInstance().getListFavorite().size(); i++){
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.item_image_flipper, null);
			ImageView imageView = relativeLayout.findViewById(R.id.iv_image);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			Photo p = DataConfig.getInstance().getListFavorite().get(i);
			// A page is added even when decoding returns null, so page positions always match
			// positions in the favorite list and the "index" extra points to the right photo.
			Bitmap bitmap = BitmapFactory.decodeFile(fileCache.getFavoriteFile(p.getImageUrl()).getPath());
			if(bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
			vf_slideshow.addView(relativeLayout);

		}

		//设置进入和退出动画
		Animation alphaInAnimation = new AlphaAnimation(0.0f, 1.0f);
		alphaInAnimation.setInterpolator(new DecelerateInterpolator());
		alphaInAnimation.setDuration(1500);
		// The outgoing page waits 1000 ms before its own 1500 ms fade, so the old image stays
		// fully visible for the first second of the new one's fade-in.
		Animation alphaOutAnimation = new AlphaAnimation(1.0f, 0.0f);
		alphaOutAnimation.setInterpolator(new AccelerateInterpolator());
		alphaOutAnimation.setStartOffset(1000);
		alphaOutAnimation.setDuration(1500);
		vf_slideshow.setInAnimation(alphaInAnimation);
		vf_slideshow.setOutAnimation(alphaOutAnimation);
		vf_slideshow.setFlipInterval(5000);
		vf_slideshow.setAutoStart(true);
		// ViewAnimator wraps an index past the last page to the first page, and a negative index
		// to the last page.
		vf_slideshow.setDisplayedChild(now_index);
		vf_slideshow.startFlipping();
	}
}
