/*
 * Shows camera images full screen in a swipeable pager. The adapter's constructor keeps only the
 * entries whose isImage() is true and fills nameIdxMap with folder+name keys, which onInitUI uses
 * with the intent extra to pick the first page. Each page starts an ImageLoaderTask in showImage
 * and recycles its bitmap and cancels its task in destroyItem. Tapping a page or the action bar
 * fades the controls, with the animating flag blocking page taps until a fade ends. Deletion runs
 * from the confirm button through a handler message to ptp.deleteFiles, and onSucceeded then drops
 * the entry and rebuilds the pages.
 */
package com.alrono.ptpviewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.alrono.config.ConfiguratorFactory;
import com.alrono.config.GlobalConfig;
import com.alrono.config.VersionManager;
import com.alrono.ptp.FileRef;
import com.alrono.ptp.OnResultListener;
import com.alrono.ptp.ProtocolTask;
import com.alrono.util.ImageLoaderTask;
import com.jalnedor.utils.Analytics;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("NewApi")
public class ImageViewActivity extends GalleryImageBaseActivity implements 
	Animation.AnimationListener, OnResultListener<Object> {

    // This is the tag for a PagerAdapter
    private static final Object PAGER_TAG = new Object();
    private ViewPager imagePager;
    private ImagePagerAdapter imageAdapter;
    
    private View ctrl;
    static final String EXTRA_IMAGE_ID = "com.alrono.ptp.image";
    
    /**
     * Display size in pixels, captured once in onActivityCreate; showImage falls back to it while
     * the pager still reports a zero size.
     */
    private int maxWidth;
    private int maxHeight;
    private Animation fadeOut;
    private Animation fadeIn;

    private ImageButton btnPrev;
    private ImageButton btnNext;
    
    private LayoutInflater inflater;
    /**
     * True while a fade runs; page taps are ignored until onAnimationEnd clears it, so a second
     * toggle cannot start mid-fade.
     */
    private boolean animating;

    private Cursor imagecursor;

    @Override
    protected int getBaseLayout() {
    	return R.layout.base_image;
    }
	
	@Override
	protected int getContentLayout() {
		return GlobalConfig.isCustomizeI3()? R.layout.i3_act_image : R.layout.act_image;
	}

	@Override
	public void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);
	    
		// Paired with setFullImage(false) in onDestroy.
		app.setFullImage(true);
        // Both fades report to this activity; onAnimationEnd tells them apart by identity to set
        // the final visibility.
        fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out_fast);
        fadeOut.setAnimationListener(this);
        fadeIn  = AnimationUtils.loadAnimation(this, R.anim.fade_in_fast);
        fadeIn.setAnimationListener(this);
        

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        maxWidth = dm.widthPixels;
        maxHeight = dm.heightPixels;
        
		_created(this.getClass().getSimpleName());
	}
    
	@Override
	public void onInitUI() {
		super.onInitUI();
		
		if(GlobalConfig.isCustomizeI3() && !GlobalConfig.isCustomizeLD()) {
			findViewById(R.id.i3_top_strip).setVisibility(View.VISIBLE);
		}
		
		if(GlobalConfig.isCustomizeLD())
			ab.setVisibility(View.VISIBLE);

		
        ctrl = findViewById(R.id.ctrls);
        
        // Semi-transparent bars let the image show through beneath the controls.
        ConfiguratorFactory.getConfigurator(this,false).setAlpha(ab, 0.6f);
        ConfiguratorFactory.getConfigurator().setAlpha(ctrl, 0.5f);
        
        if(GlobalConfig.isCustomizeI3() && !GlobalConfig.isCustomizeLD()) {
        	findViewById(R.id.i3_actionbar_container).setVisibility(View.GONE);
        }
        ab.setOnClickListener(this);
        
        // In the I3 layout btnPrev and btnNext are never looked up and stay null, so their
        // branches in onClick never match.
        if(GlobalConfig.isCustomizeI3())
        	btnMultiselDel.setImageResource(R.drawable.i3_ic_delete);
        else {
	        btnMultiselDel.setImageResource(R.drawable.ic_delete);
	
	        btnPrev = (ImageButton)findViewById(R.id.image_prev);
	        btnPrev.setOnClickListener(this);
	        btnNext = (ImageButton)findViewById(R.id.image_next);
	        btnNext.setOnClickListener(this);
        }
        
        imagePager = (ViewPager) findViewById(R.id.image_pager);

        // The adapter constructor fills nameIdxMap, so it must run before the lookup below.
        imageAdapter = new ImagePagerAdapter();
        
        imagePager.setAdapter(imageAdapter);
        // The extra must use the same srcFolder+fileName key that the adapter constructor builds.
        imagePager.setCurrentItem(nameIdxMap.get(this.getIntent().getStringExtra(EXTRA_IMAGE_ID)));
	}
	
	@Override
	public void onInitOrientationUI(Configuration newConfig) {
		
	}
	
	@Override
	public SparseArray<Object> getCapabilities() {
		return null;
	}

	@Override
	protected int getActionbarTitle() {
		return GlobalConfig.isCustomizeLD()? R.string.ld_gallery_title : VersionManager.getAppNameId();
	}

	@Override
	protected String getDeleteMsg() {
		return getResources().getString(R.string.image_delete_des);
	}

	@Override
	protected String getDownloadMsg() {
		return getResources().getString(R.string.image_download_msg);
	}

	@Override
	public void onStart() {
		super.onStart();
		Analytics.trackScreen("Image");
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Set on resume and cleared in onDestroy.
		GalleryActivity.isShowingImage = true;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override 
	public void onDestroy() { 
		super.onDestroy(); 
		app.setFullImage(false);
		GalleryActivity.isShowingImage = false;
	}

	protected static final int MSG_DELETE = 0;
	/**
	 * Bound to the looper of the thread that builds the activity; the delete result comes back
	 * through onSucceeded because this activity is passed as the listener.
	 */
	@SuppressLint("HandlerLeak")
	final Handler hanlder = new Handler() {
		@SuppressLint("HandlerLeak")
	    @Override
	    public void handleMessage(Message msg) {
	    	switch(msg.what) {
	    	case MSG_DELETE:
	    		ptp.deleteFiles(ImageViewActivity.this, ImageViewActivity.this, new FileRef[] {(FileRef)msg.obj}, false);
	    		break;
	    	}
	    }
	};

	
	@Override 
	public void onClick(View v) {
		super.onClick(v);
		
		// An action bar tap always fades out; in LD mode only ctrl fades and the bar stays as it
		// is.
		if (v == ab) {
			animating = true;
			if(!GlobalConfig.isCustomizeLD()) ab.startAnimation(fadeOut);
			ctrl.startAnimation(fadeOut);
		}else if(v == btnMultiselDel) {
			showDialog(DIALOG_DELETE);
		}else if(v == btnDownload) {
			// Downloads only the current page, wrapped as a one-element array.
			setupDownload(new FileRef[] {imageAdapter.imgList.get(imagePager.getCurrentItem())});
			showProgressDialog(R.string.dialog_downloading_single, false);
			downloadNext();
		}else if (v == btnPrev) {
			if(imagePager.getCurrentItem()>0)
				imagePager.setCurrentItem(imagePager.getCurrentItem()-1, true);
		}else if (v == btnNext) {
			if(imagePager.getCurrentItem()< imageAdapter.getCount()-1)
				imagePager.setCurrentItem(imagePager.getCurrentItem()+1, true);
		} else if(this.isConfirmButton(v)) {
			dismissDialog(DIALOG_DELETE);
			deleteDialog = false;
			Message msg = hanlder.obtainMessage(MSG_DELETE);
			msg.obj = imageAdapter.imgList.get(imagePager.getCurrentItem());
			hanlder.sendMessageDelayed(msg, 16);
		} else if (v.getTag() == PAGER_TAG && !animating) {
				// Toggle the controls
				if(ctrl.getVisibility()==View.INVISIBLE) {
					if(!GlobalConfig.isCustomizeLD()) ab.startAnimation(fadeIn);
					ctrl.startAnimation(fadeIn);
				} else {
					if(!GlobalConfig.isCustomizeLD()) ab.startAnimation(fadeOut);
					ctrl.startAnimation(fadeOut);
				}
			}
	}
	
	private class ImagePagerAdapter extends PagerAdapter {
		/**
		 * Pager positions equal indices here, which are also the values stored in nameIdxMap.
		 */
		final ArrayList<FileRef> imgList = new ArrayList<FileRef>();
		public ImagePagerAdapter() {
			for(int i = 0 ; i < CameraImageAdapter.getImageList().size() ;i++) {
				FileRef ir = CameraImageAdapter.getImageList().get(i);
				if(ir.isImage())
					imgList.add(ir);
			}
			
			for(int i = 0 ; i < imgList.size() ;i++) {
				FileRef ir = imgList.get(i);
				// Folder and file name are joined with no separator; on a duplicate key the later
				// index overwrites the earlier one.
				nameIdxMap.put(ir.getSrcFolder()+ir.getFileName(), i);
			}
		}
		@Override
		public int getCount() {
			return imgList.size();
		}
		
		/**
		 * Returning POSITION_NONE makes the pager rebuild every page after notifyDataSetChanged,
		 * so pages after a deleted entry reload at their shifted positions.
		 */
		public int getItemPosition(Object object) {
			// This is the key to make all views recreate after notifyDataSetChanged().
			return android.support.v4.view.PagerAdapter.POSITION_NONE;
		}

		@Override
		public Object instantiateItem(View collection, int position) {

			// Inflated without a parent; it is attached to the pager by hand just below.
			View v = inflater.inflate(R.layout.item_fullscreen, null);
			ImageView iv = (ImageView) v.findViewById(R.id.full_image);
			iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			ProgressBar pb = (ProgressBar) v.findViewById(R.id.full_loading);
			showImage(iv, pb, position);
			v.setOnClickListener(ImageViewActivity.this);
			v.setTag(PAGER_TAG);
			((ViewPager) collection).addView(v);
			return v;
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
			 // Explicitly clean up the existing imageView
			ImageView iv = (ImageView) ((View) view).findViewById(R.id.full_image);
			// The view's drawable is cleared before the recycle, so it never draws a recycled
			// bitmap.
			BitmapDrawable bd = (BitmapDrawable) iv.getDrawable();
			if (bd != null && bd.getBitmap() != null) {
		             iv.setImageDrawable(null);
		             bd.getBitmap().recycle();
			}
			
			Log.e(this.getClass().getSimpleName(), "destroyItem:"+iv+", tag="+iv.getTag());
			// The tag holds the loader set in showImage; cancelling it stops an in-flight load
			// from writing into a removed page.
			Object obj = iv.getTag();
			if (obj != null) {	
				if(obj instanceof ImageLoaderTask)
					((ImageLoaderTask)obj).cancel(true);
				iv.setTag(null);
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {			
			// instantiateItem returns the page view itself, so identity is enough.
			return view == (View) object;
		}

		@Override
		public void startUpdate(View view) {}

		@Override
		public void finishUpdate(View view) {}

		@Override
		public Parcelable saveState() {return null;}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {}
	}
    
	public void showImage(ImageView iv, ProgressBar pb, int position) {
		if( iv != null) {
			ImageLoaderTask.Options opts = new ImageLoaderTask.Options(ImageLoaderTask.Options.TYPE_CAMERA);
			
			int width = imagePager.getWidth();
			int height = imagePager.getHeight();
			// Before layout the pager measures 0. For example, on a 1080x1920 display the fallback
			// gives maxSize 1920, the longer side.
			if(width == 0 || height == 0) {
				width = maxWidth;
				height = maxHeight;
			}
			
			opts.id = position;
			opts.postAniId = R.anim.fade_in;
			opts.cameraImageRef = imageAdapter.imgList.get(position);
			opts.cameraAct = this;
			opts.cameraListener = this;
			opts.ptp = ptp;
			opts.maxSize = width>height? width:height;
			opts.nativeAlloc = true;
			// The loader gets both the cache file and the DCIM file for this entry.
			opts.srcFile = PtpViewerApplication.getCacheSourceFile(imageAdapter.imgList.get(position), false);
			opts.cameraSecFile = PtpViewerApplication.getDcimSourceFile(imageAdapter.imgList.get(position), false);
			
			iv.setImageBitmap(null);
			final ImageLoaderTask loader = new ImageLoaderTask(iv, opts, this);
			
			// When the loader declines, no tag is set and the page's progress bar stays as it is.
			if(!loader.shouldExecute())
				return;
			
			// The tag is set before execute so destroyItem can cancel a running load.
			if(loader.hasEnoughSpace()) {
				iv.setTag(loader);
				loader.execute(new Void[0]);
			} else
				showInfoButton(R.string.dialog_not_enough_space);
		}
	}
    
	@Override
	public void onCancel(DialogInterface dialog){
	}
	
	@Override
	public void onImageDisplayed(final ImageView targetView) {
		// During a download this callback finishes the download flow, putting the DCIM path in
		// place of $1$. Otherwise it hides the page's progress bar on the UI thread, found through
		// the image's parent.
		if(isDownloading) {
			handleDownloaded(this.getString(R.string.dialog_downloaded_single).replace("$1$", app.getDcimDir().getAbsolutePath()));
		}else  if(targetView != null) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					((View) targetView.getParent()).findViewById(R.id.full_loading).setVisibility(ProgressBar.GONE);
				}
				
			});
		}
	}

	@Override
	public void onImageCanceled(ImageView targetView) {
	}


	@Override
	public void onAnimationEnd(Animation animation) {
		// A view animation changes only how the view is drawn, so the real visibility is set here
		// once the fade ends, and the animations are then cleared.
		if(animation == fadeIn) {
			if(!GlobalConfig.isCustomizeLD()) 
				ab.setVisibility(View.VISIBLE);
			ctrl.setVisibility(View.VISIBLE);
		}else if(animation == fadeOut) {
			if(!GlobalConfig.isCustomizeLD()) 
				ab.setVisibility(View.INVISIBLE);
			ctrl.setVisibility(View.INVISIBLE);
		}
		if(!GlobalConfig.isCustomizeLD()) ab.clearAnimation();
		ctrl.clearAnimation();
		animating = false;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}
	@Override
	public void onAnimationStart(Animation animation) {}
	
	@Override
 	public void onSucceeded(int type, int id, Object result) {
    	// Only type 1 with ID_DEL_FILES is handled; any other result is ignored.
    	switch(type) {
		case 1:{
			    	switch(id) {
			    	case ProtocolTask.ID_DEL_FILES:
						@SuppressWarnings("unchecked")
						ArrayList<FileRef> delList = (ArrayList<FileRef>)result;
						// An empty result list means the camera deleted nothing.
						if (delList.size() == 0) 
							showInfoButton(R.string.dialog_delete_failed_single);
						else {
							CameraImageAdapter.delete(delList.get(0));
							// When the deleted entry is the only image, a toast is shown and the
							// activity finishes.
							if(imageAdapter.imgList.size() == 1) {
								Toast.makeText(this, R.string.no_pics, Toast.LENGTH_LONG).show();					
								this.finish();
							}
							// For example, with 5 images, deleting the current index 4 first moves
							// the pager to 3, and then entry 4 is removed. Deleting index 2 needs
							// no move; after removal index 2 holds the former entry 3.
							int idx = imageAdapter.imgList.indexOf(delList.get(0));
							if(idx==imagePager.getCurrentItem()) {
								if(imageAdapter.imgList.size()-1 == idx) {
									imagePager.setCurrentItem(idx-1, true); 
								} else if(imageAdapter.imgList.size()==1) {
									Toast.makeText(this, R.string.no_pics, Toast.LENGTH_LONG).show();
									this.finish();
								}
							} 
							imageAdapter.imgList.remove(idx);	
							imageAdapter.notifyDataSetChanged();
						}
			    	break;
			    	}
				}
			}
	}

	@Override
	public void onFailed(int type, int id, String msg) {
		
	}
	
	/**
	 * Maps srcFolder+fileName to an index in imgList. It is filled only by the adapter constructor
	 * and read in onInitUI to choose the first page.
	 */
	private final HashMap<String,Integer> nameIdxMap = new HashMap<String,Integer>();
}
