/*
 * Wraps a Retrofit API interface in callback methods that the app uses to fetch content, settings,
 * catalog lists, FAQs and menus, and to submit contact messages, orders and payments. init builds
 * the HTTP client and the service proxy, and it must run before any request method, because each
 * one calls apiService. Each request that reaches the network is enqueued asynchronously and
 * reports to a RouteListener. A non-null body goes to onSuccess. An empty body or a failure first
 * shows a toast through postMessage and then calls onSuccess with null. getData, getFaq and
 * getAppMenus keep results in static fields that every instance shares, and they return a cached
 * result without a network call.
 */
package com.bradatia.android.bradatia.route;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.bradatia.android.bradatia.Constants;
import com.bradatia.android.bradatia.QuickstartPreferences;
import com.bradatia.android.bradatia.R;
import com.bradatia.android.bradatia.data.SharedPrefs;
import com.bradatia.android.bradatia.model.request.ContactRequest;
import com.bradatia.android.bradatia.model.request.ImeiServiceOrderRequest;
import com.bradatia.android.bradatia.model.request.OrderRequest;
import com.bradatia.android.bradatia.model.response.DataResponse;
import com.bradatia.android.bradatia.model.response.FaqResponse;
import com.bradatia.android.bradatia.model.response.ImeiServiceCreateOrderResponse;
import com.bradatia.android.bradatia.model.response.ImeiServiceResponse;
import com.bradatia.android.bradatia.model.response.MenuResponse;
import com.bradatia.android.bradatia.model.response.Order.CheckOrderResponse;
import com.bradatia.android.bradatia.model.response.Order.Order;
import com.bradatia.android.bradatia.model.response.Order.OrderDetailResponse;
import com.bradatia.android.bradatia.model.response.Order.OrderResponse;
import com.bradatia.android.bradatia.model.response.ServiceResponse;
import com.bradatia.android.bradatia.model.response.country.CountryResponse;
import com.bradatia.android.bradatia.model.response.manufacturer.ManufacturerResponse;
import com.bradatia.android.bradatia.model.response.network.NetworkResponse;
import com.bradatia.android.bradatia.model.response.product.ProductResponse;
import com.bradatia.android.bradatia.model.response.product.SettingResponse;
import com.bradatia.android.bradatia.service.RouteListener;
import com.bradatia.android.bradatia.utils.Util;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

@EBean(scope = EBean.Scope.Singleton)
public class RestAPI {
    private static final String TAG = "RestAPI";
    /**
     * Read from the JVM system property rest.base.url, with the built-in default used when the
     * property is unset. Retrofit rejects a base URL that does not end with a slash.
     */
    public static final String BASE_URL = System.getProperty("rest.base.url", "http://www.unlock-backend.example/unlock-mobile-backend/public/index.php/api/");
    /**
     * Static, so the Retrofit instance is built at most once per process, and later init calls
     * reuse it.
     */
    private static Retrofit retrofit = null;
    /**
     * Retrofit-generated proxy for ApiInterface. It is assigned only in the branch of init that
     * first builds retrofit.
     */
    ApiInterface apiService;
    /**
     * Cache for getData. It is filled only from a non-null body and is never cleared in this
     * class.
     */
    private static DataResponse cacheDataApi;
    /**
     * Cache for getFaq, valid only together with faqLang. It is public and static, so other code
     * can read or replace it directly.
     */
    public static FaqResponse faqResponse;
    /**
     * Language of the cached faqResponse. A cache hit needs the requested language to equal this
     * value.
     */
    private static String faqLang;
    /**
     * Cache for getAppMenus. It is public and static, and it is overwritten with whatever body
     * arrives, including null.
     */
    public static MenuResponse menuResponse;

    /**
     * Injected context, used for the debuggable flag, toasts, string resources and the
     * connectivity check in onExceptionalResponse.
     */
    @RootContext
    Context context;
    /**
     * Injected by the generated subclass before init runs.
     */
    @Bean
    public SharedPrefs sharedPreferences;

    /**
     * Runs after injection, so context is already set when the debuggable flag is read. The HTTP
     * client is assembled on every call, but it is attached to Retrofit only when retrofit is
     * still null.
     */
    @AfterInject
    public void init() {
        // logging httpclient, in debuggable builds only
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Bodies are logged only for debuggable builds. For example, a debug build with
        // FLAG_DEBUGGABLE set makes the AND nonzero and selects BODY, while a release build gives
        // 0 and selects NONE.
        logging.setLevel((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);

        // The logging interceptor is added first, so it sees the request before the next
        // interceptor adds the app-name header, and logged requests do not show that header.
        httpClient.addInterceptor(logging);
        httpClient.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request original = chain.request();

                // header() replaces any existing app-name value. The method and body are copied
                // unchanged, so POST form bodies still reach the server.
                Request request = original.newBuilder()
                        .header("app-name", Constants.MANUFACTURER_APP_NAME)
                        .method(original.method(), original.body())
                        .build();

                return chain.proceed(request);
            }
        });

        // This client is built even when retrofit already exists, and in that case it is
        // discarded.
        OkHttpClient client = httpClient.build();

        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .build();
            apiService = retrofit.create(ApiInterface.class);
        }

    }

    /**
     * Calls apiService.getVideos. Error toasts and log lines from this method carry the label
     * getTopRatedMovies.
     */
    public void callService(final RouteListener<ServiceResponse> res) {
        Call<ServiceResponse> call = apiService.getVideos();
        call.enqueue(new Callback<ServiceResponse>() {
            @Override
            public void onResponse(Call<ServiceResponse> call, retrofit2.Response<ServiceResponse> data) {
                // Retrofit returns a null body for non-2xx responses and for empty ones. In that
                // case the HTTP reason phrase becomes the toast; a 500 response, for example,
                // shows "Internal Server Error - getTopRatedMovies".
                ServiceResponse body = data.body();
                if (body != null) {
                    res.onSuccess(body);
                } else {
                    postMessage(data.raw().message() + " - getTopRatedMovies");
                    res.onSuccess(null);
                }
            }

            @Override
            public void onFailure(Call<ServiceResponse> call, Throwable t) {
                onExceptionalResponse(t, res, "getTopRatedMovies");
                Log.e(TAG, t.toString());
            }
        });
    }

    /**
     * Returns the shared cache when present, otherwise fetches it once.
     */
    public void getData(final RouteListener<DataResponse> res) {
        // On a cache hit the listener runs synchronously on the caller's thread. On a miss it runs
        // later, from the Retrofit callback.
        if (cacheDataApi != null) {
            res.onSuccess(cacheDataApi);
        } else {
            Call<DataResponse> call = apiService.getData();
            call.enqueue(new Callback<DataResponse>() {
                @Override
                public void onResponse(Call<DataResponse> call, retrofit2.Response<DataResponse> data) {
                    DataResponse body = data.body();
                    if (body != null) {
                        // Only a non-null body is cached, so an empty or failed response leaves
                        // the cache empty and the next call tries the network again.
                        cacheDataApi = body;
                        res.onSuccess(body);
                    } else {
                        postMessage(data.raw().message() + " - getData");
                        res.onSuccess(null);
                    }
                }

                @Override
                public void onFailure(Call<DataResponse> call, Throwable t) {
                    onExceptionalResponse(t, res, "getData");
                    Log.e(TAG, t.toString());
                }
            });
        }

    }

    /**
     * No caching here. Each call for an id goes to the network.
     */
    public void getDataById(String id, final RouteListener<DataResponse> res) {
        Call<DataResponse> call = apiService.getDataById(id);
        call.enqueue(new Callback<DataResponse>() {
            @Override
            public void onResponse(Call<DataResponse> call, retrofit2.Response<DataResponse> data) {
                DataResponse body = data.body();
                if (body != null) {
                    res.onSuccess(body);
                } else {
                    postMessage(data.raw().message() + " - getDataById");
                    res.onSuccess(null);
                }
            }

            @Override
            public void onFailure(Call<DataResponse> call, Throwable t) {
                onExceptionalResponse(t, res, "getDataById");
                Log.e(TAG, t.toString());
            }
        });
    }

    /**
     * Same success and error handling as the other uncached requests.
     */
    public void getSetting(final RouteListener<SettingResponse> res) {
        Call<SettingResponse> call = apiService.getSetting();
        call.enqueue(new Callback<SettingResponse>() {
            @Override
            public void onResponse(Call<SettingResponse> call, retrofit2.Response<SettingResponse> data) {
                SettingResponse body = data.body();
                if (body != null) {
                    res.onSuccess(body);
                } else {
                    postMessage(data.raw().message() + " - getSetting");
                    res.onSuccess(null);
                }
            }

            @Override
            public void onFailure(Call<SettingResponse> call, Throwable t) {
                onExceptionalResponse(t, res, "getSetting");
                Log.e(TAG, t.toString());
            }
        });
    }

    /**
     * Sends the five ContactRequest fields as separate arguments, in the order
     * ApiInterface.contact declares them.
     */
    public void contact(ContactRequest req, final RouteListener<ServiceResponse> res) {
        Call<ServiceResponse> call = apiService.contact(req.name, req.email, req.phone, req.subject, req.message);
        call.enqueue(new Callback<ServiceResponse>() {
            @Override
            public void onResponse(Call<ServiceResponse> call, retrofit2.Response<ServiceResponse> data) {
                ServiceResponse body = data.body();
                if (body != null) {
                    res.onSuccess(body);
                } else {
                    postMessage(data.raw().message() + " - contact");
                    res.onSuccess(null);
                }
            }

            @Override
            public void onFailure(Call<ServiceResponse> call, Throwable t) {
                onExceptionalResponse(t, res, "contact");
                Log.e(TAG, t.toString());
            }
        });
    }

    /**
     * Uncached fetch of the manufacturer list.
     */
    public void getManufacturers(final RouteListener<ManufacturerResponse> res) {
        Call<ManufacturerResponse> call = apiService.getManufacturers();
        call.enqueue(new Callback<ManufacturerResponse>() {
            @Override
            public void onResponse(Call<ManufacturerResponse> call, retrofit2.Response<ManufacturerResponse> data) {
                ManufacturerResponse body = data.body();
                if (body != null) {
                    res.onSuccess(body);
                } else {
                    postMessage(data.raw().message() + " - getManufacturers");
                    res.onSuccess(null);
                }
            }

            @Override
            public void onFailure(Call<ManufacturerResponse> call, Throwable t) {
                onExceptionalResponse(t, res, "getManufacturers");
                Log.e(TAG, t.toString());
            }
        });
    }

    /**
     * Uncached fetch of the network list.
     */
    public void getNetworks(final RouteListener<NetworkResponse> res) {
        Call<NetworkResponse> call = apiService.getNetworks();
        call.enqueue(new Callback<NetworkResponse>() {
            @Override
            public void onResponse(Call<NetworkResponse> call, retrofit2.Response<NetworkResponse> data) {
                NetworkResponse body = data.body();
                if (body != null) {
                    res.onSuccess(body);
                } else {
                    postMessage(data.raw().message() + " - getNetworks");
                    res.onSuccess(null);
                }
            }

            @Override
            public void onFailure(Call<NetworkResponse> call, Throwable t) {
                onExceptionalResponse(t, res, "getNetworks");
                Log.e(TAG, t.toString());
            }
        });
    }

    /**
     * Uncached fetch of the product list. Its toast and log label is getNetworks.
     */
    public void getProducts(final RouteListener<ProductResponse> res) {
        Call<ProductResponse> call = apiService.getProducts();
        call.enqueue(new Callback<ProductResponse>() {
            @Override
            public void onResponse(Call<ProductResponse> call, retrofit2.Response<ProductResponse> data) {
                ProductResponse body = data.body();
                if (body != null) {
                    res.onSuccess(body);
                } else {
                    postMessage(data.raw().message() + " - getNetworks");
                    res.onSuccess(null);
                }
            }

            @Override
            public void onFailure(Call<ProductResponse> call, Throwable t) {
                onExceptionalResponse(t, res, "getNetworks");
                Log.e(TAG, t.toString());
            }
        });
    }

    /**
     * Uncached fetch of the country list.
     */
    public void getCountries(final RouteListener<CountryResponse> res) {
        Call<CountryResponse> call = apiService.getCountries();
        call.enqueue(new Callback<CountryResponse>() {
            @Override
            public void onResponse(Call<CountryResponse> call, retrofit2.Response<CountryResponse> data) {
                CountryResponse body = data.body();
                if (body != null) {
                    res.onSuccess(body);
                } else {
                    postMessage(data.raw().message() + " - getCountries");
                    res.onSuccess(null);
                }
            }

            @Override
            public void onFailure(Call<CountryResponse> call, Throwable t) {
                onExceptionalResponse(t, res, "getCountries");
                Log.e(TAG, t.toString());
            }
        });
    }

    public void validateOrder(OrderRequest req, final RouteListener<ServiceResponse> res) {
        // Concatenating with an empty string turns model_id into text, so 7 becomes "7".
        Call<ServiceResponse> call = apiService.validateOrder(req.email, req.imei, "" + req.model_id);
        call.enqueue(new Callback<ServiceResponse>() {
            @Override
            public void onResponse(Call<ServiceResponse> call, retrofit2.Response<ServiceResponse> data) {
                ServiceResponse body = data.body();
                if (body != null) {
                    res.onSuccess(body);
                } else {
                    postMessage(data.raw().message() + " - postOrder");
                    res.onSuccess(null);
                }
            }

            @Override
            public void onFailure(Call<ServiceResponse> call, Throwable t) {
                onExceptionalResponse(t, res, "postOrder");
                Log.e(TAG, t.toString());
            }
        });
    }

    /**
     * Convenience overload that sends an empty pendingPayment value.
     */
    public void postOrder(OrderRequest req, final RouteListener<OrderResponse> res) {
        postOrder(req, "", res);
    }

    public void postOrder(OrderRequest req, String pendingPayment, final RouteListener<OrderResponse> res) {

        // Null or empty payment fields become "", so the call always receives a non-null string
        // for each of them.
        String payment_gateway = TextUtils.isEmpty(req.payment_gateway) ? "" : req.payment_gateway;
        String payment_id = TextUtils.isEmpty(req.payment_id) ? "" : req.payment_id;
        String charge_id = TextUtils.isEmpty(req.charge_id) ? "" : req.charge_id;
        pendingPayment = pendingPayment == null ? "" : pendingPayment;
        // Read at call time from a static field, so the token sent is whatever value is stored
        // when the order is posted.
        String deviceToken = QuickstartPreferences.deviceToken;
        // Positional arguments must stay in the order of ApiInterface.postOrder. Swapping
        // charge_id and payment_id, for example, would still compile because both are strings.
        Call<OrderResponse> call = apiService.postOrder(req.email, req.imei, req.prd, req.mep, req.model_id + "", req.device_id, charge_id, payment_id, payment_gateway, pendingPayment, deviceToken);
        call.enqueue(new Callback<OrderResponse>() {
            @Override
            public void onResponse(Call<OrderResponse> call, retrofit2.Response<OrderResponse> data) {
                OrderResponse body = data.body();
                if (body != null) {
                    res.onSuccess(body);
                } else {
                    postMessage(data.raw().message() + " - postOrder");
                    res.onSuccess(null);
                }
            }

            @Override
            public void onFailure(Call<OrderResponse> call, Throwable t) {
                onExceptionalResponse(t, res, "postOrder");
                Log.e(TAG, t.toString());
            }
        });
    }

    /**
     * Sends only the order id from the Order object, as text, plus the payment details. Responses
     * and errors use the postOrder label.
     */
    public void payOrder(Order order, String paymentId, String paymentGateway, String paymentData, final RouteListener<OrderResponse> res) {
        Call<OrderResponse> call = apiService.payOrder(String.valueOf(order.id), paymentId, paymentGateway, paymentData);
        call.enqueue(new Callback<OrderResponse>() {
            @Override
            public void onResponse(Call<OrderResponse> call, retrofit2.Response<OrderResponse> data) {
                OrderResponse body = data.body();
                if (body != null) {
                    res.onSuccess(body);
                } else {
                    postMessage(data.raw().message() + " - postOrder");
                    res.onSuccess(null);
                }
            }

            @Override
            public void onFailure(Call<OrderResponse> call, Throwable t) {
                onExceptionalResponse(t, res, "postOrder");
                Log.e(TAG, t.toString());
            }
        });
    }

    /**
     * Looks up orders by email address. No caching.
     */
    public void checkOrder(String email, final RouteListener<CheckOrderResponse> res) {
        Call<CheckOrderResponse> call = apiService.checkOrder(email);
        call.enqueue(new Callback<CheckOrderResponse>() {
            @Override
            public void onResponse(Call<CheckOrderResponse> call, retrofit2.Response<CheckOrderResponse> data) {
                CheckOrderResponse body = data.body();
                if (body != null) {
                    res.onSuccess(body);
                } else {
                    postMessage(data.raw().message() + " - checkOrder");
                    res.onSuccess(null);
                }
            }

            @Override
            public void onFailure(Call<CheckOrderResponse> call, Throwable t) {
                onExceptionalResponse(t, res, "checkOrder");
                Log.e(TAG, t.toString());
            }
        });
    }

    public void getOrderDetail(int orderId, final RouteListener<OrderDetailResponse> res) {
        // The int id is sent as text, so 125 becomes "125".
        Call<OrderDetailResponse> call = apiService.getOrderDetail(orderId + "");
        call.enqueue(new Callback<OrderDetailResponse>() {
            @Override
            public void onResponse(Call<OrderDetailResponse> call, retrofit2.Response<OrderDetailResponse> data) {
                OrderDetailResponse body = data.body();
                if (body != null) {
                    res.onSuccess(body);
                } else {
                    postMessage(data.raw().message() + " - getOrderId");
                    res.onSuccess(null);
                }
            }

            @Override
            public void onFailure(Call<OrderDetailResponse> call, Throwable t) {
                onExceptionalResponse(t, res, "getOrderId");
                Log.e(TAG, t.toString());
            }
        });
    }

    /**
     * Raw RouteListener type, so one helper serves every response type. Both branches end with
     * onSuccess(null), so the caller's listener hears about every failure.
     */
    private void onExceptionalResponse(Throwable exception, RouteListener response, String function) {
        // When the device is offline, the user sees the localized connection error instead of the
        // raw exception text.
        if (!Util.isNetworkConnected(context)) {
            postMessage(context.getString(R.string.errors_connection));
            response.onSuccess(null);
        } else {

            // The function label in the log tells which request failed. The exception message is
            // also shown as the toast.
            Log.e(TAG, "RestAPI Exception : " + function + " - " + exception.getMessage());
            postMessage(exception.getMessage());
            response.onSuccess(null);
        }
    }

    /**
     * Every error path goes through here, so each one is both logged and shown as a short toast.
     * Retrofit on Android delivers callbacks on the main thread, which lets them show toasts.
     */
    void postMessage(String mes) {
        Log.e(TAG, "RestAPI Exception : " + mes);
        Toast.makeText(context, mes, Toast.LENGTH_SHORT).show();
    }

    /**
     * Uncached fetch of the IMEI service list.
     */
    public void getImeiServices(final RouteListener<ImeiServiceResponse> res) {
        Call<ImeiServiceResponse> call = apiService.getImeiServices();
        call.enqueue(new Callback<ImeiServiceResponse>() {
            @Override
            public void onResponse(Call<ImeiServiceResponse> call, retrofit2.Response<ImeiServiceResponse> data) {
                ImeiServiceResponse body = data.body();
                if (body != null) {
                    res.onSuccess(body);
                } else {
                    postMessage(data.raw().message() + " - getImeiServices");
                    res.onSuccess(null);
                }
            }

            @Override
            public void onFailure(Call<ImeiServiceResponse> call, Throwable t) {
                onExceptionalResponse(t, res, "getImeiServices");
                Log.e(TAG, t.toString());
            }
        });
    }

    public void createImeiServiceOrder(ImeiServiceOrderRequest req, final RouteListener<ImeiServiceCreateOrderResponse> res) {
        String deviceToken = QuickstartPreferences.deviceToken;
        // The third argument is always the fixed string free_unlock_app. imei_service_id is turned
        // into text, and the device token is read from the static field at call time.
        Call<ImeiServiceCreateOrderResponse> call = apiService.createImeiServiceOrder(req.email, "" + req.imei_service_id, "free_unlock_app", req.imei,
                req.prd, req.serial_number, req.service_type, deviceToken);
        call.enqueue(new Callback<ImeiServiceCreateOrderResponse>() {
            @Override
            public void onResponse(Call<ImeiServiceCreateOrderResponse> call, retrofit2.Response<ImeiServiceCreateOrderResponse> data) {
                ImeiServiceCreateOrderResponse body = data.body();
                if (body != null) {
                    res.onSuccess(body);
                } else {
                    postMessage(data.raw().message() + " - createImeiServiceOrder");
                    res.onSuccess(null);
                }
            }

            @Override
            public void onFailure(Call<ImeiServiceCreateOrderResponse> call, Throwable t) {
                onExceptionalResponse(t, res, "createImeiServiceOrder");
                Log.e(TAG, t.toString());
            }
        });
    }

    /**
     * The cache is keyed by language. A call with the cached language returns at once, and a
     * different language fetches again and replaces the cache. lang must not be null, because
     * equals is called on it.
     */
    public void getFaq(String lang, final RouteListener<FaqResponse> res) {
        if (faqResponse != null && lang.equals(faqLang)) {
            res.onSuccess(faqResponse);
        } else {

            Call<FaqResponse> call = apiService.getFaq(lang);
            call.enqueue(new Callback<FaqResponse>() {
                @Override
                public void onResponse(Call<FaqResponse> call, retrofit2.Response<FaqResponse> data) {
                    FaqResponse body = data.body();
                    // The cache and its language are overwritten whenever a response arrives, even
                    // with a null body, so a null body clears the cache and the next call fetches
                    // again.
                    faqResponse = body;
                    faqLang = lang;
                    if (body != null) {
                        res.onSuccess(body);
                    } else {
                        postMessage(data.raw().message() + " - getData");
                        res.onSuccess(null);
                    }
                }

                @Override
                public void onFailure(Call<FaqResponse> call, Throwable t) {
                    onExceptionalResponse(t, res, "getData");
                    Log.e(TAG, t.toString());
                }
            });
        }

    }

    /**
     * Menus are cached without any key. The first non-null result is returned for every later
     * call, whatever app id is in Constants.
     */
    public void getAppMenus(final RouteListener<MenuResponse> res) {
        if (menuResponse != null) {
            res.onSuccess(menuResponse);
        } else {

            Call<MenuResponse> call = apiService.getAppMenus(Constants.MANUFACTURER_APP_ID);
            call.enqueue(new Callback<MenuResponse>() {
                @Override
                public void onResponse(Call<MenuResponse> call, retrofit2.Response<MenuResponse> data) {
                    MenuResponse body = data.body();
                    // A null body is stored as well, which leaves the cache empty so the next call
                    // goes to the network again.
                    menuResponse = body;
                    if (body != null) {
                        res.onSuccess(body);
                    } else {
                        postMessage(data.raw().message() + " - getAppMenus");
                        res.onSuccess(null);
                    }
                }

                @Override
                public void onFailure(Call<MenuResponse> call, Throwable t) {
                    onExceptionalResponse(t, res, "getAppMenus");
                    Log.e(TAG, t.toString());
                }
            });

        }


    }
}
