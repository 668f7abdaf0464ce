package com.elnebex.android.client.backend.opin;

import com.elnebex.android.client.backend.opin.models.FindPhoneNumberResponse;
import com.elnebex.android.client.backend.opin.models.SignupResponse;
import com.elnebex.android.client.backend.opin.models.VerifyResponse;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The phone number and signup service. Numbers go as "00" + country code + number.
 */
public class Opin {

    /**
     * Keep the trailing slash: Retrofit resolves the paths below against it.
     */
    private static final String BASE_URL = "https://api.cloudstore.example/opin/v1/";

    private static PhoneService sPhoneService;
    private static LoginService sLoginService;

    public interface PhoneService {

        /**
         * 200 with the number's username (null when it has none), 404 for an unknown number, 400
         * for an invalid one.
         */
        @GET("phone/{number}")
        Call<FindPhoneNumberResponse> findNumber(@Path("number") String number, @Query("brand") String brand);

        /**
         * Sends an SMS code to the number.
         */
        @FormUrlEncoded
        @POST("phone/{number}/verification")
        Call<VerifyResponse> verifyNumber(@Path("number") String number, @Field("brand") String brand,
                                          @Field("language") String language);

        /**
         * 200 for the right code, 403 for a wrong one.
         */
        @FormUrlEncoded
        @POST("verification/{id}")
        Call<Void> validateCode(@Path("id") String verificationId, @Field("code") String code);

        /**
         * 409 when the e-mail is in use.
         */
        @FormUrlEncoded
        @POST("signup")
        Call<SignupResponse> signup(@Field("verification_id") String verificationId, @Field("email") String email,
                                    @Field("password") String password, @Field("name") String name,
                                    @Field("brand") String brand, @Field("newsletter") boolean newsletter);
    }

    public interface LoginService {

        /**
         * 200 when a reset mail was sent, 404 for an unknown e-mail.
         */
        @FormUrlEncoded
        @POST("password/forgot")
        Call<Void> forgotPassword(@Field("email") String email);
    }

    public static synchronized PhoneService phoneService() {
        if (sPhoneService == null) {
            sPhoneService = retrofit().create(PhoneService.class);
        }
        return sPhoneService;
    }

    public static synchronized LoginService loginService() {
        if (sLoginService == null) {
            sLoginService = retrofit().create(LoginService.class);
        }
        return sLoginService;
    }

    private static Retrofit retrofit() {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // Bodies carry passwords, so only request lines are logged
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        return new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .client(new OkHttpClient.Builder().addInterceptor(httpLoggingInterceptor).build())
                .baseUrl(BASE_URL)
                .build();
    }
}
