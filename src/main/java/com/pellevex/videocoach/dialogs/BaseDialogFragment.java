package com.pellevex.videocoach.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.widget.CheckBox;

import com.pellevex.videocoach.R;
import com.pellevex.videocoach.util.PreferenceStore;

/**
 * Dialog whose button presses are reported to its activity, when the activity is a
 * ControlEventListener, as Dialog.BUTTON_POSITIVE or Dialog.BUTTON_NEGATIVE.
 */
public class BaseDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

	public interface ControlEventListener {
		void onDialogResult(DialogFragment source, int result);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Activity activity = getActivity();
		if (activity instanceof ControlEventListener)
			((ControlEventListener) activity).onDialogResult(this, which);
	}

	/**
	 * External camera hint: the message, a Wi-Fi settings (positive) and a close (negative)
	 * button, and a "don't show again" box whose state is stored under dontShowAgainKey when a
	 * button is pressed.
	 */
	protected Dialog createHint(int message, final int dontShowAgainKey) {
		final CheckBox dontShowAgain = new CheckBox(getActivity());
		dontShowAgain.setText(R.string.dont_show_again);
		DialogInterface.OnClickListener buttons = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new PreferenceStore(getActivity()).putBooleanRes(dontShowAgainKey, dontShowAgain.isChecked());
				BaseDialogFragment.this.onClick(dialog, which);
			}
		};
		return new AlertDialog.Builder(getActivity())
				.setMessage(message)
				.setView(dontShowAgain)
				.setPositiveButton(R.string.wifi_settings, buttons)
				.setNegativeButton(R.string.close, buttons)
				.create();
	}
}
