/*
 * Holds the state shared by the loyalty backends: one user details object and three listener
 * lists, one each for registration, login and balance events. Subclasses implement the five
 * operations and report results by looping over these lists. Callers therefore register listeners
 * before starting an operation and read results from the callbacks or from getLoyaltyUserDetails.
 */
package com.solretia.mobi2gostorefrontapp.loyalty.server;

import com.android.volley.VolleyError;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Generic methods to call loyalty API on servers
 */
public abstract  class LoyaltyServer {

    /**
     * Card registration results share this interface with account registration, so a listener must
     * implement all four methods.
     */
    public interface LoyaltyRegistrationEvents {

        void onRegistrationFailure(VolleyError e);
        void onRegistrationSuccess(LoyaltyUserDetails loyaltyUserDetails);

        void onRegisterCardFailure(VolleyError e);
        void onRegisterCardSuccess(LoyaltyUserDetails loyaltyUserDetails);
    }

    public interface LoyaltyLoginEvents {

        void onLoginFailure(VolleyError e);
        void onLoginSuccess(LoyaltyUserDetails loyaltyUserDetails);
        void onCustomerNotExists(VolleyError e);
        void onCustomerExists(LoyaltyUserDetails loyaltyUserDetails);
    }

    public interface LoyaltyBalanceEvents{

        void onRetrieveBalanceFailure(VolleyError e);
        void onRetrieveBalanceSuccess(LoyaltyUserDetails loyaltyUserDetails);
    }

    /**
     * Subclasses update this object in place and pass it to callbacks, so listeners receive this
     * same instance rather than a copy.
     */
    protected LoyaltyUserDetails loyaltyUserDetails;

    /*
    Listeners
     */
    protected List<LoyaltyRegistrationEvents> registrationListeners;
    protected List<LoyaltyLoginEvents> loginListeners;
    protected List<LoyaltyBalanceEvents> balanceListeners;

    /**
     * Everything is created here, so subclasses never see null lists or details. Subclasses loop
     * over these lists with for-each while listeners remove themselves inside a callback, so each
     * loop runs over the list as it was when the loop began.
     */
    public LoyaltyServer(){
        registrationListeners = new CopyOnWriteArrayList<>();
        loginListeners = new CopyOnWriteArrayList<>();
        balanceListeners = new CopyOnWriteArrayList<>();
        loyaltyUserDetails = new LoyaltyUserDetails();
    }

    public void setLoyaltyUserDetails(LoyaltyUserDetails loyaltyUserDetails) {

        // Copies into the existing instance instead of storing the argument, so references already
        // handed out see the new values.
        this.loyaltyUserDetails.cloneSetFields(loyaltyUserDetails);
    }

    public void clearLoyaltyUserDetails(){

        // Replaces the instance instead of resetting it, so any reference obtained earlier from
        // getLoyaltyUserDetails keeps the old values and stops seeing updates.
        loyaltyUserDetails = new LoyaltyUserDetails();
    }

    public LoyaltyUserDetails getLoyaltyUserDetails() {
        return loyaltyUserDetails;
    }

    /*
    Listener management
     */
    public void addRegistrationEventListener(LoyaltyRegistrationEvents listener) {
        // The contains check keeps each listener registered at most once, so it is notified once
        // per event.
        if (!registrationListeners.contains(listener)){
            registrationListeners.add(listener);
        }
    }

    public void removeRegistrationEventListener(LoyaltyRegistrationEvents listener) {
        // Removing a listener that was never added does nothing.
        if (registrationListeners.contains(listener)){
            registrationListeners.remove(listener);
        }
    }

    public void addLoginEventListener(LoyaltyLoginEvents listener) {
        if (!loginListeners.contains(listener)){
            loginListeners.add(listener);
        }
    }

    public void removeLoginEventListener(LoyaltyLoginEvents listener) {
        if (loginListeners.contains(listener)){
            loginListeners.remove(listener);
        }
    }

    public void addBalanceEventListener(LoyaltyBalanceEvents listener) {
        if (!balanceListeners.contains(listener)){
            balanceListeners.add(listener);
        }
    }

    public void removeBalanceEventListener(LoyaltyBalanceEvents listener) {
        if (balanceListeners.contains(listener)){
            balanceListeners.remove(listener);
        }
    }

    /*
    Generic Methods
     */
    public abstract void checkCustomerExists();
    public abstract void registerAccount();
    public abstract void registerCard();
    public abstract void getBalance();
    public abstract void login();

}
