/*
 * Sends charge requests to a payment service through `ApiInterface`. `init` builds an OkHttp
 * client that adds a bearer `Authorization` header to every request, then a Retrofit instance on a
 * base URL read from the `payment.base.url` system property, with a built-in default.
 * `createCharge` runs the call in the background and always reports back through `onSuccess`, with
 * null meaning the charge failed. Failures are logged and shown as a short toast.
 */
package com.bradatia.android.bradatia.route;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.bradatia.android.bradatia.R;
import com.bradatia.android.bradatia.data.SharedPrefs;
import com.bradatia.android.bradatia.model.request.PaymentRequest;
import com.bradatia.android.bradatia.model.response.Charge;
import com.bradatia.android.bradatia.service.RouteListener;
import com.bradatia.android.bradatia.utils.Util;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

@EBean(scope = EBean.Scope.Singleton)
public class PaymentAPI {
    private static final String TAG = "RestAPI";

    @Bean
    public SharedPrefs sharedPreferences;
    /**
     * The default base ends in "/", which Retrofit needs so that relative paths like "charges" are
     * appended to it.
     */
    public static final String BASE_URL = System.getProperty("payment.base.url", "https://api.stripe.com/v1/");
    ApiInterface apiService;
    private static Retrofit retrofit = null;
    @RootContext
    Context context;

    @AfterInject
    public void init() {
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        // The interceptor runs on every request from this client and rebuilds it with the header
        // added, keeping the method and body.
        httpClient.addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                Request original = chain.request();

                // Request customization: add request headers
                Request.Builder requestBuilder = original.newBuilder()
                        .header("Authorization", "Bearer " + Util.getSecret_Key())

                        .method(original.method(), original.body());

                Request request = requestBuilder.build();
                return chain.proceed(request);
            }
        });
        OkHttpClient client = httpClient.build();
        // `retrofit` is static, so only the first `init` in the process builds it and creates
        // `apiService`.
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .build();
            apiService = retrofit.create(ApiInterface.class);
        }
    }

    public void createCharge(PaymentRequest req, final RouteListener<Charge> res) {
        // The capture flag is always false for charges made here.
        Call<Charge> call = apiService.createCharge(req.amount, req.currency, req.source, req.description, false);
        call.enqueue(new Callback<Charge>() {
            @Override
            public void onResponse(Call<Charge> call, retrofit2.Response<Charge> data) {
                Charge body = data.body();
                // A response without a parsed body, for example an error status, is treated as
                // failure: the HTTP status message is shown and the listener gets null.
                if (body != null) {
                    res.onSuccess(body);
                } else {
                    postMessage(data.raw().message() + " - createCharge");
                    res.onSuccess(null);
                }
            }

            @Override
            public void onFailure(Call<Charge> call, Throwable t) {
                // Network or parsing failures go through the same path, so the listener receives
                // null here as well.
                onExceptionalResponse(t, res, "createCharge");
                Log.e(TAG, t.toString());
            }
        });
    }

    /**
     * Chooses the message to show: with no connection it shows the localized connection error,
     * otherwise the exception's message; either way the listener then gets `onSuccess(null)`.
     */
    private void onExceptionalResponse(Throwable exception, RouteListener response, String function) {
        if (!Util.isNetworkConnected(context)) {
            postMessage(context.getString(R.string.errors_connection));
            response.onSuccess(null);
        } else {
            Log.e(TAG, "RestAPI Exception : " + function + " - " + exception.getMessage());
            postMessage(exception.getMessage());
            response.onSuccess(null);
        }
    }

    void postMessage(String mes) {
        Log.e(TAG, "RestAPI Exception : " + mes);
        // Needs `context` to be set; it is used for the toast.
        Toast.makeText(context, mes, Toast.LENGTH_SHORT).show();
    }
}
