/*
 * Holds app-wide constants for the camera connection, timeouts, storage, debugging and customer
 * variants, plus one shared counter. Several values derive from others: SET_TIME from
 * LOCAL_ACCESS, the DEBUG_ sub-flags from DEBUG, and the watchdog timeouts from WATCHDOG_TIMEOUT.
 * The isCustomize methods test single bits of VersionManager.getCustomizeId() against the
 * CUSTOMIZE_ flags.
 */
package com.alrono.config;

import java.util.concurrent.atomic.AtomicInteger;

public class GlobalConfig {
	public static final boolean LOCAL_ACCESS = false;
	public static final String IP = "192.168.1.1";
	public static final String RTSP_IP = "rtsp://192.168.1.1/";
	public static final int RTSP_CONNECT_TIMEOUT = 15 * 1000; // millisecond
	public static final int RTSP_PLAY_TIMEOUT = 15 * 1000; // millisecond
	public static final int RESTART_TIME = 500;
	/**
	 * SET_TIME is the inverse of LOCAL_ACCESS, so with LOCAL_ACCESS false it is true.
	 */
	public static final boolean SET_TIME = !LOCAL_ACCESS;
	public static final boolean FORCE_DEVICE_CHECK = false;

	public static final int CAMERA_INIT_TRY_COUNT = 0;

	/**
	 * 100 * 1024 * 1024 = 104,857,600 is computed in int before widening to long. It fits, but a
	 * factor more than about 20 times larger would overflow int before the widening.
	 */
	public static final long MIN_FREE_SPACE = 100 * 1024 * 1024; // 100MB
	public static final long MAX_CACHE_SIZE = 100 * 1024 * 1024; // 100MB
	public static final long RESCAN_ELAPSE_TIME = 1000 * 30; // 30 seconds
	public static final int SWITCH_MODE_SLEEP_TIME = 400;

	public static final boolean KILL_PROCESS_ON_EXIT = true;

	public static final boolean ENABLE_VIEWSERVER = false;
	public static final boolean DEBUG = true;

	/**
	 * false & DEBUG is false whatever DEBUG is. Turning a sub-flag on means replacing false with
	 * true, after which it follows DEBUG.
	 */
	public static final boolean DEBUG_TABLET = false & DEBUG;
	public static final boolean DEBUG_MSG = false & DEBUG;
	public static final boolean DEBUG_DETAILED = false & DEBUG;
	public static final boolean DEBUG_UI_STATE = false & DEBUG;
	public static final boolean DEBUG_CONTINUOUS_CAPTURE = false;

	public static final boolean ENABLE_VIDEO_DOWNLOAD = true;
	/** enables the download cancel function */
	public static final boolean ENABLE_VIDEO_DOWNLOAD_CANCEL = false;
	public static final boolean ENABLE_VIDEO_DOWNLOAD_PROGRESS = true;
	public static final boolean ENABLE_RECORDING_AFTER_EXIT = true;
	public static final boolean FORCE_ENABLE_TABLET = true;

	/**
	 * 5 << 18 is 5 * 262,144 = 1,310,720 bytes, which is 1.25 * 1,048,576.
	 */
	public static final int ASSUMED_DOWNLOAD_SPEED = 5 << 18;// 1.25M bytes
	/**
	 * The derived watchdog timeouts below scale this base. Capture gets 60000 * 3 / 20 = 9000 ms,
	 * the file walker 60000 * 2 = 120000 ms, and mode switching 60000 * 2 / 15 = 8000 ms.
	 * Multiplication comes first because 3 / 20 alone is 0 in integer arithmetic.
	 */
	public static final int WATCHDOG_TIMEOUT = 60000;
	/**
	 * 2 * 7500 = 15000 ms, which is ten times the 1500 ms EVENT_CHECK_INTERVAL.
	 */
	public static final int WATCHDOG_TIMEOUT_CHECK_EVENT = 2 * 7500;
	/** the interval between event polls */
	public static final long EVENT_CHECK_INTERVAL = 1500;
	/** download which will take more than 9 seconds will send watchdog timeout */
	public static final int WATCHDOG_TIMEOUT_CAPTURE = WATCHDOG_TIMEOUT * 3 / 20;
	/** scanning jpg which should take less than 2 minute */
	public static final int WATCHDOG_TIMEOUT_FILEWALKER = WATCHDOG_TIMEOUT * 2;
	/** switching camera mode which should take less than 8 seconds */
	public static final int WATCHDOG_TIMEOUT_MODE = WATCHDOG_TIMEOUT * 2 / 15;
	public static final boolean ENABLE_ZOOM = true;
	public static final float LOW_FPS_THRESHOLD = 0.7f;
	public static final boolean ENABLE_THUMBNAIL_MEM_CACHE = false;
	public static final long TIME_LIMIT = 1411378556179L;
	/** make sure event check won't repeat in some bad conditions */
	public static final boolean ENABLE_CHECK_EVENT_MSG = true;
	public static final long STOP_RECORDING_ANIM_TIME = 1000;
	public static final long TIMELAPSE_BLINKING_INTERVAL = 1000;
	public static final boolean ENABLE_TIMEOUT_CONTINUE = false;
	public static final boolean FORCE_DISABLE_SETTING = false;
	public static final boolean TRAVERSE_FILELIST_ON_PREVIEW = false;
	public static final boolean NEW_CAPTURE_COMPLETE_FLOW = true;
	public static final int CAPTURE_RECORD_STOP_CHECK_DELAY = 7 * 1000;
	public static final long CAPTURE_RESUME_RTP_DELAY = 1000;

	public static final int CHECK_FPS_INTERVAL = 1000;
	public static final int CHECK_FPS_INTERVAL_FIRSTTIME = 5000;
	public static final long CONTINUOUS_CAPTURE_STOP_DELAY = 1000;
	public static final boolean CRASH_ON_43 = false;
	public static final boolean CRASH_ON_43_TABLET = false;
	public static final boolean CRASH_ON_44 = false;

	/**
	 * One bit per customer variant, so a customize ID can combine several. Each isCustomize method
	 * below tests one of these bits.
	 */
	public static final int CUSTOMIZE_TE = 1 << 0;
	public static final int CUSTOMIZE_HELLATRON = 1 << 1;
	public static final int CUSTOMIZE_LD = 1 << 2;
	public static final int CUSTOMIZE_I3 = 1 << 3;
	public static final int CUSTOMIZE_I3_PROPERTY = 1 << 4;
	public static final boolean HIDE_ACTIONBAR_ON_LANDSCAPE = false;
	public static final boolean SHOULD_SET_CAMERA_MODE_ON_CONNECTION = false;
	public static final boolean SHOULD_SET_CAMERA_MODE_WHEN_TURNING_RECORDING_OFF = false;
	public static final boolean THUMBNAIL_16_12_ASPECT = false;

	/**
	 * AtomicInteger lets threads change this counter without locking. It is the only mutable state
	 * in this class.
	 */
	public static final AtomicInteger DEBUG_MSG_VAL = new AtomicInteger();
	public static final int ICATCH_GENERAL_ID = 0xff;

	/** the time between zoom panel display until hiding */
	public static final long ZOOM_HIDE_DELAY = 3000;
	/**
	 * Zoom bounds run from 100 to 148, with a separate minimum of 10 in MIN_ZOOM_CUSTOM.
	 */
	public static final int MAX_ZOOM = 148;
	public static final int MIN_ZOOM = 100;
	public static final int MIN_ZOOM_CUSTOM = 10;

	public static final boolean I3_UNACCOUNTED = false;

	public static final int LOGO_TIMING = 1000;
	public static final int LOGO_TIMING_LD = 3000;

	/** the minimum gap in ms between previous recording and current recording */
	public static final int MIN_RECORDING_INTERVAL = 1500;

	/**
	 * Masks the customize ID with one flag and compares the result to that flag, so the check is
	 * true whenever that bit is set, whatever other bits are set. With the ID at
	 * CUSTOMIZE_HELLATRON (2), 2 & 1 is 0, so this returns false.
	 */
	public static final boolean isCustomizeTe() {
		return (VersionManager.getCustomizeId() & CUSTOMIZE_TE) == CUSTOMIZE_TE;
	}

	public static final boolean isCustomizeHellatron() {
		return (VersionManager.getCustomizeId() & CUSTOMIZE_HELLATRON) == CUSTOMIZE_HELLATRON;
	}

	public static final boolean isCustomizeLD() {
		return (VersionManager.getCustomizeId() & CUSTOMIZE_LD) == CUSTOMIZE_LD;
	}

	public static final boolean isCustomizeI3() {
		return (VersionManager.getCustomizeId() & CUSTOMIZE_I3) == CUSTOMIZE_I3;
	}

	public static final boolean isCustomizeI3Property() {
		return (VersionManager.getCustomizeId() & CUSTOMIZE_I3_PROPERTY) == CUSTOMIZE_I3_PROPERTY;
	}
}
