/*
 * Drives a single PTP/IP camera through the SWIG gphoto2 bindings and keeps an in-memory copy of
 * its settings for the UI. connect opens the session on a ProtocolTask: connectCamera builds the
 * context, port and camera, initCameraConfig fetches the widget tree, and createConfigMenu walks
 * that tree to fill the option lists, current values and support flags. Every later camera
 * operation (capture, file transfer, delete, mode switch, config write, event poll, exit) is
 * wrapped in its own ProtocolTask and submitted to the application's task queue, which reports
 * back through onSucceed or onFailed. The native handles cam, gpContext and cameraConfig are
 * shared by all of these tasks, so config writes that do not re-fetch the tree depend on the one
 * fetched most recently. The resource-backed label and value arrays are loaded on the first
 * connect, so every getter that reads them needs that call to have run first.
 */
package com.alrono.ptp;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceView;

import com.alrono.config.Config;
import com.alrono.config.GlobalConfig;
import com.alrono.config.VersionManager;
import com.alrono.ptpviewer.CameraImageAdapter;
import com.alrono.ptpviewer.GalleryImageBaseActivity;
import com.alrono.ptpviewer.PtpViewerApplication;
import com.alrono.ptpviewer.R;
import com.alrono.util.ImageLoaderTask;
import com.jalnedor.ExtendedActivity;
import com.jalnedor.utils.Logger;
import com.kos.agphoto2.api.Closeable;
import com.kos.agphoto2.api.CloseableWrapper;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.videolan.vlc.gui.video.I3Setting;
import org.videolan.vlc.gui.video.I3SettingExtended;

import swig.org.gphoto2.CameraAbilities;
import swig.org.gphoto2.CameraCaptureType;
import swig.org.gphoto2.CameraEventType;
import swig.org.gphoto2.CameraFilePath;
import swig.org.gphoto2.CameraFileType;
import swig.org.gphoto2.CameraStorageInformation;
import swig.org.gphoto2.CameraWidgetType;
import swig.org.gphoto2.GPPortInfo;
import swig.org.gphoto2.SWIGTYPE_p_CameraEventType;
import swig.org.gphoto2.SWIGTYPE_p_CameraWidgetType;
import swig.org.gphoto2.SWIGTYPE_p__CameraFile;
import swig.org.gphoto2.SWIGTYPE_p__CameraList;
import swig.org.gphoto2.SWIGTYPE_p__CameraWidget;
import swig.org.gphoto2.SWIGTYPE_p_int;
import swig.org.gphoto2.SWIGTYPE_p_p__Camera;
import swig.org.gphoto2.SWIGTYPE_p_p__CameraAbilitiesList;
import swig.org.gphoto2.SWIGTYPE_p_p__CameraFile;
import swig.org.gphoto2.SWIGTYPE_p_p__CameraList;
import swig.org.gphoto2.SWIGTYPE_p_p__CameraStorageInformation;
import swig.org.gphoto2.SWIGTYPE_p_p__CameraWidget;
import swig.org.gphoto2.SWIGTYPE_p_p__GPPortInfoList;
import swig.org.gphoto2.SWIGTYPE_p_p_char;
import swig.org.gphoto2.SWIGTYPE_p_p_void;
import swig.org.gphoto2.SWIGTYPE_p_unsigned_long;
import swig.org.gphoto2.SWIGTYPE_p_void;
import swig.org.gphoto2._Camera;
import swig.org.gphoto2._CameraAbilitiesList;
import swig.org.gphoto2._GPContext;
import swig.org.gphoto2._GPPortInfoList;
import swig.org.gphoto2.gphoto2;

/**
 * Holds the session state for one camera. The connected flag is static, so all instances share it,
 * while every other field belongs to the instance.
 */
public class PtpProtocol {
	/**
	 * Lock object for curTimerMode. getCurrentTimer, setTimer and the timer branch of
	 * createConfigMenu all synchronize on it, so a reader never sees a half-finished update coming
	 * from the config walk.
	 */
	public static final Object KEY = new Object();

	// gphoto2 success result
	private static final int GP_OK = 0;

	/**
	 * The CONFIG_* and PTP_* strings are widget labels. createConfigMenu interns each label it
	 * reads and compares it with ==, which works because Java interns string constants. A label
	 * built at runtime must be interned before it is compared against these.
	 */
	public static final String CONFIG_ZOOM_DIGITAL = "Digital Zoom";
	public static final String CONFIG_CUSTOM_ZOOM_MAX = "PTP Property 0xd616";
	public static final String CONFIG_CUSTOM_CAR_MODE = "PTP Property 0xd614";
	public static final String CONFIG_CUSTOM_SLOW_MOTION = "PTP Property 0xd615";
	
	/**
	 * Opcodes sent through gp_camera_set_zoom. zoom(act, true) sends DIGITAL_ZOOM_IN and zoom(act,
	 * false) sends DIGITAL_ZOOM_OUT.
	 */
	private static final int DIGITAL_ZOOM_IN = 0xc005;
	private static final int DIGITAL_ZOOM_OUT = 0xc006;

	/**
	 * Flash choices are matched against flashModes with contentEquals in the supportFlash*
	 * methods, so these strings must equal the camera's choice text exactly.
	 */
	public static final String CONFIG_FLASH = "Flash Mode",
			FLASH_AUTO = "Automatic Flash", FLASH_RED_EYE = "Red-eye automatic",
			FLASH_OFF = "Flash off", FLASH_ON = "Flash on";

	public static final String CONFIG_TIMER = "Capture Delay";
	public static final String CONFIG_IMAGE_SIZE = "Image Size";

	public static final String CONFIG_POWER = "PTP Property 0xd606";
	/**
	 * Each setting uses three parallel arrays of the same length. *Str holds the display labels
	 * and *_VALUES the raw camera values, both loaded from resources in connect. *_DISPLAY
	 * records, entry by entry, whether the camera offered that value, and createConfigMenu fills
	 * it in.
	 */
	private String[] powerStr, POWER_VALUES;
	private boolean[] POWER_DISPLAY;
	public static final String CONFIG_AWB = "PTP Property 0xd603";
	private String[] awbStr, AWB_VALUES;
	private boolean[] AWB_DISPLAY;
	
	public static final String CONFIG_CAPTURE_TIMELAPSE_INTERVAL = "Timelapse Interval";
	private String[] captureTimelaspeIntervalStr, CAPTURE_TL_INTERVAL_VALUES;
	private boolean[] CAPTURE_TL_INTERVAL_DISPLAY;
	public static final String CONFIG_CAPTURE_TIMELAPSE_DURATION = "Timelapse Number";
	private String[] captureTimelaspeDurationStr, CAPTURE_TL_DURATION_VALUES;
	private boolean[] CAPTURE_TL_DURATION_DISPLAY;
	public static final String CONFIG_BURST = "Burst Number",
			CONFIG_BURST_INTERVAL = "Burst Interval";
	private String[] burstStr, BURST_VALUES, burstIntervalStr,
			BURST_INTERVAL_VALUES;
	/**
	 * BURST_SHOTS and BURST_INTERVAL_FPS come from integer resources and line up index for index
	 * with BURST_VALUES and BURST_INTERVAL_VALUES. captureImage reads them through getBurstShots
	 * and getBurstIntervalFps to size its watchdog timeout.
	 */
	private int[] BURST_INTERVAL_FPS, BURST_SHOTS;
	private boolean BURST_DISPLAY[], BURST_INTERVAL_DISPLAY[];

	public static final String CONFIG_VIDEO_TIMELAPSE_INTERVAL = "PTP Property 0xd611";
	private String[] videoTimelaspeIntervalStr, VIDEO_TL_INTERVAL_VALUES;
	private boolean[] VIDEO_TL_INTERVAL_DISPLAY;
	public static final String CONFIG_VIDEO_TIMELAPSE_DURATION = "PTP Property 0xd612";
	private String[] videoTimelaspeDurationStr, VIDEO_TL_DURATION_VALUES;
	private boolean[] VIDEO_TL_DURATION_DISPLAY;

	public static final String CONFIG_AVAILABLE_RECORDING = "PTP Property 0xd610";

	public static final String CONFIG_DATE_STAMP = "PTP Property 0xd607";
	private String[] dateStampStr, DATE_VALUES;
	private boolean[] DATE_DISPLAY;
	public static final String CONFIG_DATETIME = "Date & Time";
	public static final String CONFIG_CUSTOMER_NAME = "PTP Property 0xd613";

	public static final String CONFIG_PRODUCT_NAME = "Artist";
	public static final String CONFIG_FW_VERSION = "Copyright Info";

	private static final String PTP_VIDEO_SIZE = "PTP Property 0xd605",
			PTP_SWITCH_MODE = "PTP Property 0xd604",
			PTP_SUPPORTED_MODE = "PTP Property 0xd609";
	/**
	 * Mode values are written as strings to the switch-mode widget. getModeName and
	 * createConfigMenu compare them with equals, so a value read from the camera matches even
	 * though it is not the same String object.
	 */
	public static final String MODE_SHARE = "2", MODE_CAMERA = "3",
			MODE_IDLE = "4", MODE_VIDEO_ON = "17", MODE_VIDEO_OFF = "1",
			MODE_TIMELAPSE_STILL = "7", MODE_TIMELAPSE_VIDEO = "8",
			MODE_INVALID = "-1";
	private static final String RES_5M = "5M", RES_4K2K = "4K2K",
			RES_FHD = "FHD", RES_HD30 = "HD30", RES_HD60 = "HD60",
            RES_2M = "2M";

	/**
	 * Starts at 0 rather than -1 because support for car mode is tracked by the separate
	 * supportCarMode flag, not by a sentinel value.
	 */
	private final AtomicInteger carMode=new AtomicInteger(0);
	
	private final AtomicInteger slowMotion=new AtomicInteger(0);

	/**
	 * For this field and the AtomicIntegers that follow with -1, the value -1 means the camera
	 * never reported the widget. The matching support*() method tests for exactly that value, and
	 * createConfigMenu overwrites it with the parsed camera value.
	 */
	private final AtomicInteger powerSupply=new AtomicInteger(-1);

	private final AtomicInteger awb=new AtomicInteger(-1);
	
	private final AtomicInteger captureTimelaspeInterval=new AtomicInteger(-1);
	
	private final AtomicInteger captureTimelaspeDuration=new AtomicInteger(-1);
	
	private final AtomicInteger burstMode=new AtomicInteger(-1);
	
	private final AtomicInteger burstInterval=new AtomicInteger(-1);
	
	private final AtomicInteger videoTimelaspeInterval=new AtomicInteger(-1);
	
	private final AtomicInteger videoTimelaspeDuration=new AtomicInteger(-1);
	
	private final AtomicInteger dateStamp=new AtomicInteger(-1);
	
	/**
	 * Remains at this default until createConfigMenu finds the CONFIG_PRODUCT_NAME text widget.
	 * The same holds for fwVersion and CONFIG_FW_VERSION.
	 */
	private String productName = "Not supported by fw";
	
	private String fwVersion = "Not supported by fw";
	
	/**
	 * Filled from one range value that createConfigMenu splits in two: the bits above the lowest
	 * eight go to customerName, and the lowest eight go to customerNameDetail.
	 */
	private final AtomicInteger customerName =new AtomicInteger(-1);
	
	private final AtomicInteger customerNameDetail =new AtomicInteger(-1);
	
	/**
	 * Each of these choice arrays is created by createConfigMenu with the exact length of the
	 * widget's choice count, and the array stays null when the camera has no such widget.
	 */
	private String[] flashModes;

	private String[] timerModes;

	private String[] imageSizeModes;

	private String[] videoSizeModes;

	private String[] timerModesStr;

	private String[] imageSizeModesStr;

	private String[] imageSizeModesStrComplete;

	private String[] videoSizeModesStr;

	private String[] videoSizeModesStrComplete;

	/**
	 * Stores the raw camera choice strings, which getImagePos and getVideoPos match against the
	 * mode arrays. curTimerMode is the exception: it holds the text already formatted by
	 * parseTimerString.
	 */
	private String curFlashMode;

	private String curTimerMode;

	private String curImageSizeMode;

	private String curVideoSizeMode;

	/**
	 * Holds the localized "timer off" label. parseTimerString returns it for "0s", and
	 * isCurrentTimerOn treats it as the off state.
	 */
	private String timerOffStr;

	private _GPContext gpContext;

	private PtpProtocol.EventListener eventListener;

    /**
     * Created once and handed out by getImageAdapter, so every caller shares the same adapter
     * across reconnects.
     */
    private final CameraImageAdapter imagesList = new CameraImageAdapter();

    /**
     * traverseFolders replaces this on every call, so it always refers to the latest walk.
     */
    private FileWalker fileWalker;

    /**
     * formatSd sets this to true. handlePtpEvent clears it on the first storage-info-changed event
     * that finds a listener, and that is the point at which onFormatted fires. connect also resets
     * it to false.
     */
    private final AtomicBoolean formating=new AtomicBoolean();

	/**
	 * Set to true before the zoom task is queued and back to false as soon as gp_camera_set_zoom
	 * returns, so isZooming lets the UI ignore further zoom requests while one is in flight.
	 */
	private final AtomicBoolean isZooming=new AtomicBoolean();

	/**
	 * Holds the last digital zoom value read from the camera in createConfigMenu. setZoom lets the
	 * UI update it after a zoom task reports back.
	 */
	private final AtomicInteger zoom = new AtomicInteger(0);

	private final AtomicInteger zoomMax = new AtomicInteger();

	public boolean isFormating() {
		return formating.get();
	}

	public boolean isZooming() {
		return isZooming.get();
	}
	
	public int getZoom(){
		return zoom.get();
	}

	public void setZoom(int val){
		zoom.set(val);
	}

	public int getMaxZoom(){
		return zoomMax.get()-10;
	}
	
	public int getCarMode(){
		return carMode.get();
	}
	
	/**
	 * strOn and strOff are loaded in connect. A value of 1 maps to the on label and every other
	 * value maps to the off label.
	 */
	public String getCarModeStr(){
		return carMode.get()==1?strOn:strOff;
	}

	/**
	 * Passes act as both the timeout listener and the result listener. setConfigValuePrivate then
	 * stores the value into carMode after its write attempt, whether or not that write succeeded.
	 */
	public ProtocolTask<Object> setCarModeValue(ExtendedActivity act,
			final int value) {
		Log.i("PtpProtocol", "setCarModeValue val=" + value);
		return setConfigValue(act, act, CONFIG_CUSTOM_CAR_MODE,String.valueOf(value), carMode);
	}
	
	public void setCarMode(int mode){
		carMode.set(mode);
	}
	
	public int getSlowMotion(){
		return slowMotion.get();
	}
	
	public String getSlowMotionStr(){
		return slowMotion.get()==1?strYes:strNo;
	}

	public ProtocolTask<Object> setSlowMotionValue(ExtendedActivity act,
			final int value) {
		Log.i("PtpProtocol", "setSlowMotionValue val=" + value);
		return setConfigValue(act, act, CONFIG_CUSTOM_SLOW_MOTION,String.valueOf(value), slowMotion);
	}
	
	public void setSlowMotion(int mode){
		slowMotion.set(mode);
	}
	
	public String getProductName(){
		return productName;
	}
	
	public String getFwVersion(){
		return fwVersion;
	}
	
	public int getCustomerId(){
		return customerName.get();
	}
	
	public int getCustomerIdDetail(){
		return customerNameDetail.get();
	}

    public long getFreeImages() {
        return freeImages.get();
    }

    public long getFreeKb() {
        return freeKb.get();
    }

	public int getFreeVideoTime() {
		return freeRecording.get();
	}

	/**
	 * Adds the free recording seconds to today's midnight and formats the time of day. For
	 * example, 3725 s gives 01:02:05. Because only hours, minutes and seconds are printed, 90000 s
	 * shows as 01:00:00.
	 */
	public String getFreeVideoTimeStr() {
				
		SimpleDateFormat sdf = new SimpleDateFormat("HH':'mm':'ss", Locale.US);
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		int seconds = getFreeVideoTime();
		c.add(Calendar.SECOND, seconds);
		return sdf.format(c.getTime());
	
	}

	public _GPContext getGpContext() {
		return gpContext;
	}

	public _Camera getCam() {
		return cam;
	}
	public void setEventListener(PtpProtocol.EventListener eventListener) {
		this.eventListener = eventListener;
	}
	
	public void removeEventListener() {
		eventListener=null;
	}

	/**
	 * Connects with the progress dialog shown and no start delay.
	 */
	public Future connect(ExtendedActivity act,
			ProtocolTask.OnPtpTimedOutListener timeoutListener) {
		return connect(act, timeoutListener, true, 0);
	}

	/**
	 * The first call loads all label and value arrays from resources, guarded by powerStr being
	 * null. After that it marks the session connected and queues a task that retries
	 * connectCamera, builds the config model and reports the mode through onSucceed. The returned
	 * Future belongs to the task submitted to the application queue.
	 */
	public Future connect(final ExtendedActivity act,
			ProtocolTask.OnPtpTimedOutListener timeoutListener,
			boolean showProgress, final int delay) {
		formating.set(false);
		// Runs only while powerStr is still null, so the *_DISPLAY arrays are allocated once per
		// instance. Flags that createConfigMenu set during one session therefore stay set after a
		// reconnect.
		if(powerStr==null){
			Resources res=act.getResources();
			timerOffStr=res.getString(R.string.stream_set_timer_off);
			unitFps=res.getString(R.string.i3_721_timelapse_fps_unit);
			unitSec=res.getString(R.string.unit_sec);
			unitMin=res.getString(R.string.i3_701_vid_length_unit);
			unitKmhr=res.getString(R.string.i3_setting_732_speedlimit_unit);
			
			powerStr=res.getStringArray(R.array.setting_power_supply_list);
			POWER_VALUES=res.getStringArray(R.array.setting_power_supply_list_values);
			POWER_DISPLAY=new boolean[POWER_VALUES.length];
	
			awbStr=res.getStringArray(R.array.setting_awb_list);
			AWB_VALUES=res.getStringArray(R.array.setting_awb_list_values);
			AWB_DISPLAY=new boolean[AWB_VALUES.length];
			
			captureTimelaspeIntervalStr=res.getStringArray(R.array.setting_cap_timescape_interval_list);
			CAPTURE_TL_INTERVAL_VALUES=res.getStringArray(R.array.setting_cap_timescape_interval_list_values);
			CAPTURE_TL_INTERVAL_DISPLAY=new boolean[CAPTURE_TL_INTERVAL_VALUES.length];
			
			captureTimelaspeDurationStr=res.getStringArray(R.array.setting_cap_timescape_duration_list);
			CAPTURE_TL_DURATION_VALUES=res.getStringArray(R.array.setting_cap_timescape_duration_list_values);
			CAPTURE_TL_DURATION_DISPLAY=new boolean[CAPTURE_TL_DURATION_VALUES.length];
	
			burstStr=res.getStringArray(R.array.setting_burst_list);
			BURST_VALUES=res.getStringArray(R.array.setting_burst_list_values);
			BURST_SHOTS=res.getIntArray(R.array.setting_burst_list_shots);
			BURST_DISPLAY=new boolean[BURST_VALUES.length];
	
			burstIntervalStr=res.getStringArray(R.array.setting_burst_interval_list);
			BURST_INTERVAL_VALUES=res.getStringArray(R.array.setting_burst_interval_list_values);
			BURST_INTERVAL_FPS=res.getIntArray(R.array.setting_burst_interval_fps);
			BURST_INTERVAL_DISPLAY=new boolean[BURST_INTERVAL_VALUES.length];
			
			videoTimelaspeIntervalStr=res.getStringArray(R.array.setting_vid_timescape_interval_list);
			VIDEO_TL_INTERVAL_VALUES=res.getStringArray(R.array.setting_vid_timescape_interval_list_values);
			VIDEO_TL_INTERVAL_DISPLAY=new boolean[VIDEO_TL_INTERVAL_VALUES.length];
			
			videoTimelaspeDurationStr=res.getStringArray(R.array.setting_vid_timescape_duration_list);
			VIDEO_TL_DURATION_VALUES=res.getStringArray(R.array.setting_vid_timescape_duration_list_values);
			VIDEO_TL_DURATION_DISPLAY=new boolean[VIDEO_TL_DURATION_VALUES.length];	

			dateStampStr=res.getStringArray(R.array.setting_datestamp_list);
			DATE_VALUES=res.getStringArray(R.array.setting_datestamp_list_values);
			DATE_DISPLAY=new boolean[DATE_VALUES.length];
	
			noSdStr=res.getString(R.string.setting_no_sd);
			strOn=res.getString(R.string.setting_on);
			strOff=res.getString(R.string.setting_off);
			strYes=res.getString(R.string.setting_yes);
			strNo=res.getString(R.string.setting_no);


            // The I3 labels and values are loaded only for I3 builds. The I3 helper, created under
            // the same GlobalConfig check, reads these fields when it builds settings.
            if (GlobalConfig.isCustomizeI3()) {
                i3VideoLengthTitle = res
                        .getString(R.string.i3_701_vid_length);
                i3AudioStr = res
                        .getStringArray(R.array.i3_702_audio_list);
                i3Audio = res
                        .getStringArray(R.array.i3_702_audio_values);
                i3VideoCapture = res
                        .getStringArray(R.array.i3_703_vid_capture);
                i3VideoVideo = res
                        .getStringArray(R.array.i3_704_vid_vid);

                i3BeautifyTitle = res
                        .getString(R.string.i3_710_beautify);
                i3BeautifyStr = res
                        .getStringArray(R.array.i3_710_beautify_list);
                i3Beautify = res
                        .getStringArray(R.array.i3_710_beautify_values);

                i3TimelapseTypeTitle = res
                        .getString(R.string.i3_720_timelapse_type);
                i3TimelapseTypeStr = res
                        .getStringArray(R.array.i3_720_timelapse_type_list);
                i3TimelapseType = res
                        .getStringArray(R.array.i3_720_timelapse_type_values);

                i3TimelapseFpsTitle = res
                        .getString(R.string.i3_721_timelapse_fps);
                i3TimelapseOffStr = res
                        .getStringArray(R.array.i3_722_timelapse_off_list);
                i3TimelapseOff = res
                        .getStringArray(R.array.i3_722_timelapse_off_values);

                i3RotateTitle = res
                        .getString(R.string.i3_setting_730_rotate);
                i3RotateStr = res
                        .getStringArray(R.array.i3_setting_730_rotate_list);
                i3Rotate = res
                        .getStringArray(R.array.i3_setting_730_rotate_values);

                i3ScreenTitle = res
                        .getString(R.string.i3_setting_731_screen);
                i3ScreenStr = res
                        .getStringArray(R.array.i3_setting_731_screen_list);
                i3Screen = res
                        .getStringArray(R.array.i3_setting_731_screen_values);

                i3SpeedTitle = res
                        .getString(R.string.i3_setting_732_speedlimit);
                i3ImpactTitle = res
                        .getString(R.string.i3_setting_733_impact);
                i3ImpactStr = res
                        .getStringArray(R.array.i3_setting_733_impact_list);
                i3Impact = res
                        .getStringArray(R.array.i3_setting_733_impact_values);

                // VersionManager supplies the titles for the custom menus. The two-entry label
                // array pairs the off and on texts with i3CustomMenuVal "0" and "1".
                i3CustomMenu=VersionManager.getI3CustomProperties(res);
                i3CustomMenuStr[0] = res.getString(R.string.setting_off);
                i3CustomMenuStr[1] = res.getString(R.string.setting_on);

                i3Normal=res.getString(R.string.normal);
            }
		}
		
		if (showProgress)
			act.showProgressDialog(R.string.dialog_connecting_to_cam);
		// Set before the task runs, so isConnected is already true while the connection is being
		// attempted. The task sets it back to false if every attempt fails.
		connected.set(true);
		ProtocolTask<Object> task = new ProtocolTask<Object>(act,
				timeoutListener, ProtocolTask.ID_CONNECT, true) {

			@Override
			public void onRun() {
		        // Points gphoto2 at the app's native library folder, which is built from the
		        // package name, before any camera call loads its drivers.
		        String appPath="/data/data/" + act.getApplicationContext().getPackageName() + "/lib";
				gphoto2.gp_camera_set_libPath(appPath);
				// The optional delay is spent on the worker thread, before the old session is torn
				// down. An interrupt cuts the wait short without being reported.
				if(delay>0){
					try {
						Thread.sleep(delay);
					} catch (InterruptedException e) {
					}
				}
				
				boolean first=true;
				long start=System.currentTimeMillis(); 

				try {
					// reset any previous connection first
					disconnect();
					int result;
					boolean video=false;
					// Retries every 300 ms until the camera answers GP_OK, the task is cancelled
					// or 10 s have passed since start. Each attempt builds a fresh context and
					// camera. A RuntimeException from connectCamera leaves the loop at once and
					// goes to the catch below without further retries.
					do {
						if(!first){
							try {
								Thread.sleep(300);
							} catch (InterruptedException e) {
							}
						}
						result = connectCamera(this);
						first=false;
					} while( (result!=GP_OK) && !isCanceled.get() && ((System.currentTimeMillis()-start)<10000) );

					// onFailed is called with no reason code here, unlike the
					// FAILED_NOT_ENOUGH_SPACE failures used elsewhere in this class.
					if ( result!=GP_OK) {
						Log.e("PtpProtocol", "connect() failed, result="+result);
						Logger.log("PtpProtocol", "connect() failed, result="+result);
						connected.set(false);
						onFailed();
					}else{
						// The order is required: initCameraConfig stores a fresh widget tree in
						// cameraConfig, and createConfigMenu walks that tree. It returns true when
						// the switch-mode widget reads MODE_VIDEO_ON, and that flag becomes the
						// task result.
						initCameraConfig();
						video = createConfigMenu(cameraConfig);
						connected.set(true);
						onSucceed(video);
					}

                    int time= (int) (System.currentTimeMillis()-start);
    				Log.e("PtpProtocol", "connectCamera() time="+time);
					Logger.log("PtpProtocol", "connectCamera() time="+time);
				} catch (RuntimeException re) {
					re.printStackTrace();
					onFailed();
				}
				// Runs on success, failure and exception alike, so operations are re-enabled and
				// isInited turns true once any connect attempt has finished.
				ProtocolTask.enableOps();  
                inited.set(true);
			}
		};

		task.setOnResultListener(act);

		return act.getPtpApplication().submitTask(task);
	}

	/**
	 * Frees the previously fetched tree pointer and fetches the whole config again, so each caller
	 * works on a current snapshot. The gphoto2 result is returned, but connect and
	 * setConfigValuePrivate do not check it.
	 */
	private int initCameraConfig() {
		if(ppCameraConfig!=null){
			gphoto2.delete_p_p__CameraWidget(ppCameraConfig);
		}
		ppCameraConfig = gphoto2.create_null_p_p__CameraWidget();
		int result = gphoto2.gp_camera_get_config(cam, ppCameraConfig, gpContext);
		cameraConfig = gphoto2.dereference_p_p__CameraWidget(ppCameraConfig);
		return result;
	}

	/**
	 * Marks formatting as started, then on the task thread drains pending events and busy-waits in
	 * 50 ms steps until both wait flags are false before calling the format command. The raw
	 * format result goes to onSucceed, and the formatting flag is cleared later by a storage-info
	 * event.
	 */
	public void formatSd(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener,final EventListener eventListener, final AtomicBoolean wait, final AtomicBoolean wait2){
		formating.set(true);
        
		ProtocolTask<Object> task = new ProtocolTask<Object>(act,
                timeoutListener, ProtocolTask.ID_FORMAT_SD, false) {

			@Override
			public void onRun() {
				// Delivers events to the listener passed in as a parameter, not to the
				// eventListener field, so the caller chooses who hears events during a format.
				handlePtpEvent(eventListener);
				while(wait.get() || wait2.get()){
				    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                    }
				}
                int result = gphoto2.gp_camera_sd_format(cam);
				onSucceed(result);
			}
        };
        task.setOnResultListener(act);
        PtpViewerApplication.getInstance().submitTask(task);

    }
	
	/**
	 * Builds a new gphoto2 session. It creates a context, loads the port list and looks up the
	 * fixed PTP/IP port, then creates the camera, loads the abilities list, selects the "PTP/IP
	 * Camera" model and initializes the camera. Any setup step that does not return GP_OK throws
	 * RuntimeException. Only gp_camera_init is retried, and its final result is returned, or -1
	 * when the task is cancelled.
	 */
	private int connectCamera(ProtocolTask<Object> task) {
		Log.e(getClass().getSimpleName(), ">>> connectCamera-->"+Thread.currentThread().getName());
		Logger.log(getClass().getSimpleName(), ">>> connectCamera-->"+Thread.currentThread().getName());
		int result;

		System.out.println("loading JNI library \"gphoto2_jni\"");

		// Create a context for the session
		System.out.println(" JNI: Creating context...");
		// Each call replaces gpContext and, further down, cam, so the caller must tear down the
		// previous session first, which connect does by calling disconnect.
		gpContext = gphoto2.gp_context_new();

		// prepare a full port list
		System.out.println(" JNI: gphoto2.create_null_p_p__GPPortInfoList()");
		SWIGTYPE_p_p__GPPortInfoList pp_info_list = gphoto2.create_null_p_p__GPPortInfoList();

		System.out.println(" JNI: gphoto2.gp_port_info_list_new()");
		gphoto2.gp_port_info_list_new(pp_info_list);

		System.out.println(" JNI: gphoto2.dereference_p_p__GPPortInfoList()");
		_GPPortInfoList infolist = gphoto2
				.dereference_p_p__GPPortInfoList(pp_info_list);
		System.out.println(" JNI: gphoto2.gp_port_info_list_load()");
		result = gphoto2.gp_port_info_list_load(infolist);
		if (result != GP_OK) {
			throw new RuntimeException("unexpected JNI result '" + result + "'");
		}

		// The port is always this one fixed PTP/IP path, and no discovery takes place.
		String portStr = "ptpip:192.168.1.1";

		// do a lookup
		GPPortInfo portinfo = new GPPortInfo();
		// A negative index means the port list has no entry for the path, and in that case the
		// error code is included in the exception message.
		int k = gphoto2.gp_port_info_list_lookup_path(infolist, portStr);
		if (k < 0) {
			throw new RuntimeException("Can't lookup port by name '" + portStr + "', code: " + k);
		}

		// get info
		result = gphoto2.gp_port_info_list_get_info(infolist, k, portinfo);
		if (result != GP_OK) {
			throw new RuntimeException("unexpected JNI result '" + result + "'");
		}

		// clean up
		gphoto2.gp_port_info_list_free(infolist);
		gphoto2.delete_p_p__GPPortInfoList(pp_info_list);

		// create a camera
		System.out.println(" JNI: gphoto2.create_null_p_p__Camera()");
		SWIGTYPE_p_p__Camera pp_camera = gphoto2.create_null_p_p__Camera();

		System.out.println(" JNI: gphoto2.gp_camera_new() - Creating camera...");
		result = gphoto2.gp_camera_new(pp_camera);
		if (result != GP_OK) {
			throw new RuntimeException("unexpected JNI result '" + result + "'");
		}
		System.out.println(" JNI: gphoto2.dereference_p_p__Camera()");
		cam = gphoto2.dereference_p_p__Camera(pp_camera);

		// Create a list of all abilities
		System.out.println(" JNI: gphoto2.create_null_p_p__CameraAbilitiesList()");
		SWIGTYPE_p_p__CameraAbilitiesList p_al = gphoto2
				.create_null_p_p__CameraAbilitiesList();

		System.out.println(" JNI: gphoto2.gp_abilities_list_new()");
		result = gphoto2.gp_abilities_list_new(p_al);
		if (result != GP_OK) {
			throw new RuntimeException("unexpected JNI result '" + result + "'");
		}

		System.out.println(" JNI: gphoto2.dereference_p_p__CameraAbilitiesList()");
		_CameraAbilitiesList al = gphoto2.dereference_p_p__CameraAbilitiesList(p_al);

		System.out.println(" JNI: gphoto2.gp_abilities_list_load() - Loading Abilities...");
		result = gphoto2.gp_abilities_list_load(al, gpContext);
		if (result != GP_OK) {
			throw new RuntimeException("unexpected JNI result '" + result + "'");
		}

		// Associate the Camera port with Camera
		System.out.println(" JNI: gphoto2.gp_camera_set_port_info() - Setting PortInfo on Camera...");
		result = gphoto2.gp_camera_set_port_info(cam, portinfo);
		if (result != GP_OK) {
			throw new RuntimeException("unexpected JNI result '" + result + "'");
		}

		// select the camera model
		String name = "PTP/IP Camera";
		System.out.println(" JNI: gphoto2.gp_abilities_list_get_abilities() - Using Camera Model 'PTP/IP Camera'");
		CameraAbilities abilities = new CameraAbilities();
		// The model is looked up by name in the loaded abilities list, and the matching abilities
		// are copied into a local struct before the list is freed.
		result = gphoto2.gp_abilities_list_get_abilities(al, gphoto2.gp_abilities_list_lookup_model(al, name), abilities);
		if (result != GP_OK) {
			throw new RuntimeException("unexpected JNI result '" + result + "'");
		}

		// clean up
		System.out.println(" JNI: gphoto2.gp_abilities_list_free()");
		result = gphoto2.gp_abilities_list_free(al);
		if (result != GP_OK) {
			throw new RuntimeException("unexpected JNI result '" + result + "'");
		}

		System.out.println(" JNI: gphoto2.gp_camera_set_abilities()");
		result = gphoto2.gp_camera_set_abilities(cam, abilities);
		if (result != GP_OK) {
			throw new RuntimeException("unexpected JNI result '" + result + "'");
		}

		// init camera
		if (task == null || !task.isCanceled.get()) {
			System.out
					.println(" JNI: gphoto2.gp_camera_init() - Initializing Camera...");
			result = gphoto2.gp_camera_init(cam, gpContext);
			int tryCount = 0;
			// Retries init up to GlobalConfig.CAMERA_INIT_TRY_COUNT more times with a short sleep
			// in between, and checks cancellation before each sleep.
			while ((result != GP_OK) && (tryCount < GlobalConfig.CAMERA_INIT_TRY_COUNT))
					{
				System.out.println("   << gphoto2.gp_camera_init() returned "
						+ result + "...");
				if (task.isCanceled.get()) {
					return -1;
				}
				try {
					System.out.println("  **Sleeping 1000 msec...");
					Thread.sleep(500);
				} catch (InterruptedException e) {
					System.out.println("interrupted: " + e);
					// An interrupt during the retry sleep ends the whole process instead of
					// returning an error.
					System.exit(-1);
				}
				result = gphoto2.gp_camera_init(cam, gpContext);
				tryCount++;
			}
		} else {
			return -1;
		}

		return result;
	}

	/**
	 * Shows the progress dialog and does not run the storage check.
	 */
	public WalkerHolder traverseFolders(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener, boolean wait, boolean addToList){
		return traverseFolders(act, timeoutListener, true, wait, addToList, false);
	}

	/**
	 * Starts a new FileWalker and returns it together with the Future of its run, so the caller
	 * can read the walker's results and also wait on or cancel the walk.
	 */
	public WalkerHolder traverseFolders(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener, boolean showProgress, boolean wait, boolean addToList, boolean checkStorage){
		if(showProgress)
			act.showProgressDialog(R.string.dialog_configuring);
		fileWalker=new FileWalker(act, timeoutListener, wait, addToList);
		WalkerHolder walker=new WalkerHolder();
        walker.fileWalker =fileWalker;
        walker.future=fileWalker.start();
		return walker;
    }

	/**
	 * Pairs a FileWalker with the Future returned by its start call.
	 */
	public static class WalkerHolder{
        public FileWalker fileWalker;
        public Future future;
    }

	/**
	 * Queues a still capture with a watchdog sized for the timer and burst settings. Before
	 * shooting it drains events and checks that at least one image fits. It fails with
	 * FAILED_NOT_ENOUGH_SPACE when the card is full and with plain onFailed on any exception.
	 */
	public Future captureImage(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener) {
		int shots=1;
        int fps=1;
        if(supportBurst()){
            shots=getBurstShots();
		}
        if(supportBurstInterval()){
            fps=getBurstIntervalFps();
		}

		Log.e(getClass().getSimpleName(), "captureImage: "+supportTimer()+", "+ (supportTimer()?getCurrentTimerMs():0)+", "+ curTimerMode);

        // Example: a 2000 ms timer with 3 burst shots at 2 fps gives 2000 +
        // WATCHDOG_TIMEOUT_CAPTURE + (3-1)*1200/2 = 3200 ms plus the watchdog constant. A single
        // shot adds nothing for the burst.
        int timeout =
                (supportTimer()?getCurrentTimerMs():0)+   // true value of timer
                GlobalConfig.WATCHDOG_TIMEOUT_CAPTURE + // plus ptp operation timeout
                (shots-1)*1200/fps;    // plus time taken by the extra shots

		Log.i("PtpProtocol", "captureImage: shots="+shots+", fps="+fps+", timeout time="+timeout+", 9000");

		ProtocolTask<Object> task = new ProtocolTask<Object>(act,
				timeoutListener, ProtocolTask.ID_CAPTURE, false, true, timeout) {

			@Override
			public void onRun() {
				try {
					CameraFilePath cfpOut = new CameraFilePath();

					handlePtpEvent(eventListener);
					if(!checkFreeStorage(false)){
						onFailed(FAILED_NOT_ENOUGH_SPACE);						
					}else{
						int result = gphoto2.gp_camera_capture(cam,
									CameraCaptureType.GP_CAPTURE_IMAGE,
									cfpOut,
									gpContext);
						if (result != GP_OK) {
							throw new RuntimeException(
									"unexpected JNI result '" + result + "'");
						}

						// Refreshes the free-storage counters after the shot so listeners see the
						// new counts. The returned flag is ignored here.
						checkFreeStorage(false);
						onSucceed(null);
					}
				} catch (Exception e) {
					e.printStackTrace();
					onFailed();
				}
			}
		};
        task.setOnResultListener(act);
        return act.getPtpApplication().submitTask(task);
    }

	/**
	 * Sends the stop-continuous-capture command. A negative result is only logged, and the task
	 * still reports success after refreshing storage.
	 */
	public Future stopContinuousCapture(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener) {
		ProtocolTask<Object> task = new ProtocolTask<Object>(act, timeoutListener, ProtocolTask.ID_STOP_CONTINUOUS_CAPTURE, false, true, GlobalConfig.WATCHDOG_TIMEOUT_CAPTURE) {

			@Override
			public void onRun() {

				try {
                    int result = gphoto2.gp_camera_stop_continuous_capture(cam);
		            if (result < 0)
		            	Log.w("PtpProtocol", "ID_STOP_CONTINUOUS_CAPTURE returns "+result);

					checkFreeStorage(false);
					onSucceed(null);
				} catch (Exception e) {
					e.printStackTrace();
					onFailed();
				}
			}

		};
        task.setOnResultListener(act);
        return act.getPtpApplication().submitTask(task);
    }

	public CameraImageAdapter getImageAdapter() {
        return imagesList;
    }

	/**
	 * Drains pending camera events and dispatches each one to the listener, which may be null, in
	 * which case events are only logged. It returns GP_OK, the first failing wait result, or 1
	 * when events are disabled. A timelapse-stopped card event returns at once, leaving any
	 * remaining counted events for the next poll.
	 */
	private int handlePtpEvent(PtpProtocol.EventListener listener) {
		if(Config.NO_EVENT){
			return 1;
		}
		
		SWIGTYPE_p_CameraEventType pEvType;

		// The status call reports how many events are queued, and exactly that many waits are
		// made, each with a timeout argument of 1.
		int numEvents = gphoto2.gp_camera_get_event_status(cam);
		if(numEvents > 0)
			Log.e(getClass().getSimpleName(), "ID<< handlePtpEvent, event: numEvents=" + numEvents);

		if (numEvents > 0) {
            for (int i = 0; i < numEvents; i++) {
                pEvType = gphoto2.create_null_p__CameraEventType();
                SWIGTYPE_p_p_void ppEvData = gphoto2.create_null_p_p__void();
                SWIGTYPE_p_p_void ppEvData2 = gphoto2.create_null_p_p__void();
                SWIGTYPE_p_p_void ppEvData3 = gphoto2.create_null_p_p__void();

                int result = gphoto2.gp_camera_wait_for_event(cam, 1,
                        pEvType, ppEvData, ppEvData2, ppEvData3, gpContext);
                if (result != GP_OK)
                    return result;

                int evType = gphoto2.dereference_p__CameraEventType(pEvType);
                long pEvData = gphoto2.dereference_p_p__voidToLong(ppEvData);
                long pEvData2 = gphoto2.dereference_p_p__voidToLong(ppEvData2);
                long pEvData3 = gphoto2.dereference_p_p__voidToLong(ppEvData3);

                // evType is compared with each swigValue in turn. The three data words are the raw
                // pointer values turned into longs, and only some event types use them.
                if (evType ==
                        CameraEventType.GP_EVENT_TIMEOUT.swigValue()) {
                    if (listener != null)
                        listener.onTimedOut();
                    Log.e(getClass().getSimpleName(), "event: timeout");
                } else if (evType ==
                        CameraEventType.GP_EVENT_CAPTURE_COMPLETE
                                .swigValue()) {
                    if (listener != null)
                        listener.onCaptureCompleted();
                    Log.e(getClass().getSimpleName(), "event: captureComplete");
                } else if (evType ==
                        CameraEventType.GP_EVENT_FOLDER_ADDED
                                .swigValue()) {
                    if (listener != null)
                        listener.onFolderAdded();
                    Log.e(getClass().getSimpleName(), "event: folderAdded");
                } else if (evType ==
                        CameraEventType.GP_EVENT_FILE_ADDED.swigValue()) {
                    if (listener != null)
                        listener.onFileAdded();
                    Log.e(getClass().getSimpleName(), "event: fileAdded");
                } else if (evType ==
                        CameraEventType.GP_EVENT_UNKNOWN.swigValue()) {
                    if (listener != null)
                        listener.onUnknown();
                    Log.e(getClass().getSimpleName(), "event: unknown");
                } else if (evType ==
                        CameraEventType.GP_EVENT_STORAGE_FULL.swigValue()) {
                    // Uses the second data word as the space flag: a value of 1 reports space
                    // left, and any other value reports none.
                    if (listener != null)
						listener.updateStorageStatus(pEvData2==1);
                    Log.e(getClass().getSimpleName(), "event: storageFull: " +
							", para1="+pEvData
                            +", para2="+pEvData2
							+", para3="+pEvData3);
				} else if (evType ==
						CameraEventType.GP_EVENT_STORAGE_INFO_CHANGED.swigValue()) {
					// When a format is in progress, this event is the one that ends it. The flag
					// is cleared before onFormatted so that a second event does not repeat the
					// callback. The storage status is then re-read from the camera.
					if (listener != null) {
						if(isFormating()){
							formating.set(false);
							listener.onFormatted();
						}
						listener.updateStorageStatus(checkFreeStorage(false));
					}
                    Log.e(getClass().getSimpleName(), "event: storageInfoChanged");
                } else if (evType == CameraEventType.GP_EVENT_CARD_INFO.swigValue()) {
                    String type="???";
					if(pEvData == PARAM_TIMELAPSE_STOPPED){
						Log.e(getClass().getSimpleName(), "event: cardInfo, type=PARAM_TIMELAPSE_STOPPED");
						if (listener != null) {
							listener.onTimelapseStopped();
						}
						return GP_OK;
					}
					
					if (listener != null) {
						// Card insert and removal first refresh storage so the listener gets an
						// up-to-date space flag, and then receive updateCardInfo like every other
						// card event.
						if(pEvData==PtpProtocol.PARAM_CARD_IN || pEvData==PtpProtocol.PARAM_CARD_OUT ){
							if (listener != null) {
								listener.updateStorageStatus(checkFreeStorage(false));
							}
						}
						listener.updateCardInfo(pEvData, (int)pEvData2);
					}
                    // The switch below only chooses a name for the log line and has no other
                    // effect.
                    int param = (int) pEvData;
					switch (param) {
					case PtpProtocol.PARAM_CARD_IN:
						type = "PARAM_CARD_IN";
						break;
					case PtpProtocol.PARAM_CARD_OUT:
						type = "PARAM_CARD_OUT";
						break;
					case PtpProtocol.PARAM_CARD_ERROR:
						type = "PARAM_CARD_ERROR";
						break;
					case PtpProtocol.PARAM_CAPTURE_TRIG_OFF:
						type = "PARAM_CAPTURE_TRIG_OFF";
						break;
					case PtpProtocol.PARAM_CAPTURE_TRIG_ON:
						type = "PARAM_CAPTURE_TRIG_ON";
						break;
					case PtpProtocol.PARAM_OP_MODE:
						type = "PARAM_OP_MODE";
						break;
					case PtpProtocol.PARAM_BATTERY:
						type = "PARAM_BATTERY";
						break;
					case PtpProtocol.PARAM_APP_EXIT:
						type = "PARAM_APP_EXIT";
						break;
					case PtpProtocol.PARAM_COMPLETE_OK:
						type = "PARAM_COMPLETE_OK";
						break;
					case PtpProtocol.PARAM_COMPLETE_NG:
						type = "PARAM_COMPLETE_NG";
						break;
					}
					Log.i(getClass().getSimpleName(), "event: cardInfo, type=" + type
							+ ", param=" + param + ", data=" + pEvData2);
				} else if (evType == CameraEventType.GP_EVENT_TIMELAPSE_TERMINATED
						.swigValue()) {
					if (listener != null)
						listener.onTimelapseTerminated();
				} else if (evType == CameraEventType.GP_EVENT_TIMELAPSE_CAPTURING_START
						.swigValue()) {
					if (listener != null)
						listener.onTimelapseStarted();
				} else if (evType == CameraEventType.GP_EVENT_CONT_CAPTURE_STORE_COMPLETE
						.swigValue()) {
					if (listener != null)
						listener.onContinuousCaptureStopped();
                } else {
                    // An event type not handled above aborts the drain with an exception, which
                    // the calling task must catch.
                    throw new IllegalArgumentException("Unknown event type="+evType);
                }
            }
        }
		return GP_OK;
	}

	/**
	 * Starts an FTP download of the file, with its first directory stripped, to targetFile on a
	 * separate thread and reports success at once. The real outcome reaches imgDisplayedListener
	 * later: onImageDisplayed when the transfer returns GP_OK, and onImageCanceled otherwise.
	 */
	public Future<?> retrieveVideo(ExtendedActivity act,
			ProtocolTask.OnPtpTimedOutListener timeoutListener,
			OnResultListener listener,
			final ImageLoaderTask.ImageDisplayedListener imgDisplayedListener,
			final FileRef ir, final File targetFile,
			final boolean resultOnUiThread, final int watchTime) {
		ProtocolTask task = new ProtocolTask(act,
				timeoutListener, ProtocolTask.ID_GET_VIDEO, false, resultOnUiThread, watchTime) {

			@Override
			public void onRun() {
				Log.w(getClass().getSimpleName(), "retrieveVideo:" + ir.getSrcFolder()
						+ "/" + ir.getSrcFileName());

				final String src=Utils.removeFirstDir(ir.getSrcPath());
				final String dest=targetFile.getAbsolutePath();

				Log.i("PtpProtocol", "DownloadVideo: from "+src+" to "+dest);

				// The transfer runs outside the task queue, so the queue can go on with other
				// operations, such as progress polls, while the file downloads.
				Thread t=new Thread(){

					@Override
					public void run() {
						
			            long start=System.currentTimeMillis();
						// Downloads from the camera's FTP service on port 21, and the last
						// argument is 1024*1024.
						int result = gphoto2.gp_camera_ftp_get_file(cam, "192.168.1.1", 21, src, dest, 1024*1024);
						if(result==GP_OK){
							imgDisplayedListener.onImageDisplayed(null);
						}else{
							imgDisplayedListener.onImageCanceled(null);
						}

						int time=(int) (System.currentTimeMillis()-start);
						long size=ir.getSize();
						// Rate in KB/s from bytes and ms. Example: 10485760 bytes in 5000 ms gives
						// 10485760*1000/1024/5000 = 2048. A download within 1 ms counts as 1 ms.
						Log.i("PtpProtocol", "DownloadVideo: time "+(time/1000f)+", size="+size+", data rate="+(size*1000/1024/Math.max(time, 1))+" kb/s");
					}
				};
				t.start();

				onSucceed(null);
			}
		};

		task.setOnResultListener(listener);

		return act.getPtpApplication().submitTask(task);
	}

	/**
	 * Aborts the FTP download, removes the partial target file and tells both the result listener
	 * and the display listener that the operation finished. The ir argument is not used.
	 */
	public Future<?> abortVideo(ExtendedActivity act,
			OnResultListener resultListener,
			final ImageLoaderTask.ImageDisplayedListener imgDisplayedListener,
			ProtocolTask.OnPtpTimedOutListener timeoutListener, 
			IFileRef ir, final File targetFile) {
		ProtocolTask task = new ProtocolTask(act,
				timeoutListener, ProtocolTask.ID_ABORT_VIDEO, true) {

			@Override
			public void onRun() {
				// Aborts the FTP transfer and deletes targetFile, then reports success to both
				// listeners.
				gphoto2.gp_camera_ftp_abort(cam);
				targetFile.delete();
				onSucceed(null);
				imgDisplayedListener.onImageDisplayed(null);
			}
		};

		task.setOnResultListener(resultListener);

		return act.getPtpApplication().submitTask(task);
	}

	/**
	 * Polls the number of bytes received by the FTP transfer that is currently running.
	 */
	public Future<?> updateDownloadProgress(ExtendedActivity act,
			ProtocolTask.OnPtpTimedOutListener timeoutListener,
			OnResultListener listener) {
		ProtocolTask task = new ProtocolTask(act,
				timeoutListener, ProtocolTask.ID_UPDATE_DOWNLOAD_PROGRESS, false, true) {

			@Override
			public void onRun() {
				long size = gphoto2.gp_camera_ftp_getfileprogress(cam);

				// treat the value as unsigned 32 bit
				if(size<0){
					// Example: a native count of -1 becomes 4294967295, so counts above 2^31 are
					// not reported as negative.
					size=size&0xffffffffL;
				}

				onSucceed(size);
			}
		};

		task.setOnResultListener(listener);

		return act.getPtpApplication().submitTask(task);
	}

	/**
	 * Reports the FTP data rate exactly as returned by the native call, without conversion.
	 */
	public Future<?> updateDownloadRate(ExtendedActivity act,
			ProtocolTask.OnPtpTimedOutListener timeoutListener,
			OnResultListener listener) {
		ProtocolTask task = new ProtocolTask(act,
				timeoutListener, ProtocolTask.ID_UPDATE_DOWNLOAD_RATE, false, true) {

			@Override
			public void onRun() {
				onSucceed(gphoto2.gp_camera_ftp_datarate(cam));
			}
		};

		task.setOnResultListener(listener);

		return act.getPtpApplication().submitTask(task);
	}

	/**
	 * Fetches a whole file, or its preview, into memory and returns the bytes through onSucceed. A
	 * failed get is only logged, and the bytes are still read, so the caller may receive an empty
	 * array. The size pointer, the file pointer holder and the file reference are released before
	 * returning.
	 */
	public Future<?> retrieveFile(ExtendedActivity act,
			ProtocolTask.OnPtpTimedOutListener timeoutListener,
			OnResultListener listener, final FileRef ir,
			final boolean preview, final boolean resultOnUiThread, final int watchTime) {
		ProtocolTask task = new ProtocolTask(act,
				timeoutListener, ProtocolTask.ID_GET_IMAGE, false, resultOnUiThread, watchTime) {

			@Override
			public void onRun() {
				Log.w(getClass().getSimpleName(), "retrieveImage:" + ir.getSrcFolder()
						+ "/" + ir.getSrcFileName()+", preview="+preview);
				SWIGTYPE_p_p__CameraFile ppCameraFile = gphoto2
						.create_null_p_p__CameraFile();
				gphoto2.gp_file_new(ppCameraFile);
				SWIGTYPE_p__CameraFile cameraFile = gphoto2
						.dereference_p_p__CameraFile(ppCameraFile);
				int result = gphoto2.gp_camera_file_get(cam, ir.getSrcFolder(),
						ir.getSrcFileName(), preview?
								CameraFileType.GP_FILE_TYPE_PREVIEW:CameraFileType.GP_FILE_TYPE_NORMAL,
								cameraFile, gpContext);
				if (result != GP_OK) {
					Log.e(getClass().getSimpleName(), "gp_camera_file_get=" + result);
				}

				SWIGTYPE_p_p_char ppData = gphoto2.create_null_p_p__char();
				SWIGTYPE_p_unsigned_long size = gphoto2
						.create_null_p__unsigned_long();
				gphoto2.gp_file_get_data_and_size(cameraFile, ppData, size);
				long fileSize = gphoto2.dereference_p__unsigned_long(size);
				byte[] imageData = gphoto2.dereference_p_p__byte(ppData,
						fileSize);

				if(imageData.length==0){
					Log.e("PtpProtocol", "retrieveFile failure: "+ir.getSrcFileName()+", file length==0");
				}

				gphoto2.delete_p__unsigned_long(size);
				gphoto2.delete_p_p__CameraFile(ppCameraFile);
				gphoto2.gp_file_unref(cameraFile);

				onSucceed(imageData);
			}
		};

		task.setOnResultListener(listener);

		return act.getPtpApplication().submitTask(task);
	}

	/**
	 * Shows the deleting dialog by default.
	 */
	public Future deleteFiles(ExtendedActivity act,
			ProtocolTask.OnPtpTimedOutListener timeoutListener,
			final FileRef[] delList) {
		return deleteFiles(act, timeoutListener, delList, true);
	}

	public Future deleteFiles(ExtendedActivity act,
			ProtocolTask.OnPtpTimedOutListener timeoutListener,
			final FileRef[] delList, boolean showProgress) {
		if(showProgress){
			act.showProgressDialog(R.string.dialog_deleting, false);
		}
		ProtocolTask<Object> task = new ProtocolTask<Object>(act, 
                timeoutListener, ProtocolTask.ID_DEL_FILES, false) {

			@Override
			public void onRun() {
				// Deletes the files one by one and collects only those the camera confirmed with
				// GP_OK. The caller can compare this list with delList to find the failures, since
				// none are reported otherwise.
				ArrayList<FileRef> deletedList = new ArrayList<FileRef>();
				for (int i = 0; i < delList.length; i++) {
					int result = gphoto2.gp_camera_file_delete(cam,
							delList[i].getSrcFolder(),
							delList[i].getSrcFileName(), gpContext);
					if (result == GP_OK) {
						deletedList.add(delList[i]);
					}
				}
				onSucceed(deletedList);
			}
		};
        task.setOnResultListener(act);
        return act.getPtpApplication().submitTask(task);
    }

	/**
	 * Decodes a stream with purgeable options. It returns null when the stream is null or when
	 * BitmapFactory cannot decode it.
	 */
	public Bitmap decodeFile(InputStream inputStream) {
		Bitmap bitmap = null;
		BitmapFactory.Options opt=new BitmapFactory.Options();
		opt.inPurgeable=true;
		try{
			// The inNativeAlloc field is set through reflection, so the code still runs where the
			// field does not exist. Every reflection failure is swallowed, and decoding then goes
			// ahead with the options set so far.
			BitmapFactory.Options.class.getField("inNativeAlloc").setBoolean(opt, true);
		}catch(IllegalArgumentException ex){
		}catch (SecurityException ure) {
		} catch (IllegalAccessException ex) {
		} catch (NoSuchFieldException ex) {
		} 		
		if (inputStream != null) {
			bitmap = BitmapFactory
					.decodeStream(inputStream, null, opt);
		}

		return bitmap;
	}

    /**
     * Tears down the session only while connected is true. After exiting and releasing the camera
     * it frees the current file list and sets it to null, so getNewCameraList never frees it
     * twice.
     */
    private void disconnect() {
    	if(connected.get()){
	        gphoto2.gp_camera_exit(cam, gpContext);
	        gphoto2.gp_camera_unref(cam);
	        gphoto2.gp_list_free(cameraList);
	        cameraList = null;
	
	        System.out.println("exiting");
	        
	        connected.set(false);
    	}
    }

	public void deinitSdk() {
		disconnect();
	}

	public void initSdk() {
		gphoto2.gp_camera_set_libPath("/data/data/" + PtpViewerApplication.getInstance().getPackageName() + "/lib");
	}

	/**
	 * Connects on the calling thread with no task, so there is no cancellation check and nothing
	 * is retried beyond connectCamera's own init retries. Any RuntimeException from connectCamera
	 * reaches the caller.
	 */
	public boolean connectToCamera() {
		connected.set(connectCamera(null) == GP_OK);
		return connected.get();
	}

	public void resetSocketForAndroid() {
		ProtocolTask.enableOps();
	}

	/**
	 * The value -1 means the power-supply widget was not found in the config walk.
	 */
	public boolean supportPower(){
		return powerSupply.get()!=-1;
	}

	public int getPower(){
		return powerSupply.get();
	}

	/**
	 * Maps the raw value back to its label. It returns null when the value is not in the resource
	 * list, and it needs connect to have loaded the arrays.
	 */
	public String getPowerStr(){
		for(int i=0;i<POWER_VALUES.length;i++){
			if(Integer.parseInt(POWER_VALUES[i])==powerSupply.get()){
				return powerStr[i];
			}
		}
		return null;
	}

	/**
	 * Returns the labels of the offered entries only, in resource order, so an index into this
	 * array is the position the matching setter expects. The other *StrArray methods work the same
	 * way.
	 */
	public String[] getPowerStrArray(){
		int size=0;
		for(int i=0;i<POWER_DISPLAY.length;i++){
			if(POWER_DISPLAY[i]){
				size++;
			}
		}
		String[] strs=new String[size];
		int idx=0;
		for(int i=0;i<POWER_DISPLAY.length;i++){
			if(POWER_DISPLAY[i]){
				strs[idx++]=powerStr[i];
			}
		}
		return strs;
	}

	/**
	 * Turns a visible position into a raw value by skipping hidden entries. Example: with
	 * POWER_DISPLAY [true,false,true], position 1 passes entry 0 and skips entry 1, so
	 * POWER_VALUES[2] is written. A position past the visible count leaves val null.
	 */
	public ProtocolTask<Object> setPowerValue(ExtendedActivity act, int position){
		String val=null;
		int pos=position;
		for(int i=0;i<POWER_VALUES.length;i++){
			if(POWER_DISPLAY[i]){
				if(pos--==0){
					val=POWER_VALUES[i];
					break;
				}
			}
		}
		Log.i("PtpProtocol", "setPowerValue: pos="+position+", val="+val);
		return setConfigValue(act, act, CONFIG_POWER, val, powerSupply);
	}

	public boolean supportAwb(){
		return awb.get()!=-1;
	}

	/**
	 * Clamps the raw value to the range 1 to the visible count and returns it 0-based. Values
	 * outside that range, including -1 for unsupported, give position 0.
	 */
	public int getAwb(){
		int val=awb.get();
		if(val<1 || val>getAwbStrArray().length){
			val=1;
		}
		return val-1;
	}

	public String getAwbStr(){
		for(int i=0;i<AWB_VALUES.length;i++){
			if(Integer.parseInt(AWB_VALUES[i])==awb.get()){
				return awbStr[i];
			}
		}
		return null;
	}

	public String[] getAwbStrArray(){
		int size=0;
		for(int i=0;i<AWB_DISPLAY.length;i++){
			if(AWB_DISPLAY[i]){
				size++;
			}
		}
		String[] strs=new String[size];
		int idx=0;
		for(int i=0;i<AWB_DISPLAY.length;i++){
			if(AWB_DISPLAY[i]){
				strs[idx++]=awbStr[i];
			}
		}
		return strs;
	}

	public ProtocolTask<Object> setAwbValue(ExtendedActivity act, int position){
		String val=null;
		int pos=position;
		for(int i=0;i<AWB_VALUES.length;i++){
			if(AWB_DISPLAY[i]){
				if(pos--==0){
					val=AWB_VALUES[i];
					break;
				}
			}
		}
		Log.i("PtpProtocol", "setAwbValue: pos="+position+", val="+val);
		return setConfigValue(act, act, CONFIG_AWB, val, awb);
	}

	public boolean supportCaptureTimelapseInterval(){
		return captureTimelaspeInterval.get()!=-1;
	}

	/**
	 * Outside I3-property builds, turns the 1-based raw value into a visible position by
	 * subtracting the hidden entries before it. Example: value 3 with entry 1 hidden gives 3-1-1 =
	 * 1. In I3-property builds it returns the raw value, which is the interval in seconds from the
	 * camera's own choices.
	 */
	public int getCaptureTimelapseInterval(){
		if(!GlobalConfig.isCustomizeI3Property()){
			int val=captureTimelaspeInterval.get();
			for(int i=0;i<captureTimelaspeInterval.get();i++){
				if(!CAPTURE_TL_INTERVAL_DISPLAY[i]){
					val--;
				}
			}
			return val-1;
		}
		return captureTimelaspeInterval.get();
	}

	public String getCaptureTimelapseIntervalStr(){
		for(int i=0;i<CAPTURE_TL_INTERVAL_VALUES.length;i++){
			if(Integer.parseInt(CAPTURE_TL_INTERVAL_VALUES[i])==captureTimelaspeInterval.get()){
				return captureTimelaspeIntervalStr[i];
			}
		}
		return null;
	}

	public String[] getCaptureTimelapseIntervalStrArray(){
		return getCaptureTimelapseIntervalStrArray(Integer.MIN_VALUE);
	}

	/**
	 * Offers only entries that are both shown and at least minimum. Integer.MIN_VALUE lets every
	 * shown entry through, and each value is parsed from its string.
	 */
	public String[] getCaptureTimelapseIntervalStrArray(int minimum){
		int size=0;
		for(int i=0;i<CAPTURE_TL_INTERVAL_DISPLAY.length;i++){
			Log.e("PtpProtocol", "getCaptureTimelapseIntervalStrArray: "+Integer.parseInt(CAPTURE_TL_INTERVAL_VALUES[i])+" vs "+minimum);
			if(CAPTURE_TL_INTERVAL_DISPLAY[i] && Integer.parseInt(CAPTURE_TL_INTERVAL_VALUES[i])>=minimum){
				size++;
			}
		}
		String[] strs=new String[size];
		int idx=0;
		for(int i=0;i<CAPTURE_TL_INTERVAL_DISPLAY.length;i++){
			if(CAPTURE_TL_INTERVAL_DISPLAY[i] && Integer.parseInt(CAPTURE_TL_INTERVAL_VALUES[i])>=minimum){
				strs[idx++]=captureTimelaspeIntervalStr[i];
			}
		}
		return strs;
	}

	public ProtocolTask<Object> setCaptureTimelapseInterval(ExtendedActivity act, int position){
		return setCaptureTimelapseInterval(act, position, Integer.MIN_VALUE);
	}

	/**
	 * Uses the same filter as the label array built with the same minimum. Positions only line up
	 * when the UI passes the same minimum to both calls.
	 */
	public ProtocolTask<Object> setCaptureTimelapseInterval(ExtendedActivity act, int position, int minimum){
		String val=null;
		int pos=position;
		for(int i=0;i<CAPTURE_TL_INTERVAL_VALUES.length;i++){
			if(CAPTURE_TL_INTERVAL_DISPLAY[i] && Integer.parseInt(CAPTURE_TL_INTERVAL_VALUES[i])>=minimum){
				if(pos--==0){
					val=CAPTURE_TL_INTERVAL_VALUES[i];
					break;
				}
			}
		}
		Log.i("PtpProtocol", "setCaptureTimelapseInterval: pos="+position+", val="+val);
		return setConfigValue(act, act, CONFIG_CAPTURE_TIMELAPSE_INTERVAL, val, captureTimelaspeInterval);
	}

	public boolean supportCaptureTimelapseDuration(){
		return captureTimelaspeDuration.get()!=-1;
	}

	public int getCaptureTimelapseDuration(){
		int val;
		// A stored value of 65535 is read as 8 before the hidden-entry adjustment.
		if(captureTimelaspeDuration.get()==65535){
			val=8;
		}else{
			val=captureTimelaspeDuration.get();
		}
		// The stored value is treated as a 1-based index into the resource list and turned into a
		// visible position by subtracting each hidden entry before it.
		int pos=val;
		for(int i=0;i<val;i++){
			if(!CAPTURE_TL_DURATION_DISPLAY[i]){
				pos--;
			}
		}
		return pos-1;
	}

	public String getCaptureTimelapseDurationStr(){
		for(int i=0;i<CAPTURE_TL_DURATION_VALUES.length;i++){
			if(Integer.parseInt(CAPTURE_TL_DURATION_VALUES[i])==captureTimelaspeDuration.get()){
				return captureTimelaspeDurationStr[i];
			}
		}
		return null;
	}

	public String[] getCaptureTimelapseDurationStrArray(){
		int size=0;
		for(int i=0;i<CAPTURE_TL_DURATION_DISPLAY.length;i++){
			if(CAPTURE_TL_DURATION_DISPLAY[i]){
				size++;
			}
		}
		String[] strs=new String[size];
		int idx=0;
		for(int i=0;i<CAPTURE_TL_DURATION_DISPLAY.length;i++){
			if(CAPTURE_TL_DURATION_DISPLAY[i]){
				strs[idx++]=captureTimelaspeDurationStr[i];
			}
		}
		return strs;
	}

	/**
	 * Maps the visible position to a raw value and writes it. A position with no match leaves val
	 * null, and then Integer.parseInt below throws NumberFormatException.
	 */
	public ProtocolTask<Object> setCaptureTimelapseDuration(ExtendedActivity act, int position){
		String val=null;
		int pos=position;
		for(int i=0;i<CAPTURE_TL_DURATION_VALUES.length;i++){
			if(CAPTURE_TL_DURATION_DISPLAY[i]){
				if(pos--==0){
					val=CAPTURE_TL_DURATION_VALUES[i];
					break;
				}
			}
		}
		Log.i("PtpProtocol", "setCaptureTimelapseDuration: pos="+position+", val="+val);
		// When the chosen value equals the list length, that length is passed as the stored
		// target. Otherwise Integer.MIN_VALUE lets setConfigValuePrivate parse the value itself.
		int strLength=CAPTURE_TL_DURATION_VALUES.length;
		return setConfigValue(act, act, CONFIG_CAPTURE_TIMELAPSE_DURATION, val, captureTimelaspeDuration,
				Integer.parseInt(val)-1==strLength-1?strLength:Integer.MIN_VALUE);
	}

	public boolean supportBurst(){
		return burstMode.get()!=-1;
	}

	/**
	 * Returns the raw value minus 1, so a value of 1 gives 0, which isBurstOn treats as off, and
	 * any larger value counts as on.
	 */
	public int getBurst(){
		return burstMode.get()-1;
	}

	public boolean isBurstOn(){
		return getBurst()>0;
	}

	public String getBurstStr(){
		for(int i=0;i<BURST_VALUES.length;i++){
			if(Integer.parseInt(BURST_VALUES[i])==burstMode.get()){
				return burstStr[i];
			}
		}
		return null;
	}

	public String[] getBurstStrArray(){
		int size=0;
		for(int i=0;i<BURST_DISPLAY.length;i++){
			if(BURST_DISPLAY[i]){
				size++;
			}
		}
		String[] strs=new String[size];
		int idx=0;
		for(int i=0;i<BURST_DISPLAY.length;i++){
			if(BURST_DISPLAY[i]){
				strs[idx++]=burstStr[i];
			}
		}
		return strs;
	}

	/**
	 * Falls back to one shot when the raw value, including the unsupported -1, matches no resource
	 * entry. The loop bounds come from BURST_SHOTS, so that array must be as long as BURST_VALUES.
	 */
	public int getBurstShots(){
		for(int i=0;i<BURST_SHOTS.length;i++){
			if(Integer.parseInt(BURST_VALUES[i])==burstMode.get()){
				return BURST_SHOTS[i];
			}
		}
		return 1;
	}

	/**
	 * Like the other position setters, except that choosing the last resource entry sends "0xFFFF"
	 * instead. setConfigValuePrivate then stores 65535 in burstMode.
	 */
	public ProtocolTask<Object> configBurst(ExtendedActivity act, int position){
		String val=null;
		int pos=position;
		for(int i=0;i<BURST_VALUES.length;i++){
			if(BURST_DISPLAY[i]){
				if(pos--==0){
					val=BURST_VALUES[i];
					break;
				}
			}
		}
		// the last entry is the continuous burst
		if(val==BURST_VALUES[BURST_VALUES.length-1]){
			val="0xFFFF";
		}
		Log.i("PtpProtocol", "setBurst: pos="+position+", val="+val);
		return setConfigValue(act, act, CONFIG_BURST, val, burstMode);
	}

	public boolean supportBurstInterval(){
		return burstInterval.get()!=-1;
	}

	public int getBurstInterval(){
		return burstInterval.get()-1;
	}

	public String getBurstIntervalStr(){
		for(int i=0;i<BURST_INTERVAL_VALUES.length;i++){
			if(Integer.parseInt(BURST_INTERVAL_VALUES[i])==burstInterval.get()){
				return burstIntervalStr[i];
			}
		}
		return null;
	}

	public String[] getBurstIntervalStrArray(){
		int size=0;
		for(int i=0;i<BURST_INTERVAL_DISPLAY.length;i++){
			if(BURST_INTERVAL_DISPLAY[i]){
				size++;
			}
		}
		String[] strs=new String[size];
		int idx=0;
		for(int i=0;i<BURST_INTERVAL_DISPLAY.length;i++){
			if(BURST_INTERVAL_DISPLAY[i]){
				strs[idx++]=burstIntervalStr[i];
			}
		}
		return strs;
	}

	/**
	 * Returns 1 fps when nothing matches, and that keeps the division in captureImage's timeout
	 * from dividing by zero.
	 */
	public int getBurstIntervalFps(){
		for(int i=0;i<BURST_INTERVAL_VALUES.length;i++){
			if(Integer.parseInt(BURST_INTERVAL_VALUES[i])==burstInterval.get()){
				return BURST_INTERVAL_FPS[i];
			}
		}
		return 1;
	}

	public ProtocolTask<Object> setBurstInterval(ExtendedActivity act, int position){
		String val=null;
		int pos=position;
		for(int i=0;i<BURST_INTERVAL_VALUES.length;i++){
			if(BURST_INTERVAL_DISPLAY[i]){
				if(pos--==0){
					val=BURST_INTERVAL_VALUES[i];
					break;
				}
			}
		}
		Log.i("PtpProtocol", "setBurstInterval: pos="+position+", val="+val);
		return setConfigValue(act, act, CONFIG_BURST_INTERVAL, val, burstInterval);
	}

	public boolean supportVideoTimelapseInterval(){
		return videoTimelaspeInterval.get()!=-1;
	}

	/**
	 * Same clamping as getAwb: a raw value outside the range 1 to the visible count gives position
	 * 0.
	 */
	public int getVideoTimelapseInterval(){
		int val=videoTimelaspeInterval.get();
		if(val<1 || val>getVideoTimelapseIntervalStrArray().length){
			val=1;
		}
		return val-1;
	}

	public String getVideoTimelapseIntervalStr(){
		for(int i=0;i<VIDEO_TL_INTERVAL_VALUES.length;i++){
			if(Integer.parseInt(VIDEO_TL_INTERVAL_VALUES[i])==videoTimelaspeInterval.get()){
				return videoTimelaspeIntervalStr[i];
			}
		}
		return null;
	}

	public String[] getVideoTimelapseIntervalStrArray(){
		int size=0;
		for(int i=0;i<VIDEO_TL_INTERVAL_DISPLAY.length;i++){
			if(VIDEO_TL_INTERVAL_DISPLAY[i]){
				size++;
			}
		}
		String[] strs=new String[size];
		int idx=0;
		for(int i=0;i<VIDEO_TL_INTERVAL_DISPLAY.length;i++){
			if(VIDEO_TL_INTERVAL_DISPLAY[i]){
				strs[idx++]=videoTimelaspeIntervalStr[i];
			}
		}
		return strs;
	}

	public ProtocolTask<Object> setVideoTimelapseInterval(ExtendedActivity act, int position){
		String val=null;
		int pos=position;
		for(int i=0;i<VIDEO_TL_INTERVAL_VALUES.length;i++){
			if(VIDEO_TL_INTERVAL_DISPLAY[i]){
				if(pos--==0){
					val=VIDEO_TL_INTERVAL_VALUES[i];
					break;
				}
			}
		}
		Log.i("PtpProtocol", "setVideoTimelaspeInterval: pos="+position+", val="+val);
		return setConfigValue(act, act, CONFIG_VIDEO_TIMELAPSE_INTERVAL, val, videoTimelaspeInterval);
	}

	public boolean supportVideoTimelapseDuration(){
		return videoTimelaspeDuration.get()!=-1;
	}

	public int getVideoTimelapseDuration(){
		int val=videoTimelaspeDuration.get();
		if(val<1 || val>getVideoTimelapseDurationStrArray().length){
			val=1;
		}
		return val-1;
	}

	public String getVideoTimelapseDurationStr(){
		for(int i=0;i<VIDEO_TL_DURATION_VALUES.length;i++){
			if(Integer.parseInt(VIDEO_TL_DURATION_VALUES[i])==videoTimelaspeDuration.get()){
				return videoTimelaspeDurationStr[i];
			}
		}
		return null;
	}

	public String[] getVideoTimelapseDurationStrArray(){
		int size=0;
		for(int i=0;i<VIDEO_TL_DURATION_DISPLAY.length;i++){
			if(VIDEO_TL_DURATION_DISPLAY[i]){
				size++;
			}
		}
		String[] strs=new String[size];
		int idx=0;
		for(int i=0;i<VIDEO_TL_DURATION_DISPLAY.length;i++){
			if(VIDEO_TL_DURATION_DISPLAY[i]){
				strs[idx++]=videoTimelaspeDurationStr[i];
			}
		}
		return strs;
	}

	public ProtocolTask<Object> setVideoTimelapseDuration(ExtendedActivity act, int position){
		String val=null;
		int pos=position;
		for(int i=0;i<VIDEO_TL_DURATION_VALUES.length;i++){
			if(VIDEO_TL_DURATION_DISPLAY[i]){
				if(pos--==0){
					val=VIDEO_TL_DURATION_VALUES[i];
					break;
				}
			}
		}
		Log.i("PtpProtocol", "setVideoTimelaspeDuration: pos="+position+", val="+val);
		return setConfigValue(act, act, CONFIG_VIDEO_TIMELAPSE_DURATION, val, videoTimelaspeDuration);
	}

	public boolean supportDateStamp(){
		return dateStamp.get()!=-1;
	}

	/**
	 * Returns the raw value 0-based, without the clamping or hidden-entry adjustment the other
	 * getters apply.
	 */
	public int getDateStamp(){
		return dateStamp.get()-1;
	}

	public String getDateStampStr(){
		for(int i=0;i<DATE_VALUES.length;i++){
			if(Integer.parseInt(DATE_VALUES[i])==dateStamp.get()){
				return dateStampStr[i];
			}
		}
		return null;
	}

	public String[] getDateStampStrArray(){
		int size=0;
		for(int i=0;i<DATE_DISPLAY.length;i++){
			if(DATE_DISPLAY[i]){
				size++;
			}
		}
		String[] strs=new String[size];
		int idx=0;
		for(int i=0;i<DATE_DISPLAY.length;i++){
			if(DATE_DISPLAY[i]){
				strs[idx++]=dateStampStr[i];
			}
		}
		return strs;
	}

	public ProtocolTask<Object> setDateStamp(ExtendedActivity act, int position){
		String val=null;
		int pos=position;
		for(int i=0;i<DATE_VALUES.length;i++){
			if(DATE_DISPLAY[i]){
				if(pos--==0){
					val=DATE_VALUES[i];
					break;
				}
			}
		}
		Log.i("PtpProtocol", "setDateStamp: pos="+position+", val="+val);
		return setConfigValue(act, act, CONFIG_DATE_STAMP, val, dateStamp);
	}

	/**
	 * Queues a single zoom step, then re-reads the whole config to report the camera's new
	 * digital-zoom value. The result is a ConfigResult carrying the zoom opcode's return code, and
	 * act receives both the timeout and the result callbacks.
	 */
	public ProtocolTask<Object> zoom(ExtendedActivity act, final boolean zoomIn){
		isZooming.set(true);
		ProtocolTask<Object> task = new ProtocolTask<Object>(act,
				act, ProtocolTask.ID_CONFIG_VALUE, false) {

			@Override
			public void onRun() {
				int result = gphoto2.gp_camera_set_zoom(cam, zoomIn?DIGITAL_ZOOM_IN:DIGITAL_ZOOM_OUT);
				isZooming.set(false);

				// read back the new zoom value
				SWIGTYPE_p_p__CameraWidget ppCameraConfig1 = gphoto2.create_null_p_p__CameraWidget();
				gphoto2.gp_camera_get_config(cam, ppCameraConfig1, gpContext);
				SWIGTYPE_p__CameraWidget cameraConfig1 = gphoto2.dereference_p_p__CameraWidget(ppCameraConfig1);
				SWIGTYPE_p_p__CameraWidget ppChild = gphoto2.create_null_p_p__CameraWidget();
				SWIGTYPE_p_void pValue = gphoto2.create_null_p__void();
				gphoto2.gp_widget_get_child_by_label(cameraConfig1, CONFIG_ZOOM_DIGITAL, ppChild);
				SWIGTYPE_p__CameraWidget child = gphoto2.dereference_p_p__CameraWidget(ppChild);
				gphoto2.gp_widget_get_value(child, pValue);
				String newVal = gphoto2.dereference_p__voidtoString(pValue);
				gphoto2.delete_p_p__CameraWidget(ppCameraConfig1);
				gphoto2.delete_p__void(pValue);

				Log.i("PtpProtocol", "setZoomValue: zoom in="+zoomIn+", "+newVal);
				// newVal is the value the camera reports after the step, not the one requested.
				// The UI can pass it to setZoom.
				onSucceed(new ConfigResult(CONFIG_ZOOM_DIGITAL, newVal, result));
			}
		};
		task.setOnResultListener(act);
		PtpViewerApplication.getInstance().submitTask(task);
		return task;
	}

	/**
	 * These overloads all end in the seven-argument form. The default is toast true, with no
	 * stored field and Integer.MIN_VALUE as the target, which means the target is parsed from
	 * setValue.
	 */
	public ProtocolTask<Object> setConfigValue(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener,
			String option, String setValue, AtomicInteger updateValue){
		return setConfigValue(act, timeoutListener, option, setValue, true, updateValue);
	}

	public ProtocolTask<Object> setConfigValue(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener,
			String option, String setValue, AtomicInteger updateValue, int targetValue){
		return setConfigValue(act, timeoutListener, option, setValue, true, updateValue, targetValue);
	}

	public ProtocolTask<Object> setConfigValue(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener,
			String option, String setValue){
		return setConfigValue(act, timeoutListener, option, setValue, true);
	}

	public ProtocolTask<Object> setConfigValue(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener,
			String option, String setValue, boolean toast){
		return setConfigValue(act, timeoutListener, option, setValue, toast, null);
	}

	public ProtocolTask<Object> setConfigValue(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener,
			String option, String setValue, boolean toast, AtomicInteger updateValue){
		return setConfigValue(act, timeoutListener, option, setValue, toast, updateValue, Integer.MIN_VALUE);
	}

	/**
	 * Queues a single config write on the task queue and returns the task itself rather than its
	 * Future. After the write it refreshes storage, records image-size changes and reports a
	 * ConfigResult to act.
	 */
	public ProtocolTask<Object> setConfigValue(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener,
			final String option, final String setValue, final boolean toast, final AtomicInteger updateValue, final int targetValue){
		ProtocolTask<Object> task = new ProtocolTask<Object>(act,
				timeoutListener, ProtocolTask.ID_CONFIG_VALUE, false) {

			@Override
			public void onRun() {
				int result = setConfigValuePrivate(option, setValue, toast, updateValue, targetValue);
				checkFreeStorage(false);
				// Reference comparison, so curImageSizeMode is updated only when callers pass the
				// CONFIG_IMAGE_SIZE constant itself.
				if(option==CONFIG_IMAGE_SIZE){
					curImageSizeMode=setValue;
				}
				// With toast off, the result reports 999 instead of the camera's return code.
				onSucceed(new ConfigResult(option, setValue, !toast?999:result));
			}
		};
		task.setOnResultListener(act);
		PtpViewerApplication.getInstance().submitTask(task);
		return task;
	}

	/**
	 * Re-fetches the config, looks up the widget by label and writes only when the current string
	 * differs, so rewriting the same value sends nothing and returns GP_OK. It runs on the calling
	 * thread, so callers off the task queue must not overlap with queued camera work.
	 */
	public int setConfigValuePrivate(String option, String setValue, boolean toast, AtomicInteger updateValue, int targetValue){
		Log.d("PtpProtocol", "ID<ID_CONFIG_VALUE>, set '"+option+"' as '"+setValue+"'");
		initCameraConfig();
		SWIGTYPE_p_p__CameraWidget ppChild = gphoto2.create_null_p_p__CameraWidget();
		SWIGTYPE_p_void pValue = gphoto2.create_null_p__void();
		int result = GP_OK;
		gphoto2.gp_widget_get_child_by_label(cameraConfig, option, ppChild);
		SWIGTYPE_p__CameraWidget child = gphoto2.dereference_p_p__CameraWidget(ppChild);
		gphoto2.gp_widget_get_value(child, pValue);
		String value = gphoto2.dereference_p__voidtoString(pValue);

		// only write when the value differs
		if(!value.contentEquals(setValue)){
			gphoto2.gp_widget_set_stringvalue(child, setValue);
			result = gphoto2.gp_camera_set_config(cam, cameraConfig, gpContext);
		}

		// Mirrors the new value into the caller's field even if the write failed. "0xFFFF" is
		// stored as 65535 and "0xFF" as 127, and any other value is parsed as a decimal and throws
		// NumberFormatException when it is not one.
		if(updateValue!=null){
			if(targetValue==Integer.MIN_VALUE){
				if(setValue.equals("0xFFFF")){
					targetValue=65535;
				}else if(setValue.equals("0xFF")){
					targetValue=127;
				}else{
					targetValue=Integer.parseInt(setValue);
				}
			}
			updateValue.set(targetValue);
		}

		gphoto2.delete_p_p__CameraWidget(ppChild);
		gphoto2.delete_p__void(pValue);
		return result;
	}

	/**
	 * Runs the callable on the camera task queue through CloseableWrapper.withCloseable with the
	 * given closeables, and hands its result to act as the success value.
	 */
	public void runArbitrayCode(GalleryImageBaseActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener,
			String msg, final Callable<String> code, final Closeable... cls){
		act.showProgressDialog(msg);
		ProtocolTask<Object> task = new ProtocolTask<Object>(act,
				timeoutListener, ProtocolTask.ID_CODE, false) {

			@Override
			public void onRun() {
				onSucceed(CloseableWrapper.withCloseable(code, cls));
			}
		};
		task.setOnResultListener(act);
		act.getPtpApplication().submitTask(task);
	}

	public _GPContext getContext(){
		return gpContext;
	}

	public _Camera getCamera(){
		return cam;
	}

	/**
	 * Frees the list held from before and creates a new one. The returned list stays owned by this
	 * class, which frees it on the next call or in disconnect.
	 */
	SWIGTYPE_p__CameraList getNewCameraList(){
		gphoto2.gp_list_free(cameraList);
		SWIGTYPE_p_p__CameraList ppCameraList = gphoto2.create_null_p_p__CameraList();
		gphoto2.gp_list_new(ppCameraList);
		cameraList = gphoto2.dereference_p_p__CameraList(ppCameraList);
		return cameraList;
	}

	/**
	 * Starts or stops video recording by writing MODE_VIDEO_ON or MODE_VIDEO_OFF to the
	 * switch-mode widget of a freshly fetched config. Both directions restart the RTSP preview
	 * unless a timelapse is running, and then wait SWITCH_MODE_SLEEP_TIME. The result is the
	 * recording flag.
	 */
	public Future setVideoMode(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener,
			final SurfaceView mSurface, final boolean recording){
		Log.e(getClass().getSimpleName(), "ID<ID_SET_VIDEO_MODE> setVideoMode: recording="+recording);
		ProtocolTask<Object> task = new ProtocolTask<Object>(act,
				timeoutListener, ProtocolTask.ID_SET_VIDEO_MODE, false, true, GlobalConfig.WATCHDOG_TIMEOUT_MODE) {

			@Override
			public void onRun() {
				SWIGTYPE_p_p__CameraWidget ppChild = gphoto2.create_null_p_p__CameraWidget();
				initCameraConfig();
				gphoto2.gp_widget_get_child_by_label(cameraConfig, PTP_SWITCH_MODE, ppChild);
				SWIGTYPE_p__CameraWidget child = gphoto2.dereference_p_p__CameraWidget(ppChild);
				Log.e(getClass().getSimpleName(), "set video mode="+getModeName(recording?MODE_VIDEO_ON:MODE_VIDEO_OFF));
				if(recording){
					// Recording needs more than ten free images (checkFreeStorage with video
					// true). Otherwise the task fails with FAILED_NOT_ENOUGH_SPACE and the mode is
					// never written.
					if(!checkFreeStorage(true)){
						onFailed(FAILED_NOT_ENOUGH_SPACE);
						return;
					}
					gphoto2.gp_widget_set_stringvalue(child, MODE_VIDEO_ON);
					gphoto2.gp_camera_set_config(cam, cameraConfig, gpContext);
					// Set before play so RtspProtocol knows the stream is coming back after a mode
					// switch.
					RtspProtocol.isDelay.set(true);
					if(!isTimelapse.get()){
						PtpViewerApplication.getInstance().getRtspProtocol().play(act, timeoutListener, mSurface);
					}
					SystemClock.sleep(GlobalConfig.SWITCH_MODE_SLEEP_TIME);
				}else{
					gphoto2.gp_widget_set_stringvalue(child, MODE_VIDEO_OFF);
					gphoto2.gp_camera_set_config(cam, cameraConfig, gpContext);
					RtspProtocol.isDelay.set(true);
					if(!isTimelapse.get()){
						PtpViewerApplication.getInstance().getRtspProtocol().play(act, timeoutListener, mSurface);
					}
					SystemClock.sleep(GlobalConfig.SWITCH_MODE_SLEEP_TIME);
					// Only the stop path drains events after the switch, so recording-end notices
					// reach the listener within this same task.
					handlePtpEvent(eventListener);
				}
				gphoto2.delete_p_p__CameraWidget(ppChild);
				// Closes the progress dialog only in builds where RTP is stopped during PTP
				// operations.
				if(Config.STOP_RTP_ON_PTP_OP){
					act.dismissDialog(ExtendedActivity.DIALOG_PROGRESS);
				}
				onSucceed(recording);
			}
		};
		task.setOnResultListener(act);
		return act.getPtpApplication().submitTask(task);
	}

	/**
	 * Switches mode with no delay.
	 */
	public Future setSwitchMode(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener, String mode){
		return setSwitchMode(act, timeoutListener, mode, 0);
	}

	/**
	 * Queues the mode switch with the mode-switch watchdog timeout and refreshes storage once the
	 * switch is done. The MODE_IDLE test compares references, so it only logs when callers pass
	 * the constant itself.
	 */
	public Future setSwitchMode(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener, final String mode,
			final int delay){
		Log.e(getClass().getSimpleName(), "ID<ID_SWITCH_MODE> setSwitchMode: mode="+getModeName(mode)+"("+mode+")");
		Log.e(getClass().getSimpleName(), "ID<ID_SWITCH_MODE> setSwitchMode:"+getModeName(mode)+", delay="+delay);
		if(mode==MODE_IDLE){
			Log.i("PtpProtocol", "setSwitchMode to MODE_IDLE");
		}
		ProtocolTask<Object> task = new ProtocolTask<Object>(act,
				timeoutListener, ProtocolTask.ID_SWITCH_MODE, false, true, GlobalConfig.WATCHDOG_TIMEOUT_MODE) {

			@Override
			public void onRun() {
				performSwitchMode(mode, delay);
				checkFreeStorage(false);
				onSucceed(null);
			}
		};
		task.setOnResultListener(act);
		return act.getPtpApplication().submitTask(task);
	}

	/**
	 * Turns a mode value into a constant name for logging. Unknown values give "INVALID MODE!!",
	 * and a null mode throws.
	 */
	public String getModeName(String mode){
		String modeStr="INVALID MODE!!";
		if(mode.equals(MODE_SHARE)){
			modeStr="MODE_SHARE";
		}else if(mode.equals(MODE_CAMERA)){
			modeStr="MODE_CAMERA";
		}else if(mode.equals(MODE_IDLE)){
			modeStr="MODE_IDLE";
		}else if(mode.equals(MODE_TIMELAPSE_STILL)){
			modeStr="MODE_TIMELAPSE_STILL";
		}else if(mode.equals(MODE_TIMELAPSE_VIDEO)){
			modeStr="MODE_TIMELAPSE_VIDEO";
		}else if(mode.equals(MODE_VIDEO_OFF)){
			modeStr="MODE_VIDEO_OFF";
		}else if(mode.equals(MODE_VIDEO_ON)){
			modeStr="MODE_VIDEO_ON";
		}
		return modeStr;
	}

	/**
	 * Waits the optional delay and refreshes storage. Outside share mode it adds purge entries for
	 * image and video fetches, and in share mode it removes them. Then it writes the mode to the
	 * cached cameraConfig and sleeps while the camera settles. It uses the tree from the last
	 * initCameraConfig without fetching a new one.
	 */
	private void performSwitchMode(String mode, int delay){
		if(delay>0){
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
			}
		}
		checkFreeStorage(false);
		if(mode.equals(MODE_SHARE)){
			PtpViewerApplication.getInstance().removePurgeTask(1, ProtocolTask.ID_GET_IMAGE);
			PtpViewerApplication.getInstance().removePurgeTask(1, ProtocolTask.ID_GET_VIDEO);
		}else{
			PtpViewerApplication.getInstance().addPurgeTask(1, ProtocolTask.ID_GET_IMAGE);
			PtpViewerApplication.getInstance().addPurgeTask(1, ProtocolTask.ID_GET_VIDEO);
		}
		SWIGTYPE_p_p__CameraWidget ppChild = gphoto2.create_null_p_p__CameraWidget();
		// Pushes the cached config once before the mode widget is looked up, and that push
		// includes any pending changes in that tree.
		gphoto2.gp_camera_set_config(cam, cameraConfig, gpContext);
		gphoto2.gp_widget_get_child_by_label(cameraConfig, PTP_SWITCH_MODE, ppChild);
		SWIGTYPE_p__CameraWidget child = gphoto2.dereference_p_p__CameraWidget(ppChild);
		SWIGTYPE_p_void pValue = gphoto2.create_null_p__void();
		gphoto2.gp_widget_get_value(child, pValue);
		String value = gphoto2.dereference_p__voidtoString(pValue);
		gphoto2.delete_p__void(pValue);
		Log.e(">>>", "ID<SWITCH_MODE: org="+getModeName(value)+", target="+getModeName(mode)+"("+mode+")");
		gphoto2.gp_widget_set_stringvalue(child, mode);
		gphoto2.gp_camera_set_config(cam, cameraConfig, gpContext);
		Log.w(getClass().getSimpleName(), "Mode="+getModeName(mode)+"("+mode+")");
		gphoto2.delete_p_p__CameraWidget(ppChild);
		SystemClock.sleep(GlobalConfig.SWITCH_MODE_SLEEP_TIME);
	}

	/**
	 * Sends the result to act.
	 */
	public Future setVideoSize(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener, String size){
		return setVideoSize(act, timeoutListener, size, act);
	}

	/**
	 * Writes the video size to the cached config tree, pushing it once before and once after
	 * setting the widget. It then records the new size in curVideoSizeMode and refreshes storage.
	 */
	public Future setVideoSize(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener, final String size,
			OnResultListener listener){
		ProtocolTask<Object> task = new ProtocolTask<Object>(act,
				timeoutListener, ProtocolTask.ID_SET_VIDEO_SIZE, false) {

			@Override
			public void onRun() {
				SWIGTYPE_p_p__CameraWidget ppChild = gphoto2.create_null_p_p__CameraWidget();
				gphoto2.gp_camera_set_config(cam, cameraConfig, gpContext);
				gphoto2.gp_widget_get_child_by_label(cameraConfig, PTP_VIDEO_SIZE, ppChild);
				SWIGTYPE_p__CameraWidget child = gphoto2.dereference_p_p__CameraWidget(ppChild);
				gphoto2.gp_widget_set_stringvalue(child, size);
				gphoto2.gp_camera_set_config(cam, cameraConfig, gpContext);
				gphoto2.delete_p_p__CameraWidget(ppChild);
				curVideoSizeMode=size;
				checkFreeStorage(false);
				onSucceed(null);
			}
		};
		task.setOnResultListener(listener);
		return act.getPtpApplication().submitTask(task);
	}

	/**
	 * Drains events on the queue, and unless polling is disabled or the app is exiting, starts a
	 * thread that sleeps EVENT_CHECK_INTERVAL and queues the next check. The polling goes on until
	 * the exiting flag is set, which exit does first.
	 */
	public Future checkEvent(final ExtendedActivity act, final ProtocolTask.OnPtpTimedOutListener timeoutListener){
		ProtocolTask<Object> task = new ProtocolTask<Object>(act,
				timeoutListener, ProtocolTask.ID_CHECK_EVENT, true, true, GlobalConfig.WATCHDOG_TIMEOUT_CHECK_EVENT) {

			@Override
			public void onRun() {
				handlePtpEvent(eventListener);
				onSucceed(null);
				// keep polling for events
				if(!Config.NO_POLLING_EVENT && !PtpViewerApplication.getInstance().isExiting()){
					new Thread(){
						@Override
						public void run() {
							try {
								Thread.sleep(GlobalConfig.EVENT_CHECK_INTERVAL);
							} catch (InterruptedException e) {
							}
							// Each round queues a new task instead of looping inside this one, so
							// other queued operations can run between polls.
							checkEvent(act, timeoutListener);
						}
					}.start();
				}
			}
		};
		task.setOnResultListener(act);
		return act.getPtpApplication().submitTask(task);
	}

	/**
	 * Refreshes the storage counters, which reach the UI through eventListener.updateStorage
	 * rather than a task result.
	 */
	public Future updateStorage(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener){
		ProtocolTask<Object> task = new ProtocolTask<Object>(act,
				timeoutListener, ProtocolTask.ID_UPDATE_STORAGE, false) {

			@Override
			public void onRun() {
				checkFreeStorage(false);
			}
		};
		task.setOnResultListener(act);
		return act.getPtpApplication().submitTask(task);
	}

	/**
	 * Reads free images and free KB from the storage info, then the available recording time from
	 * the recording widget of a freshly fetched config, and pushes all three to eventListener. It
	 * returns whether more than 10 images (video) or more than 0 images (otherwise) still fit.
	 */
	private boolean checkFreeStorage(boolean video){
		SWIGTYPE_p_p__CameraStorageInformation ppStorageInfo = gphoto2.create_null_p_p__CameraStorageInformation();
		SWIGTYPE_p_int pNrof = gphoto2.create_null_p__int();
		gphoto2.gp_camera_get_storageinfo(cam, ppStorageInfo, pNrof, gpContext);
		CameraStorageInformation pStorageInfo = gphoto2.dereference_p_p__CameraStorageInformation(ppStorageInfo);
		freeImages.set(pStorageInfo.getFreeimages());
		freeKb.set(pStorageInfo.getFreekbytes());
		gphoto2.delete_p_p__CameraStorageInformation(ppStorageInfo);

		// available recording time
		SWIGTYPE_p_p__CameraWidget ppCameraConfig1 = gphoto2.create_null_p_p__CameraWidget();
		gphoto2.gp_camera_get_config(cam, ppCameraConfig1, gpContext);
		SWIGTYPE_p__CameraWidget cameraConfig1 = gphoto2.dereference_p_p__CameraWidget(ppCameraConfig1);
		SWIGTYPE_p_p__CameraWidget ppChild = gphoto2.create_null_p_p__CameraWidget();
		SWIGTYPE_p_void pValue = gphoto2.create_null_p__void();
		gphoto2.gp_widget_get_child_by_label(cameraConfig1, CONFIG_AVAILABLE_RECORDING, ppChild);
		SWIGTYPE_p__CameraWidget child = gphoto2.dereference_p_p__CameraWidget(ppChild);
		gphoto2.gp_widget_get_value(child, pValue);
		// The widget holds a float. Casting drops the fraction, so 12.9 s becomes 12.
		int time = (int) gphoto2.dereference_p__voidtoFloat(pValue);
		freeRecording.set(time);
		gphoto2.delete_p_p__CameraWidget(ppCameraConfig1);
		gphoto2.delete_p__void(pValue);

		if(eventListener!=null){
			eventListener.updateStorage(freeImages.get(), freeKb.get(), time);
		}
		return freeImages.get()>(video?10:0);
	}

	/**
	 * Sends the result to act.
	 */
	public Future exit(ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener, boolean toRestart){
		return exit(act, timeoutListener, toRestart, act);
	}

	/**
	 * Clears connected and sets the app's exiting flag before queuing, which stops event polling
	 * from re-arming. The task then drops every queued task, exits and releases the camera,
	 * reports success and disables further operations. Unless restarting, it ends the process.
	 */
	public Future exit(final ExtendedActivity act, ProtocolTask.OnPtpTimedOutListener timeoutListener, final boolean toRestart,
			OnResultListener<Object> resultListener){
		connected.set(false);
		PtpViewerApplication.getInstance().getRtspProtocol().detachSurface();
		PtpViewerApplication.getInstance().setExiting(true);
		ProtocolTask<Object> task = new ProtocolTask<Object>(act,
				timeoutListener, ProtocolTask.ID_EXIT, true) {

			@Override
			public void onRun() {
				PtpViewerApplication.getInstance().purgeAllTasks();
				gphoto2.gp_camera_exit(cam, gpContext);
				gphoto2.gp_camera_unref(cam);
				onSucceed(null);
				// Runs after onSucceed, so the result callback is delivered before operations are
				// shut off.
				ProtocolTask.disableOps();
				if(!toRestart){
					act.performKillProcess();
				}
			}
		};
		task.setOnResultListener(resultListener);
		return act.getPtpApplication().submitTask(task);
	}

	/**
	 * Values of the first data word in a card-info event. handlePtpEvent and getCardTypeString
	 * compare pEvData with these.
	 */
	public static final int PARAM_CARD_IN = 0x3701;
	public static final int PARAM_CARD_OUT = 0x3702;
	public static final int PARAM_CARD_ERROR = 0x370f;
	public static final int PARAM_CAPTURE_TRIG_OFF = 0x3201;
	public static final int PARAM_CAPTURE_TRIG_ON = 0x3202;
	public static final int PARAM_OP_MODE = 0xd001;
	public static final int PARAM_BATTERY = 0x3801;
	public static final int PARAM_APP_EXIT = 0xe001;

	public static final int PARAM_COMPLETE_OK = 0x4001;
	public static final int PARAM_COMPLETE_NG = 0x4002;
	public static final int PARAM_TIMELAPSE_STOPPED = 0xd200;
	/**
	 * Static, so it is shared by every instance. When set, setVideoMode leaves the RTSP preview
	 * alone.
	 */
	public static final AtomicBoolean isTimelapse = new AtomicBoolean();

	/**
	 * Values for supportedMode. createConfigMenu picks one from the supported-mode widget, mapping
	 * MODE_SHARE, MODE_CAMERA and MODE_IDLE to CAMERA, VIDEO and BOTH.
	 */
	public static final int SUPPORT_CAMERA = 1;
	public static final int SUPPORT_VIDEO = 2;
	public static final int SUPPORT_BOTH = 3;

	private _Camera cam; // The interface to the camera
	private SWIGTYPE_p__CameraList cameraList;

	private SWIGTYPE_p_p__CameraWidget ppCameraConfig;
	private SWIGTYPE_p__CameraWidget cameraConfig;

	/**
	 * createConfigMenu sets these to true when the matching widget has choices. Nothing in this
	 * class sets them back to false.
	 */
	private boolean supportFlash;
	private boolean supportZoom;
	private boolean supportTimer;
	private boolean supportImageSize;
    private boolean supportVideoSize;
	private boolean supportCarMode;
	
	private boolean supportSlowMotion;
	public boolean supportCarMode() {
		return supportCarMode;
	}

	public boolean supportSlowMotion() {
		return supportSlowMotion;
	}

	public boolean supportFlash() {
		return supportFlash;
	}

	/**
	 * Searches the choices read from the flash widget. flashModes is only filled once the camera
	 * has reported that widget.
	 */
	public boolean supportFlashAuto() {
		for (String s : flashModes) {
			if (s.contentEquals(FLASH_AUTO)) {
				return true;
			}
		}
		return false;
	}

	public boolean supportFlashOn() {
		for (String s : flashModes) {
			if (s.contentEquals(FLASH_ON)) {
				return true;
			}
		}
		return false;
	}

	public boolean supportFlashOff() {
		for (String s : flashModes) {
			if (s.contentEquals(FLASH_OFF)) {
				return true;
			}
		}
		return false;
	}

	public boolean supportFlashRedEye() {
		for (String s : flashModes) {
			if (s.contentEquals(FLASH_RED_EYE)) {
				return true;
			}
		}
		return false;
	}

    public String getCurrentFlashMode() {
        return curFlashMode;
    }

    public boolean supportZoom() {
        return supportZoom;
    }

	public boolean supportTimer() {
		return supportTimer;
	}

	public String[] getTimerModes() {
		return timerModes;
	}

	public String[] getTimerModesStr() {
		return timerModesStr;
	}

	public String getCurrentTimer() {
		synchronized (KEY) {
			return curTimerMode;
		}
	}

	/**
	 * The timer counts as off for the off label, for the I3 normal label and for the empty string
	 * that parseTimerString returns on error.
	 */
	public boolean isCurrentTimerOn() {
		return !curTimerMode.equals(timerOffStr) && !curTimerMode.equals(i3Normal) && !curTimerMode.equals("");
	}

	/**
	 * Parses the formatted timer back to milliseconds. With the unit suffix, "5 "+unitSec gives
	 * 5000. Otherwise every "s" is removed, so "2.5s" gives 2500. Any text that does not parse,
	 * such as the off label, gives 0.
	 */
	public int getCurrentTimerMs() {
		try {
			int timer = 0;
			String postFix=" "+unitSec;
			if(curTimerMode.endsWith(postFix)){
				String secondsStr=curTimerMode.replace(postFix, "");
				timer = (int) (Float.parseFloat(secondsStr) * 1000);
				return timer;

			}
			String secondsStr = curTimerMode.replace("s", "");
			timer = (int) (Float.parseFloat(secondsStr) * 1000);
			return timer;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void setTimer(String newTimer) {
		synchronized (KEY) {
			curTimerMode = newTimer;
		}
	}

	public boolean supportImageSize() {
		return supportImageSize;
	}

	public String[] getImageSize() {
		return imageSizeModes;
	}

	/**
	 * Finds the index of the current size among the camera choices. It throws
	 * IllegalStateException when there is no match, so callers should check hasValidImageRes
	 * first.
	 */
	public int getImagePos() {
		for (int i = 0; i < imageSizeModes.length; i++)
			if (imageSizeModes[i].equals(curImageSizeMode)) {
				return i;
			}
		throw new IllegalStateException();
	}

	public String[] getImageSizeStr() {
		return imageSizeModesStr;
	}

	public String[] getImageSizeStrComplete() {
		return imageSizeModesStrComplete;
	}
	
	/**
	 * Same lookup as getImagePos, but it returns the detailed label at that index.
	 */
	public String getCurrentImageSizeComplete(){
        for (int i = 0; i < imageSizeModes.length; i++) {
            if (imageSizeModes[i].equals(curImageSizeMode)) {
                return imageSizeModesStrComplete[i];
            }
        }
        throw new IllegalStateException();
    }
	
	public String getCurrentImageSizeNoDetail(){
		return parseResolutionToString(curImageSizeMode, false, false);
	}
	
	public boolean supportVideoSize() {
		return supportVideoSize;
	}

	public String[] getVideoSize() {
		return videoSizeModes;
	}

	public int getVideoPos() {
		for (int i = 0; i < videoSizeModes.length; i++)
			if (videoSizeModes[i].equals(curVideoSizeMode)) {
				return i;
			}
		throw new IllegalStateException();
	}

	public String[] getVideoSizeStr() {
		return videoSizeModesStr;
	}

	public String[] getVideoSizeStrComplete() {
		return videoSizeModesStrComplete;
	}
		
	public String getCurrentVideoSizeNoFps(){
		return parseResolutionToString(curVideoSizeMode, true, false);
	}

	/**
	 * Result of a config write or zoom: the option label, the value sent or read back, and the
	 * gphoto2 return code, or 999 when toast is off.
	 */
	public static class ConfigResult {
		public final String op;
		public final String newVal;
		public final int result;

		public ConfigResult(String op, String newVal, int result) {
			this.op = op;
			this.newVal = newVal;
			this.result = result;
		}
	}

	/**
	 * Callbacks for camera events and storage updates. They run on the thread that drains events
	 * or checks storage, which is a task worker or the download thread, not necessarily the UI
	 * thread.
	 */
	public interface EventListener {
		public void onRecordingStopped();
		
		public void onFormatted();
		
		public void updateStorage(final long freeImages, final long freeKb, final int freeMin);
		
		public void updateStorageStatus(final boolean hasSpaceLeft);
		
		public void updateCardInfo(long para1, int para2);
		
		public void onTimedOut();

		public void onTimelapseStarted();

		public void onTimelapseStopped();

		public void onTimelapseTerminated();

		public void onContinuousCaptureStopped();

		public void onCaptureCompleted();

		public void onFolderAdded();

		public void onFileAdded();

		void onUnknown();

	}

    /**
     * Names a card-info code for logs. PARAM_OP_MODE and PARAM_BATTERY have no case here and give
     * "UNKNOWN", unlike the switch inside handlePtpEvent.
     */
    public static String getCardTypeString(long cardType){
        String type="UNKNOWN";
        switch((int)cardType){
            case PtpProtocol.PARAM_CARD_IN:
                type = "PARAM_CARD_IN";
			    break;
            case PtpProtocol.PARAM_CARD_OUT:
                type = "PARAM_CARD_OUT";
			    break;
            case PtpProtocol.PARAM_CARD_ERROR:
                type = "PARAM_CARD_ERROR";
			    break;
            case PtpProtocol.PARAM_CAPTURE_TRIG_OFF:
                type = "PARAM_CAPTURE_TRIG_OFF";
			    break;
            case PtpProtocol.PARAM_CAPTURE_TRIG_ON:
                type = "PARAM_CAPTURE_TRIG_ON";
			    break;
            case PtpProtocol.PARAM_APP_EXIT:
                type = "PARAM_APP_EXIT";
			    break;
            case PtpProtocol.PARAM_COMPLETE_OK:
                type = "PARAM_COMPLETE_OK";
			    break;
            case PtpProtocol.PARAM_COMPLETE_NG:
                type = "PARAM_COMPLETE_NG";
			    break;
        }
        return type;
    }

	public static final String FAILED_NOT_ENOUGH_SPACE = "FAILED_NOT_ENOUGH_SPACE";

	/**
	 * Static, so every instance shares one connection flag, and disconnect and exit on any
	 * instance affect all of them.
	 */
	private static final AtomicBoolean connected = new AtomicBoolean();

	public boolean isConnected() {
        return connected.get();
	}

	public String getNoSdStr() {
		return noSdStr;
	}

	/**
	 * Filled by checkFreeStorage. These counters stay 0 until the first storage check after
	 * connecting.
	 */
	private final AtomicLong freeImages=new AtomicLong();
	
	private final AtomicLong freeKb=new AtomicLong();
	
	private final AtomicInteger freeRecording=new AtomicInteger();
	
    private String defaultMode="1";

	/**
	 * Defaults to 3, SUPPORT_BOTH, until the supported-mode widget reports a value.
	 */
	private int supportedMode=3;


	private String strOn,strOff,strYes,strNo;

	private String noSdStr;
	
	/**
	 * Walks the widget tree depth first. Windows and sections recurse and combine their children's
	 * video flags. Each other widget is matched by its interned label and fills the fields,
	 * support flags and *_DISPLAY flags of that setting. For I3 builds, leaf widgets are also
	 * passed to I3.process. It returns true when the switch-mode widget reads MODE_VIDEO_ON.
	 */
	private boolean createConfigMenu(SWIGTYPE_p__CameraWidget widget) {
		boolean video=false;
		SWIGTYPE_p_p__CameraWidget ppChild = gphoto2.create_null_p_p__CameraWidget();
		SWIGTYPE_p_CameraWidgetType pType = gphoto2.create_null_p__CameraWidgetType();
		SWIGTYPE_p_p_char ppLabel = gphoto2.create_null_p_p__char();
		SWIGTYPE_p_p_char ppInfo = gphoto2.create_null_p_p__char();
		SWIGTYPE_p_p_char ppChoice = gphoto2.create_null_p_p__char();
		SWIGTYPE_p_void pValue = gphoto2.create_null_p__void();

		gphoto2.gp_widget_get_label(widget, ppLabel);
		// interned so labels can be compared by reference
		String label = gphoto2.dereference_p_p__char(ppLabel).intern();

		gphoto2.gp_widget_get_info(widget, ppInfo);
		String info = gphoto2.dereference_p_p__char(ppInfo);
		gphoto2.gp_widget_get_type(widget, pType);
		int type = gphoto2.dereference_p__CameraWidgetType(pType);

		if (type == CameraWidgetType.GP_WIDGET_WINDOW.swigValue() ||
				type == CameraWidgetType.GP_WIDGET_SECTION.swigValue()) {

			if (type == CameraWidgetType.GP_WIDGET_SECTION.swigValue())
				System.out.println("createConfigMenu:GP_WIDGET_WINDOW  create_page label ="
								+ label);
			if (type == CameraWidgetType.GP_WIDGET_WINDOW.swigValue())
				System.out.println("createConfigMenu:GP_WIDGET_SECTION label = "
								+ label);
			// The child count is read again on every pass, and the one ppChild holder is reused
			// for each child.
			for (int i = 0; i < gphoto2.gp_widget_count_children(widget); i++) {
				gphoto2.gp_widget_get_child(widget, i, ppChild);
				SWIGTYPE_p__CameraWidget child = gphoto2.dereference_p_p__CameraWidget(ppChild);
				video|=createConfigMenu(child);
			}
			return video;
		} else if (type == CameraWidgetType.GP_WIDGET_BUTTON.swigValue()) {
			System.out.println("createConfigMenu:GP_WIDGET_BUTTON label = " + label);
		} else if (type == CameraWidgetType.GP_WIDGET_DATE.swigValue()) {
			System.out.println("createConfigMenu:GP_WIDGET_DATE label = " + label);
		} else if (type == CameraWidgetType.GP_WIDGET_TEXT.swigValue()) {
			System.out.println("createConfigMenu:GP_WIDGET_TEXT label = " + label);
			
			// The date and time is read but not stored.
			if (CONFIG_DATETIME == label) {
				gphoto2.gp_widget_get_value(widget, pValue);
				gphoto2.dereference_p__voidtoString(pValue);
			}else if (CONFIG_PRODUCT_NAME == label) {
				gphoto2.gp_widget_get_value(widget, pValue);
				productName = gphoto2.dereference_p__voidtoString(pValue);
				Log.i("PtpProtocol", "createConfigMenu: CONFIG_PRODUCT_NAME: "+productName);
			}else if (CONFIG_FW_VERSION == label) {
				gphoto2.gp_widget_get_value(widget, pValue);
				fwVersion = gphoto2.dereference_p__voidtoString(pValue);
				Log.i("PtpProtocol", "createConfigMenu: CONFIG_FW_VERSION: "+fwVersion);
			}
			
		} else if (type == CameraWidgetType.GP_WIDGET_RANGE.swigValue()) {
			if (CONFIG_CUSTOMER_NAME == label) {
				gphoto2.gp_widget_get_value(widget, pValue);
				float val = gphoto2.dereference_p__voidtoFloat(pValue);
				// Example: a range value of 258.0 (0x0102) gives customerName 1 and
				// customerNameDetail 2.
				customerName.set(((int)val)>>8);
				customerNameDetail.set(((int)val)&0x000000ff);
			}
		} else if (type == CameraWidgetType.GP_WIDGET_MENU.swigValue()) {
	        // The current value of every menu widget is read before the label is matched, and
	        // every branch that follows parses it or stores it.
	        int count = gphoto2.gp_widget_count_choices(widget);
	
			gphoto2.gp_widget_get_value(widget, pValue);
			String value = gphoto2.dereference_p__voidtoString(pValue);
			
			// Marks each resource entry the camera offers, then stores the current value, which
			// must be a decimal integer or Integer.parseInt throws and stops the walk. The AWB,
			// date-stamp, burst-interval, duration and video-timelapse branches below follow the
			// same pattern.
			if (CONFIG_POWER == label) {
	            	String choice;
	            	for (int i = 0; i < count; i++) {
	    	            gphoto2.gp_widget_get_choice(widget, i, ppChoice);
	    	            choice = gphoto2.dereference_p_p__char(ppChoice);
		            	for(int j=0;j<POWER_VALUES.length;j++){
		            		if(choice.equals(POWER_VALUES[j])){
		            			POWER_DISPLAY[j]=true;
		            		}
		            	}
	            	}
	            	powerSupply.set(Integer.parseInt(value));
	            
			}else if (CONFIG_AWB == label) {
            	String choice;
            	for (int i = 0; i < count; i++) {
    	            gphoto2.gp_widget_get_choice(widget, i, ppChoice);
    	            choice = gphoto2.dereference_p_p__char(ppChoice);
	            	for(int j=0;j<AWB_VALUES.length;j++){
	            		if(choice.equals(AWB_VALUES[j])){
	            			AWB_DISPLAY[j]=true;
	            		}
	            	}
            	}
            	awb.set(Integer.parseInt(value));
            
			}else if (PTP_VIDEO_SIZE == label) {
                videoSizeModes = new String[count];
                videoSizeModesStr = new String[count];
                videoSizeModesStrComplete = new String[count];
                if (count > 0) {
                    supportVideoSize = true;
                }
				curVideoSizeMode = value;
                for (int i = 0; i < videoSizeModes.length; i++) {
                    gphoto2.gp_widget_get_choice(widget, i, ppChoice);
                    String choice = gphoto2.dereference_p_p__char(ppChoice);
                    videoSizeModes[i] = choice;
					videoSizeModesStr[i] = parseResolutionToString(videoSizeModes[i], true, false);
					videoSizeModesStrComplete[i] = parseResolutionToString(videoSizeModes[i], true, true);
                }
            } else if (PTP_SWITCH_MODE == label) {
				String mode=value;
				setDefaultMode(mode);
				if(mode.equals(MODE_VIDEO_ON)){
					video=true;
				}
				Log.i("PtpProtocol", "createConfigMenu: mode="+getModeName(mode));
            } else if (PTP_SUPPORTED_MODE == label) {
				String mode=value;
				Log.i("PtpProtocol", "PTP_SUPPORTED_MODE: "+value);
				if(mode.equals(MODE_SHARE)){
					setSupportedMode(SUPPORT_CAMERA);
				}else if(mode.equals(MODE_CAMERA)){
					setSupportedMode(SUPPORT_VIDEO);
				}else if(mode.equals(MODE_IDLE)){
					setSupportedMode(SUPPORT_BOTH);
				}
            }else if (CONFIG_DATE_STAMP == label) {
            	String choice;
            	for (int i = 0; i < count; i++) {
    	            gphoto2.gp_widget_get_choice(widget, i, ppChoice);
    	            choice = gphoto2.dereference_p_p__char(ppChoice);
		            
	            	for(int j=0;j<DATE_VALUES.length;j++){
	            		if(choice.equals(DATE_VALUES[j])){
	            			DATE_DISPLAY[j]=true;
	            		}
	            	}
	            	Log.i("PtpProtocol", "createConfigMenu: CONFIG_DATE_STAMP: "+choice);
            	}
            	dateStamp.set(Integer.parseInt(value));
            }else if (CONFIG_BURST_INTERVAL == label) {
            	String choice;
            	for (int i = 0; i < count; i++) {
    	            gphoto2.gp_widget_get_choice(widget, i, ppChoice);
    	            choice = gphoto2.dereference_p_p__char(ppChoice);
		            
	            	for(int j=0;j<BURST_INTERVAL_VALUES.length;j++){
	            		if(choice.equals(BURST_INTERVAL_VALUES[j])){
	            			BURST_INTERVAL_DISPLAY[j]=true;
	            		}
	            	}
            	}
            	burstInterval.set(Integer.parseInt(value));
            }else if (CONFIG_CAPTURE_TIMELAPSE_INTERVAL == label) {
				String choice;
				// In I3-property builds the resource list is discarded, and the camera's choices
				// become the values, all of them shown.
				if(GlobalConfig.isCustomizeI3Property()){

					captureTimelaspeIntervalStr=new String[count];
					CAPTURE_TL_INTERVAL_VALUES=new String[count];
					CAPTURE_TL_INTERVAL_DISPLAY=new boolean[count];

	            	for (int i = 0; i < count; i++) {
	    	            gphoto2.gp_widget_get_choice(widget, i, ppChoice);
	    	            choice = gphoto2.dereference_p_p__char(ppChoice);

	            		CAPTURE_TL_INTERVAL_VALUES[i] = choice;
	    	            
	    	            // Values of 60 or more are labeled in whole minutes, so 120 gives "2
	    	            // "+unitMin, and smaller values are labeled in seconds.
	    	            int secs=Integer.parseInt(choice);
	    	            if(secs>=60){
	    	            	captureTimelaspeIntervalStr[i]=(""+secs/60)+" "+unitMin;
	    	            }else{
	    	            	captureTimelaspeIntervalStr[i]=choice+" "+unitSec;
	    	            }
	            		CAPTURE_TL_INTERVAL_DISPLAY[i] = true;
	            	}
	            	captureTimelaspeInterval.set(Integer.parseInt(value));
				}else{
	            	for (int i = 0; i < count; i++) {
	    	            gphoto2.gp_widget_get_choice(widget, i, ppChoice);
	    	            choice = gphoto2.dereference_p_p__char(ppChoice);
	            	
		            	for(int j=0;j<CAPTURE_TL_INTERVAL_VALUES.length;j++){

		    	            if(choice.equals(CAPTURE_TL_INTERVAL_VALUES[j])){
		            			CAPTURE_TL_INTERVAL_DISPLAY[j]=true;
		            		}
		            	}
	            	}
	            	captureTimelaspeInterval.set(Integer.parseInt(value));
				}
            }else if (CONFIG_CAPTURE_TIMELAPSE_DURATION == label) {
            	String choice;
            	for (int i = 0; i < count; i++) {
    	            gphoto2.gp_widget_get_choice(widget, i, ppChoice);
    	            choice = gphoto2.dereference_p_p__char(ppChoice);
            	
	            	for(int j=0;j<CAPTURE_TL_DURATION_VALUES.length;j++){
	            		if(choice.equals(CAPTURE_TL_DURATION_VALUES[j])){
	            			CAPTURE_TL_DURATION_DISPLAY[j]=true;
	            		}
	            	}
            	}
            	captureTimelaspeDuration.set(Integer.parseInt(value));
            }else if (CONFIG_VIDEO_TIMELAPSE_INTERVAL == label) {
            	String choice;
            	for (int i = 0; i < count; i++) {
    	            gphoto2.gp_widget_get_choice(widget, i, ppChoice);
    	            choice = gphoto2.dereference_p_p__char(ppChoice);
            	
	            	for(int j=0;j<VIDEO_TL_INTERVAL_VALUES.length;j++){
	            		if(choice.equals(VIDEO_TL_INTERVAL_VALUES[j])){
	            			VIDEO_TL_INTERVAL_DISPLAY[j]=true;
	            		}
	            	}
            	}
            	videoTimelaspeInterval.set(Integer.parseInt(value));
            }else if (CONFIG_VIDEO_TIMELAPSE_DURATION == label) {
            	String choice;
            	for (int i = 0; i < count; i++) {
    	            gphoto2.gp_widget_get_choice(widget, i, ppChoice);
    	            choice = gphoto2.dereference_p_p__char(ppChoice);
            	
	            	for(int j=0;j<VIDEO_TL_DURATION_VALUES.length;j++){
	            		if(choice.equals(VIDEO_TL_DURATION_VALUES[j])){
	            			VIDEO_TL_DURATION_DISPLAY[j]=true;
	            		}
	            	}
            	}
            	videoTimelaspeDuration.set(Integer.parseInt(value));
            }else if (CONFIG_BURST == label) {
            	String choice;
            	for (int i = 0; i < count; i++) {
    	            gphoto2.gp_widget_get_choice(widget, i, ppChoice);
    	            choice = gphoto2.dereference_p_p__char(ppChoice);
            	
	            	for(int j=0;j<BURST_VALUES.length;j++){
	            		// An offered entry is shown when it matches a resource value. "65535" is
	            		// shown only in custom builds, and only while
	            		// Config.BLOCK_CONTINUOUS_CAPTURE is off.
	            		if(
	            				choice.equals(BURST_VALUES[j]) && 
	            				(PtpViewerApplication.getInstance().isCustom() || !choice.equals("65535")) &&  // allow 65535 for custom
                                (!Config.BLOCK_CONTINUOUS_CAPTURE || !PtpViewerApplication.getInstance().isCustom() || !choice.equals("65535"))  // unless continuous capture is blocked
	            		){
	            			BURST_DISPLAY[j]=true;
	            		}
	            	}
            	}
            	burstMode.set(Integer.parseInt(value));
            }else if (CONFIG_ZOOM_DIGITAL == label) {
				this.supportZoom = true;
				zoom.set(Integer.parseInt(value));
			}else if (CONFIG_CUSTOM_ZOOM_MAX == label) {
				zoomMax.set(Integer.parseInt(value));
			}else if (CONFIG_CUSTOM_CAR_MODE == label) {
				carMode.set(Integer.parseInt(value));
				// Car mode and slow motion become available only in custom builds and only when
				// the widget has choices. Their current values are stored in every case.
				if(count>0 && PtpViewerApplication.getInstance().isCustom()){
					supportCarMode=true;
				}
			}else if (CONFIG_CUSTOM_SLOW_MOTION == label) {
				slowMotion.set(Integer.parseInt(value));
				if(count>0 && PtpViewerApplication.getInstance().isCustom()){
					supportSlowMotion=true;
				}
			}
		} else if (type == CameraWidgetType.GP_WIDGET_RADIO.swigValue()) {
			int count = gphoto2.gp_widget_count_choices(widget);

			gphoto2.gp_widget_get_value(widget, pValue);
			String value = gphoto2.dereference_p__voidtoString(pValue);

			if (CONFIG_FLASH != label && CONFIG_TIMER != label && CONFIG_IMAGE_SIZE != label
					&& CONFIG_CAPTURE_TIMELAPSE_INTERVAL != label) {
				if(i3!=null){
					i3.process(widget, type, info, label);
				}
			}else{
				// branch selects the array the choice loop fills: 0 for flash, 1 for timer, 2 for
				// image size and 4 for the timelapse interval. It stays -1 when none of those
				// labels matches, and then the loop fills nothing.
				int branch=-1;
				if (CONFIG_FLASH == label) {
	                flashModes = new String[count];
	                if (count > 0) {
	                    supportFlash = true;
	                }
					branch=0;
					curFlashMode = value;
				}else if (CONFIG_TIMER == label) {
	                timerModes = new String[count];
					timerModesStr = new String[count];
	                if (count > 0) {
	                    supportTimer = true;
	                }
	                // The timer value is formatted under KEY, so getCurrentTimer never reads it
	                // half-assigned.
	                synchronized(KEY){
	                	curTimerMode = parseTimerString(value);
	                	branch=1;
					}
				}else if(CONFIG_IMAGE_SIZE==label){
	                imageSizeModes = new String[count];
					imageSizeModesStr = new String[count];
					imageSizeModesStrComplete = new String[count];
	                if (count > 0) {
	                    supportImageSize = true;
	                }
						
					curImageSizeMode = value;
					branch=2;
				}else if(CONFIG_CAPTURE_TIMELAPSE_INTERVAL==label){
					captureTimelaspeInterval.set(Integer.parseInt(value));
					captureTimelaspeIntervalStr = new String[count];
					CAPTURE_TL_INTERVAL_VALUES = new String[count];
					CAPTURE_TL_INTERVAL_DISPLAY = new boolean[CAPTURE_TL_INTERVAL_VALUES.length];
					branch=4;
				}

	            for (int i = 0; i < count; i++) {
	                gphoto2.gp_widget_get_choice(widget, i, ppChoice);
	                String choice = gphoto2.dereference_p_p__char(ppChoice);

					switch(branch){
						case 0:
							flashModes[i] = choice;
						break;
						case 1:
							
							timerModes[i] = choice;
							timerModesStr[i]=parseTimerString(choice);	
							// In I3 builds the off label is replaced by the I3 "normal" text, and
							// isCurrentTimerOn treats that text as off as well.
							if(GlobalConfig.isCustomizeI3()){
								if(timerModesStr[i].equals(timerOffStr)){
									timerModesStr[i]=i3Normal;
								}
							}
						break;
						case 2:
							imageSizeModes[i] = choice;
							imageSizeModesStr[i] = parseResolutionToString(imageSizeModes[i], false, false);
							imageSizeModesStrComplete[i] = parseResolutionToString(imageSizeModes[i], false, true);
						break;
						
						case 3:
							videoSizeModes[i] = choice;
							videoSizeModesStr[i] = parseResolutionToString(videoSizeModes[i], true, false);
							videoSizeModesStrComplete[i] = parseResolutionToString(videoSizeModes[i], true, true);
						break;
		
						// The radio form of the timelapse interval replaces the resource list with
						// the camera's choices, all of them shown and labeled in seconds.
						case 4:
							CAPTURE_TL_INTERVAL_DISPLAY[i] = true;
							CAPTURE_TL_INTERVAL_VALUES[i] = choice;
							captureTimelaspeIntervalStr[i] = choice+" "+unitSec;
						break;
					}
	            }
			}
		} else if (type == CameraWidgetType.GP_WIDGET_TOGGLE.swigValue()) {
			System.out.println("createConfigMenu:GP_WIDGET_TOGGLE label = "
					+ label);
		} else {
			System.out.println("createConfig{Menu:??? type=" + type
					+ ", label = " + label);
		}
		
		// Every leaf widget is also offered to the I3 helper, which ignores the labels it does not
		// know.
		if(i3!=null){
			i3.process(widget, type, info, label);
		}

		gphoto2.delete_p_p__CameraWidget(ppChild);

		return video;
	}

    /**
     * These synchronized accessors let UI threads read the mode fields that the connect task
     * writes.
     */
    public synchronized String getDefaultMode() {
        return defaultMode;
    }

    public synchronized void setDefaultMode(String newMode) {
        defaultMode = newMode;
    }

    public synchronized int getSupportedMode() {
        return supportedMode;
    }

    public synchronized void setSupportedMode(int supportedMode) {
        this.supportedMode = supportedMode;
    }

	/**
	 * Set once the first connect attempt has finished, whatever its outcome, and never cleared in
	 * this class.
	 */
	private final AtomicBoolean inited=new AtomicBoolean();
    public boolean isInited() {
        return inited.get();
    }

	// strips trailing zeros of the fraction, e.g. "2.000s" -> "2s"
	private String parseTimerString(String val) {
		try {

			StringBuilder sb = new StringBuilder();

			// skip stays true while trailing zeros are being dropped. A "." met while skipping
			// ends the fraction, and the first non-zero digit after a dropped zero also ends
			// skipping. Example: "2.500s" keeps "s", drops one "0", keeps "5", then keeps "." and
			// "2", giving "2.5s".
			boolean skip = true;
			boolean started = false;
			String str;

			for (int i = val.length() - 1; i >= 0; i--) {
				str = val.substring(i, i + 1);
				if (str.equals("0")) {
					if (skip) {
						started = true;
						continue;
					} else {
						sb.append(str);
					}
				} else if (str.equals(".") && skip) {
					skip = false;
					started = false;
				} else {
					if (started) {
						skip = false;
						started = false;
					}
					sb.append(str);
				}
			}
			val = sb.reverse().toString();
			// "0s" becomes the off label. In I3-property builds, any other value loses its "s" and
			// gets the localized unit, so "2s" becomes "2 "+unitSec.
			if (!val.equals("0s")) {
				if (GlobalConfig.isCustomizeI3Property()) {
					if (val.endsWith("s")) {
						val = val.replace("s", "");
					}
					val = val + " " + unitSec;
				}
			}else{
				val=timerOffStr;
			}
			return val;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * A null value here means the camera never reported an image-size widget. The isImageRes*
	 * checks below need a non-null value.
	 */
	public boolean hasValidImageRes(){
		return curImageSizeMode!=null;
	}

	public boolean isImageResFHD() {
		Log.e("PtpProtocol", "isImageResFHD: "+curImageSizeMode);
		return curImageSizeMode.equals("1920x1080");
	}

	public boolean isImageRes5M() {
		return curImageSizeMode.equals("2576x1932");
	}
	
	public boolean isImageRes4k2k() {
		return curImageSizeMode.equals("3840x2160");
	}
	
	public boolean hasValidVideoRes() {
		return curVideoSizeMode!=null;
	}

	public boolean isVideoResFHD() {
		return curVideoSizeMode.startsWith("1920x1080");
	}

	public boolean isVideoResHD30() {
		return curVideoSizeMode.equals("1280x720 30");
	}

	public boolean isVideoResHD60() {
		return curVideoSizeMode.equals("1280x720 60");
	}

	/**
	 * Builds a label from a "WxH" string, or for video "WxH fps". Known still sizes get fixed
	 * names. Any other size is estimated in megapixels, and video labels are then rewritten to
	 * VGA, HD or FHD with an optional frame-rate suffix. showDetail adds the raw size for stills
	 * and the rate for video.
	 */
	private String parseResolutionToString(String imageSize, boolean video, boolean showDetail){
		String ret="";
		boolean set=false;
		if(!video){
			if(imageSize.equals("3648x2736")){
				ret="10M";
				set=true;
			}else if(imageSize.equals("3264x2448")){
				ret="8M";
				set=true;
			}else if(imageSize.equals("2816x2112")){
				ret="6M";
				set=true;
			}else if(imageSize.equals("2560x1920")){
				ret="5M";
				set=true;
			}else if(imageSize.equals("1920x1080")){
				ret="2M";
				set=true;
			}else if(imageSize.equals("640x480")){
				ret="VGA";
				set=true;
			}
			
            // In I3 builds the still list has its own names, and for 1920x1080 the I3 table gives
            // the same "2M" label as the general table above.
            if (GlobalConfig.isCustomizeI3()) {
            	if(imageSize.equals("1920x1080")){
    				ret="2M"; 
    				set=true;
    			}else if(imageSize.equals("2576x1932")){
    				ret="5M";
    				set=true;
    			}else if(imageSize.equals("3840x2160")){
    				ret="4K2K";
    				set=true;
    			}else if(imageSize.contains("1920x1080")){
            		ret="FHD";
            		set=true;
            	}else if(imageSize.contains("1280x720 30")){
            		ret="HD30";
            		set=true;
            	}else if(imageSize.contains("1280x720 60")){
            		ret="HD60";
            		set=true;
            	}

            }
		}

		// idx marks the space before the frame rate. It is -1 for plain still sizes, and then the
		// height runs to the end of the string.
		int idx=imageSize.indexOf(" ");
		if(!set){
			int x=Integer.parseInt(imageSize.substring(0, imageSize.indexOf("x")));
			int y=Integer.parseInt(imageSize.substring(imageSize.indexOf("x")+1, idx==-1?imageSize.length():idx));

			float factor=1.f;

			// Compares the height with both the 16:9 and the 4:3 height for this width. A closer
			// 16:9 match scales the megapixel estimate by 1.3.
			int di169=Math.abs(x*9/16-y);
			int di43=Math.abs(x*3/4-y);
			
			if(di169<di43)
				factor=1.3f;

			// val holds tenths of a megapixel. Example: 4608x2592 is 16:9, so 4608*2592*1.3/100000
			// gives about 155.3.
			float val=x*y*factor/100000f;
			if(val>10){							
				// Rounds the tenths to whole megapixels: 155.3 has 5.3 past 150, so 10 is added,
				// and (int)165.3/10 gives "16M". 2048x1536 gives 31.5, and 1.5 past 30 gives "3M".
				if((val-(int)val/10*10)>=5){
					val+=10;						
				}	
				ret=((int)val/10)+"M";
			}else if(x==320 && y==240){
				ret="0.1M";
			}else if(x==640 && y==360){
				ret="0.2M";
			}else if(x==640 && y==480){
				ret="0.3M";
			}else if(x==1024 && y==768){
				ret="0.8M";
			}else if(x==1280 && y==720){
				ret="1M";
			}else{
				ret=val+"M";
			}
		}

		// For video the megapixel text is replaced: 640x480 ("0.3M") becomes VGA, any size
		// containing "720" becomes HD, and 1920x1080 becomes FHD.
		if(video){
			if(ret.equals("0.3M")){
				ret="VGA";
			}else if(imageSize.contains("720")){ // HD / 720P

				if(showDetail && imageSize.contains("720")){
	                if (GlobalConfig.isCustomizeI3()) {
	                	if(imageSize.substring(idx+1).equals("60")){
	        				ret="HD60 (720P";
	        			}else{
	        				ret="HD30 (720P";
	        			}
	                }else{
	                	ret="HD 720P";
	                }
				}else{
					ret="HD";
				}
			} else if (imageSize.contains("1920x1080")) { // FHD
				if(showDetail && imageSize.contains("1080")){
	                if (GlobalConfig.isCustomizeI3()) {
	                	if(imageSize.substring(idx+1).equals("60")){
	        				ret="FHD60 (1080P";
	        			}else{
	        				ret="FHD30 (1080P";
	        			}
	                }else{
	                	ret="FHD 1080P";
	                }
				}else{
					ret="FHD";
				}
			}
			// Example: "1280x720 60" with detail gives "HD 720P 60fps", and in I3 builds "HD60
			// (720P/60fps)".
			if(idx>-1 && showDetail){
				StringBuilder sb=new StringBuilder(ret);
	            if (GlobalConfig.isCustomizeI3()) {
	            	sb.append("/");
	            }else{
	            	sb.append(" ");
	            }
				sb.append(imageSize.substring(idx+1));
				sb.append("fps");
	            if (GlobalConfig.isCustomizeI3()) {
	            	sb.append(")");
	            }
				ret=sb.toString();
			}
		}else{
			if(showDetail){
				StringBuilder sb=new StringBuilder(ret);
				sb.append(" ");
				sb.append("(");
				sb.append(imageSize);
				sb.append(")");
				ret=sb.toString();				
			}
		}
		return ret;
	}


	/**
	 * I3 labels and values are loaded in connect for I3 builds. The I3 helper turns them into
	 * I3Setting entries.
	 */
	private String[] i3AudioStr;
	private String[] i3Audio;
	private String i3VideoLengthTitle;
	private String[] i3VideoCapture;
	private String[] i3VideoVideo;

	private String i3BeautifyTitle;
	private String[] i3BeautifyStr;
	private String[] i3Beautify;

	private String i3TimelapseTypeTitle;
	private String[] i3TimelapseTypeStr;
	private String[] i3TimelapseType;

	private String i3TimelapseFpsTitle;

	private String[] i3TimelapseOffStr;
	private String[] i3TimelapseOff;

	private String i3RotateTitle;
	private String[] i3RotateStr;
	private String[] i3Rotate;

	private String i3SpeedTitle;

	private String i3ScreenTitle;
	private String[] i3ScreenStr;
	private String[] i3Screen;

	private String i3ImpactTitle;
	private String[] i3ImpactStr;
	private String[] i3Impact;

	/**
	 * Two-entry labels for the custom menus, filled in connect with the off and on texts, index
	 * for index with i3CustomMenuVal.
	 */
	private final String[] i3CustomMenuStr=new String[2];
	private String[] i3CustomMenu;

	private final String[] i3CustomMenuVal=new String[]{
		"0",
		"1",
	};


	private String unitSec,unitMin,unitFps,unitKmhr;
	private String i3Normal;

	/**
	 * Labels of up to sixteen custom on/off menus. I3.process compares the interned widget label
	 * with these by reference, and i3CustomMenu supplies the title at the same index.
	 */
	public static final String[] I3_MENUS=new String[] {
		"PTP Property 0xd750",
		"PTP Property 0xd751",
		"PTP Property 0xd752",
		"PTP Property 0xd753",
		"PTP Property 0xd754",
		"PTP Property 0xd755",
		"PTP Property 0xd756",
		"PTP Property 0xd757",
		"PTP Property 0xd758",
		"PTP Property 0xd759",
		"PTP Property 0xd75a",
		"PTP Property 0xd75b",
		"PTP Property 0xd75c",
		"PTP Property 0xd75d",
		"PTP Property 0xd75e",
		"PTP Property 0xd75f",
	};

	/**
	 * Keyed by property label. A later setting with the same label replaces the earlier one, so
	 * every config walk refreshes the entries.
	 */
	private final HashMap<String, I3Setting> i3Settings=new HashMap<String, I3Setting>();
	
	/**
	 * Exists only in I3 builds. Elsewhere it stays null, and createConfigMenu skips every I3 call.
	 */
	private final I3 i3 = GlobalConfig.isCustomizeI3()?new I3():null;
    /**
     * Inner class, so its settings read the outer label arrays and call back through
     * PtpProtocol.this.
     */
    public class I3 {
		
		/**
		 * The minimum capture timelapse interval, in seconds, for the mode conditioner. Below it
		 * the timelapse-mode setting switches to its alternative choices.
		 */
		public static final int MIN_TIMELAPSE_INTERVAL_MODE = 5;
		public static final int MIN_TIMELAPSE_INTERVAL_POWERSAVE = 10;
				
		/**
		 * Each D7xx property has two constant names with the same label. Either works in the
		 * reference comparisons, because equal string literals are one interned object.
		 */
		public static final String D700_GLOBAL_MODE = "PTP Property 0xd700";
        public static final String GLOBAL_MODE_D700 = "PTP Property 0xd700";
		public static final String D701_VID_LENGTH = "PTP Property 0xd701";
		public static final String VID_LENGTH_D701 = "PTP Property 0xd701";
		public static final String D702_AUD_ENABLE = "PTP Property 0xd702";
        public static final String AUD_ENABLE_D702 = "PTP Property 0xd702";
		public static final String D703_VID_CAP_PICTURE = "PTP Property 0xd703";
        public static final String VID_CAP_PICTURE_D703 = "PTP Property 0xd703";
		public static final String D704_VID_RECORDING = "PTP Property 0xd704";
        public static final String VID_RECORDING_D704 = "PTP Property 0xd704";
		public static final String D710_BEAUTIFY = "PTP Property 0xd710";
        public static final String BEAUTIFY_D710 = "PTP Property 0xd710";
		public static final String D720_TIMELAPSE_MODE = "PTP Property 0xd720";
        public static final String TIMELAPSE_MODE_D720 = "PTP Property 0xd720";
		public static final String D721_TIMELAPSE_FPS = "PTP Property 0xd721";
        public static final String TIMELAPSE_FPS_D721 = "PTP Property 0xd721";
		public static final String D722_TIMELAPSE_APP_OFF = "PTP Property 0xd722";
        public static final String TIMELAPSE_APP_OFF_D722 = "PTP Property 0xd722";
		public static final String D730_ROTATE = "PTP Property 0xd730";
        public static final String ROTATE_D730 = "PTP Property 0xd730";
		public static final String D731_LCD = "PTP Property 0xd731";
        public static final String LCD_D731 = "PTP Property 0xd731";
		public static final String D732_SPEED_ARLERT = "PTP Property 0xd732";
        public static final String SPEED_ARLERT_D732 = "PTP Property 0xd732";
		public static final String D733_COLLISION = "PTP Property 0xd733";
        public static final String COLLISION_D733 = "PTP Property 0xd733";
		
		/**
		 * Builds an I3Setting for each known I3 menu label, or for a radio widget through
		 * i3setup2, and stores it in i3Settings. Unknown labels are ignored. It always returns
		 * false.
		 */
		public boolean process(SWIGTYPE_p__CameraWidget widget, int type, String info, String label){
			SWIGTYPE_p_void pValue = gphoto2.create_null_p__void();
	        SWIGTYPE_p_p_char ppChoice = gphoto2.create_null_p_p__char();

	        if (type == CameraWidgetType.GP_WIDGET_MENU.swigValue()) {
				int count = gphoto2.gp_widget_count_choices(widget);
	
	            gphoto2.gp_widget_get_value(widget, pValue);
	            String value = gphoto2.dereference_p__voidtoString(pValue);

	            // The label is interned so that the == tests below match the constant strings.
	            String s=label.intern();
				
				// The global mode uses fixed values 0 to 7 with no labels.
				if (D700_GLOBAL_MODE == s) { // D700
					addI3Setting(createI3(widget,
							D700_GLOBAL_MODE, value, count, ppChoice,
							null, new String[]{"0","1","2","3","4","5","6","7",}, ProtocolTask.ID_I3_SETTING));
				}else
				if (D701_VID_LENGTH == s) { // D701
					i3setup2(widget, s, pValue, ppChoice);
				}else
				if (D702_AUD_ENABLE == s) { // D702
					addI3Setting(createI3(widget,
							D702_AUD_ENABLE, value, count, ppChoice,
							i3AudioStr, i3Audio, ProtocolTask.ID_I3_VIDEO));
				}else
				if (D703_VID_CAP_PICTURE == s) { // D703				
					addI3Setting(createI3(widget,
							D703_VID_CAP_PICTURE, value, count, ppChoice,
							null, i3VideoCapture, ProtocolTask.ID_I3_VIDEO));
				}else
				if (D704_VID_RECORDING == s) { // D704
					addI3Setting(createI3(widget,
							D704_VID_RECORDING, value, count, ppChoice,
							null, i3VideoVideo, ProtocolTask.ID_I3_VIDEO));
				}else
				if (D710_BEAUTIFY == s) { // D710
					addI3Setting(createI3(widget,
							D710_BEAUTIFY, value, count, ppChoice,
							i3BeautifyTitle, i3BeautifyStr, i3Beautify, ProtocolTask.ID_I3_CAMERA));
				}else			
				if (D720_TIMELAPSE_MODE == s) { // D720
					addI3Setting(createI3(widget,
							D720_TIMELAPSE_MODE, value, count, ppChoice,
							i3TimelapseTypeTitle, i3TimelapseTypeStr, i3TimelapseType, ProtocolTask.ID_I3_TIMELAPSE));
				}else
				if (D721_TIMELAPSE_FPS == s) { // D721				
					i3setup2(widget, s, pValue, ppChoice);
				}else
				if (D722_TIMELAPSE_APP_OFF == s) { // D722	
					addI3Setting(createI3(widget,
							D722_TIMELAPSE_APP_OFF, value, count, ppChoice,
							i3TimelapseOffStr, i3TimelapseOff, ProtocolTask.ID_I3_TIMELAPSE));
				}else
				if (D730_ROTATE == s) { // D730
					addI3Setting(createI3(widget,
							D730_ROTATE, value, count, ppChoice,
							i3RotateTitle, i3RotateStr, i3Rotate, ProtocolTask.ID_I3_SETTING));
				}else
				if (D731_LCD == s) { // D731
					addI3Setting(createI3(widget,
							D731_LCD, value, count, ppChoice,
							i3ScreenTitle, i3ScreenStr, i3Screen, ProtocolTask.ID_I3_SETTING));
				}else     
				if (D732_SPEED_ARLERT == s) { // D732
					i3setup2(widget, s, pValue, ppChoice);
				}else
				if (D733_COLLISION == s) { // D733
					addI3Setting(createI3(widget,
							D733_COLLISION, value, count, ppChoice,
							i3ImpactTitle, i3ImpactStr, i3Impact, ProtocolTask.ID_I3_SETTING));
				}else{ // Customized adhering to: PTP Property 0xd75x
					// A custom menu is stored under its own label, titled from i3CustomMenu at the
					// same index and marked custom. The setting built just before it with index
					// 0's title is discarded.
					for(int i=0;i<I3_MENUS.length;i++){
						if(I3_MENUS[i]==s){
							createI3(widget,
									s, value, count, ppChoice,
									i3CustomMenu[0], i3CustomMenuStr, i3CustomMenuVal, ProtocolTask.ID_I3_SETTING);
							
							I3Setting set=createI3(widget,
									s, value, count, ppChoice,
									i3CustomMenu[i], i3CustomMenuStr, i3CustomMenuVal, ProtocolTask.ID_I3_SETTING);
							set.setCustom();
					        addI3Setting(set);
						}
					}
				}
	        }else
	        if (type == CameraWidgetType.GP_WIDGET_RADIO.swigValue()) {
				i3setup2(widget, label, pValue, ppChoice);
			}
	        
	        return false;
		}

        /**
         * Handles numeric radio settings. The label chooses the unit, the title and the task id,
         * and any other label returns without adding a setting. Each choice becomes a value,
         * labeled "off" for "0" and "value unit" otherwise, for example "3 "+unitMin.
         */
        private void i3setup2(SWIGTYPE_p__CameraWidget widget, String label,
				SWIGTYPE_p_void pValue, SWIGTYPE_p_p_char ppChoice) {
			int count = gphoto2.gp_widget_count_choices(widget);

            gphoto2.gp_widget_get_value(widget, pValue);
            String value = gphoto2.dereference_p__voidtoString(pValue);
            Log.e(getClass().getSimpleName(), "createConfigMenu:GP_WIDGET_RADIO label = "
					+ label+", value="+value);

            String unit;
            String title;
            int id;

			if(D721_TIMELAPSE_FPS == label){
				unit=unitFps;
				title=i3TimelapseFpsTitle;
				id=ProtocolTask.ID_I3_TIMELAPSE;
			}else if(D701_VID_LENGTH == label){
				unit=unitMin;
				title=i3VideoLengthTitle;
				id=ProtocolTask.ID_I3_VIDEO;
			}else if(D732_SPEED_ARLERT == label){
				unit=unitKmhr;
				title=i3SpeedTitle;
				id=ProtocolTask.ID_I3_SETTING;
			}else{
				return;
			}

			String[] modes=new String[count];
			String[] modesStr=new String[count];
			
	        for (int i = 0; i < count; i++) {
	            gphoto2.gp_widget_get_choice(widget, i, ppChoice);
	            String choice = gphoto2.dereference_p_p__char(ppChoice);
	
				modes[i] = choice;
				
				if(choice.equals("0")){
					modesStr[i] = strOff;
				}else{
					modesStr[i] = choice+" "+unit;
				}
	        }
	        addI3Setting(createI3(widget, label, value, count, ppChoice,
	                title, modesStr, modes, id, unit));
		}

        /**
         * Calls the titled form with a null title.
         */
        private I3Setting createI3(SWIGTYPE_p__CameraWidget widget, String propertyName, String val, int count, SWIGTYPE_p_p_char ppChoice,
        		String[] menu, String[] menuVal, int id){
        	return createI3(widget,
        			propertyName, val, count, ppChoice,
					null, menu, menuVal, id);
        }

        /**
         * Builds the setting from the labels and values, binds it to the widget's choices and
         * stores the current value, which must be a decimal integer or Integer.parseInt throws.
         */
        private I3Setting createI3(SWIGTYPE_p__CameraWidget widget, String propertyName, String val, int count, SWIGTYPE_p_p_char ppChoice,
        		String title, String[] menu, String[] menuVal, int id){
    		I3Setting setting=null;
    		
    		// Special case for time lapse mode: its options depend on the capture interval
    		if(propertyName.equals(D720_TIMELAPSE_MODE)){
    			setting=new I3SettingExtended(PtpProtocol.this,
    	    			id,
    	    			title, propertyName,
    	            		menu,
    	            		menuVal);
    			final I3Setting setting2 = setting;
				((I3SettingExtended)setting).setConditioner(new I3SettingExtended.Conditioner() {
    				
					@Override
					public void check() {
						((I3SettingExtended)setting2).setAlternative(getCaptureTimelapseInterval()<I3.MIN_TIMELAPSE_INTERVAL_MODE);
					}
				});
				// The alternative holds only the first value and name, enabled, so a short
				// interval restricts the choice to that one entry.
				boolean[] enabled={true};
				int[] val2={setting.getValues()[0]};
				String[] name={setting.getNames()[0]};
				((I3SettingExtended)setting).initAlternative(enabled, val2, name);
    		}else{    			
    			setting=new I3Setting(PtpProtocol.this,
    	    			id,
    	    			title, propertyName,
    	            		menu,
    	            		menuVal);
    		}

			setting.init(widget, ppChoice, val, count);
			setting.setVaule(Integer.parseInt(val));
			return setting;
        }
        
        
        /**
         * The form used by i3setup2. It calls init2 instead of binding to the widget's choices, so
         * menu and menuVal are taken exactly as built there.
         */
        private I3Setting createI3(SWIGTYPE_p__CameraWidget widget, String propertyName, String val, int count, SWIGTYPE_p_p_char ppChoice,
        		String title, String[] menu, String[] menuVal, int id, String unit){
			I3Setting setting=new I3Setting(PtpProtocol.this,
					id,
        			title, propertyName,
        			menu,
        			menuVal);
			
			boolean[] displayA=new boolean[menu.length];
			for(int i=0;i<displayA.length;i++){
				displayA[i]=true;
			}
			setting.init2();
			setting.setVaule(Integer.parseInt(val));
			return setting;
        }

	}

	/**
	 * Reads the D700 setting: value 1 gives true here, 3 gives true in isSupportVideoAndCaptureI3,
	 * and a missing setting gives false in both.
	 */
	public boolean isSupportVideoI3(){
		return support(I3.D700_GLOBAL_MODE)?getSetting(I3.D700_GLOBAL_MODE).val()==1:false;
	}

	public boolean isSupportVideoAndCaptureI3(){
		return support(I3.D700_GLOBAL_MODE)?getSetting(I3.D700_GLOBAL_MODE).val()==3:false;
	}

	/**
	 * True when the D700 setting is missing or its value is 7.
	 */
	public boolean isSupportAllI3(){
		return !support(I3.D700_GLOBAL_MODE) || getSetting(I3.D700_GLOBAL_MODE).val()==7;
	}

	
	/**
	 * True once the config walk has stored a setting for that label.
	 */
	public boolean support(String propertyName){
		return i3Settings.containsKey(propertyName);
	}
	
	public I3Setting getSetting(String propertyName){
		return i3Settings.get(propertyName);	
	}
	
	private void addI3Setting(I3Setting s){
		i3Settings.put(s.propertyName, s);
	}

	/**
	 * Logs every stored setting's label, in HashMap order, which has no fixed sequence.
	 */
	public void listSetting(){
		Iterator<String> i = i3Settings.keySet().iterator();
		while(i.hasNext()){
			String s=i.next();
			Log.i("PtpProtocol", "listSetting: "+s);
		}		
	}
}
