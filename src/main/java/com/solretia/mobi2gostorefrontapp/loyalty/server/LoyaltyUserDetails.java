/*
 * Holds one loyalty customer's profile, login flag, balance and card data as mutable fields, and
 * converts it to and from a JSON string that SettingsManager keeps. Backends merge partial server
 * replies into an existing instance with cloneSetFields, so a null field means "not supplied" and
 * never clears a stored value. toJson and fromJsonString use the same eleven keys.
 * getSerializedInstance reloads a saved string into this same object rather than a new one.
 */
package com.solretia.mobi2gostorefrontapp.loyalty.server;

import android.content.Context;
import android.util.Log;

import com.solretia.mobi2gostorefrontapp.util.SettingsManager;

import org.json.JSONException;
import org.json.JSONObject;

public class LoyaltyUserDetails {

    private String TAG = LoyaltyUserDetails.class.getSimpleName();
    /**
     * Kept as the text received; nothing here parses it as a number.
     */
    private String accountBalance ;
    private String firstname ;
    private String lastname;
    private String phone;
    private String email;
    private String accountId;
    private boolean isLoggedIn;
    private String password;
    private String dob;
    private String cardNum;
    private String cardPin;


    /**
     * Leaves every string null and isLoggedIn false, ready for fromJsonString or cloneSetFields to
     * fill in.
     */
    public LoyaltyUserDetails(){

    }

    /**
     * Sets only the four contact fields; the rest stay null and isLoggedIn stays false.
     */
    public LoyaltyUserDetails(String email,String phone,String firstname,String lastname){
        this.email = email;
        this.phone = phone;
        this.firstname=firstname;
        this.lastname = lastname;
    }

    public void setEmail(String email){

        this.email = email;
    }

    public void setPhone(String phone){
        this.phone = phone;
    }

    public void setFirstname(String firstname){
        this.firstname = firstname;
    }

    public void setLastname(String lastname){
        this.lastname = lastname;
    }

    public String getEmail(){
        return email;
    }

    public String getPhone(){
        return phone;
    }

    public String getFirstname(){
        return firstname;
    }

    public String getLastname(){
        return lastname;
    }

    public String getAccountBalance() {
        return accountBalance;
    }

    public void setAccountBalance(String accountBalance) {
        this.accountBalance = accountBalance;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setIsLoggedIn(boolean loggedIn) {
        isLoggedIn = loggedIn;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public String getCardNum() {
        return cardNum;
    }

    public void setCardNum(String cardNum) {
        this.cardNum = cardNum;
    }

    public String getCardPin() {
        return cardPin;
    }

    public void setCardPin(String cardPin) {
        this.cardPin = cardPin;
    }

    /**
     * Copies each non-null field of luser onto this object and keeps this object's value wherever
     * luser's is null. For example, a reply carrying only accountId and accountBalance updates
     * those two and leaves the entered email and password alone. Returns this, not luser, so
     * callers may chain the call or ignore the result.
     */
    public LoyaltyUserDetails cloneSetFields(LoyaltyUserDetails luser){
        this.email = luser.email != null ? luser.email : this.email;
        this.phone = luser.phone!= null ? luser.phone :this. phone;
        this.firstname = luser.firstname!= null ? luser.firstname :this. firstname;
        this.lastname = luser.lastname!= null ? luser.lastname :this. lastname;
        this.accountBalance = luser.accountBalance!= null ? luser.accountBalance :this. accountBalance;
        this.accountId = luser.accountId!= null ? luser.accountId :this. accountId;
        // Both branches end with luser's value: if the two differ, luser's is taken, and if they
        // are equal, keeping this one's gives the same result. So unlike the strings, a false in
        // luser does overwrite a true here.
        this.isLoggedIn = luser.isLoggedIn != this.isLoggedIn ? luser.isLoggedIn :this. isLoggedIn;
        this.password = luser.password!= null ? luser.password :this. password;
        this.dob = luser.dob!= null ? luser.dob :this. dob;
        this.cardNum = luser.cardNum!= null ? luser.cardNum :this. cardNum;
        this.cardPin = luser.cardPin!= null ? luser.cardPin :this. cardPin;
        // Logs the merged state after every merge, through the masking toString below.
        Log.d(TAG,toString());
        return this;
    }

    /**
     * Overwrites this instance with the string saved in SettingsManager and returns it; the
     * caller's object is changed and no new one is made.
     */
    public LoyaltyUserDetails getSerializedInstance(Context context){
        String loyaltyUserDetails = SettingsManager.getInstance(context).getLoyaltyUserDetails();
        return fromJsonString(loyaltyUserDetails);
    }

    public String toJson(){
        // JSONObject escapes the values, and leaves out null ones, which read back as null
        JSONObject json = new JSONObject();
        try {
            json.put("email", email);
            json.put("phone", phone);
            json.put("firstname", firstname);
            json.put("lastname", lastname);
            json.put("accountBalance", accountBalance);
            json.put("accountId", accountId);
            json.put("isLoggedIn", isLoggedIn);
            json.put("password", password);
            json.put("dob", dob);
            json.put("cardNum", cardNum);
            json.put("cardPin", cardPin);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Reads the keys written by toJson back into this object; a missing string key gives null
     * through optString's fallback.
     */
    public LoyaltyUserDetails fromJsonString(String jsonString){
        JSONObject loyaltyUserDetailObject = null;
        try {
            // If the text is not a JSON object, this constructor throws before any field is set,
            // so the object comes back unchanged.
            loyaltyUserDetailObject = new JSONObject(jsonString);
            email = loyaltyUserDetailObject.optString("email", null);
            phone = loyaltyUserDetailObject.optString("phone", null);
            firstname = loyaltyUserDetailObject.optString("firstname", null);
            lastname = loyaltyUserDetailObject.optString("lastname", null);
            accountBalance = loyaltyUserDetailObject.optString("accountBalance", null);
            accountId = loyaltyUserDetailObject.optString("accountId", null);
            // getBoolean throws when the key is absent or not readable as a boolean. In that case
            // the fields above are already replaced, while password, dob, cardNum and cardPin keep
            // their old values, so moving this line changes which fields a bad record touches.
            isLoggedIn = loyaltyUserDetailObject.getBoolean("isLoggedIn");
            password = loyaltyUserDetailObject.optString("password", null);
            dob = loyaltyUserDetailObject.optString("dob", null);
            cardNum = loyaltyUserDetailObject.optString("cardNum", null);
            cardPin = loyaltyUserDetailObject.optString("cardPin", null);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Returns this in both outcomes; a failed parse shows up only in the printed stack trace.
        return this;
    }

    // password and card pin are masked since this text is written to the log
    @Override
    public String toString(){
        // Null fields print as the word null, and isLoggedIn is always printed since it cannot be
        // null.
        return "Email :"+(email==null?"null": email)+"\n"
                +"Phone :"+(phone==null?"null": phone)+"\n"
                +"First name :"+(firstname==null?"null": firstname)+"\n"
                +"Last name :"+(lastname==null?"null": lastname)+"\n"
                +"Account Balance :"+(accountBalance==null?"null": accountBalance)+"\n"
                +"accountId :"+(accountId==null?"null": accountId)+"\n"
                +"password :"+(password==null?"null": "***")+"\n"
                +"dob :"+(dob==null?"null": dob)+"\n"
                +"cardNum :"+(cardNum==null?"null": cardNum)+"\n"
                +"cardPin :"+(cardPin==null?"null": "***")+"\n"
                +"isLoggedIn :"+isLoggedIn;
    }


}
