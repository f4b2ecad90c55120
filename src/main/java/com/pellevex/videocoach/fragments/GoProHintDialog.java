package com.pellevex.videocoach.fragments;

import android.app.Dialog;
import android.os.Bundle;

import com.pellevex.videocoach.R;
import com.pellevex.videocoach.dialogs.BaseDialogFragment;

/**
 * Tells how to connect the GoPro before it is used as the camera source.
 */
public class GoProHintDialog extends BaseDialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return createHint(R.string.gopro_hint, R.string.key_dont_show_again_gopro_hint);
	}
}
