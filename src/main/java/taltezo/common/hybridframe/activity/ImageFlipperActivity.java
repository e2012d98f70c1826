/*
 * Shows a swipeable, wrapping image viewer over one of two shared lists held by DataConfig: the
 * favourites when the "target" extra is "favorite", otherwise the photo list, starting at the
 * "index" extra. A ViewFlipper keeps just three pages; onCreate fills them with the previous,
 * current and next photo, and the touch listener flips on vertical drags, moves now_index, wraps
 * all three indices around the list size and refills the page the next flip will reveal.
 * Horizontal drags and taps show or hide the top bar, and a rightward drag from near the left edge
 * leaves the screen. Buttons act on the photo at now_index: changing favourites (persisted through
 * DataConfig and its file cache), saving a copy, rotating the cached file, starting a slideshow,
 * switching scale type or setting the wallpaper.
 */
package taltezo.common.hybridframe.activity;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import taltezo.common.hybridframe.data.DataConfig;
import taltezo.common.hybridframe.data.Photo;
import taltezo.common.hybridframe.tools.ImageTools;
import taltezo.common.hybridframe.tools.ToastTools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import tw.org.taitra.miceiti.R;

public class ImageFlipperActivity extends BasicActivity {
	private ViewFlipper vf_images;
	private LinearLayout ll_top_bar;
	private LinearLayout ll_bottom_bar;

	/**
	 * Pixel positions in the flipper's coordinates, recorded on ACTION_DOWN and compared with the
	 * ACTION_UP position to classify the gesture.
	 */
	private float touchDownX;
	private float touchDownY;
	private float touchUpX;
	private float touchUpY;

	/**
	 * Incremented for each ACTION_UP that reaches the end of the touch handler, whether or not a
	 * flip happened; showAD sets it back to zero.
	 */
	private int flipper_count = 0;
	/**
	 * Index into the list chosen by target; prev_index and next_index are its wrapped neighbours,
	 * so with 5 photos and now_index 0 they are 4 and 1.
	 */
	private int now_index = 0;
	private int prev_index = -1;
	private int next_index = 1;
	/**
	 * Stays "" when the activity gets no extras, which selects the photo list wherever target is
	 * tested.
	 */
	private String target = "";

	/**
	 * Tracks whether the top bar is meant to be visible: set by horizontal drags and flipped by
	 * taps.
	 */
	private boolean isDisplayImageMask = false;

	private static final int mColors[] = { Color.BLUE, Color.GREEN, Color.RED, Color.LTGRAY, Color.MAGENTA, Color.CYAN,
			Color.YELLOW, Color.WHITE };

	Button btn_back, btn_add_favorite, btn_remove_favorite, btn_slideshow, btn_hidden, btn_wallpaper, btn_rotate,
			btn_fullscreen, btn_fullscreen_exit, btn_download;

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the ActivitySet entry under the same class-name key used in onCreate.
		ActivitySet.remove(ImageFlipperActivity.class.getName());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_flipper);

		// Finishing any earlier viewer before registering this one keeps a single instance in
		// ActivitySet.
		ImageFlipperActivity CheckActivity = (ImageFlipperActivity) ActivitySet
				.get(ImageFlipperActivity.class.getName());
		if (CheckActivity != null) {
			CheckActivity.finish();
		}
		ActivitySet.add(ImageFlipperActivity.class.getName(), this);
		matomoTrackScreen("onCreate:" + DataConfig.getInstance().getUserid(), "ImageFlipperActivity");

		Bundle bundle = getIntent().getExtras();
		// finish() does not stop onCreate, so without extras the rest still runs with now_index 0
		// and the photo list.
		if (bundle == null) {
			finish();
		} else {
			now_index = bundle.getInt("index");
			target = bundle.getString("target");
		}

		vf_images = (ViewFlipper) findViewById(R.id.vf_images);

		ll_top_bar = (LinearLayout) findViewById(R.id.ll_top_bar);
		ll_bottom_bar = (LinearLayout) findViewById(R.id.ll_top_bar);
		// Both bars start hidden; swipes and taps reveal the top bar later.
		ll_top_bar.setVisibility(View.GONE);
		ll_bottom_bar.setVisibility(View.GONE);
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_add_favorite = (Button) findViewById(R.id.btn_add_favorite);
		btn_remove_favorite = (Button) findViewById(R.id.btn_remove_favorite);
		btn_hidden = (Button) findViewById(R.id.btn_hidden);
		btn_hidden.setVisibility(View.GONE);

		btn_slideshow = (Button) findViewById(R.id.btn_slideshow);
		// Slideshow is offered only for favourites, so the index it passes refers to the
		// favourites list.
		if (target.equals("favorite")) {
			btn_slideshow.setVisibility(View.VISIBLE);
		} else {
			btn_slideshow.setVisibility(View.GONE);
		}

		btn_download = (Button) findViewById(R.id.btn_download);
		btn_wallpaper = (Button) findViewById(R.id.btn_wallpaper);
		btn_rotate = (Button) findViewById(R.id.btn_rotate);

		btn_fullscreen = (Button) findViewById(R.id.btn_fullscreen);
		btn_fullscreen_exit = (Button) findViewById(R.id.btn_fullscreen_exit);

		// Starts in fit-centre mode: fullscreen button shown, exit button hidden.
		switchFullscreen(false);


		// onClick returns at once for the bar, so a click on the bar itself does nothing.
		ll_top_bar.setOnClickListener(buttonClickEvent());

		btn_back.setOnClickListener(buttonClickEvent());
		btn_add_favorite.setOnClickListener(buttonClickEvent());
		btn_remove_favorite.setOnClickListener(buttonClickEvent());
		btn_download.setOnClickListener(buttonClickEvent());
		btn_wallpaper.setOnClickListener(buttonClickEvent());
		btn_rotate.setOnClickListener(buttonClickEvent());
		btn_slideshow.setOnClickListener(buttonClickEvent());
		btn_fullscreen.setOnClickListener(buttonClickEvent());
		btn_fullscreen_exit.setOnClickListener(buttonClickEvent());


		// three pages: previous, current and next image
		for (int i = 0; i < 3; i++) {
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.item_image_flipper, null);
			ImageView iv_image = (ImageView) layout.findViewById(R.id.iv_image);
			// Page 0 gets the previous photo, page 1 the current one, page 2 the next, each
			// wrapped: with 4 photos and now_index 0 the pages load 3, 0 and 1. now_index from the
			// extras must be a valid index of the chosen list.
			int index = 0;
			if (i == 0) {
				prev_index = now_index - 1;
				if (prev_index < 0) {
					if (target.equals("favorite")) {
						prev_index = DataConfig.getInstance().getListFavorite().size() - 1;
					} else {
						prev_index = DataConfig.getInstance().getListPhoto().size() - 1;
					}
				}
				index = prev_index;
			}
			if (i == 1) {
				index = now_index;
			}
			if (i == 2) {
				next_index = now_index + 1;

				int size = 0;
				if (target.equals("favorite")) {
					size = DataConfig.getInstance().getListFavorite().size();
				} else {
					size = DataConfig.getInstance().getListPhoto().size();
				}
				if (next_index >= size) {
					next_index = 0;
				}
				index = next_index;
			}

			if (target.equals("favorite")) {
				// Favourites are read from the favourite file cache only; other photos come from
				// the cache or the network through getImageFromUrl.
				getFavoriteImage((DataConfig.getInstance().getListFavorite()).get(index).getImageUrl(), iv_image);
			} else {
				getImageFromUrl((DataConfig.getInstance().getListPhoto()).get(index).getImageUrl(), iv_image);
			}

			vf_images.addView(layout);
		}
		// The interval matters only while the flipper is flipping; any touch stops flipping and
		// turns auto start off.
		vf_images.setFlipInterval(2000);
		vf_images.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				vf_images.stopFlipping();
				vf_images.setAutoStart(false);

				// Returning true on ACTION_DOWN keeps the rest of the gesture, including
				// ACTION_UP, coming to this listener.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchDownX = event.getX();
					touchDownY = event.getY();
					return true;
				} else
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// With no photo list or only one photo there is nothing to flip to, so the
					// release is swallowed.
					if (DataConfig.getInstance().getListPhoto() == null
							|| DataConfig.getInstance().getListPhoto().size() <= 1) {
						return true;
					}

					touchUpX = event.getX();
					touchUpY = event.getY();

					// A rightward drag of more than 50 px starting within 150 px of the left edge
					// closes the viewer like the back button.
					if (touchDownX < 150 && (touchUpX - touchDownX) > 50) {
						finish();
						overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
						return true;
					}

					// Stays 0 unless a forward flip happens; it decides which neighbour page is
					// refilled below.
					int way = 0;

					// Vertical drags over 150 px win over horizontal ones: a drag 200 px down and
					// 100 px right shows the previous photo rather than hiding the bar.
					if (touchUpY - touchDownY > 150) {
						vf_images.setInAnimation(AnimationUtils.loadAnimation(ImageFlipperActivity.this,
								R.anim.push_down_in));
						vf_images.setOutAnimation(AnimationUtils.loadAnimation(ImageFlipperActivity.this,
								R.anim.push_down_out));
						vf_images.showPrevious();
						now_index--;
					} else if (touchDownY - touchUpY > 150) {
						vf_images.setInAnimation(AnimationUtils.loadAnimation(ImageFlipperActivity.this,
								R.anim.push_up_in));
						vf_images.setOutAnimation(AnimationUtils.loadAnimation(ImageFlipperActivity.this,
								R.anim.push_up_out));
						vf_images.showNext();
						now_index++;
						way = 1;
					} else if ((touchUpX - touchDownX) > 50) {
						if (touchUpY - touchDownY < 50 || touchDownY - touchUpY < 50) {
							ll_top_bar.setVisibility(View.GONE);
							ll_top_bar.setAnimation(AnimationUtils.loadAnimation(ImageFlipperActivity.this,
									R.anim.push_right_out));
							isDisplayImageMask = false;
						}
					} else if ((touchDownX - touchUpX) > 50) {
						if (touchUpY - touchDownY < 50 || touchDownY - touchUpY < 50) {
							ll_top_bar.setVisibility(View.VISIBLE);
							ll_top_bar.setAnimation(AnimationUtils.loadAnimation(ImageFlipperActivity.this,
									R.anim.push_left_in));
							isDisplayImageMask = true;
						}
					} else {
						if (vf_images.isFlipping()) {
							vf_images.stopFlipping();
							ll_top_bar.setVisibility(View.VISIBLE);
							ll_bottom_bar.setVisibility(View.VISIBLE);
						}

						// Every remaining gesture toggles the top bar, except a rightward drag of
						// 20 to 50 px, which fails the inner test.
						if (touchUpY - touchDownY < 20 || touchDownY - touchUpY < 20) {
							if (touchDownX - touchUpX > 20 || touchUpX - touchDownX < 20) {
								isDisplayImageMask = !isDisplayImageMask;
								if (isDisplayImageMask) {
									ll_top_bar.setVisibility(View.VISIBLE);
									ll_top_bar.setAnimation(AnimationUtils.loadAnimation(ImageFlipperActivity.this,
											R.anim.push_left_in));
								} else {
									ll_top_bar.setVisibility(View.GONE);
									ll_top_bar.setAnimation(AnimationUtils.loadAnimation(ImageFlipperActivity.this,
											R.anim.push_right_out));
								}
							}
						}
					}
					// Wraps now_index into the list and recomputes its neighbours: with 5
					// favourites, stepping back from 0 gives -1, which becomes 4, with prev 3 and
					// next 0.
					if (target.equals("favorite")) {
						if (now_index < 0) {
							now_index = DataConfig.getInstance().getListFavorite().size() - 1;
						}
						if (now_index >= DataConfig.getInstance().getListFavorite().size()) {
							now_index = 0;
						}
						prev_index = now_index - 1;
						if (prev_index < 0)
							prev_index = DataConfig.getInstance().getListFavorite().size() - 1;
						next_index = now_index + 1;
						if (next_index >= DataConfig.getInstance().getListFavorite().size()) {
							next_index = 0;
						}
					} else {
						if (now_index < 0) {
							now_index = DataConfig.getInstance().getListPhoto().size() - 1;
						}
						if (now_index >= DataConfig.getInstance().getListPhoto().size()) {
							now_index = 0;
						}
						prev_index = now_index - 1;
						if (prev_index < 0) {
							prev_index = DataConfig.getInstance().getListPhoto().size() - 1;
						}
						next_index = now_index + 1;
						if (next_index >= DataConfig.getInstance().getListPhoto().size()) {
							next_index = 0;
						}
					}

					// Refills the page the next flip in the same direction would reveal. Going
					// forward, that is the page after the displayed one (mod 3), loaded with
					// next_index. Otherwise it is the page before it, loaded with prev_index. When
					// no flip happened, way stays 0 and the page before the current one is
					// reloaded with the same previous photo.
					int i_new = now_index;

					int i = vf_images.getDisplayedChild();
					if (way == 1) {
						i++;
						if (i > 2) {
							i = 0;
						}
						i_new = next_index;
					} else {
						i--;
						if (i < 0) {
							i = 2;
						}
						i_new = prev_index;
					}
					// For example, after a forward flip onto page 2, page 0 is loaded with
					// next_index; after a backward flip onto page 0, page 2 is loaded with
					// prev_index.
					RelativeLayout _view = (RelativeLayout) vf_images.getChildAt(i);
					ImageView iv = (ImageView) _view.findViewById(R.id.iv_image);

					if (target.equals("favorite")) {
						Photo p = DataConfig.getInstance().getListFavorite().get(i_new);
						getFavoriteImage(p.getImageUrl(), iv);
					} else {
						Photo p = DataConfig.getInstance().getListPhoto().get(i_new);
						getImageFromUrl(p.getImageUrl(), iv);
					}

					// Reached for every release past the size check except the edge-swipe exit,
					// which returns earlier.
					flipper_count++;
					return true;
				}
				// Other actions, such as moves, are not consumed.
				return false;
			}
		});

		// Page 1 was filled with the current photo, so it is shown first, with its neighbours on
		// pages 0 and 2.
		vf_images.setDisplayedChild(1);

		displayFavoriteButton();
	}

	private void switchFullscreen(boolean fullscreen) {
		if (fullscreen) {
			btn_fullscreen.setVisibility(View.GONE);
			btn_fullscreen_exit.setVisibility(View.VISIBLE);
		} else {
			btn_fullscreen.setVisibility(View.VISIBLE);
			btn_fullscreen_exit.setVisibility(View.GONE);
		}
	}

	/**
	 * In the favourites view the photo is already a favourite, so only removal is offered;
	 * otherwise the photo's id is looked up in the favourite map, which the click handler
	 * refreshes with transListToHashMap after each change.
	 */
	private void displayFavoriteButton() {
		if (target.equals("favorite")) {
			btn_remove_favorite.setVisibility(View.VISIBLE);
			btn_add_favorite.setVisibility(View.GONE);
		} else {
			Photo photo = DataConfig.getInstance().getListPhoto().get(now_index);
			if (DataConfig.getInstance().getMapFavorite().get(photo.getId()) != null) {
				btn_remove_favorite.setVisibility(View.VISIBLE);
				btn_add_favorite.setVisibility(View.GONE);
			} else {
				btn_remove_favorite.setVisibility(View.GONE);
				btn_add_favorite.setVisibility(View.VISIBLE);
			}
		}
	}

	/** The photo shown, from the favourites when they are what is shown. */
	private Photo shownPhoto() {
		// now_index must be in range of whichever list target selects.
		return (target.equals("favorite") ? DataConfig.getInstance().getListFavorite() : DataConfig.getInstance().getListPhoto()).get(now_index);
	}

	/**
	 * Each call returns a new listener, but all of them dispatch by comparing the clicked view
	 * with the button fields, so an unlisted view does nothing.
	 */
	private OnClickListener buttonClickEvent() {

		return new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (v == ll_top_bar) {
					return;
				}

				if (v == btn_back) {
					finish();
					overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
				} else if (v == btn_add_favorite) {
					// The favourites list is created on the first add if it does not exist yet.
					if (DataConfig.getInstance().getListFavorite() == null) {
						DataConfig.getInstance().setListFavorite(new ArrayList<Photo>());
					}
					// The add button is visible only outside the favourites view, so now_index
					// indexes the photo list here.
					Photo photo = DataConfig.getInstance().getListPhoto().get(now_index);
					photo.setIsFavorite("1");
					DataConfig.getInstance().getListFavorite().add(photo);
					// After marking and appending, the list is persisted, the maps are rebuilt and
					// the icon and image are copied into the favourite cache before the buttons
					// are refreshed.
					DataConfig.getInstance().savePhotoListToSharePreference();
					DataConfig.getInstance().transListToHashMap();
					DataConfig.getInstance().getFileCache().saveFavoriteFile(photo.getIconUrl(), photo.getImageUrl());

					displayFavoriteButton();
				} else if (v == btn_remove_favorite) {
					if (target.equals("favorite")) {
						Photo photo = DataConfig.getInstance().getListFavorite().get(now_index);
						// The flag is cleared on the getMapPhotos entry with the same id; the
						// favourites entry is then removed from the list.
						Photo p = DataConfig.getInstance().getMapPhotos().get(photo.getId());
						p.setIsFavorite("0");

						DataConfig.getInstance().getListFavorite().remove(photo);
						DataConfig.getInstance().savePhotoListToSharePreference();
						DataConfig.getInstance().transListToHashMap();
						DataConfig.getInstance().getFileCache().removeFavoriteFile(photo.getIconUrl());
						DataConfig.getInstance().getFileCache().removeFavoriteFile(photo.getImageUrl());

						// The viewer closes because its pages and indices refer to the favourites
						// list that just shrank.
						finish();
						overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
					} else {
						Photo photo = DataConfig.getInstance().getListPhoto().get(now_index);
						photo.setIsFavorite("0");

						DataConfig.getInstance().getListFavorite().remove(photo);
						DataConfig.getInstance().savePhotoListToSharePreference();
						DataConfig.getInstance().transListToHashMap();
						DataConfig.getInstance().getFileCache().removeFavoriteFile(photo.getIconUrl());
						DataConfig.getInstance().getFileCache().removeFavoriteFile(photo.getImageUrl());
						displayFavoriteButton();
					}
				} else if (v == btn_download) {

					Photo photo = shownPhoto();
					// Decodes the cached image file and hands the bitmap to downloadFile; a null
					// filename selects the error toast, otherwise the toast shows the returned
					// name.
					File imageFile = DataConfig.getInstance().getFileCache().getFile(photo.getImageUrl());
					Bitmap myBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
					String filename = DataConfig.getInstance().getFileCache().downloadFile(myBitmap,
							photo.getImageUrl());
					if (filename != null) {
						Toast.makeText(ImageFlipperActivity.this, "檔案已下載：" + filename, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(ImageFlipperActivity.this, "檔案資料有誤，無法下載！", Toast.LENGTH_LONG).show();
					}

				} else if (v == btn_rotate) {
					Photo photo = shownPhoto();
					File imageFile = DataConfig.getInstance().getFileCache().getFile(photo.getImageUrl());
					Bitmap b = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
					if (b == null) {
						// not downloaded yet: nothing to turn
						return;
					}

					// Only the page on screen gets the rotated bitmap; neighbour pages keep what
					// they loaded.
					int index = vf_images.getDisplayedChild();
					RelativeLayout _v = (RelativeLayout) vf_images.getChildAt(index);
					final ImageView iv_image = (ImageView) _v.findViewById(R.id.iv_image);

					int width = b.getWidth();
					int height = b.getHeight();
					Matrix matrix = new Matrix();
					matrix.setRotate(270, height, width);
					// Turns the bitmap 270 degrees, which swaps its width and height; saving it
					// under the same URL makes later loads from the cache show the turned image.
					Bitmap newB = Bitmap.createBitmap(b, 0, 0, width, height, matrix, true);
					DataConfig.getInstance().getFileCache().saveFile(newB, photo.getImageUrl());
					iv_image.setImageBitmap(newB);

				} else if (v == btn_slideshow) {
					Bundle bundle = new Bundle();
					// The button is visible only in the favourites view, so this index refers to
					// the favourites list.
					bundle.putInt("index", now_index);

					// The viewer stays open, so returning from the slideshow comes back here.
					toActivityWithoutFinish(SlideShowActivity.class, bundle);
					overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);

				} else if (v == btn_fullscreen) {
					switchFullscreen(true);
					// All three pages change scale type so neighbours match once flipped in;
					// CENTER_CROP fills the view and crops, while FIT_CENTER below shows the whole
					// image.
					for (int i = 0; i < 3; i++) {
						RelativeLayout _view = (RelativeLayout) vf_images.getChildAt(i);
						ImageView iv = (ImageView) _view.findViewById(R.id.iv_image);
						iv.setScaleType(ScaleType.CENTER_CROP);
						iv.invalidate();
					}
				} else if (v == btn_fullscreen_exit) {
					switchFullscreen(false);
					for (int i = 0; i < 3; i++) {
						RelativeLayout _view = (RelativeLayout) vf_images.getChildAt(i);
						ImageView iv = (ImageView) _view.findViewById(R.id.iv_image);
						iv.setScaleType(ScaleType.FIT_CENTER);
						iv.invalidate();
					}
				} else if (v == btn_wallpaper) {
					int i = vf_images.getDisplayedChild();
					RelativeLayout _view = (RelativeLayout) vf_images.getChildAt(i);
					ImageView iv_image = (ImageView) _view.findViewById(R.id.iv_image);

					WallpaperManager wallpaperManager = WallpaperManager
							.getInstance(getApplicationContext());
					// Rebuilding the drawing cache captures what the page shows now, in its
					// current scale mode, before it is scaled to the screen size stored in
					// DataConfig.
					iv_image.destroyDrawingCache();
					iv_image.buildDrawingCache();

					Bitmap bmap = iv_image.getDrawingCache();

					bmap = ImageTools.scaleBitmap(bmap, DataConfig.getInstance().getScreenWidth(), DataConfig
							.getInstance().getScreenHeight());

					try {
						wallpaperManager.setBitmap(bmap);
						ToastTools.showToast(ImageFlipperActivity.this,
								ImageFlipperActivity.this.getString(R.string.destop_theme_set_finish),
								Toast.LENGTH_SHORT);
					} catch (IOException e) {
						e.printStackTrace();
						// A failed wallpaper set is only logged and reported through
						// matomoTrackException, with no toast.
						matomoTrackException(new Exception("Exception"), e.getMessage().toString());
					}
				}
			}
		};
	}

	private void showAD() {
		// Restarts the count kept by the touch handler.
		flipper_count = 0;
	}

	/**
	 * Wraps the indices as the touch handler's photo-list branch does: with 3 photos and now_index
	 * 3 it gives now_index 0, prev 2 and next 1.
	 */
	private void checkImageExist() {
		if (now_index < 0) {
			now_index = DataConfig.getInstance().getListPhoto().size() - 1;
		}
		if (now_index >= DataConfig.getInstance().getListPhoto().size()) {
			now_index = 0;
		}
		prev_index = now_index - 1;
		if (prev_index < 0) {
			prev_index = DataConfig.getInstance().getListPhoto().size() - 1;
		}
		next_index = now_index + 1;
		if (next_index >= DataConfig.getInstance().getListPhoto().size()) {
			next_index = 0;
		}
	}

	public void getFavoriteImage(String imageurl, ImageView imageView) {
		// Reads only from the favourite cache; if no bitmap can be decoded, the view keeps
		// whatever it showed before.
		File f = DataConfig.getInstance().getFileCache().getFavoriteFile(imageurl);
		Bitmap b = BitmapFactory.decodeFile(f.getPath());
		if (b != null) {
			imageView.setImageBitmap(b);
		}
	}

	/**
	 * A cache hit decodes synchronously on the calling thread; a miss clears the view, fetches the
	 * bitmap in the background, then caches and shows it on the UI thread.
	 */
	public void getImageFromUrl(final String imageurl, final ImageView imageView) {
		File _f = DataConfig.getInstance().getFileCache().getFile(imageurl);
		if (_f.exists()) {
			if (imageView != null) {
				Bitmap b = BitmapFactory.decodeFile(_f.getPath());
				if (b != null) {
					imageView.setImageBitmap(b);
				}
			}
		} else {
			if (imageView != null) {
				// Pages are reused as the flipper cycles, so clearing keeps the previous photo
				// from showing while the new one loads.
				imageView.setImageBitmap(null);
			}

			new AsyncTask<String, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(String... params) {
					return ImageTools.getBitmapFromURL(params[0]);
				}

				@Override
				protected void onPostExecute(Bitmap b) {

					if (b != null) {
						// Saving first means the next load of this URL hits the cache.
						DataConfig.getInstance().getFileCache().saveFile(b, imageurl);

						if (imageView != null && b != null) {
							imageView.setImageBitmap(b);
							// Refreshes the buttons once the image is on screen, in addition to
							// the immediate call at the end of the method.
							displayFavoriteButton();
						}
					}
					super.onPostExecute(b);
				}
			}.execute(imageurl);
		}
		// Runs right away, whether or not a background download was started.
		displayFavoriteButton();
	}
}
