/*
 * Robolectric tests that drive GooglepayActivity the way the game calls it, through ShareUrl and
 * Pay, and check what reaches the game by reading messages logged under the "Unity" tag and other
 * log tags. Each test either launches the activity with no billing service installed, or uses
 * paidStore to register the billing service with the shadow package manager and plant a freshly
 * generated RSA public key before setup. Purchases are answered by handing the shadow activity a
 * signed result intent. The main looper is then idled so that posted callbacks, such as the
 * consume result, run before the assertions.
 */
package com.gartania.seaice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.Base64;

import com.example.android.trivialdrivesample.util.IabHelper;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GooglepayActivityTest {

    // GooglepayActivity as the game starts it: the launcher activity of the manifest.
    private static ActivityController<GooglepayActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Only builds the controller. Callers run setup() themselves, which takes the activity
        // through onCreate onward, and paidStore relies on this to change the activity before any
        // callback runs.
        return Robolectric.buildActivity(GooglepayActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    // What UnityPlayer.UnitySendMessage told the game, from the stand-in's log lines.
    private static List<String> told() {
        List<String> messages = new ArrayList<>();
        // Messages come in the order they were sent, and the list is empty if nothing was told.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.add(item.msg);
        return messages;
    }

    private static boolean logged(String tag, String text) {
        // The tag must match exactly, but the text is matched as a substring, so "Consumed" also
        // finds "Consumed gas.".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) if (item.msg.contains(text)) return true;
        return false;
    }

    // Test code alone sets the store to paid: Google Play's billing service resolves, and the
    // activity checks purchases against a key pair made here.
    private static ActivityController<GooglepayActivity> paidStore(KeyPair keys) throws Exception {
        // Both the service and its BIND intent filter are needed: the helper's setup queries
        // services for that action in com.android.vending and finds none without the filter.
        ComponentName billing = new ComponentName("com.android.vending", "com.android.vending.billing.Service");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(billing);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForService(billing,
                new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        ActivityController<GooglepayActivity> controller = launch();
        // The field is set by reflection after buildActivity but before setup(), so the value is
        // in place before any lifecycle callback runs.
        java.lang.reflect.Field key = GooglepayActivity.class.getDeclaredField("base64EncodedPublicKey");
        key.setAccessible(true);
        // getEncoded gives X.509 key bytes, which is the form the helper decodes; NO_WRAP keeps
        // the Base64 on one line.
        key.set(controller.get(), Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        return controller.setup();
    }

    private static KeyPair newKeys() throws Exception {
        // Each call makes a new pair, so a signature made with one pair fails against another
        // pair's public key, which the forged-purchase case relies on.
        return KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    // Google Play's answer to the purchase screen: a purchase of sku with an empty payload, signed by signer.
    private static Intent purchaseResult(String sku, PrivateKey signer) throws Exception {
        // The JSON is built by hand, so sku must not contain quotes. The token is "token-" plus
        // the sku (for example "token-gas"), never empty, so consumption reports success.
        String json = "{\"productId\":\"" + sku + "\",\"developerPayload\":\"\",\"purchaseToken\":\"token-" + sku + "\"}";
        // SHA1withRSA over the UTF-8 bytes of this exact string is what the helper verifies;
        // changing json after signing would make verification fail.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(signer);
        signature.update(json.getBytes(StandardCharsets.UTF_8));
        // RESPONSE_CODE 0 means Google Play reported success, so the helper goes on to check the
        // signature.
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
                .putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
    }

    private static void answerPurchase(GooglepayActivity activity, int resultCode, Intent data) {
        // This removes the started purchase screen from the queue, so each Pay must be answered
        // once and in order; it is null if Pay started no screen.
        IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // The result goes to the activity's onActivityResult with the request code the screen was
        // started with.
        shadowOf(activity).receiveResult(screen.intent, resultCode, data);
        // Idling runs the consume callback the helper posted to the main looper; without it,
        // "Consumed" would not yet be logged.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsFromManifestAndFindsNoBilling() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.gartania.seaice", app.getPackageName());
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(GooglepayActivity.class.getName(), start.getComponent().getClassName());
        // With no billing service registered, the helper's service query comes back empty and the
        // activity logs the setup problem under its own tag.
        launch().setup();
        assertTrue(logged("UnityPlayerActivity", "Problem setting up In-app Billing"));
    }

    @Test
    public void shareStartsChooserAndTellsGame() {
        GooglepayActivity activity = launch().setup().get();
        activity.ShareUrl("Look at my score", "Title", "Subject", "Share with", "No app");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share with", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Look at my score", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Title", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Subject", share.getStringExtra(Intent.EXTRA_TITLE));
        // Exactly one message: share#1 tells the game that the chooser was started.
        assertEquals(List.of("ShareManager ShareCallBack share#1"), told());
    }

    @Test
    public void shareWithNothingToTakeItShowsTipAndTellsGame() {
        GooglepayActivity activity = launch().setup().get();
        // checkActivities(true) makes startActivity throw when no activity resolves the intent.
        // That drives the no-app branch: the toast shows the last ShareUrl argument and the game
        // gets share#0.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.ShareUrl("Look at my score", "Title", "Subject", "Share with", "No app");
        assertEquals("No app", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("ShareManager ShareCallBack share#0"), told());
    }

    @Test
    public void payWithoutBillingTellsGameItFailed() {
        GooglepayActivity activity = launch().setup().get();
        // The helper found no billing, so launchPurchaseFlow reports failure at once, no purchase
        // screen starts, and gas#0 is told synchronously.
        activity.Pay("gas");
        assertEquals(List.of("PayManager PayCallBack gas#0"), told());
    }

    @Test
    public void paidPurchaseIsToldAndConsumed() throws Exception {
        KeyPair keys = newKeys();
        GooglepayActivity activity = paidStore(keys).get();
        activity.Pay("gas");
        // peek leaves the screen queued, so answerPurchase can still take it next.
        IntentForResult screen = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals("com.android.vending", screen.intent.getPackage());
        assertEquals("gas", screen.intent.getStringExtra("ITEM_ID"));
        assertEquals("inapp", screen.intent.getStringExtra("ITEM_TYPE"));
        answerPurchase(activity, Activity.RESULT_OK, purchaseResult("gas", keys.getPrivate()));
        assertEquals(List.of("PayManager PayCallBack gas#1"), told());
        assertTrue(logged("Pay", "Consumed gas."));
    }

    @Test
    public void cancelledForgedOrOtherProductPurchasesFail() throws Exception {
        KeyPair keys = newKeys();
        GooglepayActivity activity = paidStore(keys).get();
        activity.Pay("gas");
        // Three rounds run on one activity: cancelled with no data, signed by a foreign key, and a
        // correctly signed purchase of gold when gas was asked for. Each round ends as gas#0.
        answerPurchase(activity, Activity.RESULT_CANCELED, null);
        activity.Pay("gas");
        answerPurchase(activity, Activity.RESULT_OK, purchaseResult("gas", newKeys().getPrivate()));
        activity.Pay("gas");
        answerPurchase(activity, Activity.RESULT_OK, purchaseResult("gold", keys.getPrivate()));
        assertEquals(List.of("PayManager PayCallBack gas#0", "PayManager PayCallBack gas#0",
                "PayManager PayCallBack gas#0"), told());
        assertTrue(logged("PayMethodActivity", "cancelled"));
        assertTrue(logged("PayMethodActivity", "Signature does not verify"));
        // None of the three rounds reaches consumption.
        assertFalse(logged("Pay", "Consumed"));
    }

    @Test
    public void closeLeavesNoPurchasePending() throws Exception {
        KeyPair keys = newKeys();
        ActivityController<GooglepayActivity> controller = paidStore(keys);
        GooglepayActivity activity = controller.get();
        activity.Pay("gas");
        // The helper is captured before destroy so it can be asked directly once the activity is
        // gone.
        IabHelper helper = activity.mHelper;
        IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // The activity is destroyed while the purchase screen is still open, and the late result
        // below must reach neither the game nor the helper.
        controller.pause().stop().destroy();
        Intent paid = purchaseResult("gas", keys.getPrivate());
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, paid);
        // false means the helper no longer holds a listener for this request code; in the helper,
        // both dispose and an already handled result clear it.
        assertFalse(helper.handleActivityResult(screen.requestCode, Activity.RESULT_OK, paid));
        assertTrue(told().isEmpty());
    }
}
