/*
 * Exposes the package-scoped C2D_MESSAGE permission name as a string constant.
 */
package com.alrono.ptpviewer;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.alrono.ptpviewer.permission.C2D_MESSAGE";
    }
}
