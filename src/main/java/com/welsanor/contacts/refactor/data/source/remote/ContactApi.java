/*
 * Declares the Retrofit HTTP endpoints for phonebook contacts, profiles, favourites and paged
 * contact lists. Each method takes a Continuation and returns Object, which is the Kotlin
 * coroutine calling convention. Retrofit performs the request and then resumes the continuation
 * with a Response that wraps the body type. Most paths carry an appUrl segment taken from the
 * first argument, while the favourites and corporate search paths are fixed. ContactApiDefaults
 * supplies the default for updateFavoriteList's groupData to Java callers.
 */
package com.welsanor.contacts.refactor.data.source.remote;

import java.util.List;

import kotlin.coroutines.Continuation;

import org.json.JSONArray;

import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import unnamed.PhonebookContact;
import unnamed.ContactsAndGroupsResponse;
import unnamed.CreateContactResponse;
import unnamed.FavoriteBuddiesResponse;
import unnamed.ProfileResponse;
import unnamed.StatusResponse;

public interface ContactApi {
    /**
     * Every argument is sent as a form-encoded field under the server's short key, such as
     * othername for the family name and nametitle for the title. Retrofit leaves out any field
     * whose value is null, so a caller can skip optional details by passing null.
     */
    @FormUrlEncoded
    @POST("post/{appUrl}/phonebook/")
    Object createContact(@Path(value = "appUrl") String appUrl,
                         @Field(value = "firstname") String contactFirstName,
                         @Field(value = "lastname") String contactLastName,
                         @Field(value = "firstname_p") String contactFirstNamePhonetic,
                         @Field(value = "lastname_p") String contactLastNamePhonetic,
                         @Field(value = "othername") String contactFamilyName,
                         @Field(value = "nametitle") String contactTitle,
                         @Field(value = "phone_number") String contactPhone,
                         @Field(value = "mobile_number") String contactMobile,
                         @Field(value = "other_number") String contactOtherPhone,
                         @Field(value = "sms_number") String contactSmsNumber,
                         @Field(value = "fax") String contactFax,
                         @Field(value = "email") String contactEmail,
                         @Field(value = "company") String contactCompany,
                         @Field(value = "jobTitle") String contactJobTitle,
                         @Field(value = "department") String contactDepartment,
                         @Field(value = "location") String contactLocation,
                         Continuation<? super Response<CreateContactResponse>> $completion);

    /**
     * Both path segments are required, and Retrofit rejects a null path value before any request
     * is sent. For example, appUrl x and id 42 request get/x/phonebook/42.
     */
    @GET("get/{appUrl}/phonebook/{id}")
    Object getContact(@Path(value = "appUrl") String appUrl,
                      @Path(value = "id") String contactId,
                      Continuation<? super Response<PhonebookContact>> $completion);

    @GET("get/{appUrl}/profile/{id}")
    Object getExactMatch(@Path(value = "appUrl") String appUrl,
                         @Path(value = "id") String contactUsername,
                         Continuation<? super Response<ProfileResponse>> $completion);

    /**
     * allFields goes into the query string, and a null value leaves the allfields parameter out.
     * The body is decoded as a bare JSON list of contacts.
     */
    @GET("get/{appUrl}/phonebook")
    Object getContacts(@Path(value = "appUrl") String appUrl,
                       @Query(value = "allfields") String allFields,
                       Continuation<? super Response<List<PhonebookContact>>> $completion);

    /**
     * Sends the same query as getContacts but on the v2 path. The body is decoded into
     * ContactsAndGroupsResponse rather than a list.
     */
    @GET("v2/get/{appUrl}/phonebook")
    Object getContactsAndGroups(@Path(value = "appUrl") String appUrl,
                                @Query(value = "allfields") String allFields,
                                Continuation<? super Response<ContactsAndGroupsResponse>> $completion);

    /**
     * Sends the same form keys as createContact, with the contact id in the path instead of in a
     * field. The reply is a StatusResponse rather than a CreateContactResponse.
     */
    @FormUrlEncoded
    @POST("put/{appUrl}/phonebook/{id}")
    Object updateContact(@Path(value = "appUrl") String appUrl,
                         @Path(value = "id") String contactId,
                         @Field(value = "firstname") String contactFirstName,
                         @Field(value = "lastname") String contactLastName,
                         @Field(value = "firstname_p") String contactFirstNamePhonetic,
                         @Field(value = "lastname_p") String contactLastNamePhonetic,
                         @Field(value = "othername") String contactFamilyName,
                         @Field(value = "nametitle") String contactTitle,
                         @Field(value = "phone_number") String contactPhone,
                         @Field(value = "mobile_number") String contactMobile,
                         @Field(value = "other_number") String contactOtherPhone,
                         @Field(value = "sms_number") String contactSmsNumber,
                         @Field(value = "fax") String contactFax,
                         @Field(value = "email") String contactEmail,
                         @Field(value = "company") String contactCompany,
                         @Field(value = "jobTitle") String contactJobTitle,
                         @Field(value = "department") String contactDepartment,
                         @Field(value = "location") String contactLocation,
                         Continuation<? super Response<StatusResponse>> $completion);

    /**
     * Deletion is a POST with no form fields: the contact is identified only by appUrl and id in
     * the URL.
     */
    @POST("delete/{appUrl}/phonebook/{id}")
    Object deleteContact(@Path(value = "appUrl") String appUrl,
                         @Path(value = "id") String contactId,
                         Continuation<? super Response<StatusResponse>> $completion);

    /**
     * Takes no argument besides the continuation, because the path is fixed and carries no appUrl.
     */
    @GET("get/frsipswitchboard/frsipswitchboard/favoritebuddies")
    Object getFavoriteListTsgh(Continuation<? super Response<FavoriteBuddiesResponse>> $completion);

    /**
     * Both values are plain strings sent as form fields. A list of contacts can be turned into
     * such a string with FavoriteList.SERIALIZER.serialize.
     */
    @FormUrlEncoded
    @POST("put/frsipswitchboard/frsipswitchboard/favoritebuddies")
    Object updateFavoriteList(@Field(value = "favoriteData") String favoriteData,
                              @Field(value = "groupData") String groupData,
                              Continuation<? super Response<StatusResponse>> $completion);

    /**
     * Lets Java callers request default arguments: the caller passes a bit mask, and the helper
     * replaces the flagged arguments before forwarding to the interface method.
     */
    final class ContactApiDefaults {
        // Fills in an empty JSON array for groupData when bit 2 of the mask is set
        public static Object updateFavoriteListDefaults(ContactApi contactApi, String favoriteData, String groupData, Continuation continuation, int defaultsMask, Object superCallMarker) {
            // A non-null marker means a super call, which this form cannot route, so the call
            // fails before any request is made.
            if (superCallMarker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: updateFavoriteList");
            }
            // Only the groupData bit is checked. A mask of 2 or 3 replaces groupData with the text
            // of an empty JSONArray, while 0 or 1 forwards the caller's groupData unchanged, even
            // when it is null.
            if ((defaultsMask & 2) != 0) {
                groupData = new JSONArray().toString();
            }
            return contactApi.updateFavoriteList(favoriteData, groupData, continuation);
        }
    }

    // UChat endpoints
    @GET("get/{appUrl}/phonebook/view/list")
    Object getUchatContacts(@Path(value = "appUrl") String appUrl,
                            @Query(value = "start") int start,
                            @Query(value = "limit") int limit,
                            @Query(value = "page") int page,
                            Continuation<? super Response<FavoriteList>> $completion);

    /**
     * As in getUchatContacts, the paging values are int primitives, so start and limit are always
     * present in the query. This search ignores appUrl and sends the free-text query, which
     * Retrofit omits if it is null. Both methods decode a FavoriteList.
     */
    @GET("get/phonebook/corporatephonebook/view/list")
    Object searchCorporateContacts(@Query(value = "query") String query,
                                   @Query(value = "start") int start,
                                   @Query(value = "limit") int limit,
                                   Continuation<? super Response<FavoriteList>> $completion);
}
