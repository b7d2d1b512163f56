/*
 * Collects an account number, email and password and runs a two-step sign-in through the shared
 * LoyaltyServerFactory: a customer-exists check first, then a login once the customer is found.
 * The fragment subscribes itself on the LoyaltyServer for results. It passes outcomes on to its
 * own LoyaltyLoginEvents listeners, storing successful details with SettingsManager first. Server
 * failures are sorted by message: "unregistered" opens the register-card overlay instead of
 * notifying listeners, and "unauthorised" is reworded before being passed on. The progress bar
 * shows from the sign-in press until a success, failure or customer-not-found callback arrives.
 */
package com.solretia.mobi2gostorefrontapp.loyalty.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.solretia.mobi2gostorefrontapp.R;
import com.solretia.mobi2gostorefrontapp.loyalty.server.LoyaltyServer;
import com.solretia.mobi2gostorefrontapp.loyalty.server.LoyaltyServerFactory;
import com.solretia.mobi2gostorefrontapp.loyalty.server.LoyaltyUserDetails;
import com.solretia.mobi2gostorefrontapp.util.SettingsManager;

import java.util.ArrayList;
import java.util.List;

public class TSLoyaltyLoginFragment extends Fragment implements LoyaltyServer.LoyaltyLoginEvents {

    /**
     * Callbacks to the host for sign-in results and the register link; onLoginFailure also carries
     * local failures, such as a success reply whose details are not logged in.
     */
    public interface LoyaltyLoginEvents {
        void onLoginSuccess(LoyaltyUserDetails loyaltyUserDetails);

        void onLoginFailure(VolleyError error);

        void onNeedToRegisterPress();
    }


    /*
     *  Member Variables
     */
    private String TAG = TSLoyaltyLoginFragment.class.getSimpleName();

    private String LOGIN_URL = "http://google.co.nz";

    private LoyaltyServerFactory loyaltyServerFactory;
    private LoyaltyServer loyaltyServer;
    private EditText accountNum;
    private EditText email;
    private EditText password;
    private ProgressBar progressBar;
    private View registerCardView;

    /**
     * addListener keeps this list free of duplicates, and listeners are called in the order they
     * were added.
     */
    private List<LoyaltyLoginEvents> listeners = new ArrayList<>();


    /*
     * Activity Events
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The factory is fetched once per fragment creation and supplies the server instance as
        // well as the checkCustomerExists and login calls.
        loyaltyServerFactory = LoyaltyServerFactory.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tsloyalty_login, container,
                false);

        // initialise Local variables
        initUI(rootView);


        return rootView;
    }


    private void initUI(View root) {


        progressBar = root.findViewById(R.id.progressbar);

        accountNum = root.findViewById(R.id.editTextAccountNum);
        email = root.findViewById(R.id.editTextEmail);
        password = root.findViewById(R.id.editTextPassword);

        registerCardView = root.findViewById(R.id.relativeLayoutCardNotRegistered);
        // The not-registered card keeps its layout visibility until showActivateCardOverlay
        // reveals it; its close icon hides it again.
        initRegisterCardView(registerCardView);

        Button signIn = root.findViewById(R.id.buttonSignIn);
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Login starts only when all three fields are non-empty.
                if (validateInputs(accountNum, email, password)) {
                    doLogin(accountNum, email, password);
                }
            }
        });

        TextView register = root.findViewById(R.id.textViewRegister);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (LoyaltyLoginEvents listener : listeners) {
                    listener.onNeedToRegisterPress();
                }
            }
        });


    }

    /**
     * The register button opens the registration website, taken from a string resource, in
     * whatever app handles ACTION_VIEW.
     */
    private void initRegisterCardView(final View rootRegisterCard) {

        Button toRegistrationSite = rootRegisterCard.findViewById(R.id.button);
        toRegistrationSite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = getResources().getString(R.string.loyalty_register_website);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        ImageView cancel = rootRegisterCard.findViewById(R.id.imageViewCloseNotRegistered);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rootRegisterCard.setVisibility(View.GONE);
            }
        });
    }

    public void showActivateCardOverlay() {
        if (registerCardView.getVisibility() != View.VISIBLE)
            registerCardView.setVisibility(View.VISIBLE);
    }


    /**
     * Checks every field instead of stopping at the first empty one, so each empty field gets its
     * own error: with only the account number filled, email and password both get errors and false
     * is returned.
     */
    private boolean validateInputs(EditText accountNum, EditText email, EditText password) {
        boolean canContinue = true;

        if (accountNum.length() <= 0) {
            accountNum.setError("Please Enter Your " + getResources().getString(R.string.loyalty_account_input_hint));
            canContinue = false;
        }
        if (email.length() <= 0) {
            email.setError("Please Enter Your Email");
            canContinue = false;
        }
        if (password.length() <= 0) {
            password.setError("Please Enter Your Password");
            canContinue = false;
        }

        return canContinue;
    }

    /**
     * Builds fresh user details from the fields, hands them to the server, subscribes this
     * fragment to login events and starts with the existence check; onCustomerExists continues the
     * sequence.
     */
    private void doLogin(EditText accountNum, EditText email, EditText password) {

        // Hidden again in onLoginSuccess, onLoginFailure and onCustomerNotExists.
        progressBar.setVisibility(View.VISIBLE);

        loyaltyServer = loyaltyServerFactory.getLoyaltyServer();

        LoyaltyUserDetails loyaltyUserDetails = new LoyaltyUserDetails();
        loyaltyUserDetails.setEmail(email.getText().toString());
        loyaltyUserDetails.setAccountId(accountNum.getText().toString());
        loyaltyUserDetails.setPassword(password.getText().toString());
        loyaltyServer.setLoyaltyUserDetails(loyaltyUserDetails);
        loyaltyServer.addLoginEventListener(this);
        loyaltyServerFactory.checkCustomerExists();
    }

    /**
     * Fills email and password from the first two array entries, so the array needs at least two
     * elements or an ArrayIndexOutOfBoundsException is thrown; the account number is left
     * untouched.
     */
    public void setInputs(String[] credentials) {
        email.setText(credentials[0]);
        password.setText(credentials[1]);
    }

    /**
     * A success callback can still carry details that are not logged in; in that case nothing is
     * stored and listeners get a failure with a fixed message instead.
     */
    @Override
    public void onLoginSuccess(LoyaltyUserDetails loyaltyUserDetails) {
        // Unsubscribes before notifying, so later login events from the server do not reach this
        // fragment until the next doLogin.
        loyaltyServer.removeLoginEventListener(this);
        loyaltyServer.setLoyaltyUserDetails(loyaltyUserDetails);
        email.setError(null);
        progressBar.setVisibility(View.INVISIBLE);

        Log.d(TAG, loyaltyUserDetails.toString());

        if (loyaltyUserDetails.isLoggedIn()) {
            SettingsManager.getInstance(getActivity()).storeLoyaltyUserDetails(loyaltyUserDetails);
            for (LoyaltyLoginEvents listener : listeners) {
                listener.onLoginSuccess(loyaltyUserDetails);
            }
        } else {
            for (LoyaltyLoginEvents listener : listeners) {
                listener.onLoginFailure(new VolleyError("Your login details are incorrect"));
            }
        }
    }

    @Override
    public void onLoginFailure(VolleyError error) {
        progressBar.setVisibility(View.INVISIBLE);
        // Compares the message exactly; a null message falls into the generic branch and the error
        // is passed on unchanged.
        if ("unregistered".equals(error.getMessage())) {
            showActivateCardOverlay();
        } else {
            if ("unauthorised".equals(error.getMessage())) {
                email.setError("Please Enter Your Email");
                error = new VolleyError("Incorrect login details");
            }

            for (LoyaltyLoginEvents listener : listeners) {
                listener.onLoginFailure(error);
            }
        }
    }

    /**
     * The details returned by the existence check replace the ones built from the fields before
     * the login request is sent.
     */
    @Override
    public void onCustomerExists(LoyaltyUserDetails loyaltyUserDetails) {
        //Customer Exists, now to Login with credentials
        loyaltyServer.setLoyaltyUserDetails(loyaltyUserDetails);
        loyaltyServerFactory.login();
    }

    @Override
    public void onCustomerNotExists(VolleyError error) {
        progressBar.setVisibility(View.INVISIBLE);
        for (LoyaltyLoginEvents listener : listeners) {
            listener.onLoginFailure(error);
        }
    }

    /**
     * Empties email and password but leaves the account number.
     */
    private void clearInputs() {
        email.setText("");
        password.setText("");
    }


    /*
     * Add and remove listeners
     */

    public void addListener(LoyaltyLoginEvents listener) {
        // Adding a listener that is already present is ignored.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(LoyaltyLoginEvents listener) {

        // Removing a listener that is not present does nothing.
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }

    }
}
