/*
 * Hosts a hosted payment page fragment in its own activity and turns its outcome into a JSON
 * string returned to the caller. onCreate reads payment and customer details from the launching
 * intent, configures an SlHppManager with them and adds the fragment it produces. Each way out (a
 * result, an error, a cancel or a timeout) sets RESULT_OK with an "isOK" flag and a "message" JSON
 * string, then finishes. Two timers guard the screen: a 15-minute idle timer restarted by every
 * user interaction, and a check on resume that ends the payment if the activity spent more than
 * 120 seconds paused.
 */
package com.example.plugin.realex;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.realexpayments.hpp.HPPError;
import com.realexpayments.hpp.HPPManagerListener;
import com.brivatec.hpp.SlHppManager;
import com.brivatec.hpp.SlResponse;
import com.brivatec.myportfollio.R;

import org.json.JSONObject;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Container for HppManager
 */
public class PaymentActivity extends Activity implements HPPManagerListener<SlResponse> {
    /**
     * Set in onPause and read in onResume to measure how long the activity was in the background.
     */
    Date startDate;
    /**
     * False until the first onResume after creation, so that resume, which has no earlier pause
     * and so a null startDate, skips the elapsed-time check.
     */
    boolean isRestart = false;
    /**
     * Created with the activity, so the idle runnable runs on that thread's looper.
     */
    private Handler _idleHandler = new Handler();
    /**
     * Shared by delayedIdle and onDestroy, which both need this same instance to cancel it.
     */
    Runnable _idleRunnable = new Runnable() {
        @Override
        public void run() {
            timeOut();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the fragment manager restores the payment fragment itself into the
        // container, so returning here keeps a second one from being added.
        if (savedInstanceState != null) {
            setContentView(R.layout.paymentlayout);
            delayedIdle(15);
            return;
        }

        Bundle extras = getIntent().getExtras();

        // Starts the 15-minute idle countdown; if the intent has no extras, no fragment is added
        // and this timer is what eventually finishes the activity.
        delayedIdle(15);
        this.isRestart = false;
        if (extras != null) {
            String planNumber = extras.getString("planNumber");
            String amount = extras.getString("amount");

            String investments = extras.getString("investments");
            String companyRegisteredAddress = extras.getString("companyRegisteredAddress");
            String correspondenceAddress = extras.getString("correspondenceAddress");
            String cAddressSame = extras.getString("cAddressSame");
            String registeredCompanyname = extras.getString("registeredCompanyname");
            String companyRegNumber = extras.getString("companyRegNumber");

            boolean isDevelopment = extras.getBoolean("isDevelopment");
            
            String payloadUrl = extras.getString("payloadUrl");
            String responseUrl = extras.getString("responseUrl");
            String accessToken = extras.getString("accessToken");

            String productShortName = extras.getString("productShortName");
            String customerEmail = extras.getString("customerEmail");
            String customerPhone = extras.getString("customerPhone");
            String customerAddress = extras.getString("customerAddress");
            String customerCountry = extras.getString("customerCountry");

            setContentView(R.layout.paymentlayout);

            SlHppManager hppManager = new SlHppManager();

            hppManager.setVariableReference(planNumber);
            hppManager.setAmount(amount);

            // isDevelopment picks between the sandbox and live payment page addresses.
            String endpoint = isDevelopment ? "https://hpp.sandbox.globaliris.com/pay" : "https://pay.realexpayments.com/pay";

            hppManager.setHppURL(endpoint);
            hppManager.setAccessToken(accessToken);
            hppManager.setHppRequestProducerURL(payloadUrl);
            hppManager.setHppResponseConsumerURL(responseUrl);

            hppManager.setCommentOne("");
            hppManager.setCommentTwo("");
            hppManager.setLanguage("en");

            // SET THIS PARAMETER TO 'false' to create HPP request unencoded
            SlHppManager.setIsEncoded(true);

            hppManager.setSupplementaryData("INVESTMENTS", investments);
            hppManager.setSupplementaryData("COMPANYREGISTEREDADDRESS", companyRegisteredAddress);
            hppManager.setSupplementaryData("CORRESPONDENCEADDRESS", correspondenceAddress);
            hppManager.setSupplementaryData("CORRES_ADDRESS", cAddressSame);
            hppManager.setSupplementaryData("REGISTEREDCOMPANYNAME", registeredCompanyname);
            hppManager.setSupplementaryData("COMPANYREGNUMBER", companyRegNumber);

            hppManager.setSupplementaryData("PRODUCT_SHORT_NAME", productShortName);
            hppManager.setSupplementaryData("CUSTOMER_EMAIL", customerEmail);
            hppManager.setSupplementaryData("CUSTOMER_PHONE", customerPhone);
            hppManager.setSupplementaryData("CUSTOMER_ADDRESS", customerAddress);
            hppManager.setSupplementaryData("CUSTOMER_COUNTRY", customerCountry);

            // The fragment is built only after every setting above, so it is created from the
            // fully configured manager.
            Fragment hppFragment = hppManager.newInstance();

            getFragmentManager().beginTransaction().add(R.id.container, hppFragment).commit();
        }
    }

    @Override
    public void hppManagerCompletedWithResult(SlResponse slResponse) {
        // The caller always receives RESULT_OK, so the outcome is read from "isOK" and the JSON in
        // "message".
        String result = slResponse.getResult();
        String message = slResponse.getMessage();

        Intent intent = new Intent();
        intent.putExtra("isOK", true);
        // JSONObject.quote escapes each value, so a result of 00 with message Done yields
        // {"result": "00", "message": "Done"}.
        intent.putExtra("message", "{\"result\": " + JSONObject.quote(result) + ", \"message\": " + JSONObject.quote(message) + "}");
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void hppManagerFailedWithError(HPPError hppError) {
        String message = hppError.getMessage();

        Intent intent = new Intent();
        // An error is the only path that reports "isOK" as false.
        intent.putExtra("isOK", false);
        intent.putExtra("message", "{\"message\": " + JSONObject.quote(message) + "}");
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void hppManagerCancelled() {

        Intent intent = new Intent();
        intent.putExtra("isOK", true);
        intent.putExtra("message", "{\"isCancelled\": true}");
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Called by the idle runnable and by onResume; it tells the caller this was a cancel caused by
     * a timeout.
     */
    public void timeOut() {
        Intent intent = new Intent();
        intent.putExtra("isOK", true);
        intent.putExtra("message", "{\"isCancelled\": true, \"isTimeout\": true}");
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
    @Override
    protected void onPause() {

        super.onPause();

        this.startDate =  Calendar.getInstance().getTime();

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!this.isRestart) {
            this.isRestart = true;
        }
        else {
            Date endDate = Calendar.getInstance().getTime();

            // Pause length in milliseconds; toSeconds truncates, so 120999 ms gives 120 and does
            // not time out while 121000 ms does.
            long diff = endDate.getTime() - startDate.getTime();

            long diffSeconds = TimeUnit.MILLISECONDS.toSeconds(diff);

            if (diffSeconds > 120) {
                timeOut();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Removes any pending idle runnable so it cannot call finish on an activity that is
        // already destroyed.
        _idleHandler.removeCallbacks(_idleRunnable);
        super.onDestroy();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        // Each touch or key press restarts the full 15-minute countdown.
        delayedIdle(15);
    }

    private void delayedIdle(int minutes) {
        // Removing first keeps at most one idle runnable pending; 15 minutes gives 15 * 1000 * 60
        // = 900000 ms.
        _idleHandler.removeCallbacks(_idleRunnable);
        _idleHandler.postDelayed(_idleRunnable, (minutes * 1000 * 60));
    }
}
