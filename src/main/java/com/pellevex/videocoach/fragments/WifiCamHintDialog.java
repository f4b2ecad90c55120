package com.pellevex.videocoach.fragments;

import android.app.Dialog;
import android.os.Bundle;

import com.pellevex.videocoach.R;
import com.pellevex.videocoach.dialogs.BaseDialogFragment;

/**
 * Tells how to connect the Wi-Fi camera before it is used as the camera source.
 */
public class WifiCamHintDialog extends BaseDialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return createHint(R.string.wificam_hint, R.string.key_dont_show_again_wificam_hint);
	}
}
