/*
 * Declares the two form-encoded POST calls the fragment makes: one fetches the payment fields from
 * the request producer, the other forwards the page result to the response consumer. Each call
 * reports asynchronously to a callback.
 */
package com.brivatec.hpp;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;
import retrofit.http.Path;

interface ISlHppServerAPI {
    @FormUrlEncoded
    @POST("/{path}")
    void getConsumerRequest(@Path(value = "path", encode = false) String hppResponseConsumerRelativePathEncoded, @Field("hppResponse") String hppResponse, Callback<Response> callback);

    @FormUrlEncoded
    @POST("/{path}")
    void getHPPRequest(@Path(value = "path", encode = false) String hppRequestProducerRelativePath, @FieldMap HashMap<String, String> map, Callback<Response> callback);
}
