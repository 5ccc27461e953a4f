/*
 * Runs as the Unity player activity and adds in-app billing and text sharing that Unity can call.
 * onCreate builds the billing helper and starts its asynchronous setup. Pay starts a purchase,
 * consumes a matching purchase and reports to Unity's PayManager as the SKU plus "#1" or "#0".
 * onActivityResult must hand results to the helper for the purchase listener to run. onDestroy
 * disposes the helper and clears it.
 */
package com.gartania.seaice;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Purchase;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class GooglepayActivity extends UnityPlayerActivity {
   
	/**
	 * Request code passed to launchPurchaseFlow for the purchase screen's result.
	 */
	private static final int REQUEST_CODE = 10001;
    IabHelper mHelper;
	private String  base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	/**
	 * Holds the last SKU given to Pay; the purchase listener reads this field when it runs, so a
	 * second Pay before the first finishes changes the SKU it compares and reports.
	 */
	private String SKU="";
	/**
	 * Sent with each purchase and compared with the returned purchase's payload; a mismatch is
	 * reported as a failure.
	 */
	private String mDeveloperPayload= "";
	private boolean isGooglePlaySetup = false;
	private String TAG = "GooglePay";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//初始化支付

		mHelper = new IabHelper(this, base64EncodedPublicKey);
		mHelper.enableDebugLogging(true);
        
		// Setup finishes asynchronously; isGooglePlaySetup becomes true only on success.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if(!result.isSuccess()) {
					Log.e(UnityPlayerActivity.class.getSimpleName(), "Problem setting up In-app Billing: " + result);
				} else {
					isGooglePlaySetup = true;
					if (mHelper == null) 
	                return;
				}
			}
		});
	
	}
	
	/**
	 * Set while the activity is constructed, so it refers to this activity; consumeProduct uses it
	 * for its toast.
	 */
	private Context context =this;

	/**
	 * Title goes to EXTRA_SUBJECT and subject to EXTRA_TITLE. "share#1" means the chooser opened,
	 * not that sharing finished; "share#0" follows a toast of notFoundTip when no activity handles
	 * the intent.
	 */
	public void ShareUrl(String content,String title,String subject,String diagTitle,String notFoundTip)
	{
		Intent share_intent = new Intent();
		share_intent.setAction(Intent.ACTION_SEND);//设置分享行为
		share_intent.setType("text/plain");//设置分享内容的类型
		share_intent.putExtra(Intent.EXTRA_SUBJECT, title);//添加分享内容标题
		share_intent.putExtra(Intent.EXTRA_TEXT, content);//添加分享内容
		share_intent.putExtra(Intent.EXTRA_TITLE, subject);
		//创建分享的Dialog
		share_intent = Intent.createChooser(share_intent, diagTitle);
		
		try {
			 startActivity(share_intent); 
			 UnityPlayer.UnitySendMessage("ShareManager", "ShareCallBack", "share#1");			 
		} 
		catch (ActivityNotFoundException ex) {
            Toast.makeText(this, notFoundTip, Toast.LENGTH_SHORT).show();
			 UnityPlayer.UnitySendMessage("ShareManager", "ShareCallBack", "share#0");
        }	
		
	}
	/**
	 * For example, Pay("gem100") reports "gem100#1" or "gem100#0". If launching throws, the
	 * exception is only printed and Unity gets no callback.
	 */
	public void Pay(String buykey){
		SKU=buykey;
		    try {
		    	mHelper.launchPurchaseFlow(this, SKU, REQUEST_CODE, 
	                    new IabHelper.OnIabPurchaseFinishedListener() {
	                        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
	                            if (result.isFailure()) {
	                                Log.e("PayMethodActivity", "Error purchasing: " + result);
	                                UnityPlayer.UnitySendMessage("PayManager", "PayCallBack", SKU+"#0");
	                                return;
	                            } else if (purchase != null && SKU.equals(purchase.getSku())
	                                    && mDeveloperPayload.equals(purchase.getDeveloperPayload())) {
	                                Log.d(TAG, "Purchase successful.");
	                                UnityPlayer.UnitySendMessage("PayManager", "PayCallBack", SKU+"#1");
	                                Log.d(TAG, "Purchase is gas. Starting gas consumption.");
	                                // Success has already been sent to Unity, so it stands even if
	                                // consumption later fails.
	                                consumeProduct(purchase,false,"","");
	                            } else {
	                                Log.e("PayMethodActivity", "Error purchasing: " + result);
	                                UnityPlayer.UnitySendMessage("PayManager", "PayCallBack", SKU+"#0");
	                            }
	                        }
	                    }, mDeveloperPayload );
		    }
		    catch (Exception e) {    
		        e.printStackTrace();
		                   }
	}
	
	/**
	 * tipmsg2 is shown only if consumeAsync throws at once; failures reported later through the
	 * listener raise no toast.
	 */
	private void consumeProduct(Purchase purchase, final boolean needNext,final String tipmsg1,final String tipmsg2) {
	    try {
	    	mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener(){
				@Override
				public void onConsumeFinished(Purchase consumedPurchase, IabResult result) {
					if (mHelper != null && result.isSuccess())
						Log.e("Pay", "Problem setting up In-app Billing: " + result);


					if (needNext) {

					}

				}});
	    		
	        } catch (Exception e) {
	            e.printStackTrace();
	    		  Toast.makeText(context, tipmsg2, Toast.LENGTH_SHORT).show();

	        }
	}
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
                // Results that arrive after onDestroy cleared the helper reach neither the helper
                // nor super.
                if(mHelper==null) 
                return;  

                mHelper.handleActivityResult(requestCode, resultCode, data);
                super.onActivityResult(requestCode, resultCode, data);
                
        }  
    @Override
	protected void onDestroy() {
		super.onDestroy();
		if (mHelper != null)
		{
             try {
            	 mHelper.dispose();
             }
		        catch (Exception e) {
		            e.printStackTrace();
		                        }
		}

		// Cleared even when dispose throws, so later calls see null.
		mHelper = null;
	}
}
