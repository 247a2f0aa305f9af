/*
 * Passes a Cordova JavaScript call to a native payment screen: execute routes the "makePayment"
 * action, makePayment copies seventeen positional arguments into named Intent extras and starts
 * PaymentActivity for a result, and onActivityResult reports that result back. The callback is
 * kept in a field so the later result can reach the caller, and a second call made before the
 * activity returns replaces it.
 */
package com.example.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.example.plugin.realex.PaymentActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class PaymentPlugin extends CordovaPlugin {

    private CallbackContext callbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        // Stored because the outcome arrives later in onActivityResult, not during this call.
        this.callbackContext = callbackContext;

        if (action.equals("makePayment")) {
            this.makePayment(args, callbackContext);
            return true;
        } else {
            // False tells Cordova that the action name is not handled here.
            return false;
        }
    }

    private void makePayment(JSONArray message, final CallbackContext callbackContext) throws JSONException {
        Context context = cordova.getActivity().getApplicationContext();
        Intent intent = new Intent(context, PaymentActivity.class);
        Bundle bundle = new Bundle();

        // Argument order is fixed, from index 0 (plan number) to index 16 (access token); a
        // missing index or an unconvertible value throws JSONException, and no activity starts.
        bundle.putString("planNumber", message.getString(0));
        bundle.putString("amount", message.getString(1));
        bundle.putString("investments", message.getString(2));
        bundle.putString("companyRegisteredAddress", message.getString(3));
        bundle.putString("correspondenceAddress", message.getString(4));
        bundle.putString("cAddressSame", message.getString(5));
        bundle.putString("registeredCompanyname", message.getString(6));
        bundle.putString("companyRegNumber", message.getString(7));
        bundle.putBoolean("isDevelopment", message.getBoolean(8));
        bundle.putString("payloadUrl", message.getString(9));
        bundle.putString("responseUrl", message.getString(10));
        bundle.putString("productShortName", message.getString(11));
        bundle.putString("customerEmail", message.getString(12));
        bundle.putString("customerPhone", message.getString(13));
        bundle.putString("customerAddress", message.getString(14));
        bundle.putString("customerCountry", message.getString(15));
        bundle.putString("accessToken", message.getString(16));

        intent.putExtras(bundle);
        // Request code 0 is not checked in onActivityResult.
        cordova.startActivityForResult(this, intent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A null intent counts as success and produces the message {"isCancelled": true}. An
        // intent without an "isOK" extra counts as failure and sends the fixed error text.
        boolean isOk = intent == null || intent.getBooleanExtra("isOK", false);
        String message = (intent != null) ? intent.getStringExtra("message") : "{\"isCancelled\": true}";

        if (isOk) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
        } else {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "debit card failure"));
        }

    }
}
