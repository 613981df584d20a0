/*
 * Lets the user pick a manufacturer, a network and a country from server-loaded lists and enter an
 * email and an IMEI. When the views are ready, three list requests start at once; each reply fills
 * its own list field. Tapping a label opens a dialog of that list's titles, and the chosen entry's
 * title goes on the label and its id into the matching id field. The track button checks the email
 * and IMEI through `checkEmailAndImei`.
 */
package com.bradatia.android.bradatia.activities;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.bradatia.android.bradatia.R;
import com.bradatia.android.bradatia.model.response.country.Country;
import com.bradatia.android.bradatia.model.response.country.CountryResponse;
import com.bradatia.android.bradatia.model.response.manufacturer.Manufacturer;
import com.bradatia.android.bradatia.model.response.manufacturer.ManufacturerResponse;
import com.bradatia.android.bradatia.model.response.network.Network;
import com.bradatia.android.bradatia.model.response.network.NetworkResponse;
import com.bradatia.android.bradatia.service.RouteListener;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_unlock_other)
public class UnlockOtherActivity extends BaseActivity {
    @ViewById
    EditText edtEmail, edtImei;
    @ViewById
    TextView lbManufacturer, lbNetWork, lbCountry;

    List<Manufacturer> manufacturers;
    List<Network> networks;
    List<Country> countries;
    /**
     * Each id is -1 until the user picks an entry in its dialog, so -1 means nothing has been
     * chosen yet.
     */
    int manufacturerId, networkId, countryId;

    @AfterViews
    @Override
    void init() {
        // Resets all three ids to -1 each time the views are set up, so no choice from an earlier
        // setup survives.
        countryId = manufacturerId = networkId = -1;
        // The three requests run in parallel and may answer in any order; each callback hides the
        // progress dialog by itself.
        getManufacturers();
        getNetworks();
        getCountries();
    }

    void getManufacturers() {
        api.getManufacturers(new RouteListener<ManufacturerResponse>() {
            @Override
            public void onSuccess(ManufacturerResponse result) {
                hideProgressDialog();
                // A null result leaves `manufacturers` null, so the manufacturer label keeps
                // ignoring taps.
                if (result!= null) {
                    getManufacturersSuccess(result);
                }
            }
        });
    }

    void getManufacturersSuccess(ManufacturerResponse result) {
        manufacturers = result.manufacturers;
    }

    void getNetworks() {
        api.getNetworks(new RouteListener<NetworkResponse>() {
            @Override
            public void onSuccess(NetworkResponse result) {
                hideProgressDialog();
                if (result != null) {
                    getNetworksSuccess(result);
                }
            }
        });
    }

    void getNetworksSuccess(NetworkResponse result) {
        networks = result.networks;
    }

    void getCountries() {
        api.getCountries(new RouteListener<CountryResponse>() {
            @Override
            public void onSuccess(CountryResponse result) {
                hideProgressDialog();
                if (result != null) {
                    getCountriesSuccess(result);
                }
            }
        });
    }

    void getCountriesSuccess(CountryResponse result) {
        countries = result.countries;
    }

    @Click
    void lbManufacturerClicked() {
        // Tapping before the list has arrived, or after its request gave no result, does nothing.
        if (manufacturers == null) return;
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);

        // Titles go into the adapter in list order, so a dialog row's position is also its list
        // index: tapping the third row gives item 2, and `manufacturers.get(2)` returns the
        // matching entry.
        for (Manufacturer man : manufacturers) {
            adapter.add(man.title);
        }

        new AlertDialog.Builder(this).setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int item) {
                // Uses the row-to-index match set up when the adapter was filled; the list must
                // not change while the dialog is open.
                Manufacturer man = manufacturers.get(item);
                lbManufacturer.setText(man.title);
                manufacturerId = man.id;
            }
        }).show();
    }

    @Click
    void lbNetWorkClicked() {
        // Same guard as the manufacturer picker: the tap does nothing until `networks` has been
        // loaded.
        if (networks == null) return;
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);

        for (Network net : networks) {
            adapter.add(net.title);
        }

        new AlertDialog.Builder(this).setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int item) {
                // The row position indexes straight into `networks`, as in the manufacturer
                // dialog.
                Network net = networks.get(item);
                lbNetWork.setText(net.title);
                networkId = net.id;
            }
        }).show();
    }

    @Click
    void lbCountryClicked() {
        // The country dialog opens only once `countries` has been loaded.
        if (countries == null) return;
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);

        for (Country cou : countries) {
            adapter.add(cou.title);
        }

        new AlertDialog.Builder(this).setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int item) {
                Country cou = countries.get(item);
                lbCountry.setText(cou.title);
                // The chosen country's id replaces the -1 set in `init`.
                countryId = cou.id;
            }
        }).show();
    }

    @Click
    void btTrackNowClicked() {
        // Stops here if the email or IMEI fails the check.
        if(!regexInput()) return;

    }

    boolean regexInput() {
        // Reads both fields as plain strings and returns the boolean from `checkEmailAndImei`, the
        // check `btTrackNowClicked` stops on.
        return checkEmailAndImei(edtEmail.getText().toString(), edtImei.getText().toString());
    }
}
