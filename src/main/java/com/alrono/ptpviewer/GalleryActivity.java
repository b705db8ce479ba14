/*
 * Shows the files of a connected camera in a thumbnail grid and lets the user open, select, delete
 * and download them. Startup switches the camera mode and traverses its folders through ptp, and
 * onSucceeded refreshes the grid's adapter, which is taken from ptp. A multiselect mode keeps the
 * chosen files in selHash. getImageRefList and getDownloadAllList turn either that selection or
 * the whole adapter into the arrays that the delete and download requests use. A Handler steps the
 * download loop, polls progress every second and rechecks visible thumbnails once scrolling stops.
 * On destroy the activity may tell the camera to exit, end the process and trim the cache
 * directory.
 */
package com.alrono.ptpviewer;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alrono.config.Config;
import com.alrono.config.GlobalConfig;
import com.alrono.config.VersionManager;
import com.alrono.ptp.FileRef;
import com.alrono.ptp.OnResultListener;
import com.alrono.ptp.ProtocolTask;
import com.alrono.util.GlobalImageCache;
import com.alrono.util.ImageLoaderTask;
import com.alrono.util.ModifiedAsyncTask;
import com.alrono.util.Util;
import com.jalnedor.utils.Analytics;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;

import org.videolan.vlc.gui.video.VideoPlayerActivity;

@SuppressLint("HandlerLeak")
public class GalleryActivity extends GalleryImageBaseActivity implements AbsListView.OnScrollListener {

	/**
	 * Message codes for handler: step the download queue, recheck visible thumbnails, and poll
	 * download progress.
	 */
	private static final int MSG_DOWNLOAD_NEXT = 0;
	private static final int CHECK_GALLERY_HEALTH = 1;
	private static final int MSG_UPDATE_STATUS = 2;

	private BaseAdapter adapter;
	/**
	 * Files picked in multiselect mode. Membership uses FileRef equality, so selecting the same
	 * file twice keeps one entry.
	 */
	private final HashSet<FileRef> selHash = new HashSet<FileRef>();
	private int numColumns;
	private int spacing;
	private int thumbnailSize;

	private AbsListView imageGrid;

	private Button btnActionbar;
	private ImageButton btnActionbarLD;
	private Button btnActionbarSelect;

	private View i3Ctrl;

	/**
	 * True while taps toggle selection instead of opening files; updateMultiMode must run after
	 * each change so buttons, title and grid match.
	 */
	private boolean multiselMode;
	/**
	 * Cleared in onDestroy so that a traversal result arriving afterwards no longer touches
	 * dialogs or the adapter.
	 */
	private boolean isWorking = true;
	
    /**
     * Static so it outlives the instance: onDestroy sets it when the activity is destroyed without
     * finishing, and the next onActivityCreate reads it.
     */
    private static boolean recreate;

	private static FileRef _video;
	static boolean isShowingImage;
	

	/**
	 * Records a video deleted elsewhere; the next onResume removes it from the adapter and resets
	 * the field to null.
	 */
	public static void videoDeleted(FileRef video) {
		_video = video;
	}

	@Override
	void onDownloadVideo() {
		// Removing first keeps a single polling chain: a second call restarts polling instead of
		// running two in parallel.
		handler.removeMessages(MSG_UPDATE_STATUS);
		handler.sendEmptyMessage(MSG_UPDATE_STATUS);
	}

	
	@Override
	protected int getContentLayout() {
		// LD is checked before I3, so a build with both customizations gets the LD layout.
		return GlobalConfig.isCustomizeLD()?R.layout.ld_act_gallery:GlobalConfig.isCustomizeI3()?R.layout.i3_act_gallery:R.layout.act_gallery;
	}
	
	@Override
	public SparseArray<Object> getCapabilities() {
		return null;
	}

	@Override
	protected int getActionbarTitle() {
		// Hellatron builds get 0, meaning no title resource; other builds get the LD title or the
		// app name.
		return GlobalConfig.isCustomizeLD()?R.string.ld_gallery_title:GlobalConfig.isCustomizeHellatron()?0:VersionManager.getAppNameId();
	}

	@Override
	public void onActivityCreate(Bundle savedInstanceState) {

		super.onActivityCreate(savedInstanceState);
		
		ModifiedAsyncTask.restart();
		
		GlobalImageCache.setMaxCacheFraction(this, 6);
		
		
		// Gallery work starts only while the app is not exiting and either the starter finished
		// initialization or the protocol is already connected.
		if(!app.isExiting() && (StarterActivity.isInited() || PtpViewerApplication.getInstance().getPtpProtocol().isConnected())) {
			
			
			if (Config.NO_WIFI_SCREEN && Config.NO_STREAMING && !Config.INIT_IN_START) {
				app.getPtpProtocol().connect(this, this);
			}

			SharedPreferences pref = getSharedPreferences("usage", 0);
			app.registerDevice(pref, "Browser");
			
			Log.i("GalleryActivity", ">>> onActivityCreate(check 2): recreate="+recreate+", savedInstanceState="+savedInstanceState);
			
			// Mode switch and folder traversal are skipped only when this is a recreation
			// (recreate set by onDestroy) and a saved bundle is present, so the adapter content
			// that ptp kept is reused.
			if(!recreate || savedInstanceState == null) {
			
				ptp.setSwitchMode(this, this, "2");
				ptp.traverseFolders(this, this, false, true);

			}
			
			
			
		} else if(Config.NO_STREAMING) {
			
			// restart set here makes onDestroy skip the mode-"4" switch and exit request while
			// control goes back to the starter activity.
			restart = true;
			app.setExiting(false);
			
			startCleanActivity(VersionManager.getStarter());
			
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Puts a placeholder entry into the saved state; onActivityCreate only checks that bundle
		// for null together with recreate.
		outState.putString("STUB", "STUB");								
		
	}
	
	@Override
	public void onInitUI() {
		
		super.onInitUI();
		
		// The top strip is shown for I3 builds only when LD is not also enabled.
		if(GlobalConfig.isCustomizeI3() && !GlobalConfig.isCustomizeLD()) {
			
			findViewById(R.id.i3_top_strip).setVisibility(View.VISIBLE);
			
		}

		if(GlobalConfig.isCustomizeI3()) {

					
			btnActionbar = (Button)findViewById(R.id.i3_actionbar_btn);
			btnActionbar.setOnClickListener(this);
			
			// LD shows its image button for entering multiselect and labels the text button
			// "done"; plain I3 shows the text button as "edit". updateMultiMode swaps these later.
			if(GlobalConfig.isCustomizeLD()) {
				
				btnActionbarLD = (ImageButton)findViewById(R.id.ld_actionbar_btn);
				btnActionbarLD.setVisibility(View.VISIBLE);
				btnActionbarLD.setOnClickListener(this);
				btnActionbar.setText(R.string.ld_done);
				
			} else {
			
				btnActionbar.setVisibility(View.VISIBLE);
				btnActionbar.setText(R.string.i3_edit);
				
			}
			
			btnActionbarSelect = (Button)findViewById(R.id.i3_actionbar_select_btn);
			btnActionbarSelect.setOnClickListener(this);
			
			i3Ctrl = findViewById(R.id.gal_ctrl);
			// The I3 control panel stays hidden until multiselect mode begins.
			i3Ctrl.setVisibility(View.GONE);
		}
		
		
	}

	@Override
	public void onInitOrientationUI(Configuration newConfig) {
		super.onInitOrientationUI(newConfig);

		// Passes false so the adapter's items survive an orientation change; only the grid and
		// thumbnail size are rebuilt.
		initImageGrid(false);
	}

	@Override
	public void onPause() {
		super.onPause();

		if(_allDestroyed()) finish();

	}

    @Override
    public void onStart() {
    	
        super.onStart();
        Analytics.trackScreen("PB");
        EasyTracker.getInstance(this).activityStart(this);
    }
    
	@Override
	public void onResume() {
		super.onResume();

		// An instance whose id no longer matches the current one closes itself.
		if (!_idMatch(instanceId)) {
			
			finish();
			
		} else {
			
			Log.e("GalleryActivity", "onResume: "+_video);
			// a video removed elsewhere is dropped from the adapter here
			if(_video != null) {
				((CameraImageAdapter)adapter).remove(_video);
				_video = null;
				adapter.notifyDataSetChanged();
			}
			
			boolean isDebuggable =  ( 0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) ) ;

			// In non-debuggable builds the customer id from resources must match the camera's.
			// 0xFF accepts any camera, and a mismatch sets invalidDevice, after which any click in
			// onClick makes the app exit.
			if(!isDebuggable) {
				
				int supportedId = getResources().getInteger(getResources().getIdentifier("customer_name_prefix", "integer", getPackageName()));
				
				if(supportedId != 0xFF && supportedId != ptp.getCustomerId()) {
					
					showInfoButton(R.string.invalid_device, true);
					
					VideoPlayerActivity.invalidDevice.set(true);
					
				}
			}
			
			final boolean tablet = getResources().getBoolean(R.bool.tablet);
			
			// Same condition as onActivityCreate, checked again because the connection may have
			// dropped while paused.
			if (app.isExiting() || !( StarterActivity.isInited() || ptp.isConnected())) {

				finish();
				
			} else {
				
				adapter.notifyDataSetChanged();
					
			}
		}

	}
	
    @Override
    public void onStop() {
    	
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

	@Override
	public void onDestroy() {

		super.onDestroy();

		// Stops ID_TRAVERSE results from touching the UI and cancels progress polling for this
		// instance.
		isWorking = false;
		handler.removeMessages(MSG_UPDATE_STATUS);

		if (Config.NO_STREAMING) {

			if (!restart) {

				ptp.setSwitchMode(this, this, "4");
				ptp.exit(this, this, toRestart());

			}

			// Unless a restart is pending, a background thread waits 400 ms so the exit request
			// can go out, then ends the process.
			if (!toRestart()) {

				// give the exit request a short moment, then kill the process
				new Thread() {
					@Override
					public void run() {
						try {
							Thread.sleep(400);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Log.w(getClass().getSimpleName(), "Waiting too long, commiting suicde");
						performKillProcess();
					}
				}.start();

			}
		}

		// True when the system destroys the activity to recreate it (such as on a configuration
		// change) and not because it is finishing.
		recreate = !isFinishing();

		GlobalImageCache.purge();

		if (app.hasNoFullImage()) cleanup();
	}

	// trims the cache directory down to 100 MB, deleting the oldest files first
	private void cleanup() {

		if (Util.getTotalSize(app.getCacheDir()) > GlobalConfig.MAX_CACHE_SIZE) {

			new Thread() {
				@Override
				public void run() {
					try {
						// Size is measured again on the worker thread, since the directory may
						// have changed since the check above.
						long size = Util.getTotalSize(app.getCacheDir());

						ArrayList<File> flist = new ArrayList<File>();

						for (File file : app.getCacheDir().listFiles()) {
							// Only top-level regular files are candidates; subdirectories are
							// never deleted here.
							if (file.isFile()) flist.add(file);
						}

						// newest first
						Collections.sort(flist, new Comparator<File>() {
							@Override
							public int compare(File lhs, File rhs) {
								return Long.compare(rhs.lastModified(), lhs.lastModified());
							}
						});

						// Deletes from the end of the newest-first list, so the oldest files go
						// first. Example: 120 units against a limit of 100, with oldest files of
						// 15 and 10 units: both are deleted and the loop stops at 95.
						while (size > GlobalConfig.MAX_CACHE_SIZE) {
							File f = flist.get(flist.size() - 1);
							size -= f.length();
							f.delete();
							flist.remove(flist.size() - 1);
						}

					} catch (RuntimeException re) {
						re.printStackTrace();
					}
				}
			}.start();
		}
	}

	@Override
	protected String getDeleteMsg() {
		
		String msg = getResources().getString(R.string.gallery_delete_des);
		// $1$ becomes the number of selected files; in the I3 path selHash was filled with every
		// file just before this dialog opens.
		return msg.replace("$1$", String.valueOf(selHash.size()));
		
	}

	@Override
	protected String getDownloadMsg() {
		
		// Sums the byte sizes of the files to download to estimate the time shown in the dialog.
		FileRef [] list = getDownloadAllList();
		long total = 0;
		
		for(int i=0; i<list.length; i++) total += list[i].getSize();
		
		Log.i("GalleryActivity", "getDownloadMsg: total size="+total);
		
		// Divides by the assumed speed and by 30, then halves with rounding up. Example: a
		// quotient of 5 gives (5+1)/2 = 3, and a result of 0 is raised to 1 so the message never
		// shows zero.
		total = total / GlobalConfig.ASSUMED_DOWNLOAD_SPEED / 30;
		total = (total+1)/2;
		
		if(total == 0) total = 1;
		
		String msg = getResources().getString(R.string.gallery_download_with_vid_msg);

		msg = msg.replace("$1$", String.valueOf(list.length));
		msg = msg.replace("$2$", String.valueOf(total));
		
		return msg;
		
	}

	@Override
	void cancelI3Delete() {
	
		// Outside multiselect, the selection only holds the select-all done for DIALOG_DELETE_I3,
		// so cancelling drops it.
		if(!multiselMode) selHash.clear();
		
	} 

	@Override
	public void onClick(View v) {

		// After a watchdog timeout only the base handler runs, and none of the gallery actions
		// below.
		if (watchdogTimedOut.get()) {
			
			super.onClick(v);
			
			return;
			
		}

		super.onClick(v);
		
		if (VideoPlayerActivity.invalidDevice.get()) {
			
			ptp.exit(this, this, false);

			finish();

		} else if(v == btnActionbar || v == btnActionbarLD) {
			
			if(multiselMode) {
				
				multiselMode = false;
				
			} else {
				
				multiselMode = true;
				
			}

			updateMultiMode();
			
		} else if (v == btnActionbarSelect) {
			
			FileRef [] delList = new FileRef[adapter.getCount()];
			// Adds every adapter item to the selection; the array is created only to get the item
			// count.
			for(int j=0; j<delList.length; j++) selHash.add((FileRef)adapter.getItem(j));
			updateMultiMode();
			
		} else if(v == btnMultiselDel) {
			
			// In I3 builds, or while in multiselect mode, this button deletes. Otherwise the first
			// tap only switches into multiselect mode.
			if(GlobalConfig.isCustomizeI3()|multiselMode) {

				if (selHash.size() > 0) {
					
					showDialog(DIALOG_DELETE);
					
				} else {
					
					// I3 outside multiselect with nothing picked selects every file and asks to
					// delete them all through DIALOG_DELETE_I3.
					if(GlobalConfig.isCustomizeI3() && !multiselMode) {
					
						FileRef [] list = getDownloadAllList();
						for(int i=0; i<list.length; i++) selHash.add(list[i]);
						showDialog(DIALOG_DELETE_I3);
						
					} else {
						
						Toast.makeText(this, R.string.gallery_no_file_selected, Toast.LENGTH_LONG).show();
						
					}

				}


			} else {
				
				multiselMode = true;
					
				updateMultiMode();
				
			}
			
		} else if(v == btnDownload) {
			
			if (multiselMode) {
				
				if (selHash.size() > 0) {
					
					FileRef[] list = getDownloadAllList();
					
					// checkSpace shows its own message when space is short, so this branch only
					// adds the empty-list toast.
					if (checkSpace(list)) {
						
						if (list.length == 0) {
							
							Toast.makeText(this, R.string.gallery_no_file_selected, Toast.LENGTH_LONG).show();
							
						} else {
							
							showDialog(DIALOG_DOWNLOAD);
							
						}
					}

				} else {
					
					Toast.makeText(this, R.string.gallery_no_file_selected, Toast.LENGTH_LONG).show();
					
				}

			} else {
				
				// Outside multiselect, download covers every file in the adapter; an empty gallery
				// shows a short toast instead.
				if (adapter.getCount() > 0) {
					
					FileRef[] list = getDownloadAllList();
					
					if (checkSpace(list)) {
						
						if (list.length == 0) {
							
							Toast.makeText(this, R.string.gallery_no_file_selected, Toast.LENGTH_LONG).show();
							
						} else {
							
							showDialog(DIALOG_DOWNLOAD);
							
						}
					}
					
				} else {
					Toast.makeText(this, R.string.gallery_no_image, Toast.LENGTH_SHORT).show();
				}
			}

		} else if(isConfirmButton(v)) {

			// The dialog flags decide which dialog the confirm button belongs to. A confirm with
			// no flag set throws IllegalStateException.
			if(deleteDialog) {
			
				deleteDialog = false;
				
				dismissDialog(DIALOG_DELETE);
				ptp.deleteFiles(this, this, getImageRefList());
				
			} else if(deleteDialogI3) {

				deleteDialogI3 = false;

				dismissDialog(DIALOG_DELETE_I3);
				ptp.deleteFiles(this, this, getDownloadAllList());
				
			} else if(downloadDialog) {
				
				downloadDialog = false;
				
				dismissDialog(DIALOG_DOWNLOAD);
				
				// The queue is set up before the first downloadNext; later steps run from
				// MSG_DOWNLOAD_NEXT, which is posted after each displayed image.
				setupDownload(getDownloadAllList());			
				downloadNext();
				
				showProgressDialog(R.string.dialog_downloading, this);

			} else if(connectFailedDialog) {
				
				connectFailedDialog = false;
				
				dismissDialog(DIALOG_FAILED);
				
			} else {
				
				throw new IllegalStateException("Invalid state");
				
			}
			
		}
	}

	private boolean checkSpace(FileRef[] list) {
		// Keeps 1 MiB (1024 * 1024 bytes) in reserve and subtracts each file size in turn.
		// Example: 10 MiB free leaves 9 MiB, and two 5 MiB files reach -1 MiB on the second, so
		// the method returns false.
		long availableSpace = Util.getAvailableSpace() - 1024 * 1024;
		for (int i = 0; i < list.length; i++) {
			availableSpace = availableSpace - list[i].getSize();
			
			if (availableSpace < 0) {

				showInfoButton(R.string.dialog_not_enough_space);
				
				return false;
			}
		}
		return true;
	}

	private FileRef[] getDownloadAllList() {

		// getImageRefList returns a new array on each call, so it is reordered in place: images
		// first, then videos. Within each group the original order is kept.
		FileRef[] irs = getImageRefList();

		ArrayList<FileRef> imgs = new ArrayList<FileRef>();
		ArrayList<FileRef> vids = new ArrayList<FileRef>();

		int i;

		for (i = 0; i < irs.length; i++) {

			if (irs[i].isImage()) {

				imgs.add(irs[i]);
				
			} else {
				
				vids.add(irs[i]);
			}
		}

		for (i = 0; i < imgs.size(); i++)
			irs[i] = imgs.get(i);
		for (i = 0; i < vids.size(); i++)
			irs[i + imgs.size()] = vids.get(i);

		return irs;
	}

	/**
	 * While downloading, shortens the queue to the curDownload entries already started.
	 * downloadCount follows the shorter list, and the progress dialog is shown again for the
	 * single file still in progress.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {

		if (isDownloading) {

			FileRef ref = downloadList[curDownload - 1];

			FileRef[] newList = new FileRef[curDownload + (0)];

			for (int i = 0; i < newList.length; i++)
				newList[i] = downloadList[i];

			downloadList = newList;
			downloadCount = downloadList.length;
			downloadDialog = false;

			showProgressDialog(R.string.dialog_downloading_single, false);

		}
	}

	/**
	 * In multiselect mode the array follows HashSet iteration order; otherwise it follows adapter
	 * order and holds every item.
	 */
	private FileRef[] getImageRefList() {

		FileRef[] delList;

		if (multiselMode) {

			delList = new FileRef[selHash.size()];

			Iterator<FileRef> it = selHash.iterator();
			int c = 0;

			while (it.hasNext()) delList[c++] = it.next();

			return delList;
		}

		delList = new FileRef[adapter.getCount()];

		for (int j = 0; j < delList.length; j++) delList[j] = (FileRef) adapter.getItem(j);

		return delList;
	}

	@Override
	protected void onLoadingCanceled() {

	}

	@Override
	public void onSucceeded(int type, int id, Object result) {

		// ID_CONNECT falls through to default unless NO_WIFI_SCREEN is set, so only that configuration
		// suppresses the base handling.
		switch (id) {
		
		case ProtocolTask.ID_CONNECT:
		
			if(Config.NO_WIFI_SCREEN) {
			
				break;
			
			}	
			
			// otherwise handled by the base class
			
		default:
			
			super.onSucceeded(type, id, result);
			
			break;
			
		case ProtocolTask.ID_TRAVERSE:
			
			// isWorking is false after onDestroy, so a late traversal result leaves dialogs and
			// the adapter alone.
			if(isWorking) {
				
				dismissDialog(DIALOG_PROGRESS);
				
				Log.e(getClass().getSimpleName(), "Total number of images="+adapter.getCount());
				
				adapter.notifyDataSetChanged();
				
			}
			
			break;
			
		case ProtocolTask.ID_DEL_FILES:

			// The result lists the files the camera actually deleted.
			ArrayList<FileRef> delList = (ArrayList<FileRef>) result;

			dismissDialog(DIALOG_PROGRESS);

			// Taken before the loop below removes entries from selHash, so its length is the
			// number requested. Example: 5 requested and 3 returned reports 2 failures.
			FileRef[] orgDelList = getImageRefList();

			if (orgDelList.length != delList.size()) {
				// some files could not be deleted
				showInfoButton(getString(R.string.dialog_deleting_failed_multi).replace("$1$", String.valueOf(orgDelList.length - delList.size())));

			}

			File f;

			for (FileRef ir : delList) {
				((CameraImageAdapter)adapter).remove(ir);

				// Remove both full resolution and thumbnail
				f = PtpViewerApplication.getCacheSourceFile(ir, true);
				if (f.exists()) f.delete(); // let it fail silently
				
				f = PtpViewerApplication.getCacheSourceFile(ir, false);
				if (f.exists()) f.delete();

				// Removing from selHash keeps the selection count from including files that no
				// longer exist.
				selHash.remove(ir);
				
			}

			if (delList.size() > 0) adapter.notifyDataSetChanged();

			updateSelectionCount();

			break;
		}
	}

	private void initImageGrid(boolean clearAdapter) {

		// Thumbnails are square and fill the width. Example: width 1080, spacing 8 and 3 columns
		// give (1080 - 8 * 5) / 3 = 346 pixels.
		numColumns = getResources().getInteger(R.integer.num_columns);
		spacing = getResources().getDimensionPixelOffset(R.dimen.gallery_spacing);

		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		int width = dm.widthPixels;

		thumbnailSize = (width - spacing * (numColumns + 2)) / numColumns;


		imageGrid = (AbsListView)findViewById(R.id.gallery);
		
		imageGrid.setOnScrollListener(this);

		// The adapter belongs to ptp, so its items persist across activity instances; clear only
		// runs when clearAdapter is true.
		adapter = ptp.getImageAdapter();
		
		ptp.getImageAdapter().setup(this, app.getCacheDir(), thumbnailSize, thumbnailSize);
		
		if (clearAdapter) CameraImageAdapter.clear();
		
		imageGrid.setAdapter(adapter);
		
		imageGrid.setVerticalFadingEdgeEnabled(true);
		

		// A long press enters multiselect mode if needed and then toggles the pressed item, so it
		// both starts a selection and picks its first file.
		imageGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {

				final ThumbnailData data = (ThumbnailData)v.getTag();
				
				if (!multiselMode) {
				
					multiselMode = true;
					
					updateMultiMode();
					
				}
				
				toggleSelectionStatus(v, position, data);

				Log.e(getClass().getSimpleName(), new StringBuilder("onItemSelected, pos=").append(position).append(", loader=").append(data.loader).append(", srcFile=").append(data.srcFile==null?"":data.srcFile.getName()).toString());
				
				return true;
				
			}
		});

		imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				if (multiselMode) {

					final ThumbnailData data = (ThumbnailData)v.getTag();

					toggleSelectionStatus(v, position, data);
								
				} else {
					
					FileRef ir = (FileRef) adapter.getItem(position);
					
					if (ir.isImage()) {

						Intent i = new Intent(GalleryActivity.this, VersionManager.getFullImage());
						// The full-image screen receives the source folder and file name joined
						// into one string.
						i.putExtra("com.alrono.ptp.image", new StringBuilder(String.valueOf(ir.getSrcFolder())).append(ir.getFileName()).toString());

						startActivity(i, VersionManager.getFullImage());
						
					} else {
						
						if(GlobalConfig.isCustomizeI3()) {
						
							// I3 builds play the video over RTSP; both listeners only log the
							// outcome.
							VideoPlayerActivity.setPlayback(ir);
							
							app.getRtspProtocol().connect(GalleryActivity.this, new ProtocolTask.OnPtpTimedOutListener() {
								
								@Override
								public void onPtpTimedOut(int opId) {
									Log.e("GalleryActivity", "onPtpTimedOut: "+opId);
									
								}
							}, new OnResultListener<Object>() {

								@Override
								public void onSucceeded(int type, int id, Object result) {
									Log.e("GalleryActivity", "onSucceeded: "+result);
								}

								@Override
								public void onFailed(int type, int id, String failure) {
									Log.e("GalleryActivity", "onFailed: "+failure);
								}
								
							}, ir);
							
						} else {
							
							Toast.makeText(GalleryActivity.this, R.string.gallery_view_video_not_supported, Toast.LENGTH_SHORT).show();							

						}
					}
				}
				
			}
		});

	}

	private void toggleSelectionStatus(View view, int position, final ThumbnailData data) {

		if (multiselMode) {
			
			FileRef ir = (FileRef) adapter.getItem(position);
			// updateUi is always true, so every toggle repaints the cell and the count.
			boolean updateUi = true;
			
			if(selHash.contains(ir)) {
				selHash.remove(ir);
			} else {
				selHash.add(ir);
			}
			
			if (updateUi) updateSelectionStatus(view, position, data);
						
		}
		
	}
	
	void updateSelectionStatus(View view, int position, final ThumbnailData data) {
		
		final FileRef ir = (FileRef) adapter.getItem(position);
		
		if(ir != null) {
			
			// A selected cell shows its check marker and a highlight background; an unselected one
			// hides the marker and gets color 0.
			if (selHash.contains(ir)) {
				data.selected.setVisibility(View.VISIBLE);
				view.setBackgroundColor(getResources().getColor(R.color.selected_img));
			} else {
				data.selected.setVisibility(View.GONE);
				view.setBackgroundColor(0);
			}
			data.img.invalidate();
			
			updateSelectionCount();
			
		}
	}

	/**
	 * Applies multiselMode to the buttons and the title. Leaving the mode clears the selection,
	 * and the final notifyDataSetChanged redraws every cell's selection state.
	 */
	private void updateMultiMode() {

		if (multiselMode) {
			
			if(GlobalConfig.isCustomizeI3()) {
				
				if(GlobalConfig.isCustomizeLD()) {
					
					btnActionbarLD.setVisibility(View.GONE);
					btnActionbar.setVisibility(View.VISIBLE);
					
				} else {
					
					btnActionbar.setText(R.string.i3_cancel);
					
				}
				btnActionbarSelect.setVisibility(View.VISIBLE);
				i3Ctrl.setVisibility(View.VISIBLE);
				
			} else {
			
				btnMultiselDel.setImageResource(R.drawable.ic_delete);

			}
			
			updateSelectionCount();

		} else {

			if(GlobalConfig.isCustomizeI3()) {

				
				if(GlobalConfig.isCustomizeLD()) {
				
					btnActionbarLD.setVisibility(View.VISIBLE);
					btnActionbar.setVisibility(View.GONE);
					
				} else {
					
					btnActionbar.setText(R.string.i3_edit);
					
				}
				btnActionbarSelect.setVisibility(View.GONE);
				i3Ctrl.setVisibility(View.GONE);
	
			} else {
				btnMultiselDel.setImageResource(R.drawable.ic_select);
			}

			selHash.clear();
			
			if (GlobalConfig.isCustomizeHellatron()) {
				ab.setTitle("", 0);
			} else {
				if (GlobalConfig.isCustomizeLD()) {
					ab.setTitle(R.string.ld_gallery_title, 0);
				} else {
					ab.setTitle(VersionManager.getAppNameId(), 0);
				}
			}

		}

		adapter.notifyDataSetChanged();

	}

	@Override
	public boolean onBack() {
		
		boolean retVal;
		
		// In multiselect mode Back only leaves that mode and is reported as handled; otherwise the
		// base class decides.
		if (multiselMode) {
			
			multiselMode = false;
			
			updateMultiMode();
			
			retVal = true;
			
		} else {
		
			retVal = super.onBack();
			
		}
		
		return retVal;
	}

	private void updateSelectionCount() {

		// Hellatron and LD builds keep their fixed title; other builds show "$1$ of $2$" as
		// selected count against total count.
		if(multiselMode && !GlobalConfig.isCustomizeHellatron() && !GlobalConfig.isCustomizeLD()) {
		
			ab.setTitle(getString(R.string.gallery_selection_count).replace("$1$", String.valueOf(selHash.size())).replace("$2$", String.valueOf(adapter.getCount())), 0);
			
		}
		
	}

	/**
	 * Per-cell view holder stored as each grid cell's tag. loader goes back to null once the image
	 * is displayed or cancelled, so a non-null loader marks a load still in progress.
	 */
	static class ThumbnailData implements ImageLoaderTask.ImageDisplayedListener {

		ImageView img;
		ImageLoaderTask loader;
		TextView timestamp;
		TextView filesize;
		TextView downloadTime;
		ImageView video;
		ImageView selected;
		int idx;
		File srcFile;
		FileRef ir;
		String key;

		@Override
		public void onImageDisplayed(ImageView targetView) {
			
			loader = null;
			
		}

		@Override
		public void onImageCanceled(ImageView targetView) {
			
			loader = null;
			
		}
	}

/************** DOWNLOAD ***************/

	@Override
	protected void updateDownloadProgress() {

		// Shows the current position curDownload against the full length of downloadList.
		if (isDownloading)
			progressView.setText(getString(R.string.dialog_downloading).replace("$1$", String.valueOf(curDownload)).replace(
					"$2$", String.valueOf(downloadList.length)));
	}

/************ MSG HANDLER **************/

	private final Handler handler = new Handler() {
		// Runs on the main thread, so it can change views and the adapter directly.
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			default:
				break;

			case MSG_DOWNLOAD_NEXT:
				
				// downloadNext returns false once the queue is finished, and then the summary is
				// shown instead of progress.
				if (downloadNext()) {
					
					updateDownloadProgress();
					
				} else {
					
					Log.i("GalleryActivity", "enclosing_method: " + curDownload + ", " + downloadCount);
					showDownloadResult();
					
				}

				break;

			case CHECK_GALLERY_HEALTH:
				
				// Waits until the PTP queue is empty, checking again every 500 ms, so thumbnails
				// still loading are not counted as failures.
				if(app.getPtpQueueSize() == 0) {
					
					int count = imageGrid.getChildCount();

					ImageLoaderTask.purgeWorkingHash();
					for (int i = 0; i < count; i++) {
						ThumbnailData data = ((ThumbnailData) imageGrid.getChildAt(i).getTag());
						BitmapDrawable bd = (BitmapDrawable) data.img.getDrawable();
						// A visible cell without a bitmap is reloaded. A cell with no file
						// reference refreshes the whole adapter, while one with a reference
						// reloads only that cell.
						if (bd == null || bd.getBitmap() == null) {

							Log.i("GalleryActivity", "CHECK_GALLERY_HEALTH failed, data=" + (data.ir == null ? null : data.ir.getFileName()));

							if(data.ir == null) {
								
								adapter.notifyDataSetChanged();
					
							} else {
								
								CameraImageAdapter.loadImage(GalleryActivity.this, i, data);
								
								bd = (BitmapDrawable) data.img.getDrawable();
								
							}
						}
					}
					
				} else {
					
					handler.sendEmptyMessageDelayed(CHECK_GALLERY_HEALTH, 500);
				
				}
				
				break;
				
			case MSG_UPDATE_STATUS:
			
				// On success the result is read as a Long progress value and the next poll is
				// scheduled 1 s later. On failure nothing is scheduled, so polling stops.
				ptp.updateDownloadProgress(GalleryActivity.this, GalleryActivity.this, new OnResultListener<Object>() {
					
					@Override
					public void onSucceeded(int type, int id, Object result) {
						
						updateProgressDeterminate((Long)result);
												
						handler.sendEmptyMessageDelayed(MSG_UPDATE_STATUS, 1000);
						
					}
					
					@Override
					public void onFailed(int type, int id, String failure) {
						
					}
				});
				
				
				break;
						
			}

		}

		private void showDownloadResult() {
			// When curDownload equals downloadCount, the message reports downloadCount files and
			// the DCIM path. Otherwise the difference is reported as skipped.
			if (curDownload - downloadCount == 0) {

				handleDownloaded(getString(R.string.dialog_downloaded_2).replace("$2$", String.valueOf(downloadCount)).replace(
						"$3$", app.getDcimDir().getAbsolutePath()));
				
			} else {
				
				int vidCount = getVideoCount();
				
				handleDownloaded(getString(R.string.dialog_downloaded_skipped_2).replace("$1$",
						String.valueOf(curDownload - downloadCount)).replace("$2$", String.valueOf(downloadCount)));
			}
		}

		// Counts the entries in downloadList that are not images.
		private int getVideoCount() {
			int vidCount = 0;
			for (int i = 0; i < downloadList.length; i++)
				if (!downloadList[i].isImage())
					vidCount++;
			return vidCount;
		}
		

	};

	@Override
	public void onImageDisplayed(ImageView targetView) {
		
		// Each displayed image moves the download queue on by one and stops progress polling.
		handler.sendEmptyMessage(MSG_DOWNLOAD_NEXT);
		handler.removeMessages(MSG_UPDATE_STATUS);
		
	}

	@Override
	public void onImageCanceled(ImageView targetView) {

		Log.w(getClass().getSimpleName(), "Image loading canceled");
		
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// The thumbnail check is scheduled 500 ms after scrolling stops and cancelled while
		// scrolling goes on.
		if (scrollState == SCROLL_STATE_IDLE) {
			 
		    handler.removeMessages(CHECK_GALLERY_HEALTH);	// to avoid being called too many times
		    handler.sendEmptyMessageDelayed(CHECK_GALLERY_HEALTH, 500);
		    
		} else {
			
			handler.removeMessages(CHECK_GALLERY_HEALTH);
			
		}
		
	}
}
