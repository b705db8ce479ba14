/*
 * Read-only view of one camera file: its location, names, sizes, image test and modified time.
 */
package com.alrono.ptp;

public interface IFileRef {
	public String getSrcFolder();

	public String getSrcFileName();

    public String getSrcPath();

    public String getFileName();

    long getPreviewSize();

	long getSize();

    String getPreviewFileName();

	boolean isImage();

    long getModifiedTime();
}
