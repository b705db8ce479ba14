/*
 * Subclasses the ptpviewer image view activity, adding and overriding nothing.
 */
package com.alrono.hellatron;

public class ImageViewActivity extends com.alrono.ptpviewer.ImageViewActivity {
}
