/*
 * Compile-time feature switches, several derived from VERSION. With VERSION at 2, every flag
 * written as VERSION > 1 is true. Setting VERSION to 1 would turn off start-up init, custom
 * functions, the no-wifi screen and the time limit together.
 */
package com.alrono.config;

public class Config {
	public static final int VERSION = 2;
	public static final boolean INIT_IN_START = VERSION > 1;
	public static final boolean CUSTOM_FUNCTIONS = VERSION > 1;
	public static final boolean NO_WIFI_SCREEN = VERSION > 1;
	public static final boolean ADD_ABOUT = false;
	public static final boolean NO_STREAMING = false;
	public static final boolean NO_GALLERY = false;
	public static final int VERSION_STREAMING = 1;
	public static final int VERSION_CAMERA = VERSION;
	public static final boolean ENABLE_TIME_LIMIT = VERSION > 1;
	public static final boolean BLOCK_CONTINUOUS_CAPTURE = false;
	public static final boolean STOP_RTP_ON_PTP_OP = false;
	public static final boolean NO_EVENT = false;
	public static final boolean NO_POLLING_EVENT = false;
}
