/*
 * Dialog fragment that shows the rating_dialog layout with four buttons. Each button forwards the
 * clicked view to the NoticeDialogListener, when one is set, and then dismisses the dialog, so the
 * caller tells the buttons apart by the view it receives. The already-rated button's visibility
 * can be set before or after the dialog is built: setRatedButtonVisible stores the flag, and
 * onCreateDialog applies it.
 */
package com.bradatia.android.bradatia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;

public class RatingDialog extends DialogFragment implements View.OnClickListener {

    public interface NoticeDialogListener {
        void onDialogClick(View view);
    }

    NoticeDialogListener mListener;
    View ratedButton;

    public void setNoticeDialogListener(NoticeDialogListener listener) {
        this.mListener = listener;
    }

    /**
     * Kept so a visibility chosen before onCreateDialog runs is still applied when the view is
     * created.
     */
    Boolean showRatedButton = false;

    public void setRatedButtonVisible(boolean visible) {
        this.showRatedButton = visible;
        // Before onCreateDialog the button is still null, so only the flag is stored.
        if (ratedButton != null)
            ratedButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.rating_dialog, null);

        View rateButton = view.findViewById(R.id.btn_rate_now);
        rateButton.setOnClickListener(this);
        View laterButton = view.findViewById(R.id.btn_later);
        laterButton.setOnClickListener(this);
        View neverButton = view.findViewById(R.id.btn_never);
        neverButton.setOnClickListener(this);
        ratedButton = view.findViewById(R.id.btn_already_rate);
        ratedButton.setOnClickListener(this);

        // Only turns the button visible; when the flag is false, the layout's own visibility
        // stays.
        if (showRatedButton)
            ratedButton.setVisibility(View.VISIBLE);

        builder.setView(view);

        return builder.create();
    }

    @Override
    public void onClick(View view) {
        if (mListener != null) {
            mListener.onDialogClick(view);
        }

        // Dismisses after forwarding, whether or not a listener is set.
        dismiss();
    }
}
