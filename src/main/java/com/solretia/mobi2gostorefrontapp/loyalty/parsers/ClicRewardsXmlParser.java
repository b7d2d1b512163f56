/*
 * Turns ksoap2 SoapObject replies into LoyaltyUserDetails. Each parse method builds a fresh
 * details object and sets only the fields its reply carries, leaving the rest at their defaults.
 * Only the password parse guards against a missing property, through sanitise.
 */
package com.solretia.mobi2gostorefrontapp.loyalty.parsers;

import android.util.Log;

import com.solretia.mobi2gostorefrontapp.loyalty.server.LoyaltyUserDetails;
import com.solretia.mobi2gostorefrontapp.util.XmlParser;

import org.ksoap2.serialization.SoapObject;

public class ClicRewardsXmlParser extends XmlParser {

    private String TAG = ClicRewardsXmlParser.class.getSimpleName();

    public ClicRewardsXmlParser() {
    }

    public LoyaltyUserDetails parseLoginResponse(SoapObject xmlResponse){

        LoyaltyUserDetails loyaltyUserDetails = new LoyaltyUserDetails();

        // Only FirstName is read, and it is fetched without the hasProperty check that sanitise
        // does.
        loyaltyUserDetails.setFirstname(xmlResponse.getPropertyAsString("FirstName"));

        return loyaltyUserDetails;
    }

    public LoyaltyUserDetails parseBalanceResponse(SoapObject xmlResponse){

        Log.d(TAG, "parseBalanceResponse " + xmlResponse.toString());

        LoyaltyUserDetails loyaltyUserDetails = new LoyaltyUserDetails();

        loyaltyUserDetails.setFirstname(xmlResponse.getPropertyAsString("FirstName"));
        loyaltyUserDetails.setAccountBalance(xmlResponse.getPropertyAsString("DollarsAmount"));
        loyaltyUserDetails.setAccountId(xmlResponse.getPropertyAsString("CardNumber"));

        return loyaltyUserDetails;
    }

    public LoyaltyUserDetails parseRegistrationResponse(SoapObject xmlResponse){

        LoyaltyUserDetails loyaltyUserDetails = new LoyaltyUserDetails();

        loyaltyUserDetails.setAccountId(xmlResponse.getPropertyAsString("CustomerID"));
        // The one CustomerID value fills both the account id and the card number.
        loyaltyUserDetails.setCardNum(xmlResponse.getPropertyAsString("CustomerID"));

        return loyaltyUserDetails;
    }

    public LoyaltyUserDetails parseRegistrationPasswordResponse(SoapObject xmlResponse){

        LoyaltyUserDetails loyaltyUserDetails = new LoyaltyUserDetails();

        // Goes through sanitise, so a reply without a password property gives an empty string
        // instead of a lookup on an absent name.
        loyaltyUserDetails.setPassword(sanitise(xmlResponse, "password"));

        return loyaltyUserDetails;
    }

    private String sanitise(SoapObject xmlResponse, String field){

        if (xmlResponse.hasProperty(field)){
            return xmlResponse.getPropertyAsString(field);
        } else {
            return "";
        }
    }
}
