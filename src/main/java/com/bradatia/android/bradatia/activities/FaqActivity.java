/*
 * Loads the FAQ text for the device's language from the API and shows it as HTML: init wires the
 * back button and starts the request, and the success callback stores the text in faqContent and
 * calls updateView to render it.
 */
package com.bradatia.android.bradatia.activities;

import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bradatia.android.bradatia.R;
import com.bradatia.android.bradatia.model.response.FaqResponse;
import com.bradatia.android.bradatia.service.RouteListener;

import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_faq)
public class FaqActivity extends BaseActivity {
    @ViewById
    TextView tvFaqContent;
    String faqContent = "";

    @Override
    @AfterViews
    void init() {
        View btnBack = findViewById(R.id.btn_back);
        if (null != btnBack) {
            btnBack.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    back();
                }
            });
        }

        getFaqContent();
    }


    void getFaqContent() {
        // The language code of the default locale, such as en, selects the FAQ content. A failed
        // answer toasts its message, and a missing answer toasts the generic error.
        api.getFaq(Locale.getDefault().getLanguage(), new RouteListener<FaqResponse>() {
            @Override
            public void onSuccess(FaqResponse result) {
                if (result!=null) {
                    if (result.isSuccessful()) {
                        faqContent = result.faq;
                        updateView();
                    } else
                        showToast(result.getMessage());
                } else
                    showToast(R.string.oops_something_went_wrong);


            }
        });
    }

    void updateView() {
        // Empty content or a missing view leaves the text view unchanged.
        if (!TextUtils.isEmpty(faqContent) && null != tvFaqContent) {
            tvFaqContent.setText(Html.fromHtml(faqContent));
        }
    }


}
