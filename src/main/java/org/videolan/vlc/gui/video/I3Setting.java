/*
 * Models one camera setting as parallel arrays of display names and integer values, with a
 * per-entry enabled flag and the current value held in an AtomicInteger. init marks the entries
 * that the camera widget lists as choices, and init2 enables every entry. setValue and showDialog
 * map a position among the enabled entries back to its value and submit it through PtpProtocol,
 * opening a progress dialog that the shared listener closes on success or failure. valPos and
 * valStr match curValue against the value array to report the current choice.
 */
package org.videolan.vlc.gui.video;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.alrono.ptp.OnResultListener;
import com.alrono.ptp.ProtocolTask;
import com.alrono.ptp.PtpProtocol;
import com.alrono.ptpviewer.PtpViewerApplication;
import com.jalnedor.ExtendedActivity;

import java.util.concurrent.atomic.AtomicInteger;

import swig.org.gphoto2.SWIGTYPE_p__CameraWidget;
import swig.org.gphoto2.SWIGTYPE_p_p_char;
import swig.org.gphoto2.gphoto2;

public class I3Setting {
	/**
	 * The listener closes the progress dialog opened before each request, then passes the outcome
	 * on to the activity, so every request path must open that dialog first.
	 */
	public static OnResultListener<Object> getListener(final ExtendedActivity act) {
		return new OnResultListener<Object>(){
			@Override
			public void onSucceeded(int type, int commandCode, Object result) {
				act.dismissDialog(ExtendedActivity.DIALOG_PROGRESS);
				act.onSucceeded(type, commandCode, result);
			}
			@Override
			public void onFailed(int type, int commandCode, String failure) {
				act.dismissDialog(ExtendedActivity.DIALOG_PROGRESS);
				act.onFailed(type, commandCode, failure);
			}
		};
	}

	final PtpProtocol ptp;
	final int id;
	final String title;
	final public String propertyName;
	final String[] names;
	final int[] values;
	final boolean[] enabled;
	/**
	 * The protocol calls receive this together with the new value, and setVaule sets it directly;
	 * val, valPos, toggle and the dialogs read it.
	 */
	final AtomicInteger curValue = new AtomicInteger();
	public I3Setting(PtpProtocol ptp, int id, String title, String propertyName, String[] names, String[] values) {
		this.ptp = ptp;
		this.id = id;
		this.title = title;
		this.propertyName = propertyName;
		this.names = names;
		// Values are parsed as decimal integers, and a non-numeric string throws
		// NumberFormatException; names is indexed with the same positions, so both arrays need the
		// same length.
		this.values = new int[values.length];
		for (int i = 0; i < values.length; i++)
			this.values[i] = Integer.parseInt(values[i]);
		// Every entry starts disabled, so nothing can be selected until init or init2 runs.
		this.enabled = new boolean[values.length];
	}
	public boolean[] getEnabled() {
		return enabled;
	}
	public int[] getValues() {
		return values;
	}
	public String[] getNames() {
		return names;
	}
	private boolean isCustom;
	public void setCustom() {
		isCustom = true;
	}
	public boolean isCustom() {
		return isCustom;
	}
	public ProtocolTask<Object> setValue(ExtendedActivity act, final int position) {
		return setValue(act, position, enabled, values);
	}
	/**
	 * Example: with enabled {false,true,true} and position 1, pos drops to 0 at i=1 without
	 * matching and matches at i=2, so values[2] is sent; a position past the last enabled entry
	 * leaves val at -1 and throws.
	 */
	ProtocolTask<Object> setValue(final ExtendedActivity act, int position, boolean[] enabled, int[] values) {
		int val = -1;
		// position counts only the enabled entries
		int pos = position;
		for (int i = 0; i < enabled.length; i++)
			if (enabled[i] && pos-- == 0) {
				val = values[i];
				break;
			}
		if (val == -1)
			throw new IllegalStateException();
		act.showProgressDialog(com.alrono.ptpviewer.R.string.dialog_configuring);
		final int valf = val;
		Log.i("PtpProtocol", "setValue: propertyName=" + propertyName + ", pos=" + position + ", val=" + val);
		ProtocolTask<Object> ptask = new ProtocolTask<Object>(act, act, id, false) {
			@Override
			public void onRun() {
				// A negative result is reported as a failure whose text is the code; anything else
				// succeeds with a ConfigResult holding the property name and the value sent.
				int result = ptp.setConfigValuePrivate(propertyName, String.valueOf(valf), false, curValue, Integer.MIN_VALUE);
				Log.i("PtpProtocol", "setValue: result=" + result);
				if (result < 0)
					onFailed(String.valueOf(result));
				else
					onSucceed(new PtpProtocol.ConfigResult(propertyName, String.valueOf(valf), 999));
			}
		};
		ptask.setOnResultListener(getListener(act));
		PtpViewerApplication.getInstance().submitTask(ptask);
		return ptask;
	}
	public String getTtile() {
		return title;
	}
	public String valStr() {
		return valStr(names);
	}
	String valStr(String[] names) {
		// Settings with a confirm dialog report no value text.
		return hasConfirmDialog() ? null : names[valPos()];
	}
	public int val() {
		return curValue.get();
	}
	public int valPos() {
		return valPos(values);
	}
	int valPos(int[] values) {
		for (int i = 0; i < values.length; i++)
			if (values[i] == curValue.get())
				return i;
		// When curValue matches no entry, position 0 is returned, so valStr shows the first name.
		return 0;
	}
	public void toggle(ExtendedActivity act) {
		// Positions count enabled entries, so with the first two entries enabled this alternates
		// between them.
		setValue(act, curValue.get() == values[0] ? 1 : 0);
	}
	public void execute(ExtendedActivity act) {
		// This always requests the second enabled entry.
		setValue(act, 1);
	}
	@Override
	public String toString() {
		return "I3Setting: " + propertyName + ", val=" + val() + "(" + valStr() + ")";
	}
	public void showDialog(final VideoPlayerActivity act, boolean showSelection) {
		showDialog(act, showSelection, enabled, names, values);
	}
	void showDialog(final VideoPlayerActivity act, boolean showSelection, final boolean[] enabled, final String[] names, final int[] values) {
		if (hasConfirmDialog()) {
			// Confirm-dialog settings show activity dialog 5 instead of the choice list.
			act.showDialog(5);
			return;
		}

		// The first pass sizes the arrays, and the second fills them compactly with the enabled
		// entries only; checked stays -1 when the current value is not among them, so no row is
		// checked.
		int c = 0;
		for (int i = 0; i < enabled.length; i++)
			if (enabled[i])
				c++;
		CharSequence[] items = new CharSequence[c];
		final int[] vals = new int[c];
		int checked = -1;
		c = 0;
		for (int i = 0; i < enabled.length; i++)
			if (enabled[i]) {
				if (values[i] == curValue.get())
					checked = c;
				items[c] = names[i];
				vals[c] = values[i];
				c++;
			}
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setTitle(title);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int pos) {
				act.showProgressDialog(com.alrono.ptpviewer.R.string.dialog_configuring);
				// pos indexes the compact vals array, not the full values array.
				ptp.setConfigValue(act, act, propertyName, String.valueOf(vals[pos]), curValue).setOnResultListener(getListener(act));
				dialog.dismiss();
			}
		};
		// With showSelection, the row of the current value is shown checked.
		if (showSelection)
			builder.setSingleChoiceItems(items, checked, listener);
		else
			builder.setItems(items, listener);
		builder.setCancelable(true);
		builder.show().setCanceledOnTouchOutside(true);
	}
	public void setVaule(int val) {
		curValue.set(val);
	}
	public void init(SWIGTYPE_p__CameraWidget widget, SWIGTYPE_p_p_char ppChoice, String value, int count) {
		// Each choice string is parsed as an integer, so a non-numeric choice throws; flags are
		// only ever set here, never cleared, so repeated calls widen the enabled set.
		for (int i = 0; i < count; i++) {
			gphoto2.gp_widget_get_choice(widget, i, ppChoice);
			String choice = gphoto2.dereference_p_p__char(ppChoice);
			for (int j = 0; j < values.length; j++)
				if (Integer.parseInt(choice) == values[j])
					enabled[j] = true;
		}
	}
	public void init2() {
		for (int j = 0; j < enabled.length; j++)
			enabled[j] = true;
	}
	private boolean confirmDialog;
	public void setConfirmDialog() {
		confirmDialog = true;
	}
	public boolean hasConfirmDialog() {
		return confirmDialog;
	}
}
