/*
 * Subclasses the ptpviewer alarm receiver, adding and overriding nothing.
 */
package com.alrono.hellatron;

public class AlarmReceiver extends com.alrono.ptpviewer.AlarmReceiver {
}
