/*
 * Carries out the loyalty operations as SOAP 1.2 calls through ksoap2. Each public operation
 * builds a SoapObject from the resource company key and the shared user details, then starts a
 * SoapRequestTask tagged with a request code and a SOAP action. The task makes the call on a
 * background thread and turns any exception into a SoapObject holding errorMessage. Back on the
 * main thread it either reports the failure, or parses the reply with ClicRewardsXmlParser, hands
 * the parsed fields to the shared details and notifies the matching listener list. Tasks can
 * overlap, and every one of them writes to the same details object.
 */
package com.solretia.mobi2gostorefrontapp.loyalty.server;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.android.volley.VolleyError;
import com.solretia.mobi2gostorefrontapp.R;
import com.solretia.mobi2gostorefrontapp.loyalty.parsers.ClicRewardsXmlParser;
import com.solretia.mobi2gostorefrontapp.util.Constants;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * ClicRewards soap specific implementations
 */
public class ClicRewards extends LoyaltyServer {

    private String TAG = ClicRewards.class.getSimpleName();

    private Context context;
    private ClicRewardsXmlParser clicRewardsXmlParser;

    private String HOST = "https://clicrewards.com.au/Rest/EZDiner.svc/Customers";

    private String SERVICE_URL = Constants.CLIC_REWARDS_SERVICE;

    /**
     * These strings are passed as the SOAP action to HttpTransportSE.call, and every request posts
     * to SERVICE_URL. Login uses GET_BALANCE_ACTION.
     */
    private final String GET_CUSTOMER_ACTION = "http://chspos.com.au/FrequentDiner/GetCustomer";
    private final String GET_BALANCE_ACTION = "http://chspos.com.au/FrequentDiner/GetSecureCustomerBalance";
    private final String POST_CUSTOMER_ACTION = "http://chspos.com.au/FrequentDiner/PostCustomer";
    private final String REGISTER_PASSWORD_ACTION = "http://chspos.com.au/FrequentDiner/RegisterCustomerIDWithPassword";

    /**
     * Request codes only pick the branch in onPostExecute, handleSoapFailure and handleSoapNull,
     * and are copied as decimal text into error objects, so each must be distinct.
     */
    private final int LOGIN_REQUEST = 0xFF;
    private final int BALANCE_REQUEST = 0xFE;
    private final int REGISTRATION_REQUEST = 0xFD;
    private final int CUSTOMER_CHECK_REQUEST = 0xFC;

    /**
     * The context is used only to read the loyalty key and store number resource strings when a
     * request is built.
     */
    public ClicRewards(Context context) {
        this.context = context;
        clicRewardsXmlParser = new ClicRewardsXmlParser();
    }


    @Override
    public void login() {

        // log in by requesting the secure customer balance
        SoapObject request = new SoapObject("http://chspos.com.au/FrequentDiner", "GetSecureCustomerBalance");

        request.addProperty("companyKey", context.getResources().getString(R.string.loyalty_key));
        // Account id, email and password are read from the shared details when the request is
        // built, so they must be set, for example through setLoyaltyUserDetails, before login is
        // called.
        request.addProperty("customerId", getLoyaltyUserDetails().getAccountId());
        request.addProperty("customerEmailAddress", getLoyaltyUserDetails().getEmail());
        request.addProperty("password", getLoyaltyUserDetails().getPassword());

        try {
            Log.d(TAG, "login request " + request.getName());
            // From API 11 on, executeOnExecutor with the thread pool lets this call run alongside
            // other tasks instead of waiting behind them on the default serial executor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new SoapRequestTask(LOGIN_REQUEST, GET_BALANCE_ACTION).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
            } else {
                new SoapRequestTask(LOGIN_REQUEST, GET_BALANCE_ACTION).execute(request);
            }
        } catch (Exception e) {
            Log.d(TAG, "login Exception " + e.getMessage());
            e.printStackTrace();
        }

    }

    @Override
    public void getBalance() {

        // Sends the same request as login and only the request code differs, so success passes the
        // fields on without setting logged-in and goes to balance listeners.
        getBalanceFromServer();

    }

    /**
     * Sends only the company key and customer id. A null response is reported to login listeners
     * as "unregistered", and an error response as a customer that could not be found.
     */
    @Override
    public void checkCustomerExists() {

        // check if account exists
        SoapObject request = new SoapObject("http://chspos.com.au/FrequentDiner", "GetCustomer");

        request.addProperty("companyKey", context.getResources().getString(R.string.loyalty_key));
        // Only the key and id are sent, so an email or password in the details plays no part in
        // this check.
        request.addProperty("customerId", getLoyaltyUserDetails().getAccountId());

        try {

            Log.d(TAG, "checkCustomerExists request " + request.toString());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new SoapRequestTask(CUSTOMER_CHECK_REQUEST, GET_CUSTOMER_ACTION).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
            } else {
                new SoapRequestTask(CUSTOMER_CHECK_REQUEST, GET_CUSTOMER_ACTION).execute(request);
            }
        } catch (Exception e) {
            Log.d(TAG, "checkCustomerExists Exception " + e.getMessage());
            e.printStackTrace();
        }

    }

    /*
    Retrieves the customer's balance from the server
     */
    private void getBalanceFromServer() {

        SoapObject request = new SoapObject("http://chspos.com.au/FrequentDiner", "GetSecureCustomerBalance");

        request.addProperty("companyKey", context.getResources().getString(R.string.loyalty_key));
        request.addProperty("customerId", getLoyaltyUserDetails().getAccountId());
        request.addProperty("customerEmailAddress", getLoyaltyUserDetails().getEmail());
        request.addProperty("password", getLoyaltyUserDetails().getPassword());

        try {

            Log.d(TAG, "getBalance request " + request.getName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new SoapRequestTask(BALANCE_REQUEST, GET_BALANCE_ACTION).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
            } else {
                new SoapRequestTask(BALANCE_REQUEST, GET_BALANCE_ACTION).execute(request);
            }

        } catch (Exception e) {
            Log.d(TAG, "getBalance Exception " + e.getMessage());
            e.printStackTrace();
        }

    }

    @Override
    public void registerAccount() {

        LoyaltyUserDetails loyaltyUserDetails = getLoyaltyUserDetails();

        SoapObject request = new SoapObject("http://chspos.com.au/FrequentDiner", "PostCustomer");

        request.addProperty("companyKey", context.getResources().getString(R.string.loyalty_key));
        request.addProperty("storeNumber", context.getResources().getString(R.string.loyalty_store));

        // The customer record is nested with an empty namespace. Fields the app does not collect
        // are sent as empty strings, and CreditLimit is sent as "0".
        SoapObject customer = new SoapObject("", "customer");

        customer.addProperty("CustomerId", "");
        customer.addProperty("Title", "");
        customer.addProperty("FirstName", loyaltyUserDetails.getFirstname());
        customer.addProperty("Surname", "");
        customer.addProperty("Email", loyaltyUserDetails.getEmail());
        customer.addProperty("Street", "");
        customer.addProperty("Suburb", "");
        customer.addProperty("State", "");
        customer.addProperty("PostCode", "");
        customer.addProperty("Password", loyaltyUserDetails.getPassword());
        customer.addProperty("Country", "");
        customer.addProperty("MobilePhone", "");
        customer.addProperty("OtherPhone", "");
        customer.addProperty("CreditLimit", "0");

        request.addSoapObject(customer);

        try {
            Log.d(TAG, "registerAccount request " + request.getName());
            // Started with plain execute, so on API 11 and later this task queues on the default
            // serial executor instead of the thread pool the other operations use.
            new SoapRequestTask(REGISTRATION_REQUEST, POST_CUSTOMER_ACTION).execute(request);
        } catch (Exception e) {
            Log.d(TAG, "registerAccount Exception " + e.getMessage());
            e.printStackTrace();

        }
    }

    /**
     * Does nothing, so onRegisterCardSuccess and onRegisterCardFailure are not called from this
     * class.
     */
    @Override
    public void registerCard() {

    }

    /**
     * Add proper properties to the envelope object.
     */
    private final SoapSerializationEnvelope getSoapSerializationEnvelope(SoapObject rpc) {
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        // dotNet and implicitTypes shape the ksoap2 serialization for a .NET-style service and
        // leave xsi:type attributes off the elements.
        envelope.dotNet = true;
        envelope.encodingStyle="http://www.w3.org/2003/05/soap-envelope";
        envelope.implicitTypes = true;

        // set output SOAP object
        envelope.bodyOut = rpc;
        // add the soap object to the envelope
        envelope.setOutputSoapObject(rpc);

        return envelope;
    }


    /**
     * One task per request: requestType picks how the result is handled, and soapAction is sent in
     * the call. ht is kept as a field so onPostExecute can log the raw reply after the call.
     */
    private class SoapRequestTask extends AsyncTask<SoapObject, Void, SoapObject> {

        private String soapAction;
        private int requestType;
        private HttpTransportSE ht;

        public SoapRequestTask(int requestType, String soapAction) {
            this.soapAction = soapAction;
            this.requestType = requestType;
        }

        @Override
        protected SoapObject doInBackground(SoapObject... params) {

            SoapObject response;

            try {

                Log.d(TAG, "doInBackground soapAction  " + soapAction);

                // Posts to SERVICE_URL with a 60000 ms (one minute) timeout.
                ht = new HttpTransportSE(SERVICE_URL, 60000);
                // debug must be on for responseDump, which onPostExecute logs, to be filled.
                ht.debug = true;

                SoapSerializationEnvelope envelope = getSoapSerializationEnvelope(params[0]);

                envelope.setAddAdornments(true);
                ht.call(soapAction, envelope);
                // A reply that is not a SoapObject, such as a primitive, fails this cast and is
                // reported through buildSoapError like any other exception.
                response = (SoapObject)envelope.getResponse();

            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "soap Exception " + e.getMessage());
                // Failures come back as a SoapObject carrying "errorMessage", so onPostExecute
                // routes on that property. A server reply that contains "errorMessage" is routed
                // the same way.
                // an exception without a message is named by its class instead
                return buildSoapError(requestType, e.getMessage() != null ? e.getMessage() : e.toString());
            }

            return response;
        }

        @Override
        protected void onPostExecute(SoapObject result) {

            Log.d(TAG, "ht responseDump" + ht.responseDump);

            // A null reply only reaches listeners for the customer check; for the other codes
            // handleSoapNull does nothing and no callback fires.
            if (result == null) {

                handleSoapNull(requestType);

            } else if (result.hasProperty("errorMessage")){

                Log.d(TAG, "soap resultsString" + result.toString());
                Log.d(TAG, "soap errorMessage" + result.getPropertyAsString("errorMessage"));
                handleSoapFailure(result.getPropertyAsString("errorMessage"));

            } else {

                Log.d(TAG, "soap resultsString " + result.toString());
                switch (requestType) {

                    case LOGIN_REQUEST:

                        Log.d(TAG, "doing login");
                        // Login parses the reply with the balance parser because it uses the
                        // balance action, so balance, first name and card number all arrive at
                        // sign-in.
                        getLoyaltyUserDetails().cloneSetFields(clicRewardsXmlParser.parseBalanceResponse(result));
                        // Unlike the balance case, a successful login also sets the logged-in flag
                        // before it notifies login listeners.
                        getLoyaltyUserDetails().setIsLoggedIn(true);

                        // loop event handlers
                        for (LoyaltyLoginEvents loyaltyloginEvents : loginListeners) {

                            // send event to event handler
                            loyaltyloginEvents.onLoginSuccess(getLoyaltyUserDetails());
                        }

                        break;

                    case BALANCE_REQUEST:

                        Log.d(TAG, "doing balance");
                        getLoyaltyUserDetails().cloneSetFields(clicRewardsXmlParser.parseBalanceResponse(result));

                        // loop event handlers
                        for (LoyaltyBalanceEvents loyaltyBalanceEvents : balanceListeners) {

                            // send event to event handler
                            loyaltyBalanceEvents.onRetrieveBalanceSuccess(getLoyaltyUserDetails());
                        }

                        break;

                    case REGISTRATION_REQUEST:
                        getLoyaltyUserDetails().cloneSetFields(clicRewardsXmlParser.parseRegistrationResponse(result));
                        // A successful registration counts as signed in.
                        getLoyaltyUserDetails().setIsLoggedIn(true);

                        // loop event handlers
                        for (LoyaltyRegistrationEvents loyaltyRegistrationEvents : registrationListeners) {

                            // send event to event handler
                            loyaltyRegistrationEvents.onRegistrationSuccess(getLoyaltyUserDetails());
                        }

                        break;

                    case CUSTOMER_CHECK_REQUEST:

                        // Here logged-in is set before the merge, and parseLoginResponse supplies
                        // only FirstName.
                        getLoyaltyUserDetails().setIsLoggedIn(true);
                        getLoyaltyUserDetails().cloneSetFields(clicRewardsXmlParser.parseLoginResponse(result));

                        // loop event handlers
                        for (LoyaltyServer.LoyaltyLoginEvents loyaltyloginEvents : loginListeners){

                            // send event to event handler
                            loyaltyloginEvents.onCustomerExists(getLoyaltyUserDetails());
                        }

                        break;


                }
            }
        }

        /**
         * Runs on the background thread. Each check looks at the message as it stands after the
         * earlier ones, and no replacement text holds a later key, so the first match wins. For
         * example, "GetSecureCustomerBalance failed" becomes "Email already registered", and the
         * CustomerBalance check then no longer matches, while "GetCustomerBalance failed" becomes
         * "unregistered". Unmatched messages pass through unchanged.
         */
        private SoapObject buildSoapError(int requestCode, String errorMessage) {

            // Any failure, including a balance fetch, marks the shared details as logged out, and
            // this write happens off the main thread.
            getLoyaltyUserDetails().setIsLoggedIn(false);

            SoapObject error = new SoapObject("", "");

            if (errorMessage.contains("ValidateCustomer")) {
                errorMessage = "Invalid card number";
            }

            if (errorMessage.contains("PostCustomer")) {
                errorMessage = "Email already registered";
            }

            if (errorMessage.contains("GetSecureCustomerBalance")) {
                errorMessage = "Email already registered";
            }

            if (errorMessage.contains("CustomerBalance")) {
                errorMessage = "unregistered";
            }


            // Stored as decimal text, so LOGIN_REQUEST (0xFF) appears as "255". handleSoapFailure
            // uses the task's requestType, not this property.
            error.addProperty("requestCode", ""+requestCode);
            error.addProperty("errorMessage", ""+errorMessage);

            return error;
        }

        /**
         * Login failures always report "unauthorised", whatever the server said. Customer-check
         * failures go to login listeners, which started the check. Unknown codes fall through to
         * login listeners.
         */
        private void handleSoapFailure(String errorMessage){

            switch (requestType){

                case LOGIN_REQUEST:

                    Log.d(TAG, "handleSoapFailure LOGIN_REQUEST"+ errorMessage);
                    for (LoyaltyLoginEvents loyaltyLoginEvents : loginListeners){
                        loyaltyLoginEvents.onLoginFailure(new VolleyError("unauthorised"));
                    }

                    break;

                case BALANCE_REQUEST:

                    Log.d(TAG, "handleSoapFailure BALANCE_REQUEST"+ errorMessage);
                    for (LoyaltyBalanceEvents loyaltyBalanceEvents : balanceListeners){
                        // Balance and registration failures pass the rewritten message on, for
                        // example "unregistered" or "Email already registered".
                        loyaltyBalanceEvents.onRetrieveBalanceFailure(new VolleyError(errorMessage));
                    }

                    break;

                case REGISTRATION_REQUEST:

                    Log.d(TAG, "handleSoapFailure REGISTRATION_REQUEST"+ errorMessage);
                    for (LoyaltyRegistrationEvents loyaltyRegistrationEvents : registrationListeners){
                        loyaltyRegistrationEvents.onRegistrationFailure(new VolleyError(errorMessage));
                    }

                    break;

                case CUSTOMER_CHECK_REQUEST:

                    Log.d(TAG, "handleSoapFailure CUSTOMER_CHECK_REQUEST" + errorMessage);
                    for (LoyaltyServer.LoyaltyLoginEvents loyaltyLoginEvents : loginListeners) {
                        loyaltyLoginEvents.onCustomerNotExists(new VolleyError(errorMessage));
                    }

                    break;

                default:

                    for (LoyaltyLoginEvents loyaltyLoginEvents : loginListeners){
                        loyaltyLoginEvents.onLoginFailure(new VolleyError(errorMessage));
                    }

                    break;
            }
        }

        /**
         * Gets the code as a parameter, though its only caller passes the task's requestType. A
         * null customer check is reported as a login failure with "unregistered", not through
         * onCustomerNotExists.
         */
        private void handleSoapNull(int requestCode){

            switch (requestCode){

                case CUSTOMER_CHECK_REQUEST:

                    // loop event handlers
                    for (LoyaltyServer.LoyaltyLoginEvents loyaltyloginEvents : loginListeners){

                        // send event to event handler
                        loyaltyloginEvents.onLoginFailure(new VolleyError("unregistered"));
                    }

                    break;
            }
        }

    }
}
