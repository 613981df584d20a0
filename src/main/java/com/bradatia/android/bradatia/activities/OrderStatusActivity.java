/*
 * Looks up a customer's orders by email and shows them in a list, newest id first. A well-formed
 * email triggers an api.checkOrder call. A successful response is sorted, handed to an
 * OrderAdapter and kept in the orders field, so a tapped row's position maps to its order for the
 * detail screen. A failed or empty response ends in a toast instead.
 */
package com.bradatia.android.bradatia.activities;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bradatia.android.bradatia.R;
import com.bradatia.android.bradatia.adapter.OrderAdapter;
import com.bradatia.android.bradatia.model.response.Order.CheckOrderResponse;
import com.bradatia.android.bradatia.model.response.Order.Order;
import com.bradatia.android.bradatia.service.RouteListener;
import com.bradatia.android.bradatia.utils.Navigator;
import com.bradatia.android.bradatia.utils.Util;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_order_status)
public class OrderStatusActivity extends BaseActivity {
    boolean bInit = false;
    @AfterViews
    void init(){
        // The flag lets the back-button wiring run on the first call only, so calling init again
        // does not attach another listener.
        if (!bInit){
            bInit = true;
            View btnBack = findViewById(R.id.btn_back);
            if (btnBack != null) {
                btnBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        back();

                    }
                });
            }
        }

    }
    @ViewById
    EditText edtEmail;
    @ViewById
    LinearLayout llTable;
    @ViewById
    ListView lvOrder;
    @ViewById
    View line;
    @Click void btTrackNowClicked(){
        String email = edtEmail.getText().toString();
        // An email rejected by Util.regexEmail stops here with a toast, and no request is sent.
        if (!Util.regexEmail(email)) {
            showToast(getString(R.string.txt_email_invaild));
        } else {
            hideKeyboard();
            showProgressDialog();
            api.checkOrder(email, new RouteListener<CheckOrderResponse>() {
                @Override
                public void onSuccess(CheckOrderResponse result) {
                    hideProgressDialog();
                    // A null result or a false status falls through to the server's message, or to
                    // a generic error when that message is empty.
                    if (result != null && result.status) {
                        regexSuccess(result);
                    } else {
                        if (result != null && !TextUtils.isEmpty(result.message)) {
                            showToast(result.message);
                        } else {
                            showToast(R.string.oops_something_went_wrong);
                        }
                    }
                }
            });
        }
    }
    void regexSuccess(CheckOrderResponse result){
        Collections.sort(result.orders, new Comparator<Order>() {
            @Override
            public int compare(Order order1, Order order2) {
                // Subtracting the first id from the second sorts in descending order: ids 3, 7, 5
                // become 7, 5, 3.
                return order2.id - order1.id;
            }
        });
        // The divider and table are hidden when the list is empty, so an email with no orders
        // shows nothing below the field.
        line.setVisibility(result.orders.size()>0 ? View.VISIBLE:View.GONE);
        llTable.setVisibility(result.orders.size()>0 ? View.VISIBLE:View.GONE);
        // The same sorted list goes to the adapter, so row positions in lvOrder index this field
        // directly.
        orders = result.orders;
        orderAdapter = new OrderAdapter(this,result.orders);
        lvOrder.setAdapter(orderAdapter);
    }
    OrderAdapter orderAdapter;
    List<Order> orders;
    @ItemClick
    void lvOrderItemClicked(int position){
        // lvOrder gets an adapter only in regexSuccess, which sets orders first, so orders is
        // filled by the time a row can be tapped.
        Order order = orders.get(position);
        Navigator.openOrderDetailScreen(this,order.id);
    }
}
