/*
 * Drives the app under Robolectric from outside. Construction sets up MainActivity, completes its
 * page load and calls gap_init on the Cordova prompt bridge to get the bridge secret that every
 * later exec and poll must carry. exec sends a plugin call and stores the bridge's reply in an
 * inbox, which callback polls and parses by callback id. startPayment and endPayment must be
 * called in that order around one payment: the first takes the activity the plugin started and
 * pauses main. The second waits for that activity to finish, hands its result to main and resumes
 * main. waitUntil spins the main looper so that work posted there from other threads gets run.
 */
package com.brivatec.myportfollio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.example.plugin.realex.PaymentActivity;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Plays the parts around the app under Robolectric: the app's JavaScript (cordova.exec through
 * the WebView's prompt bridge, as cordova.js does) and the Android system (starting the payment
 * screen for a result, pausing and resuming the main activity, handing the result back).
 */
public class AppHost {

    /**
     * setup() takes the activity through create, start and resume, so the Cordova WebView exists
     * when the fields below are initialised.
     */
    public final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    /**
     * Set by startPayment, so it is null until then.
     */
    public ActivityController<PaymentActivity> payment;
    /**
     * Found by the numeric id 100 and later cast to CordovaWebViewEngine.EngineView in cordova().
     */
    private final WebView webView = main.get().findViewById(100);
    private final WebChromeClient bridge;
    /**
     * The number gap_init returns; each gap: and gap_poll: call below sends it back.
     */
    private final int secret;
    /**
     * Collects every reply from exec and callback and is never cleared, so callback searches all
     * messages received so far.
     */
    private final StringBuilder inbox = new StringBuilder();
    /**
     * Counts exec calls to make callback ids unique across services.
     */
    private int callbacks;
    /**
     * Kept from startPayment because endPayment must hand the result back against the same intent.
     */
    private Intent paymentIntent;

    public AppHost() {
        // Runs the WebView client's page-load callbacks, as a finished load of the start page
        // would, before the bridge is first used.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        bridge = shadowOf(webView).getWebChromeClient();
        // gap_init:0 answers with the secret as text; if the bridge refuses and confirms nothing,
        // parseInt fails and so does construction.
        secret = Integer.parseInt(prompt("", "gap_init:0"));
    }

    /** The 17 makePayment arguments of the example file, their URLs pointed at the given ones. */
    public static JSONArray exampleArgs(String payloadUrl, String responseUrl) throws Exception {
        // The path is relative to the working directory, so tests must run from the project root.
        JSONArray args = new JSONArray(new String(Files.readAllBytes(Paths.get("example/payment-args.json"))));
        // Indexes 9 and 10 are payloadUrl and responseUrl in the argument order that AppStartTest
        // checks.
        return args.put(9, payloadUrl).put(10, responseUrl);
    }

    public CordovaWebView cordova() {
        return ((CordovaWebViewEngine.EngineView) webView).getCordovaWebView();
    }

    private String prompt(String message, String defaultValue) {
        // The receiver does nothing; only the string that the bridge confirms matters, read back
        // with getStringResult.
        JsPromptResult result = new JsPromptResult(done -> { });
        // The message is the JSON arguments and the default value carries the command, with the
        // start page given as the origin.
        bridge.onJsPrompt(webView, "file:///android_asset/www/index.html", message, defaultValue, result);
        return result.getStringResult();
    }

    /** cordova.exec(success, error, service, action, args); gives the callback's id. */
    public String exec(String service, String action, JSONArray args) {
        // The counter goes up before use, so the first call gives "PaymentPlugin1".
        String callbackId = service + ++callbacks;
        // With secret 42 the default value is
        // gap:[42,"PaymentPlugin","makePayment","PaymentPlugin1"]; any messages the bridge returns
        // at once join the inbox.
        inbox.append(prompt(args.toString(), "gap:" + new JSONArray(Arrays.asList(secret, service, action, callbackId))));
        return callbackId;
    }

    /** What the JS callback got, "success: ..." or "error: ...", or null while it got nothing. */
    public String callback(String callbackId) {
        // Polls first, so results queued since the last call are included before searching.
        inbox.append(prompt("", "gap_poll:" + secret));
        // Each message is a decimal length, a space and that many characters; '*' characters
        // between messages are skipped.
        for (int i = 0; i < inbox.length(); ) {
            if (inbox.charAt(i) == '*') {
                i++;
                continue;
            }
            int space = inbox.indexOf(" ", i);
            int end = space + 1 + Integer.parseInt(inbox.substring(i, space));
            // The payload splits into at most three words: a status word, a callback id and the
            // rest.
            String[] message = inbox.substring(space + 1, end).split(" ", 3);
            if (message.length == 3 && message[1].equals(callbackId)) {
                // For "34 F09 PaymentPlugin1 sInvalid action" the status does not start with S and
                // the leading "s" is dropped, giving "error: Invalid action". The first match in
                // the inbox wins.
                return (message[0].startsWith("S") ? "success: " : "error: ") + message[2].substring(1);
            }
            i = end;
        }
        // Null when no message for this id has arrived yet.
        return null;
    }

    /** The system starts the payment screen that the plugin asked for; the main activity pauses. */
    public PaymentActivity startPayment() {
        // Throws if the plugin has not started an activity for result, so call this only after
        // exec of makePayment.
        paymentIntent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        // Main pauses before the payment screen is created, in the order the system uses.
        main.pause();
        payment = Robolectric.buildActivity(PaymentActivity.class, paymentIntent).setup();
        return payment.get();
    }

    /** Once the payment screen finishes, the system hands its result back and resumes the main activity. */
    public void endPayment() {
        // Can time out after ten seconds if the screen never finishes.
        waitUntil(() -> payment.get().isFinishing());
        // Code and intent are read before the activity is torn down.
        int resultCode = shadowOf(payment.get()).getResultCode();
        Intent result = shadowOf(payment.get()).getResultIntent();
        payment.pause().stop().destroy();
        // The result reaches main's onActivityResult before it resumes, as Android delivers it.
        shadowOf(main.get()).receiveResult(paymentIntent, resultCode, result);
        main.resume();
    }

    public boolean isSecure() {
        // True when FLAG_SECURE is set in the main window's attributes.
        return (main.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    public boolean isCovered() {
        ViewGroup decor = (ViewGroup) main.get().getWindow().getDecorView();
        // The decor's last child is drawn on top; covered means it has a plain colour background
        // of exactly 0xFF13306F.
        View top = decor.getChildAt(decor.getChildCount() - 1);
        return top.getBackground() instanceof ColorDrawable && ((ColorDrawable) top.getBackground()).getColor() == 0xFF13306F;
    }

    /** Runs the main looper, where Retrofit hands its answers, until done. */
    public static void waitUntil(BooleanSupplier done) {
        // A wall-clock limit of ten seconds, not looper time.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs everything queued on the main looper; the short sleep lets other threads
            // deliver more before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
