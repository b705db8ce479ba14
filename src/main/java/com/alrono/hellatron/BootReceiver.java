/*
 * Subclasses the ptpviewer boot receiver, adding and overriding nothing.
 */
package com.alrono.hellatron;

public class BootReceiver extends com.alrono.ptpviewer.BootReceiver {
}
