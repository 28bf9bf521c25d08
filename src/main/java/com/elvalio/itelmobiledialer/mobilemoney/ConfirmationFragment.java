/*
 * Shows the quote for a pending transfer and puts its submission behind a password dialog. The
 * confirm button opens that dialog, and its OK button hands control to VerifyClickListener, which
 * calls submitTransfer to send the request on a TransferTask. The page reads
 * MoneyTransferActivity.transferRequest and amountResult when its view is built, so both must be
 * filled before the fragment is shown.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.rupatel.R;

public final class ConfirmationFragment extends Fragment {

    private TransferTask transferTask = new TransferTask(this, (byte) 0);

    private TextView countryNameView, recipientNumberView, transactionNumberView, amountView,
            costView, countryView;

    private Button confirmButton, backButton, okButton;
    private EditText passwordField;
    /**
     * Static so VerifyClickListener can create it and ActionReceiver can close it once the
     * transfer reply arrives.
     */
    public static ProgressDialog progressDialog;
    Dialog passwordDialog;
    /**
     * Created in onCreateView on the main thread, so TransferTask can post its failure toast
     * through it from the background.
     */
    Handler handler;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.money_transfer_confirmation_page_layout, container,
                false);

        handler = new Handler();

        countryNameView = (TextView) v.findViewById(R.id.country_name);
        recipientNumberView = (TextView) v.findViewById(R.id.transaction_type);
        transactionNumberView = (TextView) v.findViewById(R.id.transaction_number);
        amountView = (TextView) v.findViewById(R.id.amount);
        costView = (TextView) v.findViewById(R.id.cost);
        countryView = (TextView) v.findViewById(R.id.notification_number);

        confirmButton = (Button) v.findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(new ConfirmClickListener(this));

        backButton = (Button) v.findViewById(R.id.back_button);
        backButton.setOnClickListener(new BackClickListener(this));

        passwordDialog = new Dialog(getActivity(), R.style.ThemeTransparent);
        passwordDialog.setContentView(getActivity().getLayoutInflater().inflate(
                R.layout.money_transfer_password_verfication_layout, null));

        passwordField = (EditText) passwordDialog.findViewById(R.id.confirmation_password);
        okButton = (Button) passwordDialog.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new VerifyClickListener(this));

        // Values are copied once here; later changes to the shared request are not shown until the
        // view is rebuilt.
        recipientNumberView.setText(MoneyTransferActivity.transferRequest.recipientNumber);
        transactionNumberView.setText(MoneyTransferActivity.amountResult.transactionNumber);
        amountView.setText(MoneyTransferActivity.amountResult.amount);
        costView.setText(MoneyTransferActivity.amountResult.cost);
        countryView.setText(MoneyTransferActivity.transferRequest.country);

        return v;
    }

    public final void submitTransfer() {
        // A fresh task each time, since an AsyncTask instance can be executed only once and a
        // second execute on the same object would throw.
        transferTask = new TransferTask(this, (byte) 0);
        transferTask.execute();
    }

}
