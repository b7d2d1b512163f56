/*
 * Picks one loyalty backend from the loyalty_scheme string resource and forwards account calls to
 * it. The single instance, built on the first getInstance call, reads that resource once, creates
 * either a OneTap or a ClicRewards object and records which one in loyaltyType, and the other
 * methods read that value. A scheme string matching neither case leaves the type at -1, both
 * backends null, and the forwarding methods doing nothing.
 */
package com.solretia.mobi2gostorefrontapp.loyalty.server;

import android.content.Context;
import android.util.Log;

import com.solretia.mobi2gostorefrontapp.R;

public class LoyaltyServerFactory{
    private String TAG = LoyaltyServerFactory.class.getSimpleName();
    public static final int ONE_TAP = 1;
    public static final int CLIC_REWARDS = 2;

    private OneTap oneTap ;
    /**
     * Holds ONE_TAP, CLIC_REWARDS, or -1 when the scheme string matched neither case; it is set
     * only in the constructor.
     */
    private int loyaltyType = -1; //oneTap or clicRewards;
    private ClicRewards clicRewards ;

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private LoyaltyServerFactory(Context context){
        Log.d(TAG,"Loyalty string "+context.getResources().getString(R.string.loyalty_scheme));
        // Matching is exact and case-sensitive, so a value such as "OneTap" falls through and
        // keeps the type at -1.
        switch (context.getResources().getString(R.string.loyalty_scheme)){
            case "oneTap" :
                loyaltyType = ONE_TAP;
                oneTap = new OneTap(context);
                break;
            case "clicRewards" :
                loyaltyType = CLIC_REWARDS;
                clicRewards = new ClicRewards(context);
                break;
        }
        Log.d(TAG,"Loyalty Type "+loyaltyType);
    }

    private static boolean isInstantiated = false;
    private static LoyaltyServerFactory loyaltyServerFactory;

    /**
     * The context is read only on the first call; later calls return the same instance whatever
     * context they pass, so the scheme cannot change while the process runs.
     */
    public static LoyaltyServerFactory getInstance(Context context){
        if(isInstantiated==false){
            loyaltyServerFactory = new LoyaltyServerFactory(context);
            isInstantiated =true;
        }
        return loyaltyServerFactory;
    }

    public LoyaltyServer getLoyaltyServer(){

        LoyaltyServer loyaltyServer;

        switch (loyaltyType){
            case ONE_TAP : loyaltyServer = oneTap;
                break;
            case CLIC_REWARDS : loyaltyServer =clicRewards ;
                break;
            // Any type other than the two constants, including -1, falls back to the oneTap field.
            default: loyaltyServer = oneTap;
                break;
        }

        return loyaltyServer;
    }


    /**
     * This method and the next four forward to the chosen backend and do nothing when loyaltyType
     * is -1.
     */
    public void registerAccount() {
        switch (loyaltyType){
            case ONE_TAP :
                oneTap.registerAccount();
                break;
            case CLIC_REWARDS :
                clicRewards.registerAccount();
                break;
        }
    }

    public void registerCard(){
        switch (loyaltyType){
            case ONE_TAP :
                oneTap.registerCard();
                break;
            case CLIC_REWARDS :
                clicRewards.registerCard();
                break;
        }
    }

    public void login() {
        switch (loyaltyType){
            case ONE_TAP :
                oneTap.login();
                break;
            case CLIC_REWARDS :
                clicRewards.login();
                break;
        }
    }

    public void checkCustomerExists() {
        switch (loyaltyType){
            case ONE_TAP :
                oneTap.checkCustomerExists();
                break;
            case CLIC_REWARDS :
                clicRewards.checkCustomerExists();
                break;
        }
    }

    public void getBalance() {
        switch (loyaltyType){
            case ONE_TAP :
                oneTap.getBalance();
                break;
            case CLIC_REWARDS :
                clicRewards.getBalance();
                break;
        }
    }


    /**
     * Returns a raw resource id: inject_ribs_and_burgers for CLIC_REWARDS, and inject_pitapit for
     * ONE_TAP and for -1.
     */
    public int getInjectionInputStream() {
        int inputStream = R.raw.inject_pitapit;
        switch (loyaltyType){
            case CLIC_REWARDS :
                inputStream = R.raw.inject_ribs_and_burgers;
                break;
        }
        return inputStream;
    }

    /**
     * Returns 1, 2 or -1, the same values getLoyaltyServer and the forwarding methods switch on.
     */
    public int getLoyaltySchemeId(){
        Log.d(TAG,"getLoyaltySchemeId "+loyaltyType);
        return loyaltyType;
    }


}
