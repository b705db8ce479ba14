/*
 * Describes one file on the camera by pairing its folder and name with the gphoto2 CameraFileInfo
 * fetched for it. Path, size, preview size, MIME type and modified time are all read from that
 * info on each call. The only value fixed at construction is the preview file name, which mixes in
 * the file size so that same-named files of different sizes get different names.
 */
package com.alrono.ptp;

import swig.org.gphoto2.CameraFileInfo;
import swig.org.gphoto2.SWIGTYPE_p_time_t;
import swig.org.gphoto2.gphoto2JNI;

public class FileRef implements IFileRef {
	private final String folder;
	private final String name;
    private final String thumbName;
	
	/**
	 * Every size, type and time getter reads this object on each call; the constructor already
	 * calls getSize, so a null here throws there.
	 */
	final CameraFileInfo cameraFileInfo;
	
	public FileRef(String folder, String name, CameraFileInfo cameraFileInfo) {
		this.folder = folder;
		this.name = name;
		this.cameraFileInfo = cameraFileInfo;

        // cameraFileInfo must be set first because getSize reads it. "IMG_1.JPG" of 2048 bytes
        // gives "thumb_IMG_1_2048.JPG", and "README" gives "thumb_README_2048".
        String prefixedName = "thumb_" + name;
        int idx = prefixedName.lastIndexOf(".");
        if (idx < 0) idx = prefixedName.length();
        this.thumbName = prefixedName.substring(0, idx) + "_" + getSize() + prefixedName.substring(idx);
	}
	
	public String getSrcFolder() {
		return folder;
	}

	public String getSrcFileName() {
		return name;
	}
	
	@Override
	public String getSrcPath() {
		return folder + "/" + name;
	}

    public long getPreviewSize() {
        return cameraFileInfo.getPreview().getSize();
    }

	public long getSize() {
		return cameraFileInfo.getFile().getSize();
	}
    public String getPreviewFileName() {
        return thumbName;
    }

    public String getFileName() {
        return name;
    }

	public boolean isImage() {
		// Case-insensitive substring test, so "image/jpeg" and "IMAGE/PNG" both count; a null type
		// throws.
		return cameraFileInfo.getFile().getType().toLowerCase().contains("image/");
	}
	
	/**
	 * The native time_t is read as unsigned seconds and scaled to milliseconds, e.g. 1500 s gives
	 * 1500000 ms.
	 */
	public long getModifiedTime() {
        return gphoto2JNI.dereference_p__unsigned_long(
                SWIGTYPE_p_time_t.getCPtr(cameraFileInfo.getFile()
                        .getMtime())) * 1000;
    }
}
