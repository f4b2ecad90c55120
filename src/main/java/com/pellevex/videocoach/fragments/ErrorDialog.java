package com.pellevex.videocoach.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.pellevex.videocoach.R;
import com.pellevex.videocoach.dialogs.BaseDialogFragment;

/**
 * Shows an error message with an OK button. The message is kept in the arguments, so it
 * survives a rotation.
 */
public class ErrorDialog extends BaseDialogFragment {
	private static final String MESSAGE = "message";

	public void setMessage(String message) {
		Bundle args = new Bundle();
		args.putString(MESSAGE, message);
		setArguments(args);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.error)
				.setMessage(getArguments().getString(MESSAGE))
				.setPositiveButton(R.string.ok, this)
				.create();
	}
}
