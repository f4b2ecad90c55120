/*
 * An upgrade screen that sells one licensed item, named with its price in the launching intent,
 * either by in-app purchase or by an unlock code. onCreate maps the item key to a billing SKU and
 * a license level and sets up both paths. The purchase path sends a random developer payload and
 * checks it again in purchaseFinishedListener. The code path sends the code with the license level
 * through UnlockCodeRequest. On success, each path writes signed boolean flags, one for the item
 * and more for bundles, then swaps the layout to its success state. The result stays
 * RESULT_CANCELED unless the user leaves through goLicensedClicked.
 */
package com.pellevex.videocoach.activities;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pellevex.billing.IabHelper;
import com.pellevex.billing.IabResult;
import com.pellevex.billing.Purchase;
import com.pellevex.license.SignedStorage;
import com.pellevex.license.UnlockCode;
import com.pellevex.license.UnlockCodeRequest;
import com.pellevex.videocoach.R;
import com.pellevex.videocoach.VideoCoachApp;
import com.pellevex.videocoach.dialogs.BaseDialogFragment;
import com.pellevex.videocoach.fragments.ErrorDialog;
import com.pellevex.videocoach.util.AnalyticsTracker;
import com.pellevex.videocoach.util.Logger;
import com.google.android.gms.analytics.HitBuilders;

import java.security.SecureRandom;

public class UpgradeActivity	extends AnalyticsActivity 
								implements BaseDialogFragment.ControlEventListener {
	
	/**
	 * Checks run in this order: billing failure, missing purchase, payload mismatch, then SKU
	 * match; a purchase whose SKU differs from sku falls through every branch and does nothing.
	 */
	IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener(){
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
				AnalyticsTracker.trackEvent(UpgradeActivity.this, "IAB failed 1 :"+result.getResponse(), sku);
				ErrorDialog ed = new ErrorDialog();
				// Response code 3 gets the billing-unavailable message; every other failure code
				// gets the generic purchase error.
				if(result.getResponse() == 3){
					ed.setMessage(getString(R.string.iab_billing_unavailable));
				}else{
					ed.setMessage(getString(R.string.iab_purchase_error));
				}
				ed.show(getFragmentManager(), iabErrorDialogTag);
		    }else
		    if(purchase == null){
		    	AnalyticsTracker.trackEvent(UpgradeActivity.this, "IAB failed 2", sku);
		    	ErrorDialog ed = new ErrorDialog();
				ed.setMessage(getString(R.string.iab_purchase_error));
				ed.show(getFragmentManager(), iabErrorDialogTag);
		    }else
		    if(!purchase.getDeveloperPayload().equals(developerPayload)){
		    	AnalyticsTracker.trackEvent(UpgradeActivity.this, "IAB failed 3", sku);
		    	ErrorDialog ed = new ErrorDialog();
				ed.setMessage(getString(R.string.iab_authentication_error));
				ed.show(getFragmentManager(), iabErrorDialogTag);
			}else
			if(purchase.getSku().equals(sku)){
		    	// The bought item is always flagged. Buying the pro version also sets the
		    	// full-options key, and buying full options also sets pro and all four single
		    	// options.
		    	SignedStorage.putSignedBoolean(upgradeItem, true);
		    	if(upgradeItem.equals(getString(R.string.key_pro_version))){
		    		SignedStorage.putSignedBoolean(getString(R.string.key_license_full_options), true);
		    	}else
		    	if(upgradeItem.equals(getString(R.string.key_license_full_options))){
		    		SignedStorage.putSignedBoolean(getString(R.string.key_pro_version), true);
		    		SignedStorage.putSignedBoolean(getString(R.string.key_option_zoom), true);
		    		SignedStorage.putSignedBoolean(getString(R.string.key_option_drawing_tools), true);
		    		SignedStorage.putSignedBoolean(getString(R.string.key_option_ext_cam_gopro), true);
		    		SignedStorage.putSignedBoolean(getString(R.string.key_option_wificam), true);
		    	}
		    	((EditText) findViewById(R.id.upgrade_activity_enter_unlock_code)).setHint(R.string.pro_upgrade_success);
		    	showUpgradeSuccess();
		    	
		    	AnalyticsTracker.trackEvent(UpgradeActivity.this, "IAB ok", sku);
		    }
		}
	};
	
	/**
	 * Shows the thank-you and go-licensed containers and hides both the buy and the unlock-code
	 * entry, so neither path can be started again.
	 */
	private void showUpgradeSuccess(){
		findViewById(R.id.thanks_for_upgrading_container).setVisibility(View.VISIBLE);
		findViewById(R.id.go_licensed_container).setVisibility(View.VISIBLE);
		findViewById(R.id.upgrade_activity_buy_pro_container).setVisibility(View.GONE);
		findViewById(R.id.upgrade_activity_enter_unlock_code_container).setVisibility(View.GONE);
	}
	
	/**
	 * One tag is shared by every error dialog on this screen; onDialogResult ignores their
	 * results.
	 */
	private static String iabErrorDialogTag = "iab_error_dialog_frag_id";
	
	private final String logTag = "UpgradeActivity";
	/**
	 * Passed to launchPurchaseFlow and checked in onActivityResult, so the billing result is
	 * routed back to iabHelper.
	 */
	private final int purchaseRequestCode = 10001;
	private UnlockCodeRequest unlockCodeRequest;
	/**
	 * Set in onCreate: "1" for a single option, "2" for the pro version and "3" for full options;
	 * it is sent with each unlock code.
	 */
	private String licenseLevel;
	private String upgradeItem;
	private String price;
	private String sku;
	/**
	 * A fresh random value for each purchase attempt, compared in purchaseFinishedListener with
	 * the payload the purchase returns.
	 */
	private String developerPayload;
	
	@Override
	public void onDialogResult(DialogFragment source, int result) {
		// Nothing to do here, the dialog just displays errors 	
	}        
	
	/**
	 * The only place RESULT_OK is set; the button sits in go_licensed_container, which becomes
	 * visible only after a successful upgrade.
	 */
	public void goLicensedClicked(View view){
		setResult(Activity.RESULT_OK);
		finish();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent data) {
		// Purchase results go to iabHelper first; super runs only when the helper does not handle
		// them.
		if(requestCode == purchaseRequestCode && !iabHelper.handleActivityResult(requestCode, responseCode, data)){
			super.onActivityResult(requestCode, responseCode, data);
		}
    }
	
	private IabHelper iabHelper;
	private boolean iabReady;
	private boolean codeValidating;
	
	/**
	 * Does nothing until IAB setup has succeeded (iabReady) and while a helper exists, so a tap
	 * during setup or after a failed setup is ignored.
	 */
	public void onBuyPro(View view){
		if(iabReady){
			if(iabHelper != null){
				// 32 SecureRandom bytes encode to 44 Base64 characters and serve as this attempt's
				// payload.
				byte[] b = new byte[32];  
				SecureRandom sr = new SecureRandom();
				sr.nextBytes(b);
			    developerPayload = Base64.encodeToString(b, Base64.DEFAULT&Base64.NO_WRAP);
				try{
					iabHelper.launchPurchaseFlow(UpgradeActivity.this, sku, purchaseRequestCode, purchaseFinishedListener, developerPayload);
				}catch(Exception e){
					ErrorDialog ed1 = new ErrorDialog();
					ed1.setMessage(getString(R.string.iab_purchase_error));
					ed1.show(getFragmentManager(), iabErrorDialogTag);
					AnalyticsTracker.trackScreen(UpgradeActivity.this, "IAB failed : onBuyPro exception");
				}
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upgrade_activity);
		
		upgradeItem = getIntent().getStringExtra(getString(R.string.key_upgrade_item));
		
        // Without an item key the activity finishes at once as cancelled, and none of the setup
        // below runs.
        if(upgradeItem == null){
        	setResult(Activity.RESULT_CANCELED);
        	finish();
        }else{
        	// Each known item key selects its own SKU string and a license level; an unknown key
        	// cancels and returns before anything is set up.
        	if(upgradeItem.equals(getString(R.string.key_pro_version))){
        		sku = getString(R.string.sku_pro_version);
        		licenseLevel = "2";
        	}else
        	if(upgradeItem.equals(getString(R.string.key_option_zoom))){
        		sku = getString(R.string.sku_option_zoom);
        		licenseLevel = "1";
        	}else
        	if(upgradeItem.equals(getString(R.string.key_option_drawing_tools))){
        		sku = getString(R.string.sku_option_drawing_tools);
        		licenseLevel = "1";
        	}else
        	if(upgradeItem.equals(getString(R.string.key_option_ext_cam_gopro))){
        		sku = getString(R.string.sku_option_ext_cam_gopro);
        		licenseLevel = "1";
        	}else
        	if(upgradeItem.equals(getString(R.string.key_option_wificam))){
        		sku = getString(R.string.sku_option_wificam);
        		licenseLevel = "1";
        	}else
        	if(upgradeItem.equals(getString(R.string.key_license_full_options))){
            	sku = getString(R.string.sku_license_full_options);
                licenseLevel = "3";
            }else{
            	setResult(Activity.RESULT_CANCELED);
            	finish();
            	return;
            }
        	
        	price = getIntent().getStringExtra(getString(R.string.key_item_price));
        	
        	// The price is required because it is appended to the buy button's label.
        	if(price == null){
        		setResult(Activity.RESULT_CANCELED);
            	finish();
        		return;
        	}else{
        		// Sets the default result, so leaving by back, up or after a failure reports
        		// RESULT_CANCELED.
        		setResult(Activity.RESULT_CANCELED);
        	}
        	
	        // Must run before any UnlockCodeRequest is created in the editor listener below.
	        UnlockCode.setUp(this, "videocoach", "YOUR_UNLOCK_CODE_SECRET");
	        
	        ((Button)findViewById(R.id.upgrade_activity_buy_pro)).setText(getString(R.string.buy)+price);
	        
	        EditText enterUnlockCodeView = (EditText) 
	                findViewById(R.id.upgrade_activity_enter_unlock_code);
	        codeValidating = false;
	        enterUnlockCodeView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	            @Override
	            public boolean onEditorAction(final TextView view, int actionId,
	                    KeyEvent event) {
	                // Only the Done action submits. Returning false leaves the event unconsumed,
	                // so the keyboard's default handling still runs.
	                if (actionId == EditorInfo.IME_ACTION_DONE) {
	                    final String code = view.getText().toString().trim();
	                    // The field is cleared and disabled, and its hint shows the validating
	                    // state until onResponse sets a new hint.
	                    view.setText("");
	                    view.setEnabled(false);
	                    view.setHint(R.string.validating_unlock_code);
	                    unlockCodeRequest = new UnlockCodeRequest(
	                            code, licenseLevel) {
	                                @Override
	                                public void onResponse(int result) {
	                                	// Result 0 is success and leaves the field disabled.
	                                	// Results 1 to 4 map to invalid, expired, exhausted and
	                                	// item mismatch, -1 and -2 to a network error, and
	                                	// anything else to an unknown error; each failure
	                                	// re-enables the field for another try.
	                                	codeValidating = false;
	                                    if (result == 0) {
	                                        view.setHint(R.string.pro_upgrade_success);
	                                        // Unlike the purchase path, only full options adds
	                                        // more flags here, the pro version and the four single
	                                        // options; an unlocked pro version sets only its own
	                                        // key.
	                                        SignedStorage.putSignedBoolean(upgradeItem, true);
	                        		    	if(upgradeItem.equals(getString(R.string.key_license_full_options))){
	                        		    		SignedStorage.putSignedBoolean(getString(R.string.key_pro_version), true);
	                        		    		SignedStorage.putSignedBoolean(getString(R.string.key_option_zoom), true);
	                        		    		SignedStorage.putSignedBoolean(getString(R.string.key_option_drawing_tools), true);
	                        		    		SignedStorage.putSignedBoolean(getString(R.string.key_option_ext_cam_gopro), true);
	                        		    		SignedStorage.putSignedBoolean(getString(R.string.key_option_wificam), true);
	                        		    	}
	                        		    	showUpgradeSuccess();
	                        		    	VideoCoachApp app = (VideoCoachApp) getApplication();
	                    	        		// Reports the unlock as an analytics event whose
	                    	        		// category is the upgraded item key.
	                    	        		app.getTracker().send(new HitBuilders.EventBuilder()
	                    	                .setAction("Upgrade")
	                    	                .setCategory(upgradeItem)
	                    	                .setAction(code)
	                    	                .build());
	                                    } else {
	                                        view.setEnabled(true);
	                                    	if (result == 1) {
	                                            view.setHint(R.string.invalid_unlock_code);
	                                        } else if (result == 2) {
	                                            view.setHint(R.string.expired_unlock_code);
	                                        } else if (result == 3) {
	                                            view.setHint(R.string.exhausted_unlock_code);
	                                        } else if (result == 4) {
	                                            view.setHint(R.string.item_mismatch_unlock_code);
	                                        } else 
	                                        if (result == -1 ||
	                                                result == -2) {
	                                            view.setHint(R.string.network_error);
	                                        } else {
	                                            view.setHint(R.string.unknown_error);
	                                        }
	                                    }
	                                }
	                    };
	                    unlockCodeRequest.send();
	                    // Set after send() and cleared in onResponse, so onSaveInstanceState can
	                    // tell whether a check is in progress.
	                    codeValidating = true;
	                }
	                return false;
	            }
	        });
	        
	        // Stays false unless setup succeeds, which keeps onBuyPro inert after a setup failure.
	        iabReady = false;
	        iabHelper = new IabHelper(this, 
					"YOUR_BASE64_PUBLIC_KEY");	    	
			iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
		   		   @Override
		   		   public void onIabSetupFinished(IabResult result){
		   			   if(!result.isSuccess()){
			   			 ErrorDialog ed = new ErrorDialog();
			   			 ed.setMessage(getString(R.string.iab_setup_error));
			   			 ed.show(getFragmentManager(), iabErrorDialogTag);
			   			 Logger.error(logTag, "IAB setup failed: " + result.toString());
			   			 AnalyticsTracker.trackEvent(UpgradeActivity.this, "IAB setup failed", result.toString());
			   		   }else{
			   			   iabReady = true;
			   		   }
		   		   }
	       	});
        }
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean eventProcessed;
        // The action-bar home button just finishes, so the result stays RESULT_CANCELED unless
        // goLicensedClicked set it before.
        if (item.getItemId() == android.R.id.home) {
        	eventProcessed = true;
            finish();
        }else{
        	eventProcessed = super.onOptionsItemSelected(item);
        }
        return eventProcessed;
    }
	
	@Override
    public void onPause() {
        super.onPause();
        // Cleanup runs only when the activity is finishing; a pause that does not finish keeps the
        // pending code request and the billing helper.
        if (this.isFinishing()) {        
            if (unlockCodeRequest != null){
                unlockCodeRequest.stop();
            }
            
            if(iabHelper != null) iabHelper.dispose();
            iabHelper = null;
            iabReady = false;
        }
    }
	
	/**
	 * Bundle keys for the unlock field's hint and enabled state, written in onSaveInstanceState
	 * and read in onRestoreInstanceState.
	 */
	private final String hintStateKey = "pchint";
	private final String enabledStateKey = "pcstate";
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		((TextView) this.findViewById(R.id.upgrade_activity_enter_unlock_code)).setHint(
				savedInstanceState.getString(hintStateKey));
		((TextView) this.findViewById(R.id.upgrade_activity_enter_unlock_code)).setEnabled(
				savedInstanceState.getBoolean(enabledStateKey, true));
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// If a code check was in progress, the saved state is reset to the entry prompt and
		// enabled, so the restored field is not stuck disabled with the validating hint; otherwise
		// its current hint and enabled state are kept.
		if(codeValidating){
			outState.putString(
					hintStateKey,
					getString(R.string.enter_unlock_code)
					);
			outState.putBoolean(enabledStateKey, true);
		}else{
			outState.putString(
					hintStateKey,
					((TextView) this.findViewById(R.id.upgrade_activity_enter_unlock_code)).getHint().toString()
					);
			outState.putBoolean(enabledStateKey, this.findViewById(R.id.upgrade_activity_enter_unlock_code).isEnabled());
		}
	}
}
