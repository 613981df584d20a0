/*
 * Loads the product's data with getDataById, picks the model whose id matches the ModelId extra
 * and shows its title and price. On submit it builds an OrderRequest from the form and checks it
 * with validateOrder. A paid model then hands the request to the payment screen, and a free one is
 * posted at once through postOrder. model stays null until the data arrives, and submit does
 * nothing until then.
 */
package com.bradatia.android.bradatia.activities;

import android.widget.EditText;
import android.widget.TextView;

import com.bradatia.android.bradatia.R;
import com.bradatia.android.bradatia.model.request.OrderRequest;
import com.bradatia.android.bradatia.model.response.DataResponse;
import com.bradatia.android.bradatia.model.response.Order.OrderResponse;
import com.bradatia.android.bradatia.model.response.ServiceResponse;
import com.bradatia.android.bradatia.model.response.product.Model;
import com.bradatia.android.bradatia.service.RouteListener;
import com.bradatia.android.bradatia.utils.Navigator;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Orders the unlock of one model: a paid model goes on to the payment screen, a free one is
 * ordered at once.
 */
@EActivity(R.layout.activity_model_unlock)
public class ModelUnlockActivity extends BaseActivity {
    @ViewById
    TextView tvModelTitle, tvModelCost;
    @ViewById
    EditText edtEmail, edtImei, edtPrd, edtMep;

    int productId, modelId;
    Model model;
    boolean bInit = false;

    @AfterViews
    @Override
    void init() {
        if (!bInit) {
            bInit = true;
            // A missing extra gives -1, and that value is sent as the product id string "-1".
            productId = getIntent().getIntExtra(Navigator.ProductId, -1);
            modelId = getIntent().getIntExtra(Navigator.ModelId, -1);
            getModel();
        }
    }

    void getModel() {
        showProgressDialog();
        api.getDataById(String.valueOf(productId), new RouteListener<DataResponse>() {
            @Override
            public void onSuccess(DataResponse result) {
                hideProgressDialog();
                if (result != null && result.models != null) {
                    // The scan continues after a match, so with duplicate ids the last match wins;
                    // with no match model stays null and updateView leaves the labels untouched.
                    for (Model m : result.models) {
                        if (m.id == modelId) model = m;
                    }
                    updateView();
                }
            }
        });
    }

    void updateView() {
        if (model != null) {
            tvModelTitle.setText(model.title);
            // is_paid above zero means paid, so a cost of "9.99" shows "$9.99"; with is_paid at 0
            // the free text is shown whatever cost holds.
            tvModelCost.setText(model.is_paid > 0 ? "$" + model.cost : getString(R.string.free));
        }
    }

    @Click
    void btSubmitClicked() {
        // Does nothing until getModel has found the model.
        if (model == null) return;
        final OrderRequest req = new OrderRequest();
        req.email = edtEmail.getText().toString();
        req.imei = edtImei.getText().toString();
        // Stops when BaseActivity's checkEmailAndImei rejects the email or IMEI, before the other
        // fields are read.
        if (!checkEmailAndImei(req.email, req.imei)) return;
        req.prd = edtPrd.getText().toString();
        req.mep = edtMep.getText().toString();
        // Price and model id come from the loaded model, not from the form.
        req.cost = model.cost;
        req.model_id = modelId;
        req.device_id = getAndroidId();
        hideKeyboard();
        showProgressDialog();
        api.validateOrder(req, new RouteListener<ServiceResponse>() {
            @Override
            public void onSuccess(ServiceResponse result) {
                if (result != null && result.isSuccessful()) {
                    // On the free path the progress dialog stays up, because postOrder hides it
                    // when its own answer arrives.
                    if (model.is_paid > 0) {
                        hideProgressDialog();
                        Navigator.openPaymentScreen(ModelUnlockActivity.this, req);
                    } else {
                        postOrder(req);
                    }
                } else {
                    hideProgressDialog();
                    showResultMessage(result);
                }
            }
        });
    }

    void postOrder(OrderRequest req) {
        api.postOrder(req, new RouteListener<OrderResponse>() {
            @Override
            public void onSuccess(OrderResponse result) {
                hideProgressDialog();
                if (result != null && result.status) {
                    // Free orders reach the result screen with the fixed message "FREE".
                    Navigator.openOrderResultScreen(ModelUnlockActivity.this, "FREE");
                } else {
                    showResultMessage(result);
                }
            }
        });
    }
}
