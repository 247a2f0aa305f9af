/*
 * Lets a test act as the hosted payment page inside the payment activity's WebView. The WebView
 * shadow records the URL and body that postUrl receives and routes dispatched keys to the view's
 * own key listener. HppPage reads those records through Shadow.extract, so every test using it
 * must register ShadowPostingWebView in @Config. form() decodes the recorded body; choose() builds
 * a base64-encoded result from it and feeds it to the WebChromeClient as a console message.
 * request() and client() let tests call the WebViewClient's error callbacks directly. None of this
 * works before the fragment has posted, since url() and form() read the recorded post.
 */
package com.brivatec.hpp;

import android.app.Activity;
import android.net.Uri;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.realexpayments.hpp.R;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The hosted payment page's part, which Robolectric's WebView (a renderer that loads nothing)
 * can't play: it records the form that the fragment posts, and reports the person's choice back
 * as the page's injected script does, with a RESULT_MESSAGE console message.
 */
public class HppPage {

    /** Records what is posted to the page, which Robolectric's own WebView shadow drops, and hands keys on. */
    @Implements(WebView.class)
    public static class ShadowPostingWebView extends ShadowWebView {
        /**
         * The WebView this shadow belongs to, injected by Robolectric; dispatchKeyEvent passes it
         * to the listener as the source view.
         */
        @RealObject
        WebView realWebView;
        /**
         * Both stay null until postUrl runs, which is how isPosted tells whether the fragment has
         * posted yet.
         */
        String postedUrl;
        byte[] postedData;
        /**
         * Static because the platform setter is static, so one value covers every WebView in the
         * run.
         */
        static boolean contentsDebugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            contentsDebugging = enabled;
        }

        /** The renderer hands a key to the view's own key listener first. */
        @Implementation
        protected boolean dispatchKeyEvent(KeyEvent event) {
            // The key listener sits in View's private mListenerInfo, which is null when no
            // listener of any kind was ever set.
            Object listeners = ReflectionHelpers.getField(realWebView, "mListenerInfo");
            View.OnKeyListener listener = listeners == null ? null : ReflectionHelpers.getField(listeners, "mOnKeyListener");
            // With no listener the key counts as unhandled (false); otherwise the listener's own
            // answer is returned.
            return listener != null && listener.onKey(realWebView, event.getKeyCode(), event);
        }

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            // Only recorded: nothing is loaded, so the page itself never runs.
            postedUrl = url;
            postedData = postData;
        }
    }

    private final WebView webView;

    public HppPage(Activity paymentActivity) {
        // The activity's layout must already hold hpp_web_view, so construct this only after the
        // payment screen is set up.
        webView = paymentActivity.findViewById(R.id.hpp_web_view);
    }

    private ShadowPostingWebView shadow() {
        // The cast to ShadowPostingWebView fails unless that shadow is configured for the running
        // test.
        return Shadow.extract(webView);
    }

    public boolean isPosted() {
        return shadow().postedUrl != null;
    }

    /** Whether the page's content was left open to remote debugging. */
    public boolean isDebuggable() {
        return ShadowPostingWebView.contentsDebugging;
    }

    public String url() {
        return shadow().postedUrl;
    }

    public Map<String, String> form() {
        Map<String, String> form = new LinkedHashMap<>();
        // Reads the posted body as form-urlencoded pairs; for example "A=1&B=x%20y" gives A=1 and
        // B=x y. It throws if nothing was posted yet, or if a pair lacks "=".
        for (String pair : new String(shadow().postedData, StandardCharsets.UTF_8).split("&")) {
            String[] nameValue = pair.split("=", 2);
            // A name that repeats keeps its last value; LinkedHashMap keeps the posted order for
            // printing.
            form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
        }
        return form;
    }

    /** The person's choice ends in a RESULT code (00 authorised, anything else declined). */
    public void choose(String resultCode) {
        // The result echoes four fields of the posted form, so the fragment can match it to its
        // own order.
        Map<String, String> form = form();
        Map<String, String> result = new LinkedHashMap<>();
        result.put("RESULT", resultCode);
        // Only "00" is labelled Authorised; "101" or any other code is labelled Declined.
        result.put("MESSAGE", "00".equals(resultCode) ? "Authorised" : "Declined");
        for (String key : new String[] {"MERCHANT_ID", "ORDER_ID", "AMOUNT", "TIMESTAMP"}) {
            result.put(key, form.get(key));
        }
        // Every value, RESULT and MESSAGE included, is base64-encoded; a form that lacked one of
        // the four keys would give a null here and fail.
        result.replaceAll((key, value) -> Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        // Delivered as a LOG console message "RESULT_MESSAGE" followed by the JSON; this needs the
        // fragment to have installed a WebChromeClient.
        shadow().getWebChromeClient().onConsoleMessage(new ConsoleMessage("RESULT_MESSAGE" + new Gson().toJson(result),
                url(), 1, ConsoleMessage.MessageLevel.LOG));
    }

    /** The person presses the back key on the page. */
    public void back() {
        // Only the key-down event is sent, and it reaches the fragment through the shadow's
        // dispatchKeyEvent.
        webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    public WebView webView() {
        return webView;
    }

    /** The request for the page itself, or for one of its parts, as the WebView hands it to its client. */
    public WebResourceRequest request(boolean forMainFrame) {
        // Points at the posted URL and always reports POST with no headers, no redirect and no
        // gesture; forMainFrame false stands for a sub-resource of the page.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url());
            }

            public boolean isForMainFrame() {
                return forMainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "POST";
            }

            public Map<String, String> getRequestHeaders() {
                return new LinkedHashMap<>();
            }
        };
    }

    public WebViewClient client() {
        // The client that the fragment installed on the WebView, so its error callbacks can be
        // called as the renderer would.
        return shadow().getWebViewClient();
    }
}
