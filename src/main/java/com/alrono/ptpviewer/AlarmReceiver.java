package com.alrono.ptpviewer;

/**
 * An alarm does the same reporting work as the boot broadcast.
 */
public class AlarmReceiver extends BootReceiver {
}
