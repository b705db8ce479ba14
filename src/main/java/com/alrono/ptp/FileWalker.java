/*
 * Walks the camera's folder tree depth-first from "/" over gphoto2 and builds a FileRef for each
 * file found. When addToList is set, each FileRef is added to the protocol's image adapter. onRun
 * takes the context, camera and a fresh camera list from the application's protocol and clears
 * CameraImageAdapter. It then walks and reports success to itself as listener, which forwards to
 * the activity. start() must be used so that this listener is set before submission. Cancellation
 * is checked before the clear, after the walk and at every tenth entry of each listing.
 */
package com.alrono.ptp;

import android.util.Log;

import com.alrono.config.GlobalConfig;
import com.alrono.ptpviewer.CameraImageAdapter;
import com.alrono.ptpviewer.PtpViewerApplication;
import com.jalnedor.ExtendedActivity;

import java.util.concurrent.Future;

import swig.org.gphoto2.CameraFileInfo;
import swig.org.gphoto2.SWIGTYPE_p__CameraList;
import swig.org.gphoto2.SWIGTYPE_p_p__CameraFile;
import swig.org.gphoto2.SWIGTYPE_p_p__CameraList;
import swig.org.gphoto2.SWIGTYPE_p_p_char;
import swig.org.gphoto2._Camera;
import swig.org.gphoto2._GPContext;
import swig.org.gphoto2.gphoto2;

public class FileWalker extends ProtocolTask implements OnResultListener {
	private final ExtendedActivity act;
	private final boolean wait;
	private final boolean addToList;
	
	/**
	 * Volatile because it is written on the task thread and read through isCompleted from others;
	 * set only after an uncancelled walk has reported success.
	 */
	private volatile boolean completed;
	/**
	 * 0 before the first successful walk, then 1; with 1, onRun still clears the adapter but walks
	 * nothing.
	 */
	private int state;
	
	private _Camera cam;
	private _GPContext gpContext;
	/**
	 * One list shared by every recursion level, so its contents always belong to the folder listed
	 * last.
	 */
	private SWIGTYPE_p__CameraList cameraList;
	/**
	 * Overwritten by each registerFiles call, so it holds the count of the last folder registered
	 * only.
	 */
	private int fileCount;

    public FileWalker(ExtendedActivity act, OnPtpTimedOutListener timeoutListener, boolean wait, boolean addToList) {
        // Traverse id, unique, results delivered on the UI thread, and the walker's own watchdog
        // timeout instead of the default.
        super(act, timeoutListener, ID_TRAVERSE, true, true, GlobalConfig.WATCHDOG_TIMEOUT_FILEWALKER);
        this.act = act;
		this.wait = wait;
		this.addToList = addToList;
    }

    @Override
    public void onRun() {
		Log.i("FileWalker", "File Walker START: " + CameraImageAdapter.getImageList().size() + " files");
        gpContext = PtpViewerApplication.getInstance().getPtpProtocol().getContext();
        cam = PtpViewerApplication.getInstance().getPtpProtocol().getCamera();
        cameraList = PtpViewerApplication.getInstance().getPtpProtocol().getNewCameraList();

		// A cancel before this point leaves the adapter untouched and reports nothing.
		if (isCanceled.get()) {
			return;
		}
		
		// If walkFolder throws, the exception goes to ProtocolTask.run, which reports failure;
		// onSucceed and completed are then skipped and the adapter stays cleared.
		CameraImageAdapter.clear();
        
        switch (state) {
        case 0:
			walkFolder("/");
			// A walk cancelled midway reports nothing, like a cancel before the clear.
			if (isCanceled.get()) {
				return;
			}
			// Success is reported before completed is set.
			onSucceed(null);
			completed = true;
			state = 1;
			break;
        }
		Log.i("FileWalker", "File Walker END: " + CameraImageAdapter.getImageList().size() + " files");
    }

	/**
	 * Submitting this task any other way leaves listener null, and onSucceed and onFailed then
	 * drop the result silently.
	 */
	public Future start() {
		setOnResultListener(this);
		return act.getPtpApplication().submitTask(this);
	}

    /**
     * For each subfolder of dir, it first recurses into it and then lists and registers that
     * subfolder's own files, so the deepest folders are registered first.
     */
    private void walkFolder(String dir) {
        // gp_list_new fills the null pointer-to-list, and the dereference yields the list that is
        // freed on the error path and at the end.
        SWIGTYPE_p_p__CameraList ppFolderList = gphoto2.create_null_p_p__CameraList();
        gphoto2.gp_list_new(ppFolderList);
        SWIGTYPE_p__CameraList folderList = gphoto2.dereference_p_p__CameraList(ppFolderList);
        int result = gphoto2.gp_camera_folder_list_folders(cam, dir, folderList, gpContext);
        // A negative gphoto2 result is an error; the list is freed before throwing, and the
        // exception unwinds every recursion level.
        if (result < 0) {
            gphoto2.gp_list_free(folderList);
            throw new IllegalStateException("gphoto2.gp_camera_folder_list_folders=" + result);
        }
        SWIGTYPE_p_p_char ppName = gphoto2.create_null_p_p__char();
        int n = gphoto2.gp_list_count(folderList);
        Log.e(this.getClass().getSimpleName(), "walkFolder: folder = " + dir + ", list folders result = " + result + ", count=" + n);

        // With no subfolders or a pending cancel, only the frees below run.
        if (n != 0 && !isCanceled.get()) {
            for (int i = 0; i < n; i++) {
				if (wait) {
					try {
						// Integer division: 1000 / 60 gives a 16 ms pause per subfolder. An
						// interrupt cancels the walk and stays set on the thread.
						Thread.sleep(1L * 1000L / 60L);
					} catch (InterruptedException e1) {
						Thread.currentThread().interrupt();
						cancel();
						break;
					}					
				}
				// Cancellation is checked only at i = 0, 10, 20 and so on, so up to nine more
				// subfolders can be handled after a cancel.
				if (i % 10 == 0 && isCanceled.get()) break;
                gphoto2.gp_list_get_name(folderList, i, ppName);
                String folderName = gphoto2.dereference_p_p__char(ppName);

                String checkFolder;
                // "/" with "DCIM" gives "/DCIM", and "/DCIM" with "100CANON" gives
                // "/DCIM/100CANON".
                if (dir.equals("/")) {
                    checkFolder = dir + folderName;
                } else {
                    checkFolder = dir + "/" + folderName;
                }

                // This listing only decides whether to recurse: a folder whose files can't be
                // listed is not descended into.
                result = gphoto2.gp_camera_folder_list_files(cam, checkFolder, cameraList, gpContext);
                Log.e(getClass().getSimpleName(), i + ": gp_camera_folder_list_folders: folder = " + checkFolder + ", result = " + result);
                if (result >= 0) {
                    walkFolder(checkFolder); // Recurse...
                }
				
                // The recursion reuses cameraList, so list this folder's files again
                result = gphoto2.gp_camera_folder_list_files(cam, checkFolder, cameraList, gpContext);
                if (result >= 0) {
                    registerFiles(cameraList, checkFolder);
				} else {
					Log.e("FileWalker", "walkFolder: invalid result=" + result + ", checkFolder=" + checkFolder);
				}
            }
        }

        // Freed after a break as well, since every exit from the loop reaches this point.
        gphoto2.delete_p_p__char(ppName);

        gphoto2.gp_list_free(folderList);
    }

	/**
	 * Builds a FileRef for each name in the list; names whose info can't be fetched are logged and
	 * skipped.
	 */
	private void registerFiles(SWIGTYPE_p__CameraList cameraList, String folder) {
		SWIGTYPE_p_p_char ppName = gphoto2.create_null_p_p__char();
		fileCount = gphoto2.gp_list_count(cameraList);
		SWIGTYPE_p_p__CameraFile ppCameraFile = gphoto2.create_null_p_p__CameraFile();
		gphoto2.gp_file_new(ppCameraFile);
		long start = System.currentTimeMillis();
		for (int i = 0; i < fileCount; i++) {
			if (i % 10 == 0 && isCanceled.get()) break;
			
			// A fresh info object for each file, because each FileRef keeps it and reads it on
			// every later getter call.
			CameraFileInfo cameraFileInfo = new CameraFileInfo();
			gphoto2.gp_list_get_name(cameraList, i, ppName);
			String name = gphoto2.dereference_p_p__char(ppName);
			int result = gphoto2.gp_camera_file_get_info(cam, folder, name, cameraFileInfo, gpContext);
			if (result < 0) {
				Log.e("FileWalker", "registerFiles: invalid result=" + result + ", file=" + folder + "/" + name);
				continue;
			}
			
			// Logs at i = 99, 199 and so on, timing roughly 100 entries since the last log;
			// skipped entries never reach this check.
			if (i % 100 == 99) {
				Log.e("", ">> 100 files info time=" + (System.currentTimeMillis() - start));
				start = System.currentTimeMillis();
			}
			FileRef ir = new FileRef(folder, name, cameraFileInfo);
			if (addToList) {
				PtpViewerApplication.getInstance().getPtpProtocol().getImageAdapter().add(ir);
			}
		}
		gphoto2.delete_p_p__CameraFile(ppCameraFile);
		gphoto2.delete_p_p__char(ppName);
	}
	public boolean isCompleted() {
		return completed;
	}
	
	@Override
	public void onSucceeded(int type, int id, Object result) {
		act.onSucceeded(type, id, result);
	}

	@Override
	public void onFailed(int type, int id, String failure) {
		act.onFailed(type, id, failure);
	}
}
