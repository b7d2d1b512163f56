/*
 * Talks to a REST loyalty service over HTTP with Volley and reports results to listener lists
 * inherited from LoyaltyServer. Each request method builds an AuthenticationStringRequest with
 * Basic-auth headers from buildHeader, queues it on the ServerConnection singleton and returns at
 * once. The listener later parses the reply with OneTapJsonParser, merges it into the shared user
 * details with cloneSetFields and then notifies the matching listeners. The user details must
 * already hold what a call reads, such as email and password for login, or card number and pin for
 * registerCard.
 */
package com.solretia.mobi2gostorefrontapp.loyalty.server;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solretia.mobi2gostorefrontapp.loyalty.parsers.OneTapJsonParser;
import com.solretia.mobi2gostorefrontapp.server.AuthenticationStringRequest;
import com.solretia.mobi2gostorefrontapp.server.ServerConnection;
import com.solretia.mobi2gostorefrontapp.util.Constants;
import com.solretia.mobi2gostorefrontapp.util.SettingsManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OneTap extends LoyaltyServer{

    private String TAG = OneTap.class.getSimpleName();

    private String HOST = Constants.ONE_TAP_HOST;
    private String PORT = Constants.ONE_TAP_PORT;
    private String API_CREDENTIALS = "API_USER:API_PASSWORD";
    /**
     * Every endpoint hangs off this base: account/ for creating accounts and reading balances,
     * swipecard/ for card lookup, and USER_LOGIN_URL adds the email query.
     */
    private String API_URL = "http://"+HOST+":"+PORT+"/wizbang/restapi/people/";
    private String USER_LOGIN_URL = API_URL+"account?email=";

    private Context context ;

    private OneTapJsonParser oneTapJsonParser;

    public OneTap(Context context){
        this.context = context;
        oneTapJsonParser = new OneTapJsonParser();
    }

    /**
     * Creates a remote account from the stored names, email, birth date and phone; success
     * requires the reply to yield an accountId after merging.
     */
    public void registerAccount(){
        Log.d(TAG,"registerAccount "+getLoyaltyUserDetails().toString());
        AuthenticationStringRequest authObjReq = new AuthenticationStringRequest(com.android.volley.Request.Method.POST,API_URL+"account/",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG,"registerAccount onResponse "+response);
                        // The reply is read with the balance parser, so the account fields it
                        // returns land in the shared details before the id check below.
                        getLoyaltyUserDetails().cloneSetFields(oneTapJsonParser.parseBalanceResponse(response));
                        // An HTTP success with no account id after the merge is still reported as
                        // a registration failure, using a VolleyError made here with the message
                        // "card error".
                        if(getLoyaltyUserDetails().getAccountId()==null){
                                for(LoyaltyRegistrationEvents loyaltyRegisterEvents : registrationListeners){
                                    loyaltyRegisterEvents.onRegistrationFailure(new VolleyError("card error"));
                                }
                        }
                        else {
                            for(LoyaltyRegistrationEvents loyaltyRegisterEvents : registrationListeners){
                                loyaltyRegisterEvents.onRegistrationSuccess(getLoyaltyUserDetails());
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        for(LoyaltyRegistrationEvents loyaltyRegisterEvents : registrationListeners){
                            loyaltyRegisterEvents.onRegistrationFailure(error);
                        }
                        // networkResponse is null for failures that got no HTTP reply, such as
                        // timeouts, so the body is logged only when one exists.
                        if(error.networkResponse != null && error.networkResponse.data != null){
                            Log.d(TAG,"registerAccount networkResponse "+new String(error.networkResponse.data));
                        }
                        Log.d(TAG,"registerAccount onErrorResponse "+error.getMessage());
                    }
                }

        );
        // No time zone is set, so the time is formatted in the device's default zone; HH gives a
        // 24-hour clock.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentDateandTime = sdf.format(new Date());
        authObjReq.setHeaders(buildHeader());
        LoyaltyUserDetails loyaltyUserDetails = getLoyaltyUserDetails();
        JSONObject toPost = new JSONObject();
        try {
        // String concatenation turns a missing name into the text null, so a null last name after
        // a first name gives that first name followed by " null".
        toPost.put("AccountName", loyaltyUserDetails.getFirstname()+" "+loyaltyUserDetails.getLastname());
        toPost.put("WhenOpened", currentDateandTime);
        toPost.put("AccountActive", true);
        toPost.put("CurrentBalance", 10);
        toPost.put("CurrentPoints1", 10);
        toPost.put("CurrentPoints2", 10);

            JSONObject perOrg = new JSONObject();
            // Putting a null value removes the key from a JSON object, so a missing email, birth
            // date or phone is left out of PerOrg rather than sent as null.
            perOrg.put("Email", loyaltyUserDetails.getEmail());
            perOrg.put("FirstName", loyaltyUserDetails.getFirstname());
            perOrg.put("SurName", loyaltyUserDetails.getLastname());
            perOrg.put("DOB", loyaltyUserDetails.getDob());
            perOrg.put("MobileNumber", loyaltyUserDetails.getPhone());

        toPost.put("PerOrg", perOrg);


            // The body is set inside the try, so a JSONException skips this line and the request
            // is queued without a body.
            authObjReq.setBodyText(toPost.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Queued only after the headers and body are set, because the queue may send the request
        // as soon as it is added.
        ServerConnection.getInstance().addToRequestQueue(authObjReq,"auth_req_r");
        Log.d(TAG,"registerAccount Posted to  "+API_URL+"account/"+getLoyaltyUserDetails().getAccountId());
        Log.d(TAG,"registerAccount JSON "+toPost);
    }

    /**
     * get account details that has the card number and pin.
     */
    public void registerCard() {
        Log.d(TAG,"registerCard "+getLoyaltyUserDetails().toString());
        // Looks the card up by number with GET; the pin is never sent and is checked on the device
        // against the reply.
        AuthenticationStringRequest authObjReq = new AuthenticationStringRequest(com.android.volley.Request.Method.GET,API_URL+"swipecard/"+getLoyaltyUserDetails().getCardNum(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG,"registerCard onResponse "+response);
                        // Read before the merge below, because cloneSetFields replaces the stored
                        // pin with the card's own pin from the reply, after which the comparison
                        // would always match.
                        String enteredPin = getLoyaltyUserDetails().getCardPin();
                        LoyaltyUserDetails card = oneTapJsonParser.parseRegisterCardResponse(response);
                        // After this merge, the stored details carry the card's fields; the
                        // comparison below ignores case, so an entered "ab12" matches a card pin
                        // of "AB12".
                        getLoyaltyUserDetails().cloneSetFields(card);
                        // the entered pin is checked against the card's own, so a reply without one refuses it
                        if(enteredPin.equalsIgnoreCase(card.getCardPin())){
                            for(LoyaltyRegistrationEvents loyaltyRegisterEvents : registrationListeners){
                                loyaltyRegisterEvents.onRegisterCardSuccess(getLoyaltyUserDetails());
                            }
                        }
                        else{
                            for(LoyaltyRegistrationEvents loyaltyRegisterEvents : registrationListeners){
                                loyaltyRegisterEvents.onRegisterCardFailure(new VolleyError("Incorrect Pin"));
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        for(LoyaltyRegistrationEvents loyaltyRegisterEvents : registrationListeners){
                            loyaltyRegisterEvents.onRegisterCardFailure(error);
                        }
                        Log.d(TAG,"registerCard onErrorResponse "+error.getMessage());
                    }
                }

        );

        authObjReq.setHeaders(buildHeader());
        ServerConnection.getInstance().addToRequestQueue(authObjReq,"auth_req_r");
        Log.d(TAG,"registerCard Posted to  "+API_URL+"swipecard/"+getLoyaltyUserDetails().getCardNum());
    }


    /**
     * get the accountId using the email from loyaltyDetails
     */
    public void login(){
        // Uri.encode percent-escapes the email, so an address containing '+' or '@' reaches the
        // server as one intact query value.
        AuthenticationStringRequest authObjReq = new AuthenticationStringRequest(com.android.volley.Request.Method.GET,USER_LOGIN_URL+Uri.encode(loyaltyUserDetails.getEmail()),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Captured before the merge for the same reason as the pin in
                        // registerCard: the merge overwrites the stored password with the
                        // account's own.
                        String password = getLoyaltyUserDetails().getPassword();
                        LoyaltyUserDetails account = oneTapJsonParser.parseLoginResponse(response);
                        getLoyaltyUserDetails().cloneSetFields(account);
                        // the entered password must match the found account's own exactly; no account
                        // leaves the user logged out, which the sign-in refuses
                        if(account.isLoggedIn() && !password.equals(account.getPassword())){

                            for(LoyaltyLoginEvents loyaltyLoginEvents : loginListeners){
                                loyaltyLoginEvents.onLoginFailure(new VolleyError("unauthorised"));
                            }
                        }
                        else {
                            for(LoyaltyLoginEvents loyaltyLoginEvents : loginListeners){
                                loyaltyLoginEvents.onLoginSuccess(getLoyaltyUserDetails());
                            }
                        }
                        Log.d(TAG,"onResponse "+response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Transport and HTTP errors go straight to onLoginFailure with Volley's
                        // own error object.
                        for(LoyaltyLoginEvents loyaltyLoginEvents : loginListeners){
                            loyaltyLoginEvents.onLoginFailure(error);
                        }
                        Log.d(TAG,"onErrorResponse "+error.getMessage());
                    }
                }

        );
        Log.d(TAG,"Posted to  "+USER_LOGIN_URL+loyaltyUserDetails.getEmail());

        authObjReq.setHeaders(buildHeader());
        ServerConnection.getInstance().addToRequestQueue(authObjReq,"auth_req_l");
    }

    public void getBalance(){
        // The account id comes from SettingsManager, not from the in-memory details, so it must
        // have been saved there before this call.
        AuthenticationStringRequest authObjReq = new AuthenticationStringRequest(com.android.volley.Request.Method.GET,API_URL+"account/"+(SettingsManager.getInstance(context).getAccountId()),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Nothing in the reply is checked; whatever the balance parser returns is
                        // merged, and every listener receives the same shared details object.
                        loyaltyUserDetails.cloneSetFields(oneTapJsonParser.parseBalanceResponse(response));
                        for(LoyaltyBalanceEvents loyaltyBalanceEvents : balanceListeners){
                            loyaltyBalanceEvents.onRetrieveBalanceSuccess(loyaltyUserDetails);
                        }
                        Log.d(TAG,"getBalance onResponse "+response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        for(LoyaltyBalanceEvents loyaltyBalanceEvents : balanceListeners){
                            loyaltyBalanceEvents.onRetrieveBalanceFailure(error);
                        }
                        Log.d(TAG,"getBalance onErrorResponse "+error.getMessage());
                    }
                }

        );
        Log.d(TAG,"Posted to  "+API_URL+"account/"+(SettingsManager.getInstance(context).getAccountId()));

        authObjReq.setHeaders(buildHeader());
        ServerConnection.getInstance().addToRequestQueue(authObjReq,"auth_req_b");
    }

    /**
     * Sends no request and notifies each login listener at once on the caller's thread, before
     * this method returns.
     */
    public void checkCustomerExists(){
        // login looks the customer up by email itself
        for(LoyaltyLoginEvents loyaltyLoginEvents : loginListeners){
            loyaltyLoginEvents.onCustomerExists(getLoyaltyUserDetails());
        }
    }

    /**
     * Merges instead of replacing, so the held details object keeps its identity and null fields
     * in the argument leave stored values in place.
     */
    public void setLoyaltyUserDetails(LoyaltyUserDetails loyaltyUserDetails) {
        this.loyaltyUserDetails.cloneSetFields(loyaltyUserDetails);

    }

    /**
     * Builds a fresh header map for each request. Base64.NO_WRAP keeps the encoded credentials on
     * one line, since the default flags add a line break that would cut the header value short.
     */
    private Map buildHeader(){
        Map headers = new HashMap();
        headers.put("Authorization", "Basic "+ Base64.encodeToString(API_CREDENTIALS.getBytes(),Base64.NO_WRAP));
        headers.put("Host", "LOCALHOST:5580");
        headers.put("Content-Type", "application/json");
        headers.put("Cache-Control", "no-cache");
        // the credentials are left out of the log
        Map loggedHeaders = new HashMap(headers);
        loggedHeaders.remove("Authorization");
        Log.d(TAG,loggedHeaders.toString());
        return headers;
    }
}
