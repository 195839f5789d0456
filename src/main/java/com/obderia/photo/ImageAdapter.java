/*
 * Fills a photo grid with remote thumbnails and, on a tap, expands a full-screen pager out of the
 * tapped thumbnail. getView sizes each cell from the screen width stored in BasicString.swidth and
 * binds a click that calls zoomImageFromThumb. That method builds a fresh SamplePagerAdapter over
 * the same mList, works out where the thumbnail sits inside the container, and animates the pager
 * from there while the grid fades out. A tap on a page runs the reverse: getScaleFinalBounds
 * recomputes the thumbnail's bounds, and the pager shrinks back onto it, or only fades if that
 * cell is no longer on screen.
 */
package com.obderia.photo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.BitmapCache;
import com.obderia.method.OfenMethod;
import com.obderia.photoview.PhotoView;
import com.obderia.photoview.PhotoViewAttacher;
import com.obderia.variable.GftVariable;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context mContext;
	public String[] mThumbIds2;
	/**
	 * Items shown by both the grid and the pager. The constructor keeps the caller's own list,
	 * cast to ArrayList, so any other List type throws. The activity later swaps in new lists or
	 * appends to this one.
	 */
	public ArrayList<GftVariable> mList;
	public ArrayList<String> chooseList = new ArrayList<String>();
	
	public int wid = 0;
	
	int checkBoxFlag = 0;
	
	public ImageAdapter(Context context, List<GftVariable> list) {
		mContext = context;
		mList = (ArrayList<GftVariable>) list;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Rounds dp times screen density to the nearest pixel for positive input: 5 dp at density 1.5
	 * gives 7.5 + 0.5 = 8.0, which truncates to 8.
	 */
	public static int Dp2Px(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the grid shows nothing instead of failing; getItem has
		// no such guard.
		return mList == null ? 0 : mList.size();

	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Stores the flag and calls notifyDataSetChanged so every visible cell is rebound.
	 */
	public void setFlag(int flag) {
		checkBoxFlag = flag;
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Integer arithmetic runs left to right: with swidth 1080 this is 1080 * 1 / 2 - 1 = 539
		// pixels. It relies on PhotoActivity storing swidth before this adapter is built.
		int w = BasicString.swidth * 1/ 2 - 1;
		ViewHolder holder;
		// Only a fresh cell is inflated and given a ViewHolder; a recycled cell reuses the holder
		// kept in its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_my_pictures, null);
			holder.img = (ImageView) convertView.findViewById(R.id.imy_img);
			convertView.setTag(holder);
			int pinding = Dp2Px(mContext, 6);
			int i = (wid-pinding*5)/4;
			holder.img.setClickable(true);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Set on every bind, not just on inflation, because a recycled cell shows a different
		// position and the listener must capture the current one.
		holder.img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomImageFromThumb(v, position);
			}
		});

		// Only the width is forced; the height comes from the item layout.
		ViewGroup.LayoutParams llParams = holder.img.getLayoutParams();
		llParams.width = w;
		holder.img.setLayoutParams(llParams);

		GftVariable gv = mList.get(position);
		String imgUrl = gv.img;
		OfenMethod.loadImage(mContext, BasicString.PicUrl + imgUrl, holder.img);
		return convertView;
	}

	/**
	 * State shared by the expand and collapse paths. startBounds and startScale are overwritten by
	 * each zoomImageFromThumb or getScaleFinalBounds call. viewPager and rlTitle are assigned by
	 * zoomImageFromThumb, which must therefore run before any page tap uses them.
	 */
	Rect startBounds;
	float startScale;
	HackyViewPager viewPager;
	RelativeLayout rlTitle;
	/**
	 * The running expand or collapse set, or null. Each new run cancels it first, and the
	 * listeners reset it to null on end or cancel.
	 */
	private Animator mCurrentAnimator;
	private int mShortAnimationDuration = 300;
	float startScaleFinal;

	// Shows the pager and animates it from the tapped thumbnail's bounds to the full container.
	private void zoomImageFromThumb(final View thumbView, int position) {

		// Cancel first: cancelling a running collapse fires its cancel listener, which hides the
		// pager, so this must come before the pager is made visible below.
		if (mCurrentAnimator != null)
			mCurrentAnimator.cancel();

		// mContext must be the hosting Activity, in fact a PhotoActivity, since its gridView is
		// cast below; otherwise these casts throw.
		viewPager = (HackyViewPager) ((Activity) mContext)
				.findViewById(R.id.expanded_image);
		rlTitle = (RelativeLayout) ((Activity) mContext)
				.findViewById(R.id.acp_rl_title);
		// Each SamplePagerAdapter owns its own Volley queue, so the previous one is stopped before
		// a replacement adapter and queue are created.
		if (viewPager.getAdapter() instanceof SamplePagerAdapter)
			((SamplePagerAdapter) viewPager.getAdapter()).queue.stop();
		SamplePagerAdapter adapter = new SamplePagerAdapter(mList.size(),
				mContext);
		viewPager.setAdapter(adapter);
		// Opens on the tapped item; the page count is fixed at mList.size() at this moment.
		viewPager.setCurrentItem(position);

		GftVariable gv = mList.get(position);
		String imgUrl = gv.img;
		String pic = BasicString.PicUrl + imgUrl;

		startBounds = new Rect();
		final Rect finalBounds = new Rect();
		final Point globalOffset = new Point();
		thumbView.getGlobalVisibleRect(startBounds);
		((Activity) mContext).findViewById(R.id.container)
				.getGlobalVisibleRect(finalBounds, globalOffset);

		// Both rectangles are shifted by the container's global offset, so the thumbnail's
		// rectangle is expressed relative to the container.
		startBounds.offset(-globalOffset.x, -globalOffset.y);
		finalBounds.offset(-globalOffset.x, -globalOffset.y);

		// Stretches startBounds to the container's aspect ratio so that the pager, scaled by
		// startScale, exactly covers the thumbnail at the start. Example: with a 1080x1920
		// container and a 539x539 thumbnail, 0.5625 is not greater than 1.0, so the else branch
		// runs. startScale = 539 / 1080 ≈ 0.499, startHeight ≈ 958 and deltaHeight ≈ 209.6, so top
		// and bottom each move out by about 209 pixels.
		if ((float) finalBounds.width() / finalBounds.height() > (float) startBounds
				.width() / startBounds.height()) {
			startScale = (float) startBounds.height() / finalBounds.height();
			float startWidth = startScale * finalBounds.width();
			float deltaWidth = (startWidth - startBounds.width()) / 2;
			startBounds.left = (int) (startBounds.left - deltaWidth);
			startBounds.right = (int) (startBounds.right + deltaWidth);
		} else {
			startScale = (float) startBounds.width() / finalBounds.width();
			float startHeight = startScale * finalBounds.height();
			float deltaHeight = (startHeight - startBounds.height()) / 2;
			startBounds.top = (int) (startBounds.top - deltaHeight);
			startBounds.bottom = (int) (startBounds.bottom + deltaHeight);
		}

		// The title bar is hidden while the pager is shown; the collapse listeners restore it.
		viewPager.setVisibility(View.VISIBLE);
		rlTitle.setVisibility(View.GONE);

		// Applied almost at once, before the main set. A top-left pivot makes the scale grow from
		// the x/y being animated. Alpha is reset to 1 because a collapse that fell back to fading
		// leaves the pager at 0.1.
		AnimatorSet set2 = new AnimatorSet();
		set2.setDuration(1);
		set2.play(ObjectAnimator.ofFloat(viewPager, "pivotX", 0))
				.with(ObjectAnimator.ofFloat(viewPager, "pivotY", 0))
				.with(ObjectAnimator.ofFloat(viewPager, "alpha", 1));
		set2.start();

		// The grid fades out while the pager moves from startBounds' corner to the container's
		// corner and scales from startScale up to full size, over 300 ms with deceleration.
		AnimatorSet set = new AnimatorSet();
		ObjectAnimator ALPHA = ObjectAnimator.ofFloat(
				((PhotoActivity) mContext).gridView, "alpha", 1f, 0f);
		ObjectAnimator o1 = ObjectAnimator.ofFloat(viewPager, "x",
				startBounds.left, finalBounds.left);
		ObjectAnimator o2 = ObjectAnimator.ofFloat(viewPager, "y",
				startBounds.top, finalBounds.top);
		ObjectAnimator o3 = ObjectAnimator.ofFloat(viewPager, "scaleX",
				startScale, 1f);
		ObjectAnimator o4 = ObjectAnimator.ofFloat(viewPager, "scaleY",
				startScale, 1f);
		set.play(ALPHA).with(o1).with(o2).with(o3).with(o4);
		set.setDuration(mShortAnimationDuration);
		set.setInterpolator(new DecelerateInterpolator());
		set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mCurrentAnimator = null;
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				mCurrentAnimator = null;
			}
		});
		set.start();
		// Recorded so a later thumbnail tap or a page tap can cancel this run.
		mCurrentAnimator = set;
		startScaleFinal = startScale;
	}

	/**
	 * Recomputes startBounds, startScale and startScaleFinal for the grid cell at position, the
	 * same way zoomImageFromThumb does. The grid holds views only for visible cells, so the child
	 * index is position minus the first visible position: position 7 with 4 first visible is child
	 * 3.
	 */
	public boolean getScaleFinalBounds(int position) {
		PullToRefreshGridView gridView = ((PhotoActivity) mContext).gridView;
		View thumbView = gridView.getRefreshableView().getChildAt(
				position - gridView.getRefreshableView().getFirstVisiblePosition());
		startBounds = new Rect();
		final Rect finalBounds = new Rect();
		final Point globalOffset = new Point();

		// A position scrolled out of view has no child at that index, so this call fails. The
		// failure is caught and reported as false, which makes the caller fade the pager instead
		// of shrinking it.
		try {
			thumbView.getGlobalVisibleRect(startBounds);
		} catch (Exception e) {
			return false;
		}
		((Activity) mContext).findViewById(R.id.container)
				.getGlobalVisibleRect(finalBounds, globalOffset);

		startBounds.offset(-globalOffset.x, -globalOffset.y);
		finalBounds.offset(-globalOffset.x, -globalOffset.y);

		if ((float) finalBounds.width() / finalBounds.height() > (float) startBounds
				.width() / startBounds.height()) {
			startScale = (float) startBounds.height() / finalBounds.height();
			float startWidth = startScale * finalBounds.width();
			float deltaWidth = (startWidth - startBounds.width()) / 2;
			startBounds.left = (int) (startBounds.left - deltaWidth);
			startBounds.right = (int) (startBounds.right + deltaWidth);
		} else {
			startScale = (float) startBounds.width() / finalBounds.width();
			float startHeight = startScale * finalBounds.height();
			float deltaHeight = (startHeight - startBounds.height()) / 2;
			startBounds.top = (int) (startBounds.top - deltaHeight);
			startBounds.bottom = (int) (startBounds.bottom + deltaHeight);
		}
		startScaleFinal = startScale;
		return true;
	}

	public class ViewHolder {
		public ImageView img;
		public CheckBox checkBtn;
	}

	/**
	 * Pages for the full-screen viewer, one PhotoView per item of the outer mList. picCount is
	 * fixed at construction, so items appended later appear only after the next tap builds a new
	 * adapter.
	 */
	class SamplePagerAdapter extends PagerAdapter {
		private Context mContext;
		private RequestQueue queue;
		private ImageLoader imageLoader;
		private ImageLoader.ImageListener listener;
		private int picCount = 0;

		public SamplePagerAdapter(int picCount, Context context) {
			this.mContext = context;
			this.picCount = picCount;
			queue = Volley.newRequestQueue(context);
			imageLoader = new ImageLoader(queue, new BitmapCache());
		}

		@Override
		public int getCount() {
			return picCount;
		}

		@Override
		public View instantiateItem(ViewGroup container, final int position) {
			final PhotoView photoView = new PhotoView(container.getContext());

			GftVariable gv = mList.get(position);
			String imgUrl = gv.img;
			final String pic = BasicString.PicUrl + imgUrl;
			photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);

			// The image is requested both through PhotoView's own loader and through the Volley
			// ImageLoader. The ImageLoader's listener shows R.drawable.logo while loading and on
			// error.
			photoView.loadImage(mContext, pic);
			listener = ImageLoader.getImageListener(photoView, R.drawable.logo,
					R.drawable.logo);
			imageLoader.get(pic, listener);

			// The page fills the pager. destroyItem removes this same view, and isViewFromObject
			// relies on it being returned as the page key.
			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			photoView
					.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
						@Override
						public void onPhotoTap(View view, float x, float y) {
							// Collapse path: stop any running animation, reset this page's zoom,
							// then recompute where the matching thumbnail is.
							if (mCurrentAnimator != null)
								mCurrentAnimator.cancel();
							photoView.clearZoom();
							boolean scaleResult = getScaleFinalBounds(position);
							AnimatorSet set = new AnimatorSet();

							ObjectAnimator ALPHA = ObjectAnimator.ofFloat(
									((PhotoActivity) mContext).gridView,
									"alpha", 0f, 1f);
							// When the thumbnail is visible, the pager shrinks back onto it. Each
							// animator gives only an end value, so it starts from the pager's
							// current position and scale. Otherwise the pager only fades to 0.1
							// while the grid fades back in.
							if (scaleResult) {
								ObjectAnimator o1 = ObjectAnimator.ofFloat(
										viewPager, "x", startBounds.left);
								ObjectAnimator o2 = ObjectAnimator.ofFloat(
										viewPager, "y", startBounds.top);
								ObjectAnimator o3 = ObjectAnimator.ofFloat(
										viewPager, "scaleX",
										startScaleFinal);
								ObjectAnimator o4 = ObjectAnimator.ofFloat(
										viewPager, "scaleY",
										startScaleFinal);
								set.play(ALPHA).with(o1).with(o2).with(o3)
										.with(o4);
							} else {
								ObjectAnimator o4 = ObjectAnimator.ofFloat(
										viewPager, "alpha", 0.1f);
								set.play(o4).with(ALPHA);
							}
							set.setDuration(mShortAnimationDuration);
							set.setInterpolator(new DecelerateInterpolator());
							// End and cancel both hide the pager and show the title again, so an
							// interrupted collapse still restores the grid screen.
							set.addListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animation) {
									viewPager.clearAnimation();
									viewPager.setVisibility(View.GONE);
									rlTitle.setVisibility(View.VISIBLE);
									mCurrentAnimator = null;
								}

								@Override
								public void onAnimationCancel(Animator animation) {
									viewPager.clearAnimation();
									viewPager.setVisibility(View.GONE);
									rlTitle.setVisibility(View.VISIBLE);
									mCurrentAnimator = null;
								}
							});
							set.start();
							mCurrentAnimator = set;
						}
					});
			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
