/*
 * Checks the app's start and plugin dispatch through AppHost. One test reads the registered
 * plugins from the Cordova plugin manager. Another sends makePayment against a local
 * MerchantServer and inspects the activity it starts: the intent extras, its layout and its
 * fragment. The last sends an unknown action and reads the error callback. The WebView shadow from
 * HppPage is configured, because the payment fragment posts to its WebView.
 */
package com.brivatec.myportfollio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.brivatec.hpp.HppPage;
import com.brivatec.hpp.SlHppManagerFragment;
import com.brivatec.merchant.MerchantServer;
import com.brivatec.screenprivacy.ScreenPrivacy;
import com.example.plugin.PaymentPlugin;
import com.example.plugin.realex.PaymentActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HppPage.ShadowPostingWebView.class)
public class AppStartTest {

    @Test
    public void startRegistersBothPluginsFromConfig() {
        AppHost host = new AppHost();

        // Both plugins must be present under these names right after start, with no exec needed
        // first.
        assertTrue(host.cordova().getPluginManager().getPlugin("PaymentPlugin") instanceof PaymentPlugin);
        assertTrue(host.cordova().getPluginManager().getPlugin("ScreenPrivacy") instanceof ScreenPrivacy);
    }

    @Test
    public void makePaymentStartsThePaymentScreenWithTheHppFragment() throws Exception {
        try (MerchantServer server = new MerchantServer(0)) {
            AppHost host = new AppHost();
            // The server's producer and consumer URLs replace the example file's ones at indexes 9
            // and 10.
            JSONArray args = AppHost.exampleArgs(server.url(MerchantServer.PRODUCER_PATH), server.url(MerchantServer.CONSUMER_PATH));
            host.exec("PaymentPlugin", "makePayment", args);

            // Waits for nothing: the screen is checked as soon as it is set up.
            PaymentActivity payment = host.startPayment();

            Bundle extras = payment.getIntent().getExtras();
            String[] names = {"planNumber", "amount", "investments", "companyRegisteredAddress", "correspondenceAddress",
                    "cAddressSame", "registeredCompanyname", "companyRegNumber", "isDevelopment", "payloadUrl",
                    "responseUrl", "productShortName", "customerEmail", "customerPhone", "customerAddress",
                    "customerCountry", "accessToken"};
            // Exactly one extra per argument, so a stray or missing one fails here.
            assertEquals(17, extras.size());
            for (int i = 0; i < names.length; i++) {
                // Argument i must arrive as the extra named names[i]; the name is the assertion
                // message, so a failure says which one.
                assertEquals(names[i], args.get(i), extras.get(names[i]));
            }
            // The container view must be the first child of the content root.
            assertEquals(R.id.container, ((ViewGroup) payment.findViewById(android.R.id.content)).getChildAt(0).getId());
            // Looked up through the platform FragmentManager, not a support library one.
            assertTrue(payment.getFragmentManager().findFragmentById(R.id.container) instanceof SlHppManagerFragment);
            assertNotNull((WebView) payment.findViewById(com.realexpayments.hpp.R.id.hpp_web_view));
        }
    }

    @Test
    public void unknownActionIsAnInvalidActionError() {
        AppHost host = new AppHost();

        // "refund" is not an action the plugin knows.
        String callbackId = host.exec("PaymentPlugin", "refund", new JSONArray());

        // The error arrives without any payment screen being started.
        assertEquals("error: Invalid action", host.callback(callbackId));
    }
}
