/*
 * Backs a photo grid with one thumbnail per GftVariable. Each picture loads from
 * BasicString.PicUrl plus its img name. When checkBoxFlag is nonzero, the user can tick pictures,
 * and their imgId values collect in chooseList. Tapping a thumbnail gives the activity's
 * HackyViewPager a fresh SamplePagerAdapter and animates the pager from the thumbnail's on-screen
 * rectangle up to the container's rectangle while the grid fades out. Tapping a full-size photo
 * calls getScaleFinalBounds to find the thumbnail rectangle again and animates back, then hides
 * the pager. Both zoom paths share mCurrentAnimator, startBounds, startScale and startScaleFinal,
 * and mContext must be a MyPictrue activity that holds the pager and container views.
 */
package com.obderia.my;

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

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.obderia.bars.R;
import com.obderia.db.BasicString;
import com.obderia.db.BitmapCache;
import com.obderia.method.OfenMethod;
import com.obderia.photo.HackyViewPager;
import com.obderia.photoview.PhotoView;
import com.obderia.photoview.PhotoViewAttacher;
import com.obderia.variable.GftVariable;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.List;

public class MyPicAdapter extends BaseAdapter {
	 /**
	  * Backing list, shared with SamplePagerAdapter. The constructor casts the given list to
	  * ArrayList, so any other List type throws ClassCastException.
	  */
	 public  ArrayList<GftVariable> mList;
	 private LayoutInflater mInflater;
	 public String[] mThumbIds2;
	 private Context mContext;
	 /**
	  * imgId values of ticked items, filled both while binding rows and on checkbox clicks.
	  */
	 public ArrayList<String> chooseList = new ArrayList<String>();
	 
	 /**
	  * The zoom-in or zoom-out set now running. It is cancelled before a new one starts and set
	  * back to null when it ends or is cancelled.
	  */
	 private Animator mCurrentAnimator;
	 private int mShortAnimationDuration = 300;	// 動畫播放時間
	 HackyViewPager viewPager;
	 Rect startBounds;//用来存放某圖片縮略圖的位置的矩形
	 float startScale;//起始縮放比例
	 float startScaleFinal;
    public int wid=0;
    
    /**
     * dp转像素
     */
    public static int Dp2Px(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 6dp at density
        // 2.75 gives 16.5 + 0.5 = 17.
        return (int) (dp * scale + 0.5f);
    }
	 
	public MyPicAdapter(Context mContext, List<GftVariable> list) {
		super();
		this.mContext = mContext;
		this.mList = (ArrayList<GftVariable>) list;
		this.mInflater = LayoutInflater.from(mContext);
	}
	

	@Override
	public int getCount() {
		// A null list counts as empty, so the grid shows nothing instead of failing.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {		
		return mList.get(position);
	}

	@Override
	public long getItemId(int id) {		
		// The position itself serves as the row id.
		return id;
	}
	
	int checkBoxFlag = 0;	// 控制CheckBox显示或隐藏
	/**
	 * 0 hides the checkboxes and any other value shows them; notifyDataSetChanged rebinds every
	 * visible row so the change appears at once.
	 */
	public void setFlag( int flag )
	{
		checkBoxFlag = flag;	// 0隐藏, 1显示	
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View myView, ViewGroup arg2) {
		ViewHolder vh;
  
	   // Half the screen width minus one pixel, so two columns leave a one-pixel divider. For
	   // example, swidth 1080 gives 539. This becomes the image width further down.
	   int margin = (BasicString.swidth*1/2) - 1;//计算2位数，分开上下左右加上一像素的分界线
		if( myView==null )
		{
			vh = new ViewHolder();
			
			myView = mInflater.inflate(R.layout.item_my_pictrue, null);
			vh.img = (ImageView) myView.findViewById(R.id.imy_img);
			vh.checkBtn = (CheckBox) myView.findViewById(R.id.imy_cb);
			myView.setTag(vh);
		 
		
			
			// 计算Image控件的宽度
			int pinding = Dp2Px(mContext, 6);
			int i = (wid - pinding * 5) / 4;
	        vh.img.setClickable(true);	
	        
		} else {
			// A recycled row keeps its holder, but the listeners and checkbox state below are set
			// again on every bind so they match the new position.
			vh = (ViewHolder) myView.getTag();	// 复用不创建
		}

        //点击缩略图监听事件，点击以后会得到放大的图片
        vh.img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View myView) {
				zoomImageFromThumb(myView, position);
			}
		});
	 
		ViewGroup.LayoutParams ll=vh.img.getLayoutParams();
		ll.width=margin;
		vh.img.setLayoutParams(ll);
        
		// Final so the checkbox listener can flip this item's isChecked and keep the tick when the
		// row is recycled.
		final GftVariable gv=mList.get(position);//前台对应内容
    
		//图片加载
		String img=gv.img;
        OfenMethod.loadImage(mContext,BasicString.PicUrl+img,vh.img);

        //是否显示checkBox
		if( checkBoxFlag==0 )
		{
			vh.img.setClickable(true);	
			vh.checkBtn.setVisibility(View.GONE);
			vh.checkBtn.setChecked(false);
		}else {
			vh.img.setClickable(false);	// 设置成不可点， 否则点击了CheckBox， 图片也会放大
			vh.checkBtn.setVisibility(View.VISIBLE);
			if( gv.isChecked == true ){
				vh.checkBtn.setChecked(true);	
				chooseList.add(gv.imgId);
			}else {
				vh.checkBtn.setChecked(false);
				chooseList.remove(gv.imgId);
			}
		}

		vh.checkBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The model flag is toggled, not only the view, so that after scrolling, rebinding
				// restores the same checkbox state.
				gv.isChecked = !gv.isChecked;
				if (gv.isChecked) {
					chooseList.add(gv.imgId);
				} else {
					chooseList.remove(gv.imgId);
				}
			}
		});
		return myView;
	}

	/**
	 * Caches the two child views of a row so findViewById runs only when a row is first inflated.
	 */
	public class ViewHolder {
		public ImageView img;
		public CheckBox checkBtn;
	}
	
	
	// 点击缩略图实现放大效果播放动画
	private void zoomImageFromThumb(final View thumbView,final int position) {
		
		// 如果在放大的时候他有出现放小动画呢， 取消原来的放小动画
		if(mCurrentAnimator!=null)
			mCurrentAnimator.cancel();
		
		// Starts zoom-in from the tapped thumbnail. The pager must exist in the activity layout
		// under this id.
		viewPager = (HackyViewPager) ((Activity) mContext).findViewById(R.id.my_pic_expanded_image);
		// Stops the previous adapter's Volley queue before the pager gets a new adapter, so its
		// pending image requests end.
		if (viewPager.getAdapter() instanceof SamplePagerAdapter) {
			((SamplePagerAdapter) viewPager.getAdapter()).queue.stop();
		}
		SamplePagerAdapter adapter = new SamplePagerAdapter(mList.size(),mContext);
	    viewPager.setAdapter(adapter);	
	    viewPager.setCurrentItem(position);	//跳到当前item
		GftVariable gv=mList.get(position);//前台对应内容
		String img=gv.img;
		String pic=BasicString.PicUrl+img;
	 
		// 创建用于存放某个图片缩略图的original surrounding bounds盒子
        startBounds = new Rect();//用来存放某圖片的縮略圖的位置的矩形
        final Rect finalBounds = new Rect(); //用來存放放大后的圖片的位置的矩形
        final Point globalOffset = new Point();//用来存放放大动画的原点
        
        // 存放某个缩略图的边界矩形
        thumbView.getGlobalVisibleRect(startBounds);//找到縮略圖圖片
        View container=((Activity) mContext).findViewById(R.id.my_pic_container);
        // finalBounds gets the container's on-screen rectangle, and globalOffset gets its top-left
        // corner.
        container.getGlobalVisibleRect(finalBounds, globalOffset);//找到ScrolView視圖，通過它來得到GridView
 
        //將圖片和ScrollView的左上角定位到同一起點
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        // After both offsets, both rectangles are relative to the container's top-left corner.
        finalBounds.offset(-globalOffset.x, -globalOffset.y);
 
        //下面的代碼：為了保證縮放后圖片的比例是一致的
        //(缩放图片与原图片宽高比保持一致)        
         if ((float) finalBounds.width() / finalBounds.height() > (float) startBounds.width() / startBounds.height()) {
            // 图片比较扁平，即原图片的高等于框的缩放比例* 最终应该有的高， 可以根据高的缩放比例的反比例来算出宽
            // startScale是缩略图与原图片的高度之比
            startScale = (float) startBounds.height() / finalBounds.height();
            // Example: a 1080x1600 container (ratio 0.675) and a 539x539 thumbnail (ratio 1.0)
            // take the else branch. There, startScale = 539/1080 ≈ 0.499 and startHeight ≈ 798.6,
            // so top and bottom each move by the whole delta, about 259.6. The int fields drop the
            // fraction.
            float startWidth = startScale * finalBounds.width();
            float deltaWidth = (startWidth - startBounds.width()) ;
            startBounds.left -= deltaWidth;
            startBounds.right += deltaWidth;
        } else {
            // 图片比较瘦高，原图片的宽等于框的缩放比例 * 最终应该有的宽， 可以根据宽的缩放比例的反比例来算出高
            // startScale是缩略图与原图片的宽度之比
            startScale = (float) startBounds.width() / finalBounds.width();
            float startHeight = startScale * finalBounds.height();
            float deltaHeight = (startHeight - startBounds.height()) ;
            startBounds.top -= deltaHeight;
            startBounds.bottom += deltaHeight;
        }
           
        viewPager.setVisibility(View.VISIBLE);
        // 设置要显示的图片大图的参数
        float px1=0;
        float py1=0;
       final AnimatorSet set0=new AnimatorSet();
       // Pivot is set to (0,0) in one 1 ms pass before zooming. Scaling then grows from the
       // top-left corner, which matches the x/y animation of the left/top edges.
       set0.setDuration(1);
       set0.play(ObjectAnimator.ofFloat(viewPager, "pivotX", px1)) //设置原点X
                             .with(ObjectAnimator.ofFloat(viewPager, "pivotY", py1))//设置原点Y
                             .with(ObjectAnimator.ofFloat(viewPager, "alpha", 1f));//先提交一次原点, 否则原点会乱跳
        set0.start();		 
		 
        // 设置要显示的图片大图的参数
        AnimatorSet set1 = new AnimatorSet();//放大动画集合
        // Fades the activity's grid out while the pager moves and scales from the thumbnail
        // rectangle to the container.
        ObjectAnimator plus=ObjectAnimator.ofFloat(((MyPictrue)mContext).gridView, "alpha", 1f,0f);
        ObjectAnimator s1 = ObjectAnimator.ofFloat(viewPager, "x",startBounds.left,finalBounds.left);
        ObjectAnimator s2 = ObjectAnimator.ofFloat(viewPager, "y", startBounds.top,finalBounds.top);
        ObjectAnimator s3 = ObjectAnimator.ofFloat(viewPager,"scaleX", startScale, 1f);
        ObjectAnimator s4 = ObjectAnimator.ofFloat(viewPager,"scaleY", startScale, 1f);
       
       
        set1.play(plus).with(s1).with(s2).with(s3).with(s4);//动画集合
		set1.setDuration(mShortAnimationDuration);
		set1.setInterpolator(new DecelerateInterpolator());//设置减速效果
		set1.addListener(new AnimatorListenerAdapter() {
		//重写动画监听器里的两个方法
		   @Override
			public void onAnimationEnd(Animator animation) {
				mCurrentAnimator = null;
			}
			@Override
			public void onAnimationCancel(Animator animation) {
				mCurrentAnimator = null;
			}
		});
		set1.start();
		// Stored so a photo tap can cancel zoom-in before zoom-out starts.
		mCurrentAnimator = set1;
		// Kept for the zoom-out animators, which read startScaleFinal and not startScale.
		startScaleFinal = startScale;	// 保存起始缩放比例， 缩小动画时使用
	}
	
	// 得到放大的位置大小框
	public boolean getScaleFinalBounds(int position) {
		// Finds the thumbnail rectangle again for zoom-out, because the pager may now show a
		// different page than the one first tapped. It returns false when that thumbnail cannot be
		// measured.
		PullToRefreshGridView gridView = ((MyPictrue)mContext).gridView;
		// getChildAt takes an index among the grid's visible children, not an adapter position.
		View thumbView = gridView.getRefreshableView().getChildAt(
				position - gridView.getRefreshableView().getFirstVisiblePosition());	// 对应位置的缩率图片的视图对象
		startBounds = new Rect();//用來存放某个縮略圖圖片放大的位置的矩形
        Rect finalBounds = new Rect(); //用來存放放大后的圖片的位置的矩形
        Point globalOffset = new Point();//用来存放放大动画的原点
        try {
            // If the thumbnail has scrolled out of view, getChildAt returns null and this call
            // throws. The catch then returns false, and zoom-out falls back to a fade.
            thumbView.getGlobalVisibleRect(startBounds);//找到縮略圖圖片
        }catch(Exception e) {
		  return false;
		}
        View container=((Activity) mContext).findViewById(R.id.my_pic_container);
        container.getGlobalVisibleRect(finalBounds, globalOffset);//找到ScrolView視圖，通過它來得到GridView
 
        //將圖片和ScrollView的左上角定位到同一起點
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);
 
         if ((float) finalBounds.width() / finalBounds.height()
                > (float) startBounds.width() / startBounds.height()) {
            startScale = (float) startBounds.height() / finalBounds.height();
            float startWidth = startScale * finalBounds.width();
            // Halved so the rectangle grows equally on both sides. For example, (798.6 − 539) / 2
            // ≈ 129.8 px per side, which keeps it centred on the thumbnail.
            float deltaWidth = (startWidth - startBounds.width()) / 2;
            startBounds.left -= deltaWidth;
            startBounds.right += deltaWidth;
        } else {
            startScale = (float) startBounds.width() / finalBounds.width();
            float startHeight = startScale * finalBounds.height();
            float deltaHeight = (startHeight - startBounds.height()) / 2;
            startBounds.top -= deltaHeight;
            startBounds.bottom += deltaHeight;
        }
        this.startScaleFinal = startScale;
         
        return true;
	}
	
	/**
	 * Shows one PhotoView per picture, each fetched through this adapter's own Volley queue and
	 * BitmapCache.
	 */
	class SamplePagerAdapter extends PagerAdapter {
		private int picCount=0;
		private  RequestQueue queue;//创建相关的队列
		private  ImageLoader.ImageListener listener;
		private  ImageLoader imageLoader;//加载图片相关
		private  Context mContext;
		
		public SamplePagerAdapter(int picCn,Context context) {
			mContext=context;
			picCount=picCn;
			// Each adapter makes its own queue, which is stopped once the pager gets a replacement
			// adapter.
			queue = Volley.newRequestQueue(context);  
			imageLoader = new ImageLoader(queue, new BitmapCache());//加载图片相关
		    }

		@Override
		public int getCount() {
			return picCount;
		}

		@Override
		public View instantiateItem(ViewGroup container, final int position) {
			final PhotoView photoView=new PhotoView(container.getContext());
			GftVariable gv=mList.get(position);//前台对应内容
			String img=gv.img;
			String pic=BasicString.PicUrl+img;
			// The logo drawable shows while the image loads and again if the request fails.
			listener = ImageLoader.getImageListener(photoView,
					R.drawable.logo, R.drawable.logo);
			imageLoader.get(pic, listener);
			container.addView(photoView, ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
			
			//点击图片缩小返回
			photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener(){
			
				@Override
				public void onPhotoTap(View photoView1, float x, float y) {
					// 停止当前动画
					  if(mCurrentAnimator!=null)
							mCurrentAnimator.cancel();
					   // Resets the photo's own pinch zoom so it does not add to the pager's scale
					   // during zoom-out.
					   photoView.clearZoom();	// 动画之前缩放清零
					   boolean result = getScaleFinalBounds(position);
				
					   ObjectAnimator s5,s6,s7,s8;
					   ObjectAnimator s1 = ObjectAnimator.ofFloat(((MyPictrue)mContext).gridView, "alpha",0f, 1f);
					   AnimatorSet set2 = new AnimatorSet();//缩小动画集合
					   if( result ) {
						   // Only end values are given, so each animator starts from the pager's
						   // current x, y and scale, which zoom-in left at the container size.
						   s5 = ObjectAnimator.ofFloat(viewPager, "x",startBounds.left);
					       s6 = ObjectAnimator.ofFloat(viewPager, "y", startBounds.top);
					       s7 = ObjectAnimator.ofFloat(viewPager,"scaleX", startScaleFinal);
					       s8 = ObjectAnimator.ofFloat(viewPager,"scaleY", startScaleFinal);
					       set2.play(s1).with(s5).with(s6).with(s7).with(s8);
					   }else{
						   // With no thumbnail rectangle, the pager only fades to 0.1 while the
						   // grid fades back in.
						   s5 = ObjectAnimator.ofFloat(viewPager, "alpha",0.1f);
						   set2.play(s5).with(s1);
					   }
					   
					   set2.setDuration(mShortAnimationDuration);	// 时间
					   set2.setInterpolator(new DecelerateInterpolator());	// 动画插入器
					   set2.addListener(new AnimatorListenerAdapter(){
						//重写动画监听器里的两个方法
						   @Override
							public void onAnimationEnd(Animator animation) {
								viewPager.clearAnimation();
								// Runs on both end and cancel, so the pager is always hidden and
								// mCurrentAnimator cleared. Zoom-in later resets alpha and scale.
								viewPager.setVisibility(View.GONE);
								mCurrentAnimator = null;
							}
							@Override
							public void onAnimationCancel(Animator animation) {
								viewPager.clearAnimation();
								viewPager.setVisibility(View.GONE);
								mCurrentAnimator = null;
							}	
					   });
					   set2.start();
				      mCurrentAnimator = set2;
					
				}});
			
			
			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Pages are keyed by their own view, so the object passed in is the view to remove.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the PhotoView itself as the key, so identity comparison is
			// enough.
			return view == object;
		}

	}
	
	
	
}
