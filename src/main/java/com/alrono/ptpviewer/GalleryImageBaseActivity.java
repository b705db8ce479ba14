/*
 * Base for gallery screens that talk to a camera over PTP. It builds the delete, download and
 * reconnect confirmation dialogs, runs a download of a list of camera files one at a time, and
 * reacts to protocol, card and Wi-Fi events. setupDownload loads the queue, and each downloadNext
 * call finishes the previous video, then starts the next transfer through ImageLoaderTask or
 * ptp.retrieveVideo. Boolean flags record which dialog is open so onClick knows what a cancel
 * press belongs to. The Wi-Fi receiver and the PTP event listener are attached in onResume and
 * detached in onPause.
 */
package com.alrono.ptpviewer;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alrono.config.Config;
import com.alrono.config.GlobalConfig;
import com.alrono.ptp.FileRef;
import com.alrono.ptp.OnResultListener;
import com.alrono.ptp.ProtocolTask;
import com.alrono.ptp.PtpProtocol;
import com.alrono.ptp.Utils;
import com.alrono.util.ImageLoaderTask;
import com.alrono.util.Util;
import com.jalnedor.ExtendedActivity;
import com.jalnedor.utils.Logger;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class GalleryImageBaseActivity extends ExtendedActivity implements
        View.OnClickListener, DialogInterface.OnCancelListener, OnResultListener<Object>,
        ImageLoaderTask.ImageDisplayedListener, PtpProtocol.EventListener {

    ImageButton btnMultiselDel;
    ImageButton btnDownload;

    BroadcastReceiver wifiChangeReceiver;
    /**
     * Dialog ids handled here are only reached when the superclass's onCreateDialog returns null
     * for them.
     */
    static final int DIALOG_DELETE = 0;
    static final int DIALOG_DELETE_I3 = 1;
    static final int DIALOG_FAILED = 2;
    static final int DIALOG_DOWNLOAD = 3;
    
    PtpProtocol ptp;

    /**
     * Each flag is set when its dialog is created or prepared and cleared by a cancel in onClick,
     * which tests them in this order and dismisses only the first one that is set.
     */
    boolean deleteDialog;
    boolean deleteDialogI3;
    boolean connectFailedDialog;
    boolean downloadDialog;
    boolean isDownloading;
    
    /**
     * The video whose retrieval is in flight; the next downloadNext call reads it to insert the
     * finished file into the media store.
     */
    FileRef curDownloadImgRef;
    /**
     * True from the start of a video retrieval until the next downloadNext call clears it.
     */
    final AtomicBoolean downloadingVideo = new AtomicBoolean();
    
    /**
     * downloadList is the queue and curDownload is the index of the next entry. downloadCount
     * counts only transfers actually started: with three files where the second needs no download,
     * curDownload ends at 3 and downloadCount at 2.
     */
    FileRef[] downloadList;
    int curDownload;
    int downloadCount;

    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        ptp = app.getPtpProtocol();
        wifiChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                    // Only a change to DISCONNECTED shows the timeout dialog; every other network
                    // state is ignored.
                    NetworkInfo.DetailedState state = ((NetworkInfo)intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO)).getDetailedState();
                    if(state == NetworkInfo.DetailedState.DISCONNECTED) {
                        GlobalConfig.DEBUG_MSG_VAL.set(913);
                        showDialog(DIALOG_TIMEOUT_NOWIFI);
                    }
                }
            }
        };
    }

    @Override
    public boolean isCustomLayout() {
        // I3 customization applies to every gallery screen, Hellatron customization only to
        // GalleryActivity.
        return GlobalConfig.isCustomizeI3() ||
                (GlobalConfig.isCustomizeHellatron() && this instanceof GalleryActivity);
    }

    @Override
    public int getCustomLayout() {
        // Hellatron's layout wins when it applies; every other case falls back to i3_base.
        return (GlobalConfig.isCustomizeHellatron() && (this instanceof GalleryActivity)) ? R.layout.hellatron_base :
        		R.layout.i3_base;
    }

    @Override
    public void onInitUI() {
    	super.onInitUI();
        btnMultiselDel = (ImageButton) findViewById(R.id.gal_mutisel);
        btnMultiselDel.setOnClickListener(this);
        btnDownload = (ImageButton) findViewById(R.id.gal_download);
        btnDownload.setOnClickListener(this);
        
    }
    
    @Override
    public void onInitOrientationUI(Configuration config) {
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = super.onCreateDialog(id);
        if (d == null) {
            switch (id) {
                case DIALOG_DOWNLOAD:
                    downloadDialog = true;
                    d = createDialog(getDownloadMsg(), R.string.gallery_download,
                                    R.string.gallery_cancel);
                    break;
                case DIALOG_DELETE:
                    deleteDialog = true;
                    d = createDialog(getDeleteMsg(), R.string.gallery_delete,
                                    R.string.gallery_cancel);
                    break;
                case DIALOG_DELETE_I3:
                    deleteDialogI3 = true;
                    d = createDialog(getDeleteMsg(), R.string.gallery_delete,
                                    R.string.gallery_cancel);
                    break;
                case DIALOG_FAILED:
                    connectFailedDialog = true;
                    d = createDialog(getString(R.string.dialog_failed),
                                    R.string.dialog_reconnect, R.string.gallery_cancel);
                    break;
                default:
                    // Any id that neither the superclass nor this switch knows is rejected.
                    throw new IllegalArgumentException();
            }
        }
        return d;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showing, so the open-dialog flag is set again after a cancel cleared it,
        // and the message is refreshed from the current getDownloadMsg or getDeleteMsg.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_DOWNLOAD:
                downloadDialog = true;
            	((TextView) dialog
				.findViewById(R.id.dialog_msg)).setText(getDownloadMsg());
		        btnConfirm = (Button) dialog.findViewById(R.id.dialog_confirm);
		        btnConfirm.setTag("confirm");
		        btnCancel = (Button) dialog.findViewById(R.id.dialog_cancel);
		        btnCancel.setTag("cancel");
                break;
            case DIALOG_DELETE:
                deleteDialog = true;
                // falls through: both delete dialogs share the same setup
            case DIALOG_DELETE_I3:
                if (id == DIALOG_DELETE_I3)
                    deleteDialogI3 = true;
            	((TextView) dialog
    				.findViewById(R.id.dialog_msg)).setText(getDeleteMsg());
    	        btnConfirm = (Button) dialog.findViewById(R.id.dialog_confirm);
    	        btnConfirm.setTag("confirm");
    	        btnCancel = (Button) dialog.findViewById(R.id.dialog_cancel);
    	        btnCancel.setTag("cancel");
                break;
            case DIALOG_FAILED:
                // The failed dialog keeps the message and buttons it was created with.
                connectFailedDialog = true;
                break;
            default:
                break;
        }
    }
    
    /**
     * Must run before the first downloadNext; it resets both counters and keeps the array
     * reference as given.
     */
    void setupDownload(FileRef[] images){
        isDownloading = true;
    	curDownload = 0;
    	downloadCount = 0;
    	downloadList = images;    	
    }
    
    boolean downloadNext() {
    	// A video retrieval started by the previous call has ended by now; if its file is on disk
    	// it is registered with the media store.
    	if (downloadingVideo.get()) {
    		File path = PtpViewerApplication.getDcimSourceFile(curDownloadImgRef, false);
    		if (path != null && path.exists()) {
        		File srcFile = PtpViewerApplication.getDcimSourceFile(curDownloadImgRef, false);
                if (srcFile.exists()) {
        			// exists, need to add media into gallery
        			Utils.insertVideo(getContentResolver(), srcFile);
                }
            }
    	}
    	
        downloadingVideo.set(false);
    	
    	// False means the queue is empty, finished or never set up, so the caller can stop the
    	// chain.
    	if (downloadList == null || curDownload >= downloadList.length)
    		return false;
    	
        // Images go through ImageLoaderTask as a pure download that moves the cache file and adds
        // it to the gallery.
        if (downloadList[curDownload].isImage()) {
            ImageLoaderTask.Options opt = new ImageLoaderTask.Options(ImageLoaderTask.Options.TYPE_CAMERA);
            opt.cameraImageRef = downloadList[curDownload];
            opt.cameraAct = this;
            opt.cameraListener = this;
            opt.pureDownload = true;
            opt.moveCache = true;
            opt.addToGallery = true;
            opt.contentResolver = getContentResolver();
            opt.ptp = ptp;
            opt.srcFile = PtpViewerApplication.getDcimSourceFile(downloadList[curDownload], false);
            opt.cameraSecFile = PtpViewerApplication.getCacheSourceFile(downloadList[curDownload], false);
            setProgressIndeterminate();
            ImageLoaderTask task = new ImageLoaderTask(opt, this);
            if (task.shouldExecute()) {
                if (task.hasEnoughSpace()) {
                    task.execute();
                    // Counted only when the task really executes.
                    downloadCount++;
                } else {
                    // Without enough space the progress dialog closes and the chain stops here;
                    // curDownload still advances below.
                    dismissDialog(DIALOG_PROGRESS);
                    showInfoButton(R.string.dialog_not_enough_space);
                }
            }
            else {
            	// Nothing to fetch, so the completion callback is called directly to move on to
            	// the next entry.
            	onImageDisplayed(null);
            }
        }
        else {
        	FileRef ir = downloadList[curDownload];
        	File file = PtpViewerApplication.getDcimSourceFile(ir, false);
        	if (Utils.shouldDownloadVideo(ir, file)) {
        		// A video needs its size plus a 1 MiB margin: a 100 MiB file with 98.5 MiB free
        		// fails, since 98.5 + 1 is less than 100.
        		if (ir.getSize() > (Util.getAvailableSpace() + 1024*1024)) {
                    dismissDialog(DIALOG_PROGRESS);
                    showInfoButton(R.string.dialog_not_enough_space);
                    // The index is advanced before the recursive call, which handles the next
                    // entry; this call then returns without advancing again.
                    curDownload++;
                    downloadNext();
                    return true;
                }
        		
        		// download the video
        		ptp.retrieveVideo(this, this, this, this, ir, file, true, GlobalConfig.WATCHDOG_TIMEOUT);
	            // Progress is measured in bytes, from 0 to the file size.
	            setProgressDeterminate(0, ir.getSize());
	            downloadCount++;
	            curDownloadImgRef = ir;
	            downloadingVideo.set(true);
	            onDownloadVideo();
        	}
        	else {
        		onImageDisplayed(null);
        	}
        }
    	curDownload++;
    	return true;
    }
    
    /**
     * Hook for subclasses, called once a video retrieval has started.
     */
    void onDownloadVideo() {}

	/**
	 * May be called off the UI thread, so the dialog work is posted; dismissing a progress dialog
	 * that is not showing throws IllegalArgumentException, which is caught.
	 */
	void handleDownloaded(final String msg) {
        isDownloading = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    dismissDialog(DIALOG_PROGRESS);
                }
                catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                showInfoButton(msg);
            }
        });
	}
	
    @Override
    public void onClick(View v) {
        // After the watchdog has timed out, only the superclass handles clicks.
        if (watchdogTimedOut.get()) {
            super.onClick(v);
            return;
        }
        super.onClick(v);
        if (isCancelButton(v)) {
            if (deleteDialog) {
                dismissDialog(DIALOG_DELETE);
                deleteDialog = false;
            } else if (deleteDialogI3) {
                dismissDialog(DIALOG_DELETE_I3);
                deleteDialogI3 = false;
                // Cancelling the I3 delete dialog also calls the subclass hook.
                cancelI3Delete();
            } else if (downloadDialog) {
                dismissDialog(DIALOG_DOWNLOAD);
                downloadDialog = false;
            } else if (connectFailedDialog) {
                dismissDialog(DIALOG_FAILED);
                connectFailedDialog = false;
            }
        }
    }

	abstract protected String getDeleteMsg();

    abstract protected String getDownloadMsg();

    void cancelI3Delete() {
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; unregistering a receiver that was never
        // registered throws.
        unregisterReceiver(wifiChangeReceiver);
        ptp.removeEventListener();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        ptp.setEventListener(this);
        // When the app is exiting the activity finishes, but the receiver is still registered
        // below so the unregister in onPause has a matching registration.
        if (PtpViewerApplication.getInstance().isExiting()) {
        	Log.i("GalleryImageBaseActivity", "onResume: "+ PtpViewerApplication.getInstance().isExiting());
        	finish();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(wifiChangeReceiver, intentFilter);

    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only GalleryActivity, and only when streaming is off, ends the PTP session on destroy.
        if (this instanceof GalleryActivity && Config.NO_STREAMING) {
        	ptp.exit(this, null, toRestart());
        }
    }
    
    @Override
    public void onSucceeded(int type, int id, Object result) {
        // Only a successful connect needs action: it closes the progress dialog.
        switch (id) {
            case ProtocolTask.ID_CONNECT:
                dismissDialog(DIALOG_PROGRESS);
                break;

            default:
                break;
        }
    }

    @Override
    public void onFailed(int type, int id, String message) {
        // A failed connect or config replaces any progress dialog with the reconnect dialog. The
        // dismissal tolerates a progress dialog that is not showing.
        switch (id) {
            case ProtocolTask.ID_CONNECT:
            case ProtocolTask.ID_CONFIG:
                try {
                    dismissDialog(DIALOG_PROGRESS);
                }
                catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                showDialog(DIALOG_FAILED);
                break;

            default:
                break;
        }
    }

    @Override
    public void updateStorage(long freeSpace, long imageSize, int recordTime) {
    }

    @Override
    public void onFormatted() {
    }
    
    @Override
    public void onTimedOut() {
        GlobalConfig.DEBUG_MSG_VAL.set(912);
        showDialog(DIALOG_TIMEOUT_NOWIFI);
        Logger.log(getClass().getSimpleName(), "onTimedOut");
    }
    
    @Override
    public void onCaptureCompleted() {
    }

    @Override
    public void onFolderAdded() {
    }

    @Override
    public void onFileAdded() {
    }

    @Override
    public void onUnknown() {
    }

    @Override
    public void onRecordingStopped() {
    }

    @Override
    public void updateStorageStatus(boolean storageAvailable) {
        // Stored on the application so every screen sees the same storage state.
        app.storageAvailable.set(storageAvailable);
    }

    @Override
    public void updateCardInfo(long event, int param) {
        // Card insert and removal update the shared flag and show a message on the UI thread.
        switch ((int)event) {
            case PtpProtocol.PARAM_CARD_IN: // card inserted
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
	                  app.cardOut.set(false);
	                  showInfoButton(R.string.dialog_card_inserted);
                    }
                });
                break;

           case PtpProtocol.PARAM_CARD_OUT: // card removed
               runOnUiThread(new Runnable() {
                   @Override
                    public void run() {
                       app.cardOut.set(true);
                       showInfoButton(R.string.dialog_card_removed);
                   }
               });
               break;

           case PtpProtocol.PARAM_CARD_ERROR: // card error
               runOnUiThread(new Runnable() {
                   @Override
                    public void run() {
                       showInfoButton(R.string.dialog_card_error);
                   }
               });
               // The error flag is set at once on the calling thread, while the message is posted
               // to the UI thread.
               app.cardError.set(true);
               break;

           case PtpProtocol.PARAM_BATTERY: // battery level
               // The battery level is stored from the event parameter on the calling thread.
               app.battery.set(param);
               break;

           case PtpProtocol.PARAM_APP_EXIT: // exit
               // The exiting flag makes other activities finish when they next resume, through the
               // check in onResume.
               app.setExiting(true);
               finish();
               break;

            default:
                break;
        }
    }

	@Override
	public void onTimelapseTerminated() {}

	@Override
	public void onTimelapseStarted() {}

	@Override
	public void onTimelapseStopped() {}

	@Override
	public void onContinuousCaptureStopped() {}

}
