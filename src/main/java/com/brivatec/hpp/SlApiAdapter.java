/*
 * Builds a Retrofit client for the server API whose endpoint is the scheme and authority of a
 * given URL. Every request carries that URL's WebView cookies, plus an Authorization header when a
 * token is given.
 */
package com.brivatec.hpp;

import android.net.Uri;
import android.webkit.CookieManager;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.android.AndroidLog;
import retrofit.converter.GsonConverter;

class SlApiAdapter {

    public static final String RETROFIT_TAG = "HPPRetrofit";

    public static ISlHppServerAPI getAdapter(String endUrl, final String accessToken) {

        // Cookies are read once, when the adapter is built, so any cookie set after this point is
        // not sent by this adapter instance.
        String cookieList = CookieManager.getInstance().getCookie(endUrl);

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        request.addHeader("Cookie", cookieList);
                        if (accessToken != null) {
                            request.addHeader("Authorization", accessToken);
                        }
                    }
                })
                .setEndpoint(getHostPath(endUrl))
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                        .setLog(new AndroidLog(RETROFIT_TAG))
                .setConverter(new GsonConverter(SlApiAdapter.getGson()))
                .build();

        return restAdapter.create(ISlHppServerAPI.class);
    }

    public static Gson getGson() {
        return new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    }

    private static String getHostPath(String url) {
        Uri uri = Uri.parse(url);
        return uri.getScheme() + "://" + uri.getEncodedAuthority();
    }
}
