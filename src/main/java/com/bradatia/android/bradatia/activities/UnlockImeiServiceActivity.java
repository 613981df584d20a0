/*
 * Fetches the list of IMEI services once and fills a picker dialog with their titles. It then
 * posts an ImeiServiceOrderRequest with the email, the IMEI and the chosen service id.
 * imeiServiceId holds the choice between the dialog and submit, and submit will not send while it
 * is still -1. A successful order opens the result screen with the server's message.
 */
package com.bradatia.android.bradatia.activities;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.bradatia.android.bradatia.R;
import com.bradatia.android.bradatia.model.ImeiService;
import com.bradatia.android.bradatia.model.request.ImeiServiceOrderRequest;
import com.bradatia.android.bradatia.model.response.ImeiServiceCreateOrderResponse;
import com.bradatia.android.bradatia.model.response.ImeiServiceResponse;
import com.bradatia.android.bradatia.service.RouteListener;
import com.bradatia.android.bradatia.utils.Navigator;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Orders an IMEI service: the service is picked from the server's list.
 */
@EActivity(R.layout.activity_unlock_imei_service)
public class UnlockImeiServiceActivity extends BaseActivity {
    @ViewById
    EditText edtEmail, edtImei;
    @ViewById
    TextView lbImeiService;

    /**
     * Starts as an empty list, so the picker can open before the answer arrives and then shows no
     * entries.
     */
    List<ImeiService> imeiServices = new ArrayList<>();
    /**
     * -1 means no service has been picked yet, and btSubmitClicked checks for exactly this value.
     */
    int imeiServiceId = -1;
    boolean bInit = false;

    @AfterViews
    @Override
    void init() {
        if (!bInit) {
            bInit = true;
            getImeiServices();
        }
    }

    void getImeiServices() {
        api.getImeiServices(new RouteListener<ImeiServiceResponse>() {
            @Override
            public void onSuccess(ImeiServiceResponse result) {
                if (result != null) {
                    // The whole list is replaced, so dialog positions follow the server's order.
                    imeiServices = result.imei_services;
                }
            }
        });
    }

    @Click
    void lbImeiServiceClicked() {
        // Titles are added in list order, so a clicked position indexes imeiServices directly;
        // item 2 is imeiServices.get(2).
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);

        for (ImeiService service : imeiServices) {
            adapter.add(service.title);
        }

        new AlertDialog.Builder(this).setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int item) {
                // Relies on imeiServices being unchanged between building the dialog and the
                // click.
                ImeiService service = imeiServices.get(item);
                lbImeiService.setText(service.title);
                imeiServiceId = service.id;
            }
        }).show();
    }

    @Click
    void btSubmitClicked() {
        ImeiServiceOrderRequest req = new ImeiServiceOrderRequest();
        req.email = edtEmail.getText().toString();
        req.imei = edtImei.getText().toString();
        // Email and IMEI are checked before the service choice, so their errors are shown first.
        if (!checkEmailAndImei(req.email, req.imei)) return;
        if (imeiServiceId == -1) {
            showToast(getString(R.string.txt_choose_imei_service));
            return;
        }
        req.imei_service_id = imeiServiceId;
        hideKeyboard();
        showProgressDialog();
        api.createImeiServiceOrder(req, new RouteListener<ImeiServiceCreateOrderResponse>() {
            @Override
            public void onSuccess(ImeiServiceCreateOrderResponse result) {
                hideProgressDialog();
                if (result != null && result.isSuccessful()) {
                    Navigator.openOrderResultScreen(UnlockImeiServiceActivity.this, result.getMessage());
                } else {
                    showResultMessage(result);
                }
            }
        });
    }
}
