package com.alrono.hellatron;

public final class Manifest {
    public static final class permission {
        /**
         * The permission name sits under com.alrono.ptpcamera, not under this class's package.
         */
        public static final String C2D_MESSAGE="com.alrono.ptpcamera.permission.C2D_MESSAGE";
    }
}
