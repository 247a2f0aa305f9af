/*
 * Runs a hosted payment page in a WebView and reports the outcome to the hosting activity through
 * HPPManagerListener. On attach it rebuilds the payment settings from its arguments and posts them
 * to the request producer. The producer's JSON reply, handled in success, becomes form data posted
 * to the HPP URL. The page's result is read by polling a DOM element and echoing it through
 * console.log; it reaches callbackHandler, which forwards it to the response consumer and gives
 * the parsed reply to the listener. The shared isResultReceived flag stops further polling and
 * cancellation reports once an outcome is known.
 */
package com.brivatec.hpp;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.realexpayments.hpp.HPPError;
import com.realexpayments.hpp.HPPManager;
import com.realexpayments.hpp.HPPManagerListener;
import com.realexpayments.hpp.R;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class SlHppManagerFragment extends Fragment implements Callback<Response> {

    /**
     * Set in onAttach and cleared in onDestroy. The consumer callbacks check it for null because
     * they can complete after the fragment is destroyed.
     */
    private HPPManagerListener mListener;
    private HPPManager hppManager;
    private View root;
    /**
     * Becomes true once a result, error or cancellation is reported. It ends the polling loop and
     * suppresses cancellation on back press or destroy.
     */
    private boolean isResultReceived = false;
    /**
     * Read from the arguments in onAttach and used for both the producer and the consumer
     * adapters.
     */
    private String accessToken;

    private static final char PAIR_SEPARATOR = '&';
    private static final String NAME_VALUE_SEPARATOR = "=";

    public SlHppManagerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            hppManager = HPPManager.createFromBundle(getArguments());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return root = inflater.inflate(R.layout.hppmanager_fragment, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Casting here makes a host that lacks the listener interface fail at attach time; the
            // catch rethrows with a clearer message.
            mListener = (HPPManagerListener) activity;
            if (getArguments() != null) {
                hppManager = HPPManager.createFromBundle(getArguments());
                accessToken = getArguments().getString("ACCESS_TOKEN");
                HashMap<String, String> map = hppManager.getMap();
                SlApiAdapter.getAdapter(hppManager.getHppRequestProducerURL(), accessToken).getHPPRequest(getRelativePathEncoded(hppManager.getHppRequestProducerURL()), map, this);
            } else {
                // Without arguments there is nothing to send, so the failure is reported at once.
                mListener.hppManagerFailedWithError(new HPPError("Invalid arguments", null));
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement HPPManagerListener");
        }
    }

    private String getRelativePathEncoded(String url) {
        // Strips one leading slash to fit the "/{path}" template: "/pay/req" becomes "pay/req" and
        // is rebuilt as "/pay/req". The encoded path keeps its percent-escapes, and the template
        // does not encode them again.
        String path = Uri.parse(url).getEncodedPath();
        return path.startsWith("/") ? path.substring(1) : path;
    }

    @Override
    public void onDestroy() {
        // A destroy before any outcome that is not a configuration change counts as the user
        // abandoning the payment. Rotations are skipped so a recreated activity is not told of a
        // cancellation.
        if (!isResultReceived && !getActivity().isChangingConfigurations()) {
            mListener.hppManagerCancelled();
            isResultReceived = true;
        }
        mListener = null;
        super.onDestroy();

    }

    @Override
    public void success(Response response, Response result) {


        // Runs when the producer has answered. The key listener, clients and settings are all
        // installed before the page is loaded at the end.
        WebView webView = root.findViewById(R.id.hpp_web_view);
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (!isResultReceived) {
                        mListener.hppManagerCancelled();
                        isResultReceived = true;
                    }
                }
                // Returning false leaves the back key unconsumed, so default back handling still
                // runs after the cancellation is reported.
                return false;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                //Console message is used to receive messages from the javascript injected in the HPP page.
                //"RESULT_MESSAGE" is present when the console.log(....) command is injected. This means that a result is available.
                if(cm.message().startsWith("RESULT_MESSAGE")){

                    // 14 is the length of "RESULT_MESSAGE", so "RESULT_MESSAGE{...}" passes on
                    // "{...}". An empty element gives "", which callbackHandler ignores.
                    String result = cm.message().substring(14);

                    callbackHandler(result, hppManager.getHppURL());
                    //Ending the transaction as if the page has returned to the merchant.

                    return true;
                }

                // Messages without the marker keep their default handling.
                return super.onConsoleMessage(cm);
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            // Last resource URL seen. onReceivedHttpError compares it with the HPP URL to tell
            // whether the failure concerns the payment page.
            String url;
            // Retrofit delivers success on the main thread, so this Handler posts each polling
            // step there, where WebView calls belong.
            Handler handler = new Handler();

            @Override
            public void onLoadResource(WebView view, String url) {

                this.url = url;

                //When the authorization results are returned the HPP page isn't redirected instead the content of the page changes.
                //In order to detect when the result message is populated in the page we need to poll the page for changes.
                if (url.endsWith("api/auth")){
                    // Each load of an api/auth resource starts another polling chain. Every chain
                    // stops only when isResultReceived is set.
                    checkResult(view);
                }

                super.onLoadResource(view, url);
            }

            //Polls the page for the result message until a result has been received.
            private void checkResult(final WebView view){
                // Every 100 ms the script logs the result-message element's HTML behind the marker
                // for onConsoleMessage. The completion callback reschedules the poll, so polling
                // continues until a result is recorded.
                handler.postDelayed(new Runnable() {

                    public void run() {

                        view.evaluateJavascript("javascript:console.log('RESULT_MESSAGE'+document.getElementById('result-message').innerHTML);", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {

                                // The returned value s is not examined; only the flag decides
                                // whether to poll again.
                                if(!isResultReceived) {

                                    checkResult(view);
                                }
                            }
                        });
                    }
                }, 100L);
            }

            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);

                // HTTP errors count only while the last loaded resource is the HPP URL itself.
                // Errors for other resources are not reported.
                if (url.equals(hppManager.getHppURL())) {
                    isResultReceived = true;
                    SlHppManagerFragment.this.mListener.hppManagerFailedWithError(new HPPError(errorResponse.getReasonPhrase(), hppManager.getHppURL()));
                }
            }

            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                // Only main-frame failures are reported, since a failed sub-resource does not stop
                // the page.
                if (request.isForMainFrame()) {
                    isResultReceived = true;
                    SlHppManagerFragment.this.mListener.hppManagerFailedWithError(new HPPError(error.getDescription().toString(), hppManager.getHppURL()));
                }

            }

            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default implementation cancels the load, so any SSL error ends the flow with
                // a reported failure.
                super.onReceivedSslError(view, handler, error);
                isResultReceived = true;
                SlHppManagerFragment.this.mListener.hppManagerFailedWithError(new HPPError(error.toString(), hppManager.getHppURL()));
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        // Remote debugging of the page is on only when the host app is built debuggable.
        WebView.setWebContentsDebuggingEnabled((webView.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);


        List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();

        // The postData that is sent to the HPP contains the results from the HPP request producer.
        // We don't know every field that may be present in the request producers response. Therefore we need to deserialize the response.
        String postData = new String(((TypedByteArray) result.getBody()).getBytes());
        HashMap<String, String> resultMap = new HashMap<String, String>();
        Type typeOfHashMap = new TypeToken<Map<String, String>>() { }.getType();
        Map<String, String> newMap = new Gson().fromJson(postData, typeOfHashMap);
        for (final String key : newMap.keySet()) {
            String val = newMap.get(key);
            resultMap.put(key, val);
        }

        nvps.add(new BasicNameValuePair("HPP_VERSION", "2"));
        Uri uri = Uri.parse(hppManager.getHppRequestProducerURL());
        nvps.add(new BasicNameValuePair("HPP_POST_RESPONSE", uri.getScheme() + "://" + uri.getHost()));
        for (String key: resultMap.keySet()) {
            // Null or empty producer values are left out of the form entirely.
            if (resultMap.get(key) != null && resultMap.get(key).length() > 0) {
                if (HPPManager.isEncoded()) {
                    // When HPPManager reports encoding, each value is Base64 text. It is decoded
                    // to plain text here and percent-encoded later by format.
                    byte[] data = Base64.decode(resultMap.get(key), Base64.DEFAULT);
                    String text = new String(data);
                    nvps.add(new BasicNameValuePair(key, text));
                }else{
                    nvps.add(new BasicNameValuePair(key, resultMap.get(key)));
                }
            }
        }

        try {
            // Passing true makes format percent-encode names and values as UTF-8.
            String formData = format(nvps, true);
            // Exposes callbackHandler to page scripts as HppManager.callbackHandler. It is
            // registered before postUrl so the loaded page can see it.
            webView.addJavascriptInterface(this, "HppManager");
            // After percent-encoding the form is ASCII, so the charset getBytes uses does not
            // change the bytes.
            webView.postUrl(hppManager.getHppURL(), formData.getBytes());
        } catch (UnsupportedEncodingException e) {
        }
    }

    @JavascriptInterface
    public void callbackHandler(String result, String url) {
        // Only the first non-empty result is handled, whether it comes from console polling or
        // from the page calling the interface. Setting the flag here also ends polling.
        if (!isResultReceived && result.length() > 0) {
            isResultReceived = true;

            String finalDecodeResult = "";

            // A result containing "Error:" is not parsed, and decodeResult stays empty. Otherwise
            // the result is a JSON object whose Base64 "RESULT" entry is decoded for the fallback
            // response.
            if(!result.contains("Error:")){
                Type typeOfHashMap = new TypeToken<Map<String, String>>() { }.getType();
                Map<String, String> newMap = new Gson().fromJson(result, typeOfHashMap);
                String hppResult = newMap.get("RESULT");
                finalDecodeResult = new String(Base64.decode(hppResult, Base64.DEFAULT));
            }

            final String decodeResult = finalDecodeResult;
            // The raw result string, not the decoded one, is posted to the consumer as the
            // hppResponse field.
            SlApiAdapter.getAdapter(hppManager.getHppResponseConsumerURL(), accessToken).getConsumerRequest(getRelativePathEncoded(hppManager.getHppResponseConsumerURL()), result, new Callback<Response>() {
                @Override
                public void success(Response result, Response response) {
                    // mListener is null after onDestroy, so a late consumer reply is dropped.
                    if (mListener == null) {
                        return;
                    }
                    String consumerResult = new String(((TypedByteArray) response.getBody()).getBytes());
                    // Reflection finds the listener's own hppManagerCompletedWithResult and its
                    // parameter type. Bridge methods are skipped because they take Object. The
                    // consumer JSON is then parsed straight into that type, with
                    // lower-case-with-underscores field naming.
                    Method[] methods = mListener.getClass().getDeclaredMethods();
                    for (int i = 0; i < methods.length; i++) {
                        if (methods[i].getName().equals("hppManagerCompletedWithResult") && !methods[i].isBridge()) {
                            Method method = methods[i];

                            try{
                                mListener.hppManagerCompletedWithResult(SlApiAdapter.getGson().fromJson(consumerResult, method.getParameterTypes()[0]));

                            }catch (Exception e){
                                // If parsing or the listener call throws, the listener gets an
                                // SlResponse holding the decoded page result and a failure message
                                // instead.
                                SlResponse slResponse = new SlResponse();
                                slResponse.setResult(decodeResult);
                                slResponse.setMessage("Consumer response failure");
                                mListener.hppManagerCompletedWithResult(slResponse);
                            }

                            break;
                        }
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    if (mListener == null) {
                        return;
                    }
                    // A failed consumer request falls back to the same SlResponse, so the listener
                    // still receives the decoded page result.
                    SlResponse slResponse = new SlResponse();
                    slResponse.setResult(decodeResult);
                    slResponse.setMessage("Consumer response failure");
                    mListener.hppManagerCompletedWithResult(slResponse);
                }
            });
        }
    }

    /**
     * Joins pairs in list order as name=value&name=value. For example, [(A,"1 2"), (B,"x&y")]
     * gives "A=1+2&B=x%26y".
     */
    private String format(List<BasicNameValuePair> parameters, boolean isEncoded) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        NameValuePair parameter;
        for (Iterator<BasicNameValuePair> it = parameters.iterator(); it.hasNext();) {
            parameter = it.next();

            String name = parameter.getName();
            if (isEncoded) {
                name = URLEncoder.encode(parameter.getName(), "UTF-8");
            }

            String value = parameter.getValue();
            if (isEncoded) {
                value = URLEncoder.encode(parameter.getValue(), "UTF-8");
            }

            // The separator goes before every pair except the first.
            if (result.length() > 0)
                result.append(PAIR_SEPARATOR);
            result.append(name);

            // When not encoding, a null value writes the bare name with no "=".
            if (value != null) {
                result.append(NAME_VALUE_SEPARATOR);
                result.append(value);
            }
        }
        return result.toString();
    }

    @Override
    public void failure(RetrofitError retrofitError) {
        // A producer failure never loads the page. The error, with its message and URL, goes
        // straight to the listener unless the fragment is already destroyed.
        if (this.mListener == null) {
            return;
        }
        this.mListener.hppManagerFailedWithError(new HPPError(retrofitError.getMessage(), retrofitError, retrofitError.getUrl()));
    }
}
