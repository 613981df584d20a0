/*
 * Confirmation screen shown after an order. init runs once to wire the back button, read the
 * message extra and set the HTML notice, and a tap on the go-home label opens the main screen. A
 * message of exactly FREE schedules BaseActivity's rating reminder after 2000 ms.
 */
package com.bradatia.android.bradatia.activities;

import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.bradatia.android.bradatia.R;
import com.bradatia.android.bradatia.utils.Navigator;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_order_result)
public class OrderResultActivity extends BaseActivity{
    @ViewById
    TextView tvMessage, lbGoToHome, tv_text_success;
    String  message;

    @Override
    @AfterViews
    void init() {
        if(!bInit){
            bInit = true;
            View btnBack = findViewById(R.id.btn_back);
            if (null != btnBack) {
                btnBack.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        back();
                    }
                });
            }

            message = getIntent().getStringExtra(Navigator.Message);
            // Any other or missing message skips the reminder. When it runs, BaseActivity's
            // one-day and stored-action checks still decide whether it appears.
            if(!TextUtils.isEmpty(message) && message.equals("FREE")) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showPromptReminderRatingDialog();
                    }
                }, 2000);
            }

            // Html.fromHtml turns the line break and span into styled text for the notice.
            tv_text_success.setText(Html.fromHtml("You will receive order confirmation status updates and unlock code from out email address:<br> <span style=\"color:#45a843\">orders@unlockapp.example</span>" +
                    " please make sure that this email is in your email safe list. Check your spam, junk, social and other email filters to make sure that your don\u2019t miss important updates from us."));

        }

    }
    /**
     * Guards init; it is declared after init but is false from construction, so the first call
     * still runs the setup.
     */
    boolean bInit = false;

    @Click
    void lbGoToHomeClicked(){
        Navigator.openMainScreen(this);
    }

}
