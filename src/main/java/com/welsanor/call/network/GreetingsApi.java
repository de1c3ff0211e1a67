/*
 * Retrofit endpoint that uploads a mailbox greeting file as a multipart POST.
 */
package com.welsanor.call.network;

import kotlin.coroutines.Continuation;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface GreetingsApi {

    /**
     * Declared in Java as a Kotlin suspend function: the trailing `Continuation` receives the
     * response, and the `Object` return carries the suspend result. The four text parts send the
     * greeting flags next to the file part.
     */
    @POST("v1/post/user/mailboxgreeting/{mailboxId}")
    @Multipart
    Object uploadFile(@Path("mailboxId") String mailboxId,
                      @Part MultipartBody.Part file,
                      @Part("greet_add_method_busy") RequestBody busy,
                      @Part("greet_add_method_greet") RequestBody greet,
                      @Part("greet_add_method_unavail") RequestBody unavail,
                      @Part("greet_add_method_temp") RequestBody temp,
                      Continuation<? super Response<JSONObject>> c);
}
