/*
 * Retrofit description of the HTTP endpoints, each method returning a `Call` that the caller runs.
 * Paths have no leading slash, so they resolve under whatever base URL the `Retrofit` instance was
 * built with. `@FormUrlEncoded` methods send their `@Field` values as a form body, `@Query` values
 * go into the query string, and `@Path` values replace the `{id}` placeholder. `PaymentAPI` builds
 * a client from this interface against its payment base URL.
 */
package com.bradatia.android.bradatia.route;

import com.bradatia.android.bradatia.model.response.Charge;
import com.bradatia.android.bradatia.model.response.DataResponse;
import com.bradatia.android.bradatia.model.response.FaqResponse;
import com.bradatia.android.bradatia.model.response.ImeiServiceCreateOrderResponse;
import com.bradatia.android.bradatia.model.response.ImeiServiceResponse;
import com.bradatia.android.bradatia.model.response.MenuResponse;
import com.bradatia.android.bradatia.model.response.Order.CheckOrderResponse;
import com.bradatia.android.bradatia.model.response.Order.OrderDetailResponse;
import com.bradatia.android.bradatia.model.response.Order.OrderResponse;
import com.bradatia.android.bradatia.model.response.ServiceResponse;
import com.bradatia.android.bradatia.model.response.country.CountryResponse;
import com.bradatia.android.bradatia.model.response.manufacturer.ManufacturerResponse;
import com.bradatia.android.bradatia.model.response.network.NetworkResponse;
import com.bradatia.android.bradatia.model.response.product.ProductResponse;
import com.bradatia.android.bradatia.model.response.product.SettingResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiInterface {

    @GET("data")
    Call<DataResponse> getData();

    /**
     * Same endpoint as `getData`, narrowed by the `product_id` query parameter.
     */
    @GET("data")
    Call<DataResponse> getDataById(@Query("product_id") String product_id);

    @FormUrlEncoded
    @POST("contact")
    Call<ServiceResponse> contact(@Field("name") String name, @Field("email") String email, @Field("phone") String phone,
	    @Field("subject") String subject, @Field("message") String message);

    /**
     * The paging values are fixed in the path, so this always asks for the first 10 videos,
     * starting at 0.
     */
    @GET("videos?length=10&start=0")
    Call<ServiceResponse> getVideos();

    /**
     * The int id is turned into text and put in place of `{id}`, so id 7 requests
     * `manufacture-apps/7/menus`.
     */
    @GET("manufacture-apps/{id}/menus")
    Call<MenuResponse> getAppMenus(@Path("id") int id);

    @GET("faq")
    Call<FaqResponse> getFaq(@Query("language") String language);

    /**
     * The boolean `capture` is sent as the text "true" or "false" in the form body.
     */
    @FormUrlEncoded
    @POST("charges")
    Call<Charge> createCharge(@Field("amount") String amount, @Field("currency") String currency, @Field("source") String source,
							  @Field("description") String description, @Field("capture") boolean capture);

    /**
     * Looks up orders by email alone.
     */
    @FormUrlEncoded
    @POST("check-order-status")
    Call<CheckOrderResponse> checkOrder(@Field("email") String email);

    /**
     * Sends email, IMEI and model id; `model_id` is a String here, so callers holding an int must
     * convert it.
     */
    @FormUrlEncoded
    @POST("validate-order")
    Call<ServiceResponse> validateOrder(@Field("email") String email, @Field("imei") String imei, @Field("model_id") String model_id);

    /**
     * All eleven values are sent as form fields under the names given in the annotations, whatever
     * the Java parameter names are.
     */
    @FormUrlEncoded
    @POST("orders")
    Call<OrderResponse> postOrder(@Field("email") String email, @Field("imei") String imei, @Field("prd") String prd,
								  @Field("mep") String mep, @Field("model_id") String model_id, @Field("device_id") String device_id,
								  @Field("charge_id") String charge_id, @Field("payment_id") String payment_id,
								  @Field("payment_gateway") String payment_gateway,
								  @Field("pending_payment") String pending_payment, @Field("device_token") String device_token);


    /**
     * The last parameter is sent as the `payment_data` field, because the annotation sets the wire
     * name.
     */
    @FormUrlEncoded
    @POST("orders/{id}/pay")
    Call<OrderResponse> payOrder(@Path("id") String id, @Field("payment_id") String payment_id, @Field("payment_gateway") String payment_gateway,
								  @Field("payment_data") String payment_date);

    /**
     * Puts the order id into the path, so id "42" requests `orders/42`.
     */
    @GET("orders/{id}")
    Call<OrderDetailResponse> getOrderDetail(@Path("id") String id);

	@GET("get-settings")
	Call<SettingResponse> getSetting();

    @GET("products")
	Call<ProductResponse> getProducts();

    @GET("countries")
	Call<CountryResponse> getCountries();

	@GET("manufacturers")
	Call<ManufacturerResponse> getManufacturers();

	@GET("networks")
	Call<NetworkResponse> getNetworks();

	@GET("imei-services")
	Call<ImeiServiceResponse> getImeiServices();

	/**
	 * Every value, including ids and serial number, is passed as a String and sent as a form
	 * field.
	 */
	@FormUrlEncoded
	@POST("imei-service/orders")
	Call<ImeiServiceCreateOrderResponse> createImeiServiceOrder(@Field("email") String email,
																@Field("imei_service_id") String imei_service_id,
																@Field("app_name") String app_name,
																@Field("imei") String imei,
																@Field("prd") String prd,
																@Field("serial_number") String serial_number,
																@Field("service_type") String service_type,
																@Field("device_token") String device_token);
}
