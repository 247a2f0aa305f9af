/*
 * Runs one whole payment end to end and prints each stage instead of asserting, as a manual run
 * driven by two system properties. The merchant server listens on the port taken from the
 * payloadUrl argument, so the file's URLs reach it. After makePayment the run waits until the page
 * is posted or the screen finishes on its own. It then plays the chosen answer, ends the payment
 * and prints what the consumer, the main window and the JS callback saw.
 */
package com.brivatec.myportfollio;

import com.brivatec.hpp.HppPage;
import com.brivatec.merchant.MerchantServer;
import com.example.plugin.realex.PaymentActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start command (see README), not part of the test command: runs the app under Robolectric
 * with the merchant server stand-in, and makes one payment with the makePayment arguments of the
 * file named by -Dpayment.args and the person's choice on the page, -Dpayment.choice (a RESULT
 * code such as 00 or 101, or back).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HppPage.ShadowPostingWebView.class)
public class PaymentRun {

    @Test
    public void run() throws Exception {
        // Without -Dpayment.args, Paths.get gets null and the run fails at once.
        JSONArray args = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("payment.args")))));
        // With no choice given, the page is answered with "00".
        String choice = System.getProperty("payment.choice", "00");
        // A payloadUrl with no explicit port gives -1 here.
        try (MerchantServer server = new MerchantServer(URI.create(args.getString(9)).getPort())) {
            AppHost host = new AppHost();
            String callbackId = host.exec("PaymentPlugin", "makePayment", args);
            PaymentActivity payment = host.startPayment();
            // Shows the screen-privacy state while main is paused behind the payment screen.
            System.out.println("main window while paused: secure " + host.isSecure() + ", covered " + host.isCovered());

            HppPage page = new HppPage(payment);
            // A screen that finishes without posting, as after a failed producer call, also ends
            // the wait.
            AppHost.waitUntil(() -> page.isPosted() || payment.isFinishing());
            System.out.println("producer received: " + server.producerFields + " with headers " + server.producerHeaders);
            // When nothing was posted there is no page to answer, so the run goes straight to
            // endPayment.
            if (page.isPosted()) {
                System.out.println("posted to the HPP page: " + page.url() + " " + page.form());
                // "back" presses the back key; any other value is sent as the RESULT code.
                if ("back".equals(choice)) {
                    page.back();
                } else {
                    page.choose(choice);
                }
            }
            // Waits up to ten seconds for the payment screen to finish.
            host.endPayment();
            System.out.println("consumer answered: " + server.consumerAnswer);
            System.out.println("main window after resuming: secure " + host.isSecure() + ", covered " + host.isCovered());
            System.out.println("JS callback: " + host.callback(callbackId));
        }
    }
}
