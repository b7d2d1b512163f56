/*
 * Parses JSON reply strings that hold a "result" array whose first item is the customer account,
 * and returns a fresh LoyaltyUserDetails from each method. An empty or null first item is
 * signalled differently in each method: login marks the user logged out, balance sets a null
 * account id and card registration sets the card pin to "-1". A JSONException is printed and the
 * partly filled object is still returned, so fields set before the failing key stay set.
 */
package com.solretia.mobi2gostorefrontapp.loyalty.parsers;

import com.solretia.mobi2gostorefrontapp.loyalty.server.LoyaltyUserDetails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses JSON responses from the server received from one tap loyalty interface
 */
public class OneTapJsonParser {


    public OneTapJsonParser(){
    }


    public LoyaltyUserDetails parseLoginResponse(String data){

        LoyaltyUserDetails loyaltyUserDetails = new LoyaltyUserDetails();
        try {

            // get array of results
            JSONObject json = new JSONObject(data);
            JSONArray jsonArray = json.getJSONArray("result");

            // isNull also returns true for an empty array, because the out-of-range index yields
            // no value, so "result": [] counts as no account.
            if (jsonArray.isNull(0)){

                loyaltyUserDetails.setIsLoggedIn(false);

            } else {

                // get first array item
                JSONObject customerAccountObject = jsonArray.getJSONObject(0);

                // Set before the three getString calls; if any key is missing, the catch turns it
                // back to false.
                loyaltyUserDetails.setIsLoggedIn(true);
                loyaltyUserDetails.setAccountId(customerAccountObject.getString("AccountID"));
                loyaltyUserDetails.setFirstname(customerAccountObject.getString("AccountName"));
                loyaltyUserDetails.setPassword(customerAccountObject.getString("Password"));
            }


        } catch (JSONException e) {
            e.printStackTrace();
            loyaltyUserDetails.setIsLoggedIn(false);
        }
        return loyaltyUserDetails;
    }


    /**
     * Logged-in is set last, only after every field, including the nested PerOrg names, has been
     * read. A missing key leaves earlier fields such as balance and account id set but the flag
     * untouched.
     */
    public LoyaltyUserDetails parseBalanceResponse(String data){


        LoyaltyUserDetails loyaltyUserDetails = new LoyaltyUserDetails();
        try {

            // get array of results
            JSONObject json = new JSONObject(data);
            JSONArray jsonArray = json.getJSONArray("result");

            if (!jsonArray.isNull(0)){

                // get first array item
                JSONObject customerAccountObject = jsonArray.getJSONObject(0);
                loyaltyUserDetails.setAccountBalance(customerAccountObject.getString("CurrentBalance"));
                loyaltyUserDetails.setAccountId(customerAccountObject.getString("AccountID"));

                // get person details
                JSONObject accountObject = customerAccountObject.getJSONObject("PerOrg");
                loyaltyUserDetails.setFirstname(accountObject.getString("FirstName"));
                loyaltyUserDetails.setLastname(accountObject.getString("SurName"));
                loyaltyUserDetails.setPhone(accountObject.getString("MobileNumber"));
                loyaltyUserDetails.setIsLoggedIn(true);

            } else {

                loyaltyUserDetails.setAccountId(null);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return loyaltyUserDetails;
    }


    public LoyaltyUserDetails parseRegisterCardResponse(String data){


        LoyaltyUserDetails loyaltyUserDetails = new LoyaltyUserDetails();
        try {

            // get array of results
            JSONObject json = new JSONObject(data);
            JSONArray jsonArray = json.getJSONArray("result");

            if (!jsonArray.isNull(0)){

                // get first array item
                JSONObject customerAccountObject = jsonArray.getJSONObject(0);

                loyaltyUserDetails.setAccountId(customerAccountObject.getString("AccountID"));
                loyaltyUserDetails.setCardPin(customerAccountObject.getString("Password"));
                // A found card still leaves the user marked as not logged in, and the Password
                // value is stored as the card pin.
                loyaltyUserDetails.setIsLoggedIn(false);

            } else {

                // The "-1" pin tells an empty result apart from a parse failure, which leaves the
                // pin unset.
                loyaltyUserDetails.setCardPin("-1");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return loyaltyUserDetails;
    }

}
