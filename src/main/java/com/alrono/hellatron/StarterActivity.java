/*
 * Subclasses the ptpviewer starter activity, adding and overriding nothing.
 */
package com.alrono.hellatron;

public class StarterActivity extends com.alrono.ptpviewer.StarterActivity {
}
