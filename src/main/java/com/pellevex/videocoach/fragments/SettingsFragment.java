/*
 * Builds the settings screen from an XML resource, prices and unlocks paid options through in-app
 * billing, and keeps the camera, resolution, quality and estimated-delay entries consistent with
 * each other. onCreate loads the preferences, reads the license state, starts billing setup and
 * wires the change and click listeners. A successful setup starts an asynchronous inventory query,
 * and inventoryListener handles its result. onStart reapplies purchase state from signed storage
 * and rebuilds the camera and resolution lists before it reads the current resolution entry.
 * Camera, resolution and quality changes all lead to updateDelaySummary, and onDestroy disposes
 * billing and clears billingReady so late callbacks do nothing.
 */
package com.pellevex.videocoach.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.pellevex.billing.IabHelper;
import com.pellevex.billing.IabResult;
import com.pellevex.billing.Inventory;
import com.pellevex.billing.SkuDetails;
import com.pellevex.license.License;
import com.pellevex.license.SignedStorage;
import com.pellevex.videocoach.R;
import com.pellevex.videocoach.activities.SettingsActivity;
import com.pellevex.videocoach.codec.CircularBuffer;
import com.pellevex.videocoach.codec.CircularEncoder;
import com.pellevex.videocoach.codec.LiveStreamEncoder;
import com.pellevex.videocoach.util.CameraUtils;
import com.pellevex.videocoach.util.DeviceFlags;
import com.pellevex.videocoach.util.Logger;
import com.pellevex.videocoach.util.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the preferences screen.
 */
public class SettingsFragment extends PreferenceFragment {
    /**
     * Billing connection created in onCreate; set to null in onDestroy after dispose so it is
     * released only once.
     */
    private IabHelper billingHelper;
    /**
     * Plain preference storage used for the saved video folder, the fallback resolution and the
     * wificam video settings.
     */
    private PreferenceStore settingsStore;

    /**
     * True only between a successful billing setup and onDestroy; inventoryListener returns at
     * once while it is false.
     */
    private boolean billingReady;
    /**
     * Set when License.getLicenseStatus() returns 0; it makes the external cameras and zoom sync
     * available without a purchase.
     */
    private boolean freeLicense;
    /**
     * Expiry text taken from License in onCreate and shown in the options title when freeLicense
     * is set.
     */
    private String licenseExpiry;

    /**
     * Order matters here: the preferences must be inflated before any findPreference call, and the
     * license must be set up before its status and expiry are read.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load options
        addPreferencesFromResource(R.xml.settings);

        // Setup license
        License.setUp(getActivity(), "videocoach", "LICENSE_KEY_PLACEHOLDER", 20);
        // Read once per fragment creation, so a license change takes effect only the next time the
        // screen is created.
        int licenseStatus = License.getLicenseStatus();
        freeLicense = licenseStatus == 0;
        licenseExpiry = License.getLicenseExpiryDate();

        // Settings store
        settingsStore = new PreferenceStore(getActivity());

        // Setup billing
        billingReady = false;
        // Billing is asynchronous: startSetup returns immediately and the listener below runs
        // later, so nothing after this call may assume billing is ready.
        billingHelper = new IabHelper(getActivity(), "BILLING_PUBLIC_KEY_PLACEHOLDER");

        // On failure, the four option preferences get a price-failed title. The pro and
        // full-options entries are left as they are.
        billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // A failed setup leaves billingReady false and runs no inventory query, so no
                // prices or purchase click handlers are installed.
                if (!result.isSuccess()) {
                    // Failed to set up billing
                    findPreference(getString(R.string.key_option_zoom)).setTitle(
                            getString(R.string.option_zoom_price_failed));
                    findPreference(getString(R.string.key_option_drawing_tools)).setTitle(
                            getString(R.string.option_drawing_tools_price_failed));
                    findPreference(getString(R.string.key_option_ext_cam_gopro)).setTitle(
                            getString(R.string.option_ext_cam_gopro_price_failed));
                    findPreference(getString(R.string.key_option_wificam)).setTitle(
                            getString(R.string.option_wificam_price_failed));
                } else {
                    // Done setting up billing

                    billingReady = true;

                    // Only items not yet recorded as bought in signed storage are queried.
                    // inventoryListener later gets null SkuDetails for the others and skips them.
                    List<String> skuList = new ArrayList<String>();

                    // The pro and full-options items are queried together and only while pro is
                    // not owned. Once pro is bought, the full-options item is disabled in onStart
                    // instead.
                    if (!SignedStorage.getSignedBoolean(getString(R.string.key_pro_version), false)) {
                        skuList.add(getString(R.string.sku_pro_version));
                        skuList.add(getString(R.string.sku_license_full_options));
                    }

                    if (!SignedStorage.getSignedBoolean(getString(R.string.key_option_zoom), false))
                        skuList.add(getString(R.string.sku_option_zoom));
                    if (!SignedStorage.getSignedBoolean(getString(R.string.key_option_drawing_tools), false))
                        skuList.add(getString(R.string.sku_option_drawing_tools));
                    if (!SignedStorage.getSignedBoolean(getString(R.string.key_option_ext_cam_gopro), false))
                        skuList.add(getString(R.string.sku_option_ext_cam_gopro));
                    if (!SignedStorage.getSignedBoolean(getString(R.string.key_option_wificam), false))
                        skuList.add(getString(R.string.sku_option_wificam));

                    // Query inventory to show prices and detect purchases
                    billingHelper.queryInventoryAsync(true, skuList,
                            inventoryListener);
                }
            }
        });

        // Handle preferences which need the summary updated on value change
        int[] keys = new int[]{
                R.string.key_num_delayed_views,
                R.string.key_camera,
                R.string.key_resolution,
                R.string.key_quality
        };

        // Each listed ListPreference shows its current entry text as summary, and its change
        // listener updates that summary and the related entries.
        for (int key : keys) {
            // The cast assumes every key in the array belongs to a ListPreference in the XML
            // resource.
            final ListPreference preference = (ListPreference) findPreference(getString(key));
            preference.setSummary(preference.getEntry());

            // The listener runs before the new value is saved, so getValue still returns the old
            // value here. That is why newValue is passed into the helpers.
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference p, Object newValue) {
                    // Looks up the display text for the new value, for example the entry at the
                    // index of the value being selected.
                    p.setSummary(((ListPreference) p).getEntries()[((ListPreference) p).findIndexOfValue((String) newValue)]);

                    // A camera change first rebuilds the resolution choices and then picks a
                    // resolution. The value chosen by updateResolution must be among the new
                    // entries, or getEntry later returns null.
                    if (p.getKey().equals(getString(R.string.key_camera))) {
                        updateResolutionEntries((String) newValue);
                        // For GoPro this sets the first supported size. For a device camera it
                        // sets the preferred preview size. For wificam it disables resolution and
                        // returns early.
                        updateResolution((String) newValue);

                        // GoPro forces normal quality and locks flip, quality and resolution. The
                        // delay summary is computed with the forced quality read back from the
                        // preference.
                        if (((String) newValue).equals(getString(R.string.val_ext_camera_gopro))) {
                            // GoPro
                            findPreference(getString(R.string.key_cam_hflip)).setEnabled(false);

                            // The value and summary are set by hand because setValue on a
                            // preference does not call this change listener.
                            ListPreference quality = (ListPreference) findPreference(getString(R.string.key_quality));
                            quality.setEnabled(false);
                            // Set quality to normal for GoPro
                            quality.setValue(getString(R.string.val_quality_normal));
                            quality.setSummary(getString(R.string.quality_normal));

                            ListPreference resolution = (ListPreference) findPreference(getString(R.string.key_resolution));
                            // Read after updateResolution has stored the GoPro size, so the entry
                            // text matches the new resolution.
                            String resolutionString = (String) resolution.getEntry();
                            findPreference(getString(R.string.key_resolution)).setEnabled(false);

                            // This is the normal-quality value set a few lines above, so
                            // qualityIndex returns 0 for GoPro.
                            String quality_string = quality.getValue();
                            updateDelaySummary((String) newValue, resolutionString, quality_string);

                            ((SettingsActivity) getActivity()).showExternalCameraHint((String) newValue);

                            // Only the GoPro branch enables this debug preference. The other
                            // camera branches leave it as it was.
                            findPreference(getString(R.string.key_debug_gopro)).setEnabled(true);

                        } else if (((String) newValue).equals(getString(R.string.val_ext_camera_wificam))) {
                            // WIFICAM - limited selection.

                            findPreference(getString(R.string.key_cam_hflip)).setEnabled(false);

                            // Quality is disabled and labeled instead of changed, so the stored
                            // quality value stays untouched while wificam is selected.
                            ListPreference quality = (ListPreference) findPreference(getString(R.string.key_quality));
                            quality.setEnabled(false);
                            quality.setSummary(getString(R.string.setting_available_on_wificam));

                            // The resolution summary text for wificam has already been set by
                            // updateResolution above.
                            findPreference(getString(R.string.key_resolution)).setEnabled(false);

                            ((SettingsActivity) getActivity()).showExternalCameraHint((String) newValue);
                        } else {
                            // Reset the summary and enabled states for the device cameras.
                            findPreference(getString(R.string.key_quality)).setSummary(((ListPreference) findPreference(getString(R.string.key_quality))).getEntry());
                            // Device cameras re-enable quality, resolution and flip, which a
                            // previous GoPro or wificam selection may have disabled.
                            findPreference(getString(R.string.key_quality)).setEnabled(true);
                            findPreference(getString(R.string.key_resolution)).setEnabled(true);
                            findPreference(getString(R.string.key_cam_hflip)).setEnabled(true);
                        }
                    } else if (p.getKey().equals(getString(R.string.key_resolution))) {
                        // Quality and camera come from the saved preferences because only the
                        // resolution is changing. The new resolution is passed directly since it
                        // is not saved yet.
                        String quality = ((ListPreference) findPreference(getString(R.string.key_quality))).getValue();
                        String camera = ((ListPreference) findPreference(getString(R.string.key_camera))).getValue();
                        updateDelaySummary(camera, (String) newValue, quality);
                    } else if (p.getKey().equals(getString(R.string.key_quality))) {
                        // The resolution entry text is used rather than its value. This works
                        // because updateResolutionEntries sets entries and values to the same
                        // strings.
                        String resolutionString = (String) ((ListPreference) findPreference(getString(R.string.key_resolution))).getEntry();
                        String camera = ((ListPreference) findPreference(getString(R.string.key_camera))).getValue();
                        updateDelaySummary(camera, resolutionString, (String) newValue);
                    }

                    // Returning true lets the preference save the new value after the summaries
                    // are updated.
                    return true;
                }
            });
        }

        // Setup "Rate app" preference
        Preference p = findPreference(getString(R.string.key_rate_app));
        // The intent comes from the XML resource. If no installed activity can handle it, a web
        // page for the app is used instead.
        Intent playStoreIntent = p.getIntent();
        PackageManager pm = getActivity().getPackageManager();

        // MATCH_DEFAULT_ONLY limits the check to activities that accept the default category,
        // which is what a plain startActivity would reach.
        if (pm.resolveActivity(playStoreIntent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
            // No market app available
            p.setIntent(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.pellevex.videocoach")));
        }

        // Setup "Other apps" preference
        p = findPreference(getString(R.string.key_other_apps_link));
        // Same fallback as the rate preference: if no activity resolves the XML intent, a web
        // search page for the publisher is used.
        Intent appsLinkIntent = p.getIntent();
        pm = getActivity().getPackageManager();
        if (pm.resolveActivity(appsLinkIntent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
            // No market app available
            p.setIntent(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/search?q=pub:PelleVex")));
        }

        // Setup "E-mail us" preference
        findPreference(getString(R.string.key_email_feedback)).setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    // Builds a mailto intent whose subject includes the license ID, device name,
                    // SDK level and some fixed text, so replies can be matched to a device.
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                        intent.setType("text/plain");
                        intent.putExtra(
                                Intent.EXTRA_SUBJECT,
                                getResources().getString(
                                        R.string.feedback_app_message_subject) + " (id=" + License.getLicenseID() + ", " + Build.DEVICE + ", " + Build.VERSION.SDK_INT + ", 1.22)");
                        intent.setData(Uri.parse("mailto:"
                                + getResources().getString(
                                R.string.pellevex_email)));
                        // If no mail app is installed, a short toast is shown instead of letting
                        // the exception end the app.
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException exception) {
                            android.widget.Toast.makeText(getActivity(),
                                    R.string.send_error,
                                    android.widget.Toast.LENGTH_SHORT).show();
                        }

                        // Returning true marks the click as handled, so the preference's own
                        // intent, if any, is not launched.
                        return true;
                    }
                });

        // Setup "I don't like this app" preference
        findPreference(getString(R.string.key_dont_like_app)).setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    // Sends the same kind of e-mail as the feedback preference, with the same
                    // subject details.
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                        intent.setType("text/plain");
                        intent.putExtra(
                                Intent.EXTRA_SUBJECT,
                                getResources().getString(
                                        R.string.feedback_app_message_subject) + " (id=" + License.getLicenseID() + ", " + Build.DEVICE + ", " + Build.VERSION.SDK_INT + ", 1.22)");
                        intent.setData(Uri.parse("mailto:"
                                + getResources().getString(
                                R.string.pellevex_email)));
                        // If no activity handles the intent, a short error toast is shown instead.
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException exception) {
                            android.widget.Toast.makeText(getActivity(),
                                    R.string.send_error,
                                    android.widget.Toast.LENGTH_SHORT).show();
                        }

                        return true;
                    }
                });

        // Setup Google+ link
        p = findPreference(getString(R.string.key_join_community));
        // The link is chosen from the three-letter ISO language of the current locale: "fra" gets
        // the French community, and any other language gets the English one.
        String communityUrl;
        if (getResources().getConfiguration().locale.getISO3Language().equals("fra")) {
            // French Google+ community URL
            communityUrl = "https://plus.google.com/u/0/communities/117442619634258760482";
        } else {
            // English Google+ community URL
            communityUrl = "https://plus.google.com/u/0/communities/100788067523347891474";
        }
        // Replaces any intent from the XML, so a click on this preference always opens the chosen
        // community link.
        p.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(communityUrl)));
    }

    /**
     * Created as a field initializer, so it exists before onCreate passes it to
     * queryInventoryAsync. It applies the query result to the purchase preferences.
     */
    IabHelper.QueryInventoryFinishedListener inventoryListener =
            new IabHelper.QueryInventoryFinishedListener() {
                // The six arrays are parallel: index 0 is pro, 1 is full options and 2 to 5 are
                // the options. Index 2 (zoom), for example, uses request code 1 and its own price,
                // purchase and failure strings.
                public void onQueryInventoryFinished(IabResult result,
                                                     Inventory inventory) {
                    // Have we been disposed of in the meantime? If so, quit.
                    if (!billingReady) return;

                    // Setup all prices
                    int[] prices = new int[]{R.string.key_pro_version, R.string.key_license_full_options, R.string.key_option_zoom, R.string.key_option_drawing_tools,
                            R.string.key_option_ext_cam_gopro, R.string.key_option_wificam};
                    final int[] stringPrices = new int[]{R.string.upgrade_price, R.string.upgrade_price_full_options, R.string.option_zoom_price, R.string.option_drawing_tools_price,
                            R.string.option_ext_cam_gopro_price, R.string.option_wificam_price};
                    int[] sku = new int[]{R.string.sku_pro_version, R.string.sku_license_full_options, R.string.sku_option_zoom, R.string.sku_option_drawing_tools,
                            R.string.sku_option_ext_cam_gopro, R.string.sku_option_wificam};
                    int[] purchased = new int[]{R.string.pro_upgrade_done, R.string.pro_upgrade_done, R.string.option_zoom_enabled, R.string.option_drawing_tools_enabled,
                            R.string.option_ext_cam_gopro_enabled, R.string.option_wificam_enabled};
                    // Request codes passed to startActivityForResult for each item
                    final int[] activityResult = new int[]{0, 5, 1, 2, 3, 4};
                    int[] failText = new int[]{R.string.upgrade_price_failed, R.string.upgrade_price_full_options_failed,
                            R.string.option_zoom_price_failed, R.string.option_drawing_tools_price_failed,
                            R.string.option_ext_cam_gopro_price_failed, R.string.option_wificam_price_failed};

                    // For convenience of reuse...
                    final Preference[] preferences = new Preference[6];
                    final SkuDetails[] details = new SkuDetails[6];
                    // On success the loop fills all six preference and detail slots. On failure
                    // the first pass sets the failure title on the pro preference, logs, and
                    // returns before any price is shown.
                    for (int i = 0; i < 6; i++) {
                        // Get all SKU details
                        preferences[i] = findPreference(getString(prices[i]));
                        // Returns null for items left out of skuList because they were already
                        // owned. Later code skips those entries.
                        details[i] = inventory.getSkuDetails(getString(sku[i]));

                        if (!result.isFailure()) continue;

                        preferences[i].setTitle(getString(failText[i]));
                        Logger.error("SettingsFragment", "Failed to query inventory: " + result);
                        return;
                    }

                    // Only the option items (indexes 2 to 5) go through the loop below. Pro and
                    // full options have their own rules about when to enable, handled after it.
                    Logger.debug("SettingsFragment", "Query inventory was successful.");

                    // Update prices
                    for (int i = 2; i < 6; i++) {
                        // A null detail means the item was not queried or not found, so its title
                        // and enabled state stay as onStart set them.
                        if (details[i] == null) continue;

                        final String price = details[i].getPrice();
                        final int keyId = prices[i];
                        final int requestCode = activityResult[i];

                        // A purchase found in the inventory is stored as a signed flag under the
                        // option's preference key, so onStart and updateCameraList treat it as
                        // owned from then on.
                        if (inventory.getPurchase(getString(sku[i])) != null) {
                            // User has already bought this item.
                            SignedStorage.putSignedBoolean(getString(prices[i]), true);

                            // Disabled with the purchased title so it cannot be bought again.
                            preferences[i].setEnabled(false);
                            // The enabled-title string for the item, for example the zoom-enabled
                            // text for index 2.
                            preferences[i].setTitle(getString(purchased[i]));
                        } else {
                            // User has not bought this item
                            if (SignedStorage.getSignedBoolean(getString(R.string.key_pro_version), false)) {
                                // User has bought "Pro version", enable option purchases.
                                preferences[i].setEnabled(true);
                            }

                            // Set the price
                            preferences[i].setTitle(getString(stringPrices[i], price));
                            // Captured values let the click start the purchase for this item.
                            // keyId and price go in as extras, and requestCode is checked later by
                            // onActivityResult.
                            preferences[i].setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                public boolean onPreferenceClick(Preference preference) {
                                    // Without a price the click does nothing, but it is still
                                    // reported as handled.
                                    if (price != null) {
                                        Intent i = preference.getIntent();
                                        i.putExtra(getString(R.string.key_upgrade_item), getString(keyId));
                                        i.putExtra(getString(R.string.key_item_price), price);
                                        // The extras are added to the preference's own intent
                                        // object before it is launched, so the same intent is
                                        // reused and updated on each click.
                                        startActivityForResult(preference.getIntent(), requestCode);
                                    }
                                    return true;
                                }
                            });
                        }
                    }

                    // Update prices for "Pro version"
                    Preference upgrade = findPreference(getString(R.string.key_pro_version));
                    // Non-null only when pro was queried, which means it was not owned when
                    // billing setup finished.
                    final SkuDetails proVersion = inventory.getSkuDetails(getString(R.string.sku_pro_version));
                    if (proVersion != null) {
                        final String price = proVersion.getPrice();

                        // Checked again from signed storage in case pro was recorded after the
                        // query started.
                        boolean proPurchased = SignedStorage.getSignedBoolean(getString(R.string.key_pro_version), false);

                        if (!proPurchased) {
                            // Enable first-level upgrade
                            upgrade.setEnabled(true);

                            // Set the price
                            upgrade.setTitle(getString(R.string.upgrade_price, price));
                            // Launches the purchase with request code 0, which onActivityResult
                            // accepts.
                            upgrade.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                public boolean onPreferenceClick(Preference preference) {
                                    Intent i = preference.getIntent();
                                    i.putExtra(getString(R.string.key_upgrade_item), getString(R.string.key_pro_version));
                                    i.putExtra(getString(R.string.key_item_price), price);
                                    startActivityForResult(preference.getIntent(), 0);
                                    return true;
                                }
                            });
                        }
                    }

                    // Update prices for full options
                    Preference fullUpgrade = findPreference(getString(R.string.key_license_full_options));
                    // Also non-null only when pro was not owned at query time, since both items
                    // are added to skuList together.
                    final SkuDetails fullOptions = inventory.getSkuDetails(getString(R.string.sku_license_full_options));
                    if (fullOptions != null) {
                        final String price = fullOptions.getPrice();

                        boolean fullPurchased = SignedStorage.getSignedBoolean(getString(R.string.key_license_full_options), false);

                        // If pro is owned, the price title is still set but the preference stays
                        // disabled, as onStart leaves it.
                        if (!fullPurchased) {
                            // Enable second-level upgrade if first is not pressed
                            boolean purchasedBase = SignedStorage.getSignedBoolean(getString(R.string.key_pro_version), false);

                            if (!purchasedBase)
                                fullUpgrade.setEnabled(true);

                            // Set the price
                            fullUpgrade.setTitle(getString(R.string.upgrade_price_full_options, price));
                            // Launches the full-options purchase with request code 5, which
                            // matches its slot in activityResult.
                            fullUpgrade.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                public boolean onPreferenceClick(Preference preference) {
                                    Intent i = preference.getIntent();
                                    i.putExtra(getString(R.string.key_upgrade_item), getString(R.string.key_license_full_options));
                                    i.putExtra(getString(R.string.key_item_price), price);
                                    startActivityForResult(preference.getIntent(), 5);
                                    return true;
                                }
                            });
                        }
                    }
                }
            };

    /**
     * The first entries come from the device cameras. External cameras are added only if bought or
     * under a free license, and a single choice fixes the value and disables the chooser.
     */
    private void updateCameraList() {
        ListPreference cameraChooser = (ListPreference) findPreference(
                getString(R.string.key_camera));
        // Two facings give back then front. Any other count uses only the first facing to choose
        // one entry.
        int[] cams = CameraUtils.getCameraFacings();
        List<String> entries = new ArrayList<String>();
        List<String> values = new ArrayList<String>();

        if (cams.length == 2) {
            // We have both front and back camera
            entries.add(getString(R.string.back_camera));
            entries.add(getString(R.string.front_camera));

            values.add(getString(R.string.val_back_camera));
            values.add(getString(R.string.val_front_camera));
        } else {
            // Have just one camera
            if (cams[0] == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                entries.add(getString(R.string.front_camera));
                values.add(getString(R.string.val_front_camera));
            } else {
                entries.add(getString(R.string.back_camera));
                values.add(getString(R.string.val_back_camera));
            }
        }

        // GoPro
        if (SignedStorage.getSignedBoolean(getString(R.string.key_option_ext_cam_gopro), false) || freeLicense) {
            entries.add(getString(R.string.ext_camera_gopro));
            values.add(getString(R.string.val_ext_camera_gopro));
        }

        // Wificam
        if (SignedStorage.getSignedBoolean(getString(R.string.key_option_wificam), false) || freeLicense) {
            entries.add(getString(R.string.ext_camera_wificam));
            values.add(getString(R.string.val_ext_camera_wificam));
        }

        // With a single source the stored value is set directly and the XML entries are left as
        // they are. For example, a back-only device without external options is fixed to the back
        // camera.
        if (entries.size() == 1) {
            // Only 1 camera source: disable this option
            cameraChooser.setSummary(entries.get(0));
            cameraChooser.setValue(values.get(0));
            cameraChooser.setEnabled(false);
        } else {
            cameraChooser.setEntries(entries.toArray(new String[0]));
            cameraChooser.setEntryValues(values.toArray(new String[0]));

            // If the saved value is not among the new values, for example a GoPro choice that is
            // no longer available, the index is -1 and the summary is left as it was.
            int idx = cameraChooser.findIndexOfValue(cameraChooser.getValue());
            if (idx >= 0) cameraChooser.setSummary(cameraChooser.getEntries()[idx]);
            cameraChooser.setEnabled(true);
        }
    }

    /**
     * Picks and saves a default resolution for the given camera, then refreshes the delay summary.
     * Wificam only disables the preference and computes the delay from its stored settings.
     */
    private void updateResolution(String camera) {
        ListPreference resolutionPreference = (ListPreference) findPreference(
                getString(R.string.key_resolution));
        // Stays null if CameraUtils finds no preview size. Then nothing is saved and the delay
        // summary is not updated.
        String newResolution = null;

        if (camera.equals(getString(R.string.val_ext_camera_gopro))) {
            // Get the best GoPro-supported resolution.
            newResolution = LiveStreamEncoder.SUPPORTED_SIZES[0];
        } else if (camera.equals(getString(R.string.val_ext_camera_wificam))) {
            // Wificam is fixed-resolution.
            resolutionPreference.setSummary(getString(R.string.setting_available_on_wificam));
            // Disabled because the wificam resolution is not chosen on this screen; the stored
            // video resolution and quality are used for the delay instead.
            resolutionPreference.setEnabled(false);

            // Wificam-specific resolution information.
            updateDelaySummary(camera, settingsStore.getStringRes(R.string.key_video_resolution, ""), settingsStore.getStringRes(R.string.key_video_quality, ""));
            // Returns early so no device or GoPro resolution is written over the saved resolution
            // value.
            return;
        } else {
            // Get the nicest size for this camera
            newResolution = CameraUtils.getPreviewSizeString(
                    camera.equals(getString(R.string.val_back_camera)) ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT,
                    getActivity().getWindowManager().getDefaultDisplay());
        }

        // The value and summary show the same string because resolution entries and values are
        // identical, for example a size string such as 1280x720.
        if (newResolution != null) {
            resolutionPreference.setValue(newResolution);
            resolutionPreference.setSummary(newResolution);

            updateDelaySummary(camera, newResolution, ((ListPreference) findPreference(getString(R.string.key_quality))).getValue());
        }
    }

    /**
     * Update the estimated maximum delay in the settings view.
     *
     * @param camera     The selected camera source.
     * @param resolution The current resolution which will be used.
     * @param quality    The current quality setting.
     */
    private void updateDelaySummary(String camera, String resolution, String quality) {
        // Declared without values because the wificam branch sets only bitRate, while the width
        // and height are needed only to estimate a bit rate.
        Preference delayPreference = findPreference(getString(R.string.key_delay_max));
        int wbHeight, wbWidth, bitRate;

        // Update bit rate, hardware support, etc.
        if (camera.equals(getString(R.string.val_ext_camera_wificam))) {
            // Wificam delay
            bitRate = settingsStore.getIntRes(R.string.key_video_bitrate, 2048000);
        } else {
            // Local camera or GoPro
            try {
                // A resolution is expected as WIDTHxHEIGHT; for example "1280x720" gives a width
                // of 1280 and a height of 720.
                wbWidth = Integer.parseInt(resolution.split("x")[0]);
                wbHeight = Integer.parseInt(resolution.split("x")[1]);
            } catch (NumberFormatException exception) {
                // Failed parsing resolution; use camera size.
                String defaultResolution = CameraUtils.getPreviewSizeString(
                        camera.equals(getString(R.string.val_back_camera)) ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT,
                        getActivity().getWindowManager().getDefaultDisplay());

                // The fallback preview size is parsed the same way and saved as the resolution. If
                // it fails too, the summary shows that no delay can be computed.
                try {
                    wbWidth = Integer.parseInt(defaultResolution.split("x")[0]);
                    wbHeight = Integer.parseInt(defaultResolution.split("x")[1]);
                    settingsStore.putStringRes(R.string.key_resolution, defaultResolution);
                } catch (NumberFormatException innerException) {
                    delayPreference.setSummary(R.string.cant_get_max_delay);
                    return;
                }
            }

            // Calculate bit rate
            boolean hardwareSupport = (!DeviceFlags.hasPreviewQuirk && DeviceFlags.atLeastApi18);
            // Hardware support is assumed only when the device has no preview quirk and the API
            // level is at least 18. Quality becomes 0 for normal and 1 for anything else.
            bitRate = CircularEncoder.estimateBitRate(wbWidth, wbHeight, hardwareSupport, qualityIndex(quality));
        }

        // Update the summary
        int maxDelay = CircularBuffer.getMaxDurationSeconds(bitRate);
        // Ten seconds are kept back from the buffer capacity, with at least 1 s shown. For
        // example, a capacity of 30 s shows "20 s" and a capacity of 8 s shows "1 s".
        maxDelay = Math.max(maxDelay - 10, 1);
        delayPreference.setSummary(Integer.toString(maxDelay) + " s");
    }

    /**
     * Replaces the resolution choices for the camera. GoPro uses the encoder's fixed sizes and
     * disables the list, wificam only disables and labels it, and device cameras get their preview
     * sizes.
     */
    private void updateResolutionEntries(String camera) {
        // Get the supported resolutions and update the drop down
        ListPreference resolutionPref = (ListPreference) findPreference(
                getString(R.string.key_resolution));
        // Stays null for wificam, so the existing entries are kept.
        String[] choices = null;
        if (camera.equals(getString(R.string.val_ext_camera_gopro))) {
            // GoPro entries
            choices = LiveStreamEncoder.SUPPORTED_SIZES;
            resolutionPref.setEnabled(false);
        } else if (camera.equals(getString(R.string.val_ext_camera_wificam))) {
            // Wificam resolution is not selectable here.
            resolutionPref.setSummary(getString(R.string.setting_available_on_wificam));
            resolutionPref.setEnabled(false);
        } else {
            // Find resolution entries for the home camera
            choices = CameraUtils.getPreviewSizes(camera.equals(getString(R.string.val_back_camera)) ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT);
        }

        // The same array serves as entries and values, so the displayed text and the stored value
        // are the same size string.
        if (choices != null) {
            resolutionPref.setEntries(choices);
            resolutionPref.setEntryValues(choices);
        }
    }

    // Utility function for getting quality setting
    private int qualityIndex(String qualityString) {
        // Maps the normal-quality value to 0 and every other value, including an empty one, to 1.
        return qualityString.equals(getString(R.string.val_quality_normal)) ? 0 : 1;
    }

    /**
     * Clears billingReady together with the helper so a pending inventory callback does nothing
     * after the fragment is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dispose all
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
            billingReady = false;
        }
    }

    /**
     * Request codes 0 to 5 are the purchase launches from inventoryListener. A successful result
     * closes the activity, so the screen is rebuilt with the new purchase state the next time it
     * opens.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == 0 ||
                requestCode == 1 ||
                requestCode == 2 ||
                requestCode == 3 ||
                requestCode == 4 ||
                requestCode == 5) &&
                resultCode == Activity.RESULT_OK) {
            getActivity().finish();
        }
    }

    @Override
    public void onStart() {
        // Runs every time the screen becomes visible, so purchases recorded elsewhere in signed
        // storage are applied without waiting for billing.
        super.onStart();

        // Shows the stored folder path, or an empty summary if none is stored.
        findPreference(getString(R.string.key_saved_video_folder)).setSummary(settingsStore.getStringRes(R.string.key_saved_video_folder, ""));

        // Owning pro disables both upgrade entries and enables each option not yet bought. Bought
        // options are disabled again by the checks below.
        if (SignedStorage.getSignedBoolean(getString(R.string.key_pro_version), false)) {
            findPreference(getString(R.string.key_pro_version)).setEnabled(false);
            findPreference(getString(R.string.key_pro_version)).setTitle(getActivity().
                    getString(R.string.pro_upgrade_done));
            findPreference(getString(R.string.key_license_full_options)).setEnabled(false);
            findPreference(getString(R.string.key_license_full_options)).setTitle(getActivity().getString(R.string.upgrade_price_full_options_disabled));

            if (!SignedStorage.getSignedBoolean(getString(R.string.key_option_zoom), false))
                findPreference(getString(R.string.key_option_zoom)).setEnabled(true);
            if (!SignedStorage.getSignedBoolean(getString(R.string.key_option_drawing_tools), false))
                findPreference(getString(R.string.key_option_drawing_tools)).setEnabled(true);
            if (!SignedStorage.getSignedBoolean(getString(R.string.key_option_ext_cam_gopro), false))
                findPreference(getString(R.string.key_option_ext_cam_gopro)).setEnabled(true);
            if (!SignedStorage.getSignedBoolean(getString(R.string.key_option_wificam), false))
                findPreference(getString(R.string.key_option_wificam)).setEnabled(true);
        }

        // Shows the license expiry in the options title while a free license is active.
        if (freeLicense)
            findPreference(getString(R.string.key_options)).setTitle(getString(R.string.options_free, licenseExpiry));

        // Zoom sync depends on zoom: it is enabled when zoom is bought or the license is free.
        if (SignedStorage.getSignedBoolean(getString(R.string.key_option_zoom), false)) {
            findPreference(getString(R.string.key_option_zoom)).setEnabled(false);
            findPreference(getString(R.string.key_option_zoom)).setTitle(getString(R.string.option_zoom_enabled));
            findPreference(getString(R.string.key_zoom_sync)).setEnabled(true);
        } else if (freeLicense)
            findPreference(getString(R.string.key_zoom_sync)).setEnabled(true);

        if (SignedStorage.getSignedBoolean(getString(R.string.key_option_drawing_tools), false)) {
            findPreference(getString(R.string.key_option_drawing_tools)).setEnabled(false);
            findPreference(getString(R.string.key_option_drawing_tools)).setTitle(getString(R.string.option_drawing_tools_enabled));
        }

        if (SignedStorage.getSignedBoolean(getString(R.string.key_option_ext_cam_gopro), false)) {
            findPreference(getString(R.string.key_option_ext_cam_gopro)).setEnabled(false);
            findPreference(getString(R.string.key_option_ext_cam_gopro)).setTitle(getString(R.string.option_ext_cam_gopro_enabled));
        }

        if (SignedStorage.getSignedBoolean(getString(R.string.key_option_wificam), false)) {
            findPreference(getString(R.string.key_option_wificam)).setEnabled(false);
            findPreference(getString(R.string.key_option_wificam)).setTitle(getString(R.string.option_wificam_enabled));
        }

        // Update camera list
        updateCameraList();

        // Read after updateCameraList, which may have changed or fixed the saved camera value.
        String camera = ((ListPreference) findPreference(getString(R.string.key_camera))).getValue();
        boolean goPro = camera.equals(getString(R.string.val_ext_camera_gopro));
        boolean wifiCam = camera.equals(getString(R.string.val_ext_camera_wificam));

        // Update resolution drop down
        updateResolutionEntries(camera);

        // GoPro resets flip to off and quality to normal, matching what the change listener does
        // when GoPro is selected.
        if (goPro) {
            // GoPro camera.
            // Reset to default value
            findPreference(getString(R.string.key_cam_hflip)).setEnabled(false);
            ((SwitchPreference) findPreference(getString(R.string.key_cam_hflip))).setChecked(false);
            findPreference(getString(R.string.key_quality)).setEnabled(false);
            ((ListPreference) findPreference(getString(R.string.key_quality))).setValue(getString(R.string.val_quality_normal));
            findPreference(getString(R.string.key_debug_gopro)).setEnabled(true);
        } else if (wifiCam) {
            // Wifi Cam (no flip, quality not selectable here)
            findPreference(getString(R.string.key_cam_hflip)).setEnabled(false);
            ((SwitchPreference) findPreference(getString(R.string.key_cam_hflip))).setChecked(false);
            // Quality keeps its stored value for wificam; only its summary and enabled state
            // change.
            ListPreference quality = (ListPreference) findPreference(getString(R.string.key_quality));
            quality.setEnabled(false);
            quality.setSummary(getString(R.string.setting_available_on_wificam));
        }

        // Resolution
        ListPreference resolution = (ListPreference) findPreference(getString(R.string.key_resolution));
        // getEntry returns null when the saved value is not among the current entries, for example
        // after switching to a camera with different sizes.
        String resolutionString = (String) resolution.getEntry();
        if (resolutionString == null) {
            // With no matching entry a new default resolution is picked and saved, and it updates
            // the delay summary.
            updateResolution(camera);
        } else {
            resolution.setSummary(resolutionString);
            // With a valid entry only the summary and the delay estimate are refreshed; the saved
            // value is kept.
            updateDelaySummary(camera, resolutionString, ((ListPreference) findPreference(getString(R.string.key_quality))).getValue());
        }
    }
}
