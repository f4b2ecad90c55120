/*
 * A settings screen that hosts SettingsFragment in its content area and shows a hint dialog when
 * an external camera is chosen. The GoPro value gets the GoPro hint; any other value gets the
 * Wi-Fi camera hint, unless the matching "don't show again" preference is set. Both dialogs report
 * back through onDialogResult, where a positive answer opens the system Wi-Fi settings.
 */
package com.pellevex.videocoach.activities;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.pellevex.videocoach.R;
import com.pellevex.videocoach.dialogs.BaseDialogFragment;
import com.pellevex.videocoach.fragments.GoProHintDialog;
import com.pellevex.videocoach.fragments.SettingsFragment;
import com.pellevex.videocoach.fragments.WifiCamHintDialog;
import com.pellevex.videocoach.util.Logger;
import com.pellevex.videocoach.util.PreferenceStore;

public class SettingsActivity extends AnalyticsActivity implements BaseDialogFragment.ControlEventListener{

	/**
	 * Fragment tags that let onDialogResult tell the two hint dialogs apart from any other dialog
	 * that reports to this activity.
	 */
	private static String goProHintTag = "gopro_hint_dialog_frag_id";
	private static String wifiCamHintTag = "wificam_hint_dialog_frag_id";
	
	@Override
	public void onDialogResult(DialogFragment source, int result) {
		// Dialog closed
		if(	source.getTag() != null && 
			(	source.getTag().equals(goProHintTag) ||
				source.getTag().equals(wifiCamHintTag)	)
				
				){
			// Only a positive answer acts; a negative answer or any other result code just lets
			// the dialog close.
			switch(result){
			case Dialog.BUTTON_POSITIVE:
				// Open Wi-Fi settings
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
				break;
			case Dialog.BUTTON_NEGATIVE:
				break;
			}
		}	
	}
	
	/**
	 * newValue must be non-null, since equals is called on it, and preferences must already be set
	 * by onCreate. Any value other than the GoPro one, not only a Wi-Fi camera value, leads to the
	 * Wi-Fi camera hint.
	 */
	public void showExternalCameraHint(String newValue){
		if(newValue.equals(getString(R.string.val_ext_camera_gopro))){
			// show GoPro hint
			if(!preferences.getBooleanRes(
					R.string.key_dont_show_again_gopro_hint, false
				)){
				DialogFragment df = new GoProHintDialog();
				df.show(getFragmentManager(), goProHintTag);
			}
		}else{
			// show WiFi Cam hint
			if(!preferences.getBooleanRes(
					R.string.key_dont_show_again_wificam_hint, false
				)){
				DialogFragment df = new WifiCamHintDialog();
				df.show(getFragmentManager(), wifiCamHintTag);
			}
		}
	}
	
	private PreferenceStore preferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug("SettingsActivity", "onCreate()");
		// Created before the fragment is attached, so the preference store exists when the
		// fragment calls showExternalCameraHint.
		preferences = new PreferenceStore(this);
		setContentView(R.layout.activity_settings);
		// replace, not add, so a recreated activity keeps one settings fragment in the container.
		getFragmentManager().beginTransaction().replace(
				R.id.activity_settings_content, 
				new SettingsFragment()
			).commit();
	}
}
