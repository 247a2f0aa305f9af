/*
 * Tests the whole payment flow, from makePayment through the HPP page and the merchant server to
 * the JS callback. Each test gets a new AppHost and a fresh MerchantServer, closed afterwards. The
 * helper pay() calls makePayment, starts the payment screen and waits for the fragment's post.
 * result() ends the payment and reads the callback for the id pay() stored. The tests cover
 * authorisation, cancellation by key, back press or timeout, failures of the producer, consumer
 * and page, and sandbox against production URLs. The looper is advanced by set minutes where
 * timeouts are tested.
 */
package com.example.plugin.realex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;

import com.brivatec.hpp.HppPage;
import com.brivatec.merchant.MerchantServer;
import com.brivatec.myportfollio.AppHost;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HppPage.ShadowPostingWebView.class)
public class PaymentTest {

    /**
     * The exact callback strings the plugin sends on success; spacing and key order must match
     * exactly.
     */
    private static final String AUTHORISED = "success: {\"result\": \"00\", \"message\": \"Authorised\"}";
    private static final String CANCELLED = "success: {\"isCancelled\": true}";
    private static final String TIMED_OUT = "success: {\"isCancelled\": true, \"isTimeout\": true}";

    /**
     * JUnit builds a new instance per test, so each test starts a new app.
     */
    private final AppHost host = new AppHost();
    private MerchantServer server;
    private String callbackId;

    @Before
    public void startServer() throws Exception {
        server = new MerchantServer(0);
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** The JS calls makePayment; gives the HPP page once the fragment has posted the producer's answer to it. */
    private HppPage pay(JSONArray args) {
        // Kept in a field so result() reads the callback of the last payment started.
        callbackId = host.exec("PaymentPlugin", "makePayment", args);
        HppPage page = new HppPage(host.startPayment());
        // Waits for the fragment to post the producer's answer to the page.
        AppHost.waitUntil(page::isPosted);
        return page;
    }

    private HppPage pay() throws Exception {
        return pay(AppHost.exampleArgs(server.url(MerchantServer.PRODUCER_PATH), server.url(MerchantServer.CONSUMER_PATH)));
    }

    private String result() {
        // The result must reach the main activity before the callback can hold it, hence this
        // order.
        host.endPayment();
        return host.callback(callbackId);
    }

    @Test
    public void authorisedPaymentGivesTheConsumersResult() throws Exception {
        HppPage page = pay();

        // The fields as the producer received them, compared with the example file's values.
        Map<String, String> producer = server.producerFields;
        assertEquals("25000", producer.get("AMOUNT"));
        assertEquals("PLAN-10042", producer.get("VAR_REF"));
        assertEquals("en", producer.get("HPP_LANG"));
        assertEquals("Brivatec Holdings Ltd", producer.get("REGISTEREDCOMPANYNAME"));
        assertEquals("pat.murphy@example.com", producer.get("CUSTOMER_EMAIL"));
        assertEquals("Bearer run-token-1", server.producerHeaders.get("Authorization"));
        Map<String, String> form = page.form();
        assertEquals("2", form.get("HPP_VERSION"));
        assertEquals("http://127.0.0.1", form.get("HPP_POST_RESPONSE"));
        // The page gets the same order id the producer saw, so producer and page agree on the
        // order.
        assertEquals(producer.get("ORDER_ID"), form.get("ORDER_ID"));
        assertEquals(MerchantServer.MERCHANT_ID, form.get("MERCHANT_ID"));
        assertEquals("25000", form.get("AMOUNT"));
        // Remote debugging of the page must stay off.
        assertFalse(page.isDebuggable());

        page.choose("00");

        assertEquals(AUTHORISED, result());
        // The consumer answered with HTTP status 200.
        assertTrue(server.consumerAnswer.startsWith("200 "));
    }

    @Test
    public void producerUrlWithAPercentEncodedPathIsReached() throws Exception {
        // A space encoded as %20 in the producer path must still reach the producer, shown by its
        // receiving the fields.
        pay(AppHost.exampleArgs(server.url(MerchantServer.PRODUCER_PATH + "/plan%2010042"), server.url(MerchantServer.CONSUMER_PATH)));

        assertEquals("25000", server.producerFields.get("AMOUNT"));
    }

    @Test
    public void closingTheScreenWhileTheConsumerAnswersCancels() throws Exception {
        pay().choose("00");
        // Closed right after choosing, before the consumer's answer has been handled.
        host.payment.get().onBackPressed();

        // Closing wins: the callback reports a cancel, not the authorisation.
        assertEquals(CANCELLED, result());
        // Then waits for the consumer's late answer and idles the looper, so the answer is handled
        // after the screen has gone.
        AppHost.waitUntil(() -> server.consumerAnswer != null);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void refusingProducerIsADebitCardFailure() throws Exception {
        // The URL "closed" is used as the producer, so the producer call fails and the page is
        // never posted; the screen is started without waiting.
        callbackId = host.exec("PaymentPlugin", "makePayment",
                AppHost.exampleArgs(server.url("closed"), server.url(MerchantServer.CONSUMER_PATH)));
        host.startPayment();

        assertEquals("error: debit card failure", result());
    }

    @Test
    public void refusingConsumerGivesTheDecodedResultAsAConsumerFailure() throws Exception {
        try (MerchantServer otherMerchant = new MerchantServer(0)) {
            // A second server is the consumer, and it knows no order from the first one.
            HppPage page = pay(AppHost.exampleArgs(server.url(MerchantServer.PRODUCER_PATH), otherMerchant.url(MerchantServer.CONSUMER_PATH)));

            page.choose("101");

            // The callback carries the page's decoded RESULT of "101", with the consumer-failure
            // message in place of "Declined".
            assertEquals("success: {\"result\": \"101\", \"message\": \"Consumer response failure\"}", result());
            // The other server refused with HTTP 400.
            assertEquals("400 {\"error\": \"unknown order\"}", otherMerchant.consumerAnswer);
        }
    }

    @Test
    public void pageErrorsAreDebitCardFailures() throws Exception {
        WebResourceError notResolved = new WebResourceError() {
            @Override
            public int getErrorCode() {
                return -2;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
        // An error on the main page itself.
        Consumer<HppPage> loadError = page -> page.client().onReceivedError(page.webView(), page.request(true), notResolved);
        Consumer<HppPage> httpError = page -> {
            // The page's own resource is loaded first, then the page answers 503.
            page.client().onLoadResource(page.webView(), page.url());
            page.client().onReceivedHttpError(page.webView(), page.request(true), new WebResourceResponse("text/html", "utf-8", 503,
                    "Service Unavailable", null, new ByteArrayInputStream(new byte[0])));
        };
        // A certificate error on the page URL, with no certificate given.
        Consumer<HppPage> sslError = page -> page.client().onReceivedSslError(page.webView(), new SslErrorHandler(),
                new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, page.url()));

        // Each error gets a fresh payment, and each must end in the same debit-card error.
        for (Consumer<HppPage> error : Arrays.asList(loadError, httpError, sslError)) {
            error.accept(pay());
            assertEquals("error: debit card failure", result());
        }

        HppPage page = pay();
        // A failing sub-resource (forMainFrame false) is ignored, so the payment still authorises.
        page.client().onReceivedError(page.webView(), page.request(false), notResolved);
        page.choose("00");
        assertEquals(AUTHORISED, result());
    }

    @Test
    public void backKeyOnThePageCancels() throws Exception {
        pay().back();

        assertEquals(CANCELLED, result());
    }

    @Test
    public void closingThePaymentScreenBeforeAResultCancels() throws Exception {
        pay();
        host.payment.get().onBackPressed();

        assertEquals(CANCELLED, result());
    }

    @Test
    public void fifteenMinutesWithoutInteractionTimesOut() throws Exception {
        pay();
        // After 10 minutes a user interaction restarts the count; 14 more minutes is 24 in all but
        // 14 since the interaction, so the screen stays open.
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        host.payment.get().onUserInteraction();
        ShadowLooper.idleMainLooper(14, TimeUnit.MINUTES);
        assertFalse(host.payment.get().isFinishing());

        // The 15th minute since the interaction ends the payment as a timeout.
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);

        assertEquals(TIMED_OUT, result());
    }

    @Test
    public void recreatedScreenShowsThePageAgainAndTimesOut() throws Exception {
        pay();
        PaymentActivity rotated = host.payment.get();
        // recreate replaces the activity without calling finish on the old one, which is checked
        // next.
        host.payment.recreate();
        assertFalse(rotated.isFinishing());
        // The new instance must post to its own page again.
        AppHost.waitUntil(new HppPage(host.payment.get())::isPosted);

        ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES);

        assertEquals(TIMED_OUT, result());
    }

    @Test
    public void returningAfterMoreThan120SecondsTimesOut() throws Exception {
        pay();
        PaymentActivity payment = host.payment.get();
        host.payment.pause();
        // While paused, the start is set 60 seconds back; on resume that is within 120 seconds, so
        // the screen stays.
        payment.startDate = new Date(System.currentTimeMillis() - 60_000);
        host.payment.resume();
        assertFalse(payment.isFinishing());

        host.payment.pause();
        // 121 seconds is over 120, so this resume ends the payment as a timeout.
        payment.startDate = new Date(System.currentTimeMillis() - 121_000);
        host.payment.resume();

        assertEquals(TIMED_OUT, result());
    }

    @Test
    public void isDevelopmentPicksTheSandboxOrTheProductionPage() throws Exception {
        JSONArray args = AppHost.exampleArgs(server.url(MerchantServer.PRODUCER_PATH), server.url(MerchantServer.CONSUMER_PATH));
        HppPage sandbox = pay(args);
        // The example arguments ask for development, so the page is the sandbox one.
        assertEquals("https://hpp.sandbox.globaliris.com/pay", sandbox.url());
        sandbox.back();
        // The first payment is finished before the second one starts.
        host.endPayment();

        // put mutates args in place, setting index 8 (isDevelopment) to false, so the same
        // arguments now reach the production page.
        assertEquals("https://pay.realexpayments.com/pay", pay(args.put(8, false)).url());
    }
}
