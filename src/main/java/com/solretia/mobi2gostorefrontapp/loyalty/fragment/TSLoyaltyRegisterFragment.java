/*
 * Builds the in-app registration form and runs one registration round per valid submit. A click on
 * Register runs validateInputs, then doRegister, which gives the typed details to the server from
 * LoyaltyServerFactory, subscribes this fragment and asks the factory to start registering. The
 * server answers through onRegistrationSuccess or onRegistrationFailure. Each of these
 * unsubscribes, hides the progress bar and tells every listener. The loyaltyServer field links a
 * submit to its answer, so those callbacks expect doRegister to have run first. A single key
 * listener on the root and on each field consumes Back and reports it once, when the key is
 * released.
 */
package com.solretia.mobi2gostorefrontapp.loyalty.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.android.volley.VolleyError;
import com.solretia.mobi2gostorefrontapp.R;
import com.solretia.mobi2gostorefrontapp.loyalty.server.LoyaltyServer;
import com.solretia.mobi2gostorefrontapp.loyalty.server.LoyaltyServerFactory;
import com.solretia.mobi2gostorefrontapp.loyalty.server.LoyaltyUserDetails;
import com.solretia.mobi2gostorefrontapp.util.SettingsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * In-app registration form: the account is created on the loyalty server, then stored as the
 * sign-in stores it. Outcomes and Back are forwarded to the registered LoyaltyRegisterEvents
 * listeners.
 */
public class TSLoyaltyRegisterFragment extends Fragment implements LoyaltyServer.LoyaltyRegistrationEvents {

    /**
     * Each method here is called on every listener given to addListener, in the order they were
     * added.
     */
    public interface LoyaltyRegisterEvents {
        void onRegistrationSuccess();

        void onRegistrationFailure(VolleyError error);

        void onRegisterBackPress();
    }

    /**
     * Set in onCreate. It supplies the server used by doRegister and also starts the registration
     * request.
     */
    private LoyaltyServerFactory loyaltyServerFactory;
    /**
     * Assigned afresh on each submit in doRegister, and read by both outcome callbacks so they can
     * unsubscribe from the same server.
     */
    private LoyaltyServer loyaltyServer;
    private EditText firstName;
    private EditText email;
    private EditText password;
    private ProgressBar progressBar;
    private View rootView;

    /**
     * Duplicates are kept out by addListener, so each listener hears each event once. No method
     * removes a listener.
     */
    private List<LoyaltyRegisterEvents> listeners = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() is already attached when onCreate runs, so the factory gets a live Context
        // here.
        loyaltyServerFactory = LoyaltyServerFactory.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_tsloyalty_register, container, false);

        firstName = rootView.findViewById(R.id.editTextFirstName);
        email = rootView.findViewById(R.id.editTextEmail);
        password = rootView.findViewById(R.id.editTextPassword);
        progressBar = rootView.findViewById(R.id.progressbar);

        Button register = rootView.findViewById(R.id.buttonRegister);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A form with any empty field never reaches the server. validateInputs marks the
                // fields and the click does nothing more.
                if (validateInputs()) {
                    doRegister();
                }
            }
        });

        // Back goes to whichever of these has focus
        View.OnKeyListener backListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Returning false for other keys lets typing reach the EditText as usual.
                if (keyCode != KeyEvent.KEYCODE_BACK) {
                    return false;
                }
                // Both the down and the up event return true, so the activity never sees this Back
                // press. Listeners are told only on up, so one press fires once. ClicRewardsTest's
                // back test checks that the activity is not finishing.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    for (LoyaltyRegisterEvents listener : listeners) {
                        listener.onRegisterBackPress();
                    }
                }
                return true;
            }
        };
        // A key listener fires only on the view that has focus, so the root and every field share
        // the same one.
        for (View view : new View[]{rootView, firstName, email, password}) {
            view.setOnKeyListener(backListener);
        }
        // This lets the root hold focus while no field does. onResume relies on this to request
        // focus.
        rootView.setFocusableInTouchMode(true);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // With focus on the root, Back is caught even before the user taps a field.
        rootView.requestFocus();
    }

    /**
     * Every empty field is marked, as the sign-in marks them.
     */
    private boolean validateInputs() {
        boolean canContinue = true;

        // length() is never negative, so this test only catches an empty field. Text of a single
        // space passes the check and is sent.
        if (firstName.length() <= 0) {
            firstName.setError("Please Enter Your First Name");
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

    private void doRegister() {
        progressBar.setVisibility(View.VISIBLE);

        // The server is looked up again on each submit and kept for the callbacks that follow.
        loyaltyServer = loyaltyServerFactory.getLoyaltyServer();

        LoyaltyUserDetails loyaltyUserDetails = new LoyaltyUserDetails();
        loyaltyUserDetails.setFirstname(firstName.getText().toString());
        loyaltyUserDetails.setEmail(email.getText().toString());
        loyaltyUserDetails.setPassword(password.getText().toString());
        loyaltyServer.setLoyaltyUserDetails(loyaltyUserDetails);
        // The fragment subscribes before registerAccount is called, so an answer that arrives
        // straight away still reaches it.
        loyaltyServer.addRegistrationEventListener(this);
        loyaltyServerFactory.registerAccount();
    }

    @Override
    public void onRegistrationSuccess(LoyaltyUserDetails loyaltyUserDetails) {
        // doRegister subscribes again on every submit, so the subscription is dropped as soon as
        // this answer is handled.
        loyaltyServer.removeRegistrationEventListener(this);
        progressBar.setVisibility(View.INVISIBLE);

        // The details are saved before listeners are told, so a listener that shows the profile
        // finds them stored. ClicRewardsTest compares the shown account number with
        // SettingsManager's account id.
        SettingsManager.getInstance(getActivity()).storeLoyaltyUserDetails(loyaltyUserDetails);
        for (LoyaltyRegisterEvents listener : listeners) {
            listener.onRegistrationSuccess();
        }
    }

    @Override
    public void onRegistrationFailure(VolleyError e) {
        // Nothing is stored on failure. The same error object goes to every listener; in
        // ClicRewardsTest a held email shows up as "Email already registered".
        loyaltyServer.removeRegistrationEventListener(this);
        progressBar.setVisibility(View.INVISIBLE);

        for (LoyaltyRegisterEvents listener : listeners) {
            listener.onRegistrationFailure(e);
        }
    }

    /**
     * These card callbacks belong to the server's interface. This form registers only the account,
     * so both are left empty.
     */
    @Override
    public void onRegisterCardFailure(VolleyError e) {
    }

    @Override
    public void onRegisterCardSuccess(LoyaltyUserDetails loyaltyUserDetails) {
    }

    /**
     * contains compares with equals, so a listener that equals one already added is skipped.
     */
    public void addListener(LoyaltyRegisterEvents listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
}
