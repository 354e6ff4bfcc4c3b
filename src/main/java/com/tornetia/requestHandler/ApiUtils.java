/*
 * Declares the single form-encoded login POST and lazily builds one shared Retrofit client. The
 * client returns the raw response body as a String through an RxJava 2 Observable, and the caller
 * parses it with org.json.
 */
package com.tornetia.requestHandler;

import io.reactivex.Observable;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Url;

public class ApiUtils {

    public interface APIService {
        @FormUrlEncoded
        @POST
        Observable<String> login(@Url String configURL, @Field("username") String userName, @Field("password") String password,
                                 @Field("udid") String udid, @Field("reseller_id") int resellerId, @Field("reseller_level") int resellerLevel);
    }

    private static APIService apiService;

    /**
     * synchronized so that two threads calling at the same time cannot build two clients.
     */
    public static synchronized APIService getAPIService() {
        if (apiService == null) {
            apiService = new Retrofit.Builder()
                    .baseUrl("http://localhost/")
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(APIService.class);
        }
        return apiService;
    }
}
