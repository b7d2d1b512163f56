package com.solretia.mobi2gostorefrontapp.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.android.volley.VolleyError;
import com.solretia.mobi2gostorefrontapp.R;
import com.solretia.mobi2gostorefrontapp.activity.TSActivity;
import com.solretia.mobi2gostorefrontapp.adapter.TSPagerAdapter;
import com.solretia.mobi2gostorefrontapp.loyalty.fragment.TSLoyaltyLoginFragment;
import com.solretia.mobi2gostorefrontapp.loyalty.fragment.TSLoyaltyProfileFragment;
import com.solretia.mobi2gostorefrontapp.loyalty.fragment.TSLoyaltyRegisterFragment;
import com.solretia.mobi2gostorefrontapp.loyalty.fragment.TSLoyaltyRegisterFragmentWebView;
import com.solretia.mobi2gostorefrontapp.loyalty.server.LoyaltyServerFactory;
import com.solretia.mobi2gostorefrontapp.loyalty.server.LoyaltyUserDetails;
import com.solretia.mobi2gostorefrontapp.server.ServerConnection;
import com.solretia.mobi2gostorefrontapp.util.SettingsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the login, register and profile screens in R.id.container and swaps them with card-flip
 * transactions. It also passes loyalty account id events on to its listeners.
 */
public class TSLoyaltyFragment extends Fragment implements
        TSLoyaltyLoginFragment.LoyaltyLoginEvents,
        TSLoyaltyProfileFragment.LoyaltyProfileEvents,
        TSLoyaltyRegisterFragment.LoyaltyRegisterEvents,
        TSLoyaltyRegisterFragmentWebView.LoyaltyRegisterEvents,
        TSPagerAdapter.PagerEvents {

    public interface LoyaltyEvents {

        public void onNotifyLoyaltyAccountId(String loyaltyAccountId);
    }

    private static String TAG = TSLoyaltyFragment.class.getSimpleName();

    // screen controls
    private CoordinatorLayout rootView;
    private Toolbar toolbar;

    private TSLoyaltyLoginFragment tsLoyaltyLoginFragment;
    private TSLoyaltyRegisterFragment tsLoyaltyRegisterFragment;
    private TSLoyaltyProfileFragment tsLoyaltyProfileFragment;
    private TSLoyaltyRegisterFragmentWebView tsLoyaltyRegisterFragmentWebView;

    // the listener
    private List<LoyaltyEvents> listeners = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This mode is set on the activity's window, so it stays in force for the whole activity,
        // not just this fragment.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = (CoordinatorLayout) inflater.inflate(R.layout.fragment_tsloyalty, container, false);

        // New child fragments and listener links are created every time the view is built.
        tsLoyaltyLoginFragment = new TSLoyaltyLoginFragment();
        tsLoyaltyLoginFragment.addListener(this);

        tsLoyaltyRegisterFragment = new TSLoyaltyRegisterFragment();
        tsLoyaltyRegisterFragment.addListener(this);

        tsLoyaltyProfileFragment = new TSLoyaltyProfileFragment();
        tsLoyaltyProfileFragment.addListener(this);

        tsLoyaltyRegisterFragmentWebView = new TSLoyaltyRegisterFragmentWebView();
        tsLoyaltyRegisterFragmentWebView.addListener(this);

        // A child is added only on first creation. After a restore, the fragment manager brings
        // back the previous child itself, and adding another would stack two in the container.
        if ( null == savedInstanceState ) {

            // show the profile when logged in, otherwise the login fragment
            if(SettingsManager.getInstance(getActivity()).getIsRewardsLoggedIn()) {
                getFragmentManager().beginTransaction()
                        .add(R.id.container, tsLoyaltyProfileFragment)
                        .commit();
            } else {
                getFragmentManager().beginTransaction()
                        .add(R.id.container, tsLoyaltyLoginFragment)
                        .commit();
            }
        }

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement LoyaltyEvents. If it does not, attaching fails with a
        // ClassCastException that names the activity.
        try {
            // addListener ignores duplicates, so attaching again does not register the activity
            // twice.
            addListener((LoyaltyEvents) activity);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement LoyaltyEvents");
        }
    }

    @Override
    public void onLoginSuccess(LoyaltyUserDetails loyaltyUserDetails) {

        Log.d(TAG, "onLoginSuccess ");
        flipCardIn(tsLoyaltyProfileFragment);
    }

    @Override
    public void onLoginFailure(VolleyError error) {

        Log.d(TAG, "onLoginFailure " + ServerConnection.getInstance().getErrorResponseString(error));
        ((TSActivity) getActivity()).doSnackBarMessage(ServerConnection.getInstance().getErrorResponseString(error));

    }

    /**
     * OneTap uses the web view registration. ClicRewards and any other scheme use the in-app form.
     */
    public void onNeedToRegisterPress() {

        // to register or not to register - thats the question
        switch (LoyaltyServerFactory.getInstance(getActivity()).getLoyaltySchemeId()) {
            case LoyaltyServerFactory.ONE_TAP:
                // web view
                flipCardOut(tsLoyaltyRegisterFragmentWebView);
                break;
            case LoyaltyServerFactory.CLIC_REWARDS:
                // use registration shown in this app
                flipCardOut(tsLoyaltyRegisterFragment);
                break;
            default:
                flipCardOut(tsLoyaltyRegisterFragment);
        }
    }

    @Override
    public void onRegistrationSuccess() {

        Log.d(TAG, "onRegistrationSuccess ");
        flipCardIn(tsLoyaltyProfileFragment);

    }

    @Override
    public void onRegistrationFailure(VolleyError error) {

        Log.d(TAG, "onRegistrationFailure ");
        ((TSActivity) getActivity()).doSnackBarMessage(ServerConnection.getInstance().getErrorResponseString(error));

    }

    @Override
    public void onRegisterBackPress() {

        flipCardIn(tsLoyaltyLoginFragment);

    }

    @Override
    public void onSignOutPress() {

        doLogout();

    }

    @Override
    public void onNotifyLoyaltyAccountId(String loyaltyAccountId) {
        // notify anyone interested in the loyalty account id
        for (LoyaltyEvents listener : listeners) {
            listener.onNotifyLoyaltyAccountId(loyaltyAccountId);
        }
    }

    /**
     * The logged-in flag is cleared before the login card is shown, so the next view creation also
     * starts on login. The cards flipped through before belong to the signed-out user, so they
     * leave the back stack and the login card is not put on it.
     */
    private void doLogout(){

        // set rewards off
        SettingsManager.getInstance(getActivity()).unsetIsRewardsLoggedIn();

        // go to the login screen
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.card_flip_left_in, R.anim.card_flip_left_out)
                .replace(R.id.container, tsLoyaltyLoginFragment)
                .commit();
    }

    /**
     * Slides right in, right out and uses the left animations on pop. flipCardOut mirrors this.
     */
    private void flipCardIn(Fragment toFlipTo) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Replace the default fragment animations with animator resources representing
        // rotations when switching to the back of the card, as well as animator
        // resources representing rotations when flipping back to the front (e.g. when
        // the system Back button is pressed).
        transaction.setCustomAnimations(
                R.anim.card_flip_right_in, R.anim.card_flip_right_out,
                R.anim.card_flip_left_in, R.anim.card_flip_left_out);

        // Replace any fragments currently in the container view with the given fragment
        transaction.replace(R.id.container, toFlipTo);

        // Every flip goes on the back stack, so Back returns to the previous card and repeated
        // flips make the stack grow.
        transaction.addToBackStack(null);

        // Commit the transaction.
        transaction.commit();
    }

    private void flipCardOut(Fragment toFlipTo) {

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Replace the default fragment animations with animator resources representing
        // rotations when switching to the back of the card, as well as animator
        // resources representing rotations when flipping back to the front (e.g. when
        // the system Back button is pressed).
        transaction.setCustomAnimations(
                R.anim.card_flip_left_in, R.anim.card_flip_left_out,
                R.anim.card_flip_right_in, R.anim.card_flip_right_out);

        // Replace any fragments currently in the container view with the given fragment
        transaction.replace(R.id.container, toFlipTo);

        transaction.addToBackStack(null);

        // Commit the transaction.
        transaction.commit();
    }

    /**
     * The credentials are put into the login form once it is shown again.
     */
    @Override
    public void onRegistrationWebViewSuccess(String[] credentials) {
        // go back to the login screen, which builds its form anew
        flipCardIn(tsLoyaltyLoginFragment);
        getFragmentManager().executePendingTransactions();
        // registration is done so set the user name and password that the
        // registration used on the login screen
        tsLoyaltyLoginFragment.setInputs(credentials);
    }

    @Override
    public void onEnd() {
        // go back to login
        flipCardIn(tsLoyaltyLoginFragment);
    }

    @Override
    public void onViewChanged(int visibleViewIndex) {

        // if rewards is selected and the users is logged in
        if (visibleViewIndex == 3 &&
                SettingsManager.getInstance(getActivity()).getIsRewardsLoggedIn()) {
            SettingsManager.getInstance(getActivity()).getAppViewCount();
        }
    }

    /*
    * Listeners bit
    * */
    public void addListener(LoyaltyEvents listener) {

        // Duplicates are ignored, so each listener gets one notification per account id.
        if (listeners.contains(listener)) {
            return;
        } else {
            listeners.add(listener);
        }
    }

    /**
     * Removing a listener that is not registered does nothing.
     */
    public void removeListener(LoyaltyEvents listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }
}
