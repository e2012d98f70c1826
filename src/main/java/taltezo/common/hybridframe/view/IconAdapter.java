/*
 * Supplies photo thumbnail rows to a list or grid and filters them by photo id. getView looks each
 * icon URL up in the in-memory cache first, then decodes the file the shared file cache keeps for
 * that URL, and only then starts a background download; a successful download fills both caches.
 * Because rows are recycled, a weak map records which URL each row's small ImageView shows now, so
 * a late download is drawn only in the row still waiting for it. The filter scans the list given
 * at construction and swaps the shown list through setListData, which refreshes the view.
 */
package taltezo.common.hybridframe.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;

import taltezo.common.hybridframe.activity.MainActivity;
import taltezo.common.hybridframe.data.DataConfig;
import taltezo.common.hybridframe.data.MemoryCache;
import taltezo.common.hybridframe.data.Photo;
import taltezo.common.hybridframe.tools.ImageTools;
import taltezo.common.hybridframe.tools.StringTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import tw.org.taitra.miceiti.R;

public class IconAdapter extends BaseAdapter{
	final int stub_id = R.drawable.no_image;
	protected Context ctx;
	protected MainActivity activity;
	protected HashMap<Integer,AdapterHolder> holders = new HashMap<Integer,AdapterHolder>();
	protected CustomFilter mFilter;
	protected List<Photo> listData;
	/**
	 * The full, unfiltered list from the constructor; setListData replaces only listData, so each
	 * filter pass searches this list.
	 */
	protected List<Photo> allData;
	private ImageView clickImage = null;
	private int defaultIndex = 1;
	private int order =1;
	private MemoryCache memoryCache = new MemoryCache();
	/**
	 * When 1, every row shows the favorite marker; otherwise only photos whose favorite flag is
	 * "1" do.
	 */
	private int imageType = 0;
	/**
	 * When 1, rows show the middle-sized ImageView and hide the small one; any other value does
	 * the reverse.
	 */
	private int imageSize = 0;
	/**
	 * Weak keys let recycled or discarded ImageViews drop out of the map, and the synchronized
	 * wrapper guards the puts and gets made on each row.
	 */
	private Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	public IconAdapter(Context context, List<Photo> listData, int imageType) {
		ctx = context;
		// The context must be a MainActivity, or this cast throws ClassCastException.
		activity = (MainActivity) context;
		this.imageType = imageType;
		this.listData = listData;
		this.allData = listData;
		if (order != 1)
			defaultIndex = -1;

	}
	/**
	 * Takes effect when rows are next bound, since getView reads it on each call.
	 */
	public void setImageSize(int i){
		this.imageSize = i;
	}
	@Override
	public int getCount() {
		if (listData == null)
			return 0;
		return listData.size();
	}

	@Override
	public Object getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int index, View view, ViewGroup parent) {
		// A position past the end of listData makes this get throw IndexOutOfBoundsException.
		Photo data = listData.get(index);
		AdapterHolder holder;
		// A new row gets its holder stored as the view tag; a recycled row reuses it, so its
		// ImageViews still show the last row's bitmap until set below.
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(ctx);
			view = inflater.inflate(R.layout.item_image_icon, null);
			holder = new AdapterHolder();
			holder.iv_image_small = (ImageView) view
					.findViewById(R.id.iv_image_small);
			holder.iv_image_middle = (ImageView) view
					.findViewById(R.id.iv_image_middle);
			holder.iv_image_favorite = (ImageView) view
					.findViewById(R.id.iv_image_favorite);
			view.setTag(holder);
			holders.put(index, holder);
		} else {
			holder = (AdapterHolder) view.getTag();
		}
		final String url = data.getIconUrl();
		// the url this row shows now, so a late download for a recycled row is not drawn in it
		imageViews.put(holder.iv_image_small, url);
		// A null here means the icon is not in memory, which leads to the disk check and then,
		// failing that, the download below.
		Bitmap bitmap = memoryCache.get(url);
		if(imageSize == 1){
			holder.iv_image_middle.setVisibility(View.VISIBLE);
			holder.iv_image_small.setVisibility(View.GONE);
		}else{
			holder.iv_image_middle.setVisibility(View.GONE);
			holder.iv_image_small.setVisibility(View.VISIBLE);
		}
		if (imageType == 1) {
			holder.iv_image_favorite.setVisibility(View.VISIBLE);

		} else {
			if (StringTools.replaceNullToEmpty(data.getIsFavorite()).equals("1")) {
				holder.iv_image_favorite.setVisibility(View.VISIBLE);

			} else {
				holder.iv_image_favorite.setVisibility(View.GONE);
			}
		}
		if (bitmap != null){
			holder.iv_image_small.setImageBitmap(bitmap);	
			holder.iv_image_middle.setImageBitmap(bitmap);
		}
		else {
			holder.iv_image_small.setImageResource(R.drawable.no_image);
			holder.iv_image_middle.setImageResource(R.drawable.no_image);
			// The file cache maps a URL to a local file path; decodeFile returns null when that
			// file is missing or cannot be decoded.
			String filename = DataConfig.getInstance().getFileCache().getFile(url)
					.getPath();
			Bitmap inputImg = BitmapFactory.decodeFile(filename);

			if (inputImg != null) {

				// Storing the bitmap decoded from disk means the next bind of this URL skips
				// reading the file again.
				memoryCache.put(url, inputImg);
				holder.iv_image_small.setImageBitmap(inputImg);
				holder.iv_image_middle.setImageBitmap(inputImg);

			} else {

				holder.iv_image_small.setImageResource(R.drawable.no_image);
				holder.iv_image_middle.setImageResource(R.drawable.no_image);

			}

			if (inputImg == null) {

				// not cached on disk either: download, then cache in memory and on disk
				new AsyncTask<String, Void, Bitmap>() {

					@Override
					protected Bitmap doInBackground(String... params) {

						// Runs off the UI thread; a null result means the download failed, and
						// onPostExecute, which runs on the UI thread, then draws the placeholder.
						return ImageTools.getBitmapFromURL(params[0]);
					}

					@Override
					protected void onPostExecute(Bitmap result) {

						// On success the bitmap goes to both caches, so later rows find it without
						// downloading again. The row shows it only if it still shows this url.
						boolean sameRow = url.equals(imageViews.get(holder.iv_image_small));
						if (result != null) {
							if (sameRow) {
								holder.iv_image_small.setImageBitmap(result);
								holder.iv_image_middle.setImageBitmap(result);
							}
							// The caches are filled even when the row has moved on to another URL,
							// so the download is not wasted.
							memoryCache.put(url, result);
							DataConfig.getInstance().getFileCache().saveFile(result, url);

						} else if (sameRow) {

							holder.iv_image_small
									.setImageResource(R.drawable.no_image);
							holder.iv_image_middle
							.setImageResource(R.drawable.no_image);
						}
						super.onPostExecute(result);
					}

				}.execute(new String[] { url });

			}
		}
		return view;
	}

	/**
	 * Reads only the image bounds first, then halves the size while both sides stay at least 70,
	 * e.g. 400x300 gives 200x150 (scale 2), then 100x75 (scale 4), then stops because 50 < 70, so
	 * the image is decoded with inSampleSize 4.
	 */
	private Bitmap decodeFile(File f) {
		try {
			// decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(new FileInputStream(f), null, o);

			// Find the correct scale value . It should be the power of 2.
			final int REQUIRED_SIZE = 70;
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			while (true) {
				if (width_tmp / 2 < REQUIRED_SIZE
						|| height_tmp / 2 < REQUIRED_SIZE)
					break;
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			// decoded only with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			return BitmapFactory.decodeStream(new FileInputStream(f), null, o2);

		} catch (FileNotFoundException e) {
		}
		return null;
	}

	

	/**
	 * Scales the bitmap by screen width over 1080, e.g. a 720-pixel screen turns a 300-pixel
	 * bitmap into 200 pixels, then clips it to a rounded rectangle; the corner radius in pixels is
	 * not scaled.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float pixels) {
		float scale = DataConfig.getInstance().getScreenWidth()/1080F;
		  Matrix matrix = new Matrix();
		  matrix.postScale(scale,scale);
		  Bitmap bb = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		
			Bitmap output = Bitmap.createBitmap(bb.getWidth(),
					bb.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);
			final int color = 0xFF26221F;
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bb.getWidth(),
					bb.getHeight());

			final RectF rectF = new RectF(rect);

			paint.setAntiAlias(true);
			// Starts from a fully transparent canvas, so the corners outside the rounded rectangle
			// stay transparent.
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(color);
			canvas.drawRoundRect(rectF, pixels, pixels, paint);

			// SRC_IN keeps the bitmap's pixels only where the opaque rounded rectangle was drawn,
			// so the paint color sets the shape, not the final colors.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bb, rect, rect, paint);

			return output;
		
	
	}

	private class AdapterHolder {
		ImageView iv_image_small;
		ImageView iv_image_middle;
		ImageView iv_image_favorite;
	}
	public void setListData(List<Photo> list) {
		if (list == null) {
			listData = new ArrayList<Photo>();
		} else {
			listData = list;
		}
		notifyDataSetChanged();
	}

	/**
	 * Created once and reused, so later filter calls share one Filter.
	 */
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new CustomFilter();
		}
		return mFilter;
	}

	private class CustomFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults filterResults = null;
			// Matching ignores case: a constraint of "AB" becomes "ab" and matches an id such as
			// "xAbc", and a null id counts as an empty string.
			CharSequence cs = constraint.toString().toLowerCase();
			if (cs != null && cs.toString().length() > 0) {

				filterResults = new FilterResults();
				List<Photo> tmp = new ArrayList<Photo>();
				for (int i = 0; i < allData.size(); i++) {
					Photo photo = allData.get(i);
					if (StringTools.replaceNullToEmpty(photo.getId())
							.toLowerCase().contains(cs)
							|| StringTools.replaceNullToEmpty(photo.getId())
									.toLowerCase().contains(cs)) {
						tmp.add(photo);

					}
				}
				filterResults.count = tmp.size();
				filterResults.values = tmp;
			}
			// Null results for an empty constraint make publishResults restore the full list.
			return filterResults;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {

			// Filter delivers results on the UI thread, so setListData can safely call
			// notifyDataSetChanged here.
			if (results != null) {
				setListData((List<Photo>) results.values);
			} else {
				// 没有过滤条件的情况
				setListData(allData);
			}
		}

	}
}
