/*
 * Subclasses the ptpviewer gallery activity, adding and overriding nothing.
 */
package com.alrono.hellatron;

public class GalleryActivity extends com.alrono.ptpviewer.GalleryActivity {
}
