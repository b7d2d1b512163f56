/*
 * Shows a signed-in loyalty member's account number, greeting, balance and a QR code of the stored
 * account id, with pull-to-refresh for the balance. initUI subscribes the fragment to
 * LoyaltyServer balance events, replaces the server's user details with their
 * getSerializedInstance result and asks the factory for the balance. The result arrives in
 * onRetrieveBalanceSuccess or onRetrieveBalanceFailure, and both stop the refresh spinner. The
 * toolbar's sign-out item notifies LoyaltyProfileEvents listeners before clearing the server's
 * user details, and each balance success reports the account id to the same listeners.
 */
package com.solretia.mobi2gostorefrontapp.loyalty.fragment;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.solretia.mobi2gostorefrontapp.R;
import com.solretia.mobi2gostorefrontapp.loyalty.server.LoyaltyServer;
import com.solretia.mobi2gostorefrontapp.loyalty.server.LoyaltyServerFactory;
import com.solretia.mobi2gostorefrontapp.loyalty.server.LoyaltyUserDetails;
import com.solretia.mobi2gostorefrontapp.util.QrCodeTools;
import com.solretia.mobi2gostorefrontapp.util.SettingsManager;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

public class TSLoyaltyProfileFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        LoyaltyServer.LoyaltyBalanceEvents {


    /**
     * Host callbacks for the sign-out press and for the account id from each successful balance
     * fetch.
     */
    public interface LoyaltyProfileEvents {

        void onSignOutPress();

        void onNotifyLoyaltyAccountId(String loyaltyAccountId);

    }

    /*
     *  Member Variables
     */

    private String TAG = TSLoyaltyProfileFragment.class.getSimpleName();

    private String BALANCE_URL = "http://google.co.nz";


    private LoyaltyServerFactory loyaltyServerFactory;
    private LoyaltyServer loyaltyServer;

    private TextView balanceView;
    private TextView accountIdView;
    private ImageView qrCode;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Toolbar toolbar;

    private List<LoyaltyProfileEvents> listeners = new ArrayList<>();


    /*
     * Activity Events
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        loyaltyServerFactory = LoyaltyServerFactory.getInstance(getActivity());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tsloyalty_profile, container,
                false);

        // initialise Local variables
        initUI(rootView);


        return rootView;
    }


    private void initUI(View root) {

        // The screen height in pixels sizes the QR bitmap at half the height on each side, so a
        // 1920-pixel-tall display gives a 960 by 960 code.
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;

        balanceView = root.findViewById(R.id.textViewBalance);
        accountIdView = root.findViewById(R.id.textViewAccountNumber);

        loyaltyServer = loyaltyServerFactory.getLoyaltyServer();
        loyaltyServer.addBalanceEventListener(this);
        // The server's current details are swapped for the instance getSerializedInstance returns
        // for this activity before the account id is read, so the screen shows that instance's
        // values.
        loyaltyServer.setLoyaltyUserDetails(
                loyaltyServer.getLoyaltyUserDetails().getSerializedInstance(getActivity()));

        accountIdView.setText(loyaltyServer.getLoyaltyUserDetails().getAccountId());

        Log.d(TAG, "loyaltyServer " + loyaltyServer.getLoyaltyUserDetails());


        loyaltyServerFactory.getBalance();

        swipeRefreshLayout = root.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        toolbar = root.findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.primaryColor));
        toolbar.inflateMenu(R.menu.menu_fragment_tsloyalty_profile);


        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                                               @Override
                                               public boolean onMenuItemClick(MenuItem menuItem) {
                                                   // Only the sign-out item is handled, and listeners
                                                   // run before the details are cleared; any other item
                                                   // returns false, so it is not consumed.
                                                   if (menuItem.getItemId() == R.id.action_sign_out) {
                                                       for (LoyaltyProfileEvents listener : listeners) {
                                                           listener.onSignOutPress();
                                                       }
                                                       loyaltyServer.clearLoyaltyUserDetails();
                                                       return true;
                                                   }
                                                   return false;
                                               }
                                           }
        );


        Log.d(TAG, loyaltyServer.getLoyaltyUserDetails().toString());

        //Show Customers Name
        String userName = loyaltyServer.getLoyaltyUserDetails()
                .getSerializedInstance(getActivity()).getFirstname();
        // A greeting needs at least two characters, with the first upper-cased and the rest
        // lower-cased, so "jOHN" gives "Hi John"; a one-letter name leaves the title unchanged.
        if (userName != null && userName.length() > 1) {
            toolbar.setTitle("Hi " + userName.substring(0, 1).toUpperCase() + userName.substring(1).toLowerCase());
        }


        // The QR code encodes the account id held by SettingsManager, not the server's copy.
        String barcode_data = SettingsManager.getInstance(getActivity()).getAccountId();
        Bitmap bitmap = QrCodeTools.encodeAsBitmap(barcode_data, height / 2, height / 2);

        qrCode = root.findViewById(R.id.imageViewQrCode);
        qrCode.setImageBitmap(bitmap);


        onRefresh();
    }


    /**
     * Both pull-to-refresh and the end of initUI request the balance, and the spinner stops in
     * either result callback.
     */
    @Override
    public void onRefresh() {
        loyaltyServerFactory.getBalance();
    }

    @Override
    public void onRetrieveBalanceSuccess(LoyaltyUserDetails loyaltyUserDetails) {
        Log.d(TAG, "onRetrieveBalanceSuccess " + loyaltyUserDetails.toString());
        swipeRefreshLayout.setRefreshing(false);


        for (LoyaltyProfileEvents listener : listeners) {
            listener.onNotifyLoyaltyAccountId(loyaltyUserDetails.getAccountId());
        }

        // A balance string of "-1" is shown as a retrieval failure; any other value also refreshes
        // the greeting.
        if (loyaltyUserDetails.getAccountBalance().equalsIgnoreCase("-1"))
            balanceView.setText("Could not retrieve balance");
        else {
            String userName = loyaltyUserDetails.getFirstname();
            if (userName != null && userName.length() > 1) {
                toolbar.setTitle("Hi " + userName.substring(0, 1).toUpperCase() + userName.substring(1).toLowerCase());
            }

            // Only a value with a decimal point gets a currency sign, taken from the default
            // locale's currency. Any symbol containing "$", such as "US$", is shortened to "$", so
            // "12.50" shows as "$12.50" while "120" shows as plain "120".
            if (loyaltyUserDetails.getAccountBalance().contains(".")) {
                Currency currency = Currency.getInstance(Locale.getDefault());
                String sign = currency.getSymbol().contains("$") ? "$" : currency.getSymbol();
                balanceView.setText(sign + loyaltyUserDetails.getAccountBalance());
            } else {
                balanceView.setText(loyaltyUserDetails.getAccountBalance());
            }

        }


    }

    @Override
    public void onRetrieveBalanceFailure(VolleyError error) {
        Log.d(TAG, "onRetrieveBalanceFailure " + error.getMessage());
        // The failure message is shown at 22 scaled pixels, the unit that setTextSize(float) uses.
        balanceView.setTextSize(22);
        balanceView.setText("Could not retrieve balance");
        swipeRefreshLayout.setRefreshing(false);
    }

    /*
     * Add and remove listeners
     */

    public void addListener(LoyaltyProfileEvents listener) {
        // Adding a listener that is already present is ignored.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(LoyaltyProfileEvents listener) {

        // Removing a listener that is not present does nothing.
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }

    }

}
