/*
 * Input screen of a money transfer: recipient, amount, reference and a country spinner. The
 * spinner shows the message of each ResultStatus in MoneyTransferActivity.countries and maps a
 * choice to its code. Each selection starts a ConnectionCheckTask. The request button shows a
 * progress dialog, shares it through static fields here and in Connector, and starts a
 * ConfirmTransferTask. readInputFields copies the typed values into this fragment and into
 * MoneyTransferActivity.transferRequest.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.elvalio.itelmobiledialer.rupatel.R;

import java.util.ArrayList;

public final class ProgressHolder extends Fragment {

    /**
     * Static, so the same dialog is reachable outside this fragment; it is also stored in
     * Connector.
     */
    public static ProgressDialog progressDialog;
    /**
     * Created in onCreateView, which runs on the main thread, so its posts run there.
     */
    Handler handler;
    int selectedCountryId;
    String recipientNumber = "", transferAmount = "", referenceNumber = "";

    private Spinner countryList;
    private EditText recipientNumberField, transferAmountField, referenceNumberField;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.money_transfer_input_layout, container, false);

        handler = new Handler();

        recipientNumberField = (EditText) v.findViewById(R.id.recipient_number);
        transferAmountField = (EditText) v.findViewById(R.id.transfer_amount);
        referenceNumberField = (EditText) v.findViewById(R.id.reference_number);

        ArrayList<String> names = new ArrayList<String>();
        // Names are added in list order, so spinner position i is countries element i, which
        // onItemSelected relies on.
        for (Object country : MoneyTransferActivity.countries) {
            names.add(((ResultStatus) country).getMessage());
        }
        countryList = (Spinner) v.findViewById(R.id.country_list);
        countryList.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, names));
        countryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes countries directly; it fails if names and countries fall out of
                // step.
                selectedCountryId = ((ResultStatus) MoneyTransferActivity.countries.get(position))
                        .getCode();
                // Runs on every selection, including the one the spinner makes when it first lays
                // out.
                new ConnectionCheckTask(ProgressHolder.this).execute();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        Button requestButton = (Button) v.findViewById(R.id.request_quote_button);
        requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressDialog = ProgressDialog.show(getActivity(), getString(R.string.getting_data),
                        getString(R.string.please_wait));
                Connector.progressDialog = progressDialog;
                new ConfirmTransferTask(ProgressHolder.this).execute();
            }
        });
        return v;
    }

    /**
     * The fields exist only after onCreateView, so call this after it.
     */
    final void readInputFields() {
        recipientNumber = recipientNumberField.getText().toString();
        transferAmount = transferAmountField.getText().toString();
        referenceNumber = referenceNumberField.getText().toString();
        MoneyTransferActivity.transferRequest.recipientNumber = recipientNumber;
        // Stores the selected country's display name, not selectedCountryId.
        MoneyTransferActivity.transferRequest.country = String.valueOf(countryList
                .getSelectedItem());
    }
}
