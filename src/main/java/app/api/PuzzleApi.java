/*
 * Sends JSON POST requests to the backend and turns the replies into booleans, JSON objects or
 * JSON arrays for the caller. Each public endpoint method checks its key inputs and builds a JSON
 * body. It then hands the body to one of three typed helpers, and all of them go through
 * postRequest. postRequest adds device info from the shared static provider, appends a hash of the
 * body to the URL and enqueues the call on one lazily built OkHttp client. Results arrive
 * asynchronously through the callback interfaces, and a null callback is accepted everywhere.
 */
package app.api;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.util.AppUtils;
import app.util.RemoteConfig;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PuzzleApi
{
    /**
     * Receives a boolean that postResultRequest reads either from a bare "true"/"1"/"false"/"0"
     * reply or from a "result" or "response" field of a JSON object reply.
     */
    public interface ResultCallback {
        void onSuccess(boolean result);
        void onError(Exception exp);
    }

    /**
     * Receives the reply parsed as a JSON object; if the text does not parse, the exception goes
     * to onError instead.
     */
    public interface ObjectCallback {
        void onSuccess(JSONObject result);
        void onError(Exception exp);
    }

    /**
     * Receives the reply parsed as a JSON array; if the text does not parse, the exception goes to
     * onError instead.
     */
    public interface ArrayCallback {
        void onSuccess(JSONArray result);
        void onError(Exception exp);
    }

    /**
     * Raw-text level used by postRequest; onSuccess only ever gets non-empty text other than "{}"
     * and "[]".
     */
    public interface ResponseCallback {
        void onSuccess(String jsonText);
        void onError(Exception exp);
    }


    /**
     * Mutable and read through getBaseUrl on every call, so changing it redirects later requests.
     * Endpoint names are concatenated directly, so the value must end with a slash.
     */
    public static String baseUrl = "https://api.app-backend.example/";
    public static String imageBaseUrl = "https://s3-eu-west-1.amazonaws.com/app-images-bucket/";

    /**
     * When set, its getDeviceInfo() result is put under "deviceInfo" in every request body; while
     * null, bodies go out unchanged.
     */
    public static RemoteConfig deviceInfoProvider = null;

    private static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");

    /**
     * The purchased items are sent as a JSON string value, not as a nested array, and lastSyncUtc
     * goes under "lastUpdated"; the reply must be a JSON array.
     */
    public static void syncUserPurchasedItems(String uniqueUserId,
                                              String purchasedItemsJson,
                                              long lastSyncUtc,
                                              final ArrayCallback arrayCallback){
        // With a null or empty user id nothing is sent and the callback is never called.
        if(uniqueUserId != null && uniqueUserId.length()>0) {
            try{
                String url = getBaseUrl() + "syncUserPurchasedItems";
                JSONObject json = new JSONObject();
                json.put("uniqueUserId", uniqueUserId);
                json.put("purchasedItems", purchasedItemsJson);
                json.put("lastUpdated", lastSyncUtc);

                postArrayRequest(url, json, arrayCallback);

            }catch (Exception exp){
                // Only exceptions thrown while building the body arrive here; network and parse
                // failures are reported later from postRequest's handlers.
                if(arrayCallback != null){
                    arrayCallback.onError(exp);
                }
            }
        }
    }

    public static void addUserPurchasedItems(String uniqueUserId,String purchasedItemsJson,
                                             final ObjectCallback callback){
        // Both the user id and the items text must be non-empty, or the method returns without
        // calling the callback.
        if(uniqueUserId != null && uniqueUserId.length()>0 && purchasedItemsJson != null && purchasedItemsJson.length()>0) {
            try{
                String url = getBaseUrl() + "addUserPurchasedItems";
                JSONObject json = new JSONObject();
                json.put("uniqueUserId", uniqueUserId);
                json.put("purchasedItems", purchasedItemsJson);

                postObjectRequest(url, json, callback);

            }catch (Exception exp){
                if(callback != null){
                    callback.onError(exp);
                }
            }
        }
    }

    public static void removeUserPurchasedItem(String uniqueUserId,String purchasedItemUuid,
                                             final ResultCallback callback){
        // Both ids must be non-empty, or the method returns without calling the callback.
        if(uniqueUserId != null && uniqueUserId.length()>0 && purchasedItemUuid != null && purchasedItemUuid.length()>0) {
            try{
                String url = getBaseUrl() + "removeUserPurchasedItem";
                JSONObject json = new JSONObject();
                json.put("uniqueUserId", uniqueUserId);
                json.put("purchasedItemUuid", purchasedItemUuid);

                postResultRequest(url, json, callback);

            }catch (Exception exp){
                if(callback != null){
                    callback.onError(exp);
                }
            }
        }
    }

    /**
     * Only userInfo is checked. With org.json, putting a null packedProgressData removes the
     * "progressData" key, so the body then carries no progress field.
     */
    public static void syncUserProgressData(String userInfo,
                                            String packedProgressData,
                                            final ObjectCallback callback){
        if(userInfo != null && userInfo.length()>0) {
            try{
                String url = getBaseUrl() + "syncUserProgressData";
                JSONObject json = new JSONObject();
                json.put("userInfo", userInfo);
                json.put("progressData", packedProgressData);

                postObjectRequest(url, json, callback);

            }catch (Exception exp){
                if(callback != null){
                    callback.onError(exp);
                }
            }
        }
    }

    public static void getPuzzleSectionHeaders(int sectionHeadersVersion,
                                               final ObjectCallback callback){
        // A negative version sends nothing and gets no callback; zero is accepted.
        if(sectionHeadersVersion>=0) {
            try{
                String url = getBaseUrl() + "getPuzzleSectionHeaders";
                JSONObject json = new JSONObject();
                json.put("version", sectionHeadersVersion);

                postObjectRequest(url, json, callback);

            }catch (Exception exp){
                if(callback != null){
                    callback.onError(exp);
                }
            }
        }
    }

    public static void getPuzzleSectionDetails(long lastUpdated,
                                               final ArrayCallback arrayCallback){
        // A negative timestamp sends nothing and gets no callback; zero is accepted.
        if(lastUpdated>=0) {
            try{
                String url = getBaseUrl() + "getPuzzleSectionDetails";
                JSONObject json = new JSONObject();
                json.put("lastUpdated", lastUpdated);

                postArrayRequest(url, json, arrayCallback);

            }catch (Exception exp){
                if(arrayCallback != null){
                    arrayCallback.onError(exp);
                }
            }
        }
    }

    public static void verifyInAppPurchase(String packageName,
                                           String orderId,
                                           String deviceId,
                                           String productId,
                                           String purchaseToken,
                                           String purchaseState,
                                           boolean isSubscription,
                                           final ResultCallback resultCallback){
        // Only productId is checked; other null arguments are simply left out of the body, because
        // org.json's put drops null values.
        if(productId != null && productId.length()>0) {
            try{
                String url = getBaseUrl() + "verifyInAppPurchase";
                JSONObject json = new JSONObject();
                json.put("packageName", packageName);
                json.put("orderId", orderId);
                json.put("deviceId", deviceId);
                json.put("productId", productId);
                json.put("purchaseToken", purchaseToken);
                json.put("purchaseState", purchaseState);
                json.put("isSubscription", isSubscription);

                postResultRequest(url, json, resultCallback);

            }catch (Exception exp){
                if(resultCallback != null){
                    resultCallback.onError(exp);
                }
            }
        }
    }

    /**
     * Clears the local cache through AppUtils; no request is made.
     */
    public static void clearCacheForSections(final ArrayCallback callback){
        AppUtils.clearCache();
    }

    public static void clearCacheForUser(final String serverFileName, final ObjectCallback callback){
        AppUtils.clearCache();
    }

    private static String getBaseUrl(){
        return baseUrl;
    }

    /**
     * Maps the reply text to a boolean. For example "1" or " 1 " gives true, "FALSE" gives false,
     * {"result":false} gives false and {"response":true} gives true. {"ok":true} gives an "invalid
     * response" error.
     */
    private static void postResultRequest(String url,
                                          JSONObject jsonObject,
                                          final ResultCallback callback){
        postRequest(url, jsonObject, new ResponseCallback() {
            @Override
            public void onSuccess(String jsonText) {
                try {
                    if(jsonText.equalsIgnoreCase("true") || jsonText.trim().equals("1")){
                        if(callback != null) callback.onSuccess(true);
                    }else if(jsonText.equalsIgnoreCase("false") || jsonText.trim().equals("0")){
                        if(callback != null) callback.onSuccess(false);
                    }else{
                        // Any other text must be a JSON object; if it is not, the constructor
                        // throws and the catch below reports it.
                        JSONObject json = new JSONObject(jsonText);
                        if(json.has("result") || json.has("response")){
                            // "result" is checked first, so a reply that has both keys is decided
                            // by "result". getBoolean throws if the value is not a boolean or the
                            // text "true"/"false".
                            if(json.has("result")){
                                if(callback != null) callback.onSuccess(json.getBoolean("result"));
                            }else if(json.has("response")){
                                if(callback != null) callback.onSuccess(json.getBoolean("response"));
                            }
                        }else{
                            if(callback != null) callback.onError(new Exception("invalid response"));
                        }
                    }
                } catch (Exception exp) {
                    if(callback != null) callback.onError(exp);
                }
            }

            @Override
            public void onError(Exception exp) {
                if(callback != null) callback.onError(exp);
            }
        });
    }

    /**
     * Parses the reply text as a JSON array; a reply of "[]" never gets here, because postRequest
     * turns it into an "empty response" error.
     */
    private static void postArrayRequest(String url,
                                         JSONObject jsonObject,
                                         final ArrayCallback callback){
        postRequest(url, jsonObject, new ResponseCallback() {
            @Override
            public void onSuccess(String jsonText) {
                try {
                    JSONArray json = new JSONArray(jsonText);
                    if(callback != null) callback.onSuccess(json);
                } catch (Exception exp) {
                    if(callback != null) callback.onError(exp);
                }
            }

            @Override
            public void onError(Exception exp) {
                if(callback != null) callback.onError(exp);
            }
        });
    }

    /**
     * Parses the reply text as a JSON object; a reply of "{}" never gets here, because postRequest
     * turns it into an "empty response" error.
     */
    private static void postObjectRequest(String url,
                                          JSONObject jsonObject,
                                          final ObjectCallback callback){
        postRequest(url, jsonObject, new ResponseCallback() {
            @Override
            public void onSuccess(String jsonText) {
                try {
                    JSONObject json = new JSONObject(jsonText);
                    if(callback != null) callback.onSuccess(json);
                } catch (Exception exp) {
                    if(callback != null) callback.onError(exp);
                }
            }

            @Override
            public void onError(Exception exp) {
                if(callback != null) callback.onError(exp);
            }
        });
    }

    /**
     * Shared transport for all endpoints. Invalid input is reported at once on the caller's
     * thread, while network results come back later through OkHttp's asynchronous callbacks.
     */
    private static void postRequest(String apiAddress,
                                    JSONObject jsonBody,
                                    final ResponseCallback callback){
        if(apiAddress!=null && apiAddress.length()>0 && jsonBody!=null) {
            //attach device info to each request
            if(deviceInfoProvider != null) {
                try {
                    // This changes the caller's JSONObject in place. If adding the device info
                    // fails, the request is still sent without it.
                    jsonBody.put("deviceInfo", deviceInfoProvider.getDeviceInfo());
                } catch (JSONException exp) {
                    exp.printStackTrace();
                }
            }

            // The body is serialised after deviceInfo is added, so the hash below covers the exact
            // bytes that are sent.
            String bodyString = jsonBody.toString();

            //append hash of the body to the request
            apiAddress += "?q=" + AppUtils.computeSha1Hash(bodyString, "requestPostBodyHash");

            // The URL now carries the "?q=" hash parameter, and the body is the same string that
            // was hashed.
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(apiAddress);

            RequestBody body = RequestBody.create(jsonMediaType, bodyString);
            requestBuilder.post(body);

            final Request request = requestBuilder.build();

            // The client is built on the first request and reused after that, with a 15 s connect
            // timeout and 20 s write and read timeouts.
            if(httpClient == null){
                OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                clientBuilder.connectTimeout(15L, TimeUnit.SECONDS);
                clientBuilder.writeTimeout(20L, TimeUnit.SECONDS);
                clientBuilder.readTimeout(20L, TimeUnit.SECONDS);
                httpClient = clientBuilder.build();
            }

            //handle the request
            httpClient.newCall(request).enqueue(new Callback() {
                // Connection errors and timeouts arrive here as an IOException and are passed on
                // unchanged.
                @Override
                public void onFailure(Call call, IOException e) {
                    if(callback != null){
                        callback.onError(e);
                    }
                }

                // A 2xx reply body is read as text; a non-2xx status becomes a generic error that
                // does not include the status code.
                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        if (response.isSuccessful()) {
                            // string() reads the whole body and closes it, so this branch needs no
                            // explicit close.
                            String text = response.body().string();
                            // Empty objects and arrays count as failures. An endpoint that
                            // legitimately returns "[]" is therefore reported through
                            // onError("empty response"), not onSuccess.
                            if (text == null || text.length() == 0 || text.equalsIgnoreCase("{}") || text.equalsIgnoreCase("[]")) {
                                if(callback != null){
                                    callback.onError(new Exception("empty response"));
                                }
                            } else {
                                if(callback != null){
                                    callback.onSuccess(text);
                                }
                            }
                        } else {
                            // The body is closed here because this branch never reads it.
                            response.close();
                            if(callback != null){
                                callback.onError(new Exception("unsuccessful response"));
                            }
                        }
                    }catch (Exception exp){
                        if(callback != null){
                            callback.onError(exp);
                        }
                    }
                }
            });
        } else{
            //early exit mechanism
            if(callback != null){
                callback.onError(new Exception("invalid input params"));
            }
        }
    }

    /**
     * A static client shared by all calls; it stays null until the first valid postRequest.
     */
    private static OkHttpClient httpClient;
}
