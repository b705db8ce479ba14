/*
 * Extends the setting with an alternative set of enabled flags, values and names. While
 * alternative is on, setValue, valStr, valPos and showDialog use those arrays instead of the base
 * ones, still sharing the same curValue. A Conditioner supplied from outside runs before each
 * dialog and on check.
 */
package org.videolan.vlc.gui.video;

import com.alrono.ptp.ProtocolTask;
import com.alrono.ptp.PtpProtocol;
import com.jalnedor.ExtendedActivity;

public class I3SettingExtended extends I3Setting {
	public static interface Conditioner {
		void check();
	}

	public I3SettingExtended(PtpProtocol ptp, int id, String title, String propertyName, String[] names, String[] values) {
		super(ptp, id, title, propertyName, names, values);
	}
	private boolean[] altEnabled;
	private int[] altValues;
	private String[] altNames;
	/**
	 * The three arrays are indexed together and must be set before alternative is turned on, or
	 * the overrides receive null arrays.
	 */
	public void initAlternative(boolean[] altEnabled, int[] altValues, String[] altNames) {
		this.altEnabled = altEnabled;
		this.altValues = altValues;
		this.altNames = altNames;
	}
	private boolean alternative;
	public void setAlternative(boolean b) {
		alternative = b;
	}
	private Conditioner conditioner;
	public void setConditioner(Conditioner conditioner) {
		this.conditioner = conditioner;
	}
	@Override
	public ProtocolTask<Object> setValue(ExtendedActivity act, int position) {
		return alternative ? setValue(act, position, altEnabled, altValues) : super.setValue(act, position);
	}
	@Override
	public String valStr() {
		return alternative ? valStr(altNames) : super.valStr();
	}
	@Override
	public int valPos() {
		return alternative ? valPos(altValues) : super.valPos();
	}
	@Override
	public void showDialog(final VideoPlayerActivity act, boolean showSelection) {
		// The conditioner must be set before showDialog or check is called; it runs before
		// alternative is read.
		conditioner.check();
		if (alternative)
			showDialog(act, showSelection, altEnabled, altNames, altValues);
		else
			super.showDialog(act, showSelection);
	}
	public void check() {
		conditioner.check();
	}
}
