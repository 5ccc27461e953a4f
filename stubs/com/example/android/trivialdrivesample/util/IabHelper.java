/*
 * Replaces IabHelper of Google's sample in-app billing helper, written from GooglepayActivity's calls.
 * Google Play's billing service is not rebuilt here: setup finds whether it is installed, a purchase
 * is asked of Google Play's purchase screen, and its result counts only when its signature verifies
 * against the public key given to the constructor.
 */
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class IabHelper {
    // Google Play's In-app Billing v3 response codes, and the helper's own (negative) ones.
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_MISSING_TOKEN = -1007;

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String ITEM_TYPE_INAPP = "inapp";
    static final String VENDING_PACKAGE = "com.android.vending";
    static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";
    static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private Context mContext;
    private final String mSignatureBase64;
    private boolean mDebugLog;
    private boolean mSetupDone;
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        Intent bind = new Intent(BILLING_BIND).setPackage(VENDING_PACKAGE);
        // Here setup is a synchronous query for a service answering the BIND action, whereas the
        // real helper binds to that service and reports setup from its connection callback.
        mSetupDone = !mContext.getPackageManager().queryIntentServices(bind, 0).isEmpty();
        logDebug("Billing service " + (mSetupDone ? "found." : "not found."));
        listener.onIabSetupFinished(mSetupDone
                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")
                : new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        if (!mSetupDone) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable: cannot buy " + sku + "."), null);
            return;
        }
        logDebug("Launching purchase flow for " + sku + ".");
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        // The real helper asks the bound service for a buy intent and starts it with
        // startIntentSenderForResult; here an Intent addressed to Google Play's package is started
        // directly.
        act.startActivityForResult(new Intent(PURCHASE_ACTION).setPackage(VENDING_PACKAGE)
                .putExtra("ITEM_ID", sku)
                .putExtra("ITEM_TYPE", ITEM_TYPE_INAPP)
                .putExtra("DEVELOPER_PAYLOAD", extraData), requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        IabResult result;
        Purchase purchase = null;
        int response = data == null ? BILLING_RESPONSE_RESULT_OK : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        // Cancellation is checked before null data here, whereas the real helper answers a null
        // data intent with IABHELPER_BAD_RESPONSE whatever the result code.
        if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase cancelled (result code " + resultCode + ").");
        } else if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "No data in purchase result.");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Purchase failed by Google Play.");
        } else {
            String json = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            String problem = json == null || signature == null
                    ? "Purchase data or signature missing." : checkSignature(json, signature);
            if (problem != null) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, problem);
            } else {
                try {
                    purchase = new Purchase(json);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Purchase data is not valid JSON: " + e.getMessage());
                }
            }
        }
        logDebug("Purchase finished: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // Here the result rests only on whether the token is empty, with no call to Google Play
        // and no worker thread; the real helper consumes through the billing service on a
        // background thread.
        final IabResult result = purchase.getToken().isEmpty()
                ? new IabResult(IABHELPER_MISSING_TOKEN, "No token to consume " + purchase.getSku() + ".")
                : new IabResult(BILLING_RESPONSE_RESULT_OK, "Consumed " + purchase.getSku() + ".");
        logDebug("Consuming " + purchase.getSku() + ": " + result);
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsumeFinished(purchase, result));
    }

    public void dispose() {
        logDebug("Disposing.");
        mContext = null;
        mPurchaseListener = null;
        mSetupDone = false;
    }

    // Returns null when the signature verifies, else what is wrong.
    private String checkSignature(String json, String signature) {
        PublicKey key;
        try {
            key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            return "Public key cannot be read: " + e.getMessage();
        }
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(json.getBytes(StandardCharsets.UTF_8));
            if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) return null;
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            return "Signature does not verify: " + e.getMessage();
        }
        return "Signature does not verify.";
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d("IabHelper", msg);
    }
}
