/*
 * Subclasses PtpViewerApplication unchanged, so this package's application inherits all its
 * behaviour.
 */
package com.alrono.hellatron;

import com.alrono.ptpviewer.PtpViewerApplication;

public class PtpApplication extends PtpViewerApplication {
}
