/*
 * Maps the shared code to this build's concrete activity and receiver classes, resource IDs and
 * customer variant. Callers ask VersionManager instead of naming those classes directly. Every
 * method is static and returns a fixed value, and getCustomizeId feeds the isCustomize checks in
 * GlobalConfig.
 */
package com.alrono.config;

import android.content.res.Resources;

import com.alrono.hellatron.AlarmReceiver;
import com.alrono.hellatron.BootReceiver;
import com.alrono.hellatron.GalleryActivity;
import com.alrono.hellatron.ImageViewActivity;
import com.alrono.hellatron.R;
import com.alrono.hellatron.StarterActivity;

public class VersionManager {
	public static Class getStarter() {
		return StarterActivity.class;
	}

	public static Class getGallery() {
		return GalleryActivity.class;
	}

	public static Class getFullImage() {
		return ImageViewActivity.class;
	}

	public static Class getAlarm() {
		return AlarmReceiver.class;
	}

	public static Class getBoot() {
		return BootReceiver.class;
	}

	public static int getAppNameId() {
		return R.string.app_name;
	}

	public static int getLogoLayoutId() {
		return R.layout.act_logo;
	}
	public static int getAboutStringId() {
        return R.string.setting_about_msg;
}

	/**
	 * Builds a new array of 16 fixed labels on each call, so one caller changing its array does
	 * not affect others.
	 */
	public static String[] getI3CustomProperties(Resources res) {
		return new String[] {
				"Prop 1",
				"Prop 2",
				"Prop 3",
				"Prop 4",
				"Prop 5",
				"Prop 6",
				"Prop 7",
				"Prop 8",
				"Prop 9",
				"Prop 10",
				"Prop 11",
				"Prop 12",
				"Prop 13",
				"Prop 14",
				"Prop 15",
				"Prop 16" };
	}

	/**
	 * Returns the single CUSTOMIZE_HELLATRON bit (2), so only isCustomizeHellatron is true.
	 * Returning an OR of several flags would make several isCustomize checks true at once.
	 */
	public static int getCustomizeId() {
		return GlobalConfig.CUSTOMIZE_HELLATRON;
	}
}
