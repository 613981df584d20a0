/*
 * Collects the five form fields into a ContactRequest and posts it with BaseActivity's
 * api.contact. Before sending it checks only the email format and that the message is not empty. A
 * successful answer toasts the server's message and closes the screen; any other answer goes to
 * showResultMessage.
 */
package com.bradatia.android.bradatia.activities;

import android.text.TextUtils;
import android.widget.EditText;

import com.bradatia.android.bradatia.R;
import com.bradatia.android.bradatia.model.request.ContactRequest;
import com.bradatia.android.bradatia.model.response.ServiceResponse;
import com.bradatia.android.bradatia.service.RouteListener;
import com.bradatia.android.bradatia.utils.Util;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Sends a message to the support team.
 */
@EActivity(R.layout.activity_contact)
public class ContactActivity extends BaseActivity {
    @ViewById
    EditText edtName, edtEmail, edtPhone, edtSubject, edtMessage;

    @Click
    void btSendClicked() {
        ContactRequest req = new ContactRequest();
        req.name = edtName.getText().toString();
        req.email = edtEmail.getText().toString();
        req.phone = edtPhone.getText().toString();
        req.subject = edtSubject.getText().toString();
        req.message = edtMessage.getText().toString();
        // Email is checked before message, so a form with both wrong shows only the email toast;
        // regexEmail also rejects an empty email.
        if (!Util.regexEmail(req.email)) {
            showToast(getString(R.string.txt_email_invaild));
            return;
        }
        if (TextUtils.isEmpty(req.message)) {
            showToast(getString(R.string.txt_message_required));
            return;
        }
        // The keyboard is hidden and the progress dialog shown only after both checks pass, and
        // the callback hides the dialog before anything else.
        hideKeyboard();
        showProgressDialog();
        api.contact(req, new RouteListener<ServiceResponse>() {
            @Override
            public void onSuccess(ServiceResponse result) {
                hideProgressDialog();
                // A null result is not treated as success and is passed on to showResultMessage as
                // it is.
                if (result != null && result.isSuccessful()) {
                    showToast(result.getMessage());
                    finish();
                } else {
                    showResultMessage(result);
                }
            }
        });
    }
}
