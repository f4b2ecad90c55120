/*
 * Opens UpgradeActivity with item and price extras and checks store purchases and unlock codes.
 * IabHelper decides whether a purchase is refused or sold. Unlock codes go to the URL in the
 * videocoach.license.server system property, which points at a LicenseServer, at a local
 * HttpServer that answers with a status taken from the code, or at a port with no listener.
 * enterCode() types a code, confirms it and polls the main looper until the validating hint
 * changes. Several tests recreate the activity to check that the hint and the field's state
 * survive rotation. tearDown() resets billing and stops whichever servers the test started.
 */
package com.pellevex.videocoach.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.pellevex.billing.IabHelper;
import com.pellevex.stubs.LicenseServer;
import com.pellevex.videocoach.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {
    /**
     * The system property the activity reads for the license server's base URL; each code test
     * sets it before opening the screen.
     */
    private static final String SERVER = "videocoach.license.server";
    private final Context app = RuntimeEnvironment.getApplication();
    private LicenseServer licenseServer;
    private HttpServer statusServer;
    private String codeReceived;

    @After
    public void tearDown() {
        IabHelper.reset();
        // Either server may be null when a test did not start it; stop(0) closes the HTTP server
        // without waiting.
        if (licenseServer != null) licenseServer.stop();
        if (statusServer != null) statusServer.stop(0);
    }

    private Intent intent(Integer item, String price) {
        Intent intent = new Intent(app, UpgradeActivity.class);
        // A null item or price leaves that extra out, which withoutItemOrPriceTheScreenCloses
        // uses; the item is passed as a string key, not as a resource id.
        if (item != null) intent.putExtra(app.getString(R.string.key_upgrade_item), app.getString(item));
        if (price != null) intent.putExtra(app.getString(R.string.key_item_price), price);
        return intent;
    }

    private ActivityController<UpgradeActivity> open(int item) {
        ActivityController<UpgradeActivity> controller =
                Robolectric.buildActivity(UpgradeActivity.class, intent(item, "2,99 €")).setup();
        // Idling lets the billing setup's answer arrive before the test touches the screen.
        ShadowLooper.idleMainLooper(); // billing setup answers
        return controller;
    }

    private static EditText codeView(Activity activity) {
        return activity.findViewById(R.id.upgrade_activity_enter_unlock_code);
    }

    private String hint(Activity activity) {
        return codeView(activity).getHint().toString();
    }

    /** Types the code, confirms it as the IME does, and waits for the hint that follows "validating". */
    private String enterCode(Activity activity, String code) throws InterruptedException {
        EditText view = codeView(activity);
        view.setText(code);
        view.onEditorAction(EditorInfo.IME_ACTION_DONE);
        String validating = app.getString(R.string.validating_unlock_code);
        // Right after the IME action, the hint must already read validating and the field must be
        // disabled.
        assertEquals(validating, hint(activity));
        assertFalse(view.isEnabled());
        // Polls for up to 10 s of real time, idling the main looper every 20 ms so the posted
        // result is applied; on timeout it returns the validating hint.
        for (long end = System.currentTimeMillis() + 10000; validating.equals(hint(activity))
                && System.currentTimeMillis() < end; Thread.sleep(20))
            ShadowLooper.idleMainLooper();
        return hint(activity);
    }

    private String errorShown(Activity activity) {
        ShadowLooper.idleMainLooper();
        // Idles first so the error dialog fragment has been added before it is looked up by its
        // tag.
        Dialog dialog = ((DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("iab_error_dialog_frag_id")).getDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void purchaseIsRefusedByTheStore() {
        UpgradeActivity activity = open(R.string.key_pro_version).get();
        TextView buy = activity.findViewById(R.id.upgrade_activity_buy_pro);
        // The button text takes its price from the intent extra that open() passes.
        assertEquals("Buy 2,99 €", buy.getText().toString());
        buy.performClick();
        // Without setSelling, the store refuses the purchase, the purchase error dialog shows, and
        // the thanks container stays hidden.
        assertEquals(app.getString(R.string.iab_purchase_error), errorShown(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.thanks_for_upgrading_container).getVisibility());
    }

    @Test
    public void purchaseSoldByTheStoreShowsSuccess() {
        IabHelper.putProduct(app.getString(R.string.sku_option_zoom), "0,99 €");
        IabHelper.setSelling(true);
        UpgradeActivity activity = open(R.string.key_option_zoom).get();
        activity.findViewById(R.id.upgrade_activity_buy_pro).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.thanks_for_upgrading_container).getVisibility());
        // A sale swaps the buy container for the thanks and continue containers and sets the
        // success hint.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.go_licensed_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.upgrade_activity_buy_pro_container).getVisibility());
        assertEquals(app.getString(R.string.pro_upgrade_success), hint(activity));
        ((ViewGroup) activity.findViewById(R.id.go_licensed_container)).getChildAt(0).performClick();
        // Tapping the first child of the continue container finishes with RESULT_OK, which the
        // settings screen acts on.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void unlockCodeRefusedByTheServerAndTheHintSurvivesRotation() throws Exception {
        licenseServer = new LicenseServer(0);
        // Port 0 lets LicenseServer pick a free port; start() returns the port the URL is built
        // from.
        System.setProperty(SERVER, "http://127.0.0.1:" + licenseServer.start());
        ActivityController<UpgradeActivity> controller = open(R.string.key_pro_version);
        String invalid = app.getString(R.string.invalid_unlock_code);
        assertEquals(invalid, enterCode(controller.get(), "ABCD1234"));
        assertTrue(codeView(controller.get()).isEnabled());
        // After recreating, the new activity must show the refusal hint and an enabled field.
        controller.recreate();
        assertEquals(invalid, hint(controller.get()));
        assertTrue(codeView(controller.get()).isEnabled());
    }

    /** A server answering the status named by the code's first character; it keeps the code it got. */
    private void startStatusServer() throws Exception {
        // Port 0 binds an ephemeral port on loopback; backlog 0 uses the system default.
        statusServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        statusServer.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // Drops the query's first two characters and keeps everything up to the first '&'; for
            // example, a query such as k=2CODE&x=1 gives 2CODE.
            codeReceived = query.substring(2, query.indexOf('&'));
            // The code's first character becomes the status: 2CODE answers with s 2, and the other
            // fields are left empty.
            byte[] body = ("{\"s\":" + codeReceived.charAt(0) + ",\"c\":\"\",\"r\":\"\",\"h\":\"\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        statusServer.start();
        System.setProperty(SERVER, "http://127.0.0.1:" + statusServer.getAddress().getPort());
    }

    @Test
    public void eachRefusalStatusHasItsHint() throws Exception {
        startStatusServer();
        Activity activity = open(R.string.key_option_drawing_tools).get();
        // Status 7 has no hint of its own and shows the unknown error; the others each map to a
        // specific refusal hint.
        int[][] hints = { { 2, R.string.expired_unlock_code }, { 3, R.string.exhausted_unlock_code },
                { 4, R.string.item_mismatch_unlock_code }, { 7, R.string.unknown_error } };
        for (int[] statusHint : hints) {
            assertEquals(app.getString(statusHint[1]), enterCode(activity, statusHint[0] + "CODE"));
            // The field is re-enabled after each refusal, so the next code can be entered on the
            // same activity.
            assertTrue(codeView(activity).isEnabled());
        }
    }

    @Test
    public void codeLongerThan20IsCutTo20() throws Exception {
        startStatusServer();
        Activity activity = open(R.string.key_option_wificam).get();
        enterCode(activity, "2ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        // The 27-character code reaches the server as its first 20 characters.
        assertEquals("2ABCDEFGHIJKLMNOPQRS", codeReceived);
    }

    @Test
    public void serverNotThereIsANetworkErrorAndRotationWhileValidatingFreesTheField() throws Exception {
        int port;
        // Binding and then closing the socket leaves a free port with no listener, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        System.setProperty(SERVER, "http://127.0.0.1:" + port);
        ActivityController<UpgradeActivity> controller = open(R.string.key_pro_version);
        assertEquals(app.getString(R.string.network_error), enterCode(controller.get(), "ABCD"));

        codeView(controller.get()).setText("ABCD");
        codeView(controller.get()).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Recreating while validation is still running must give a fresh activity with the plain
        // enter-code hint and a usable field.
        controller.recreate();
        assertEquals(app.getString(R.string.enter_unlock_code), hint(controller.get()));
        assertTrue(codeView(controller.get()).isEnabled());
    }

    @Test
    public void withoutItemOrPriceTheScreenCloses() {
        Intent[] intents = { intent(null, null), intent(R.string.key_debug_gopro, "1 €"),
                intent(R.string.key_pro_version, null) };
        for (Intent intent : intents) {
            // Only create() runs, since the screen finishes there with RESULT_CANCELED.
            Activity activity = Robolectric.buildActivity(UpgradeActivity.class, intent).create().get();
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        }
    }
}
