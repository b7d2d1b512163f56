/*
 * Tests the Rewards flows of that flavour against the local clicRewards server. Each test adds
 * customers with addCustomer, launches the app, and drives the sign-in or registration forms
 * through the AppRun helpers, polling with waitFor until the expected text shows. The final test
 * calls ClicRewardsXmlParser directly on hand-built SoapObjects, with no server.
 */
package com.solretia.mobi2gostorefrontapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.solretia.mobi2gostorefrontapp.activity.TSActivity;
import com.solretia.mobi2gostorefrontapp.loyalty.parsers.ClicRewardsXmlParser;
import com.solretia.mobi2gostorefrontapp.loyalty.server.LoyaltyUserDetails;
import com.solretia.mobi2gostorefrontapp.util.Constants;
import com.solretia.mobi2gostorefrontapp.util.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

/**
 * Rewards sign-in, registration and profile in the clicRewards build flavour (head office 181,
 * loyalty scheme ClicRewards), against the ClicRewards stand-in; and that flavour's store
 * locations.
 */
@RunWith(RobolectricTestRunner.class)
public class ClicRewardsTest extends AppRun {

    /**
     * setText only changes the field's text; nothing is submitted until the caller clicks a
     * button.
     */
    private static void type(TSActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void twoCustomersEachSignInSeeTheirProfileAndSignOut() throws Exception {
        // addCustomer returns the new account number. The test signs in with it and expects to see
        // it shown as the account number.
        String sam = clicRewards.addCustomer("Sam", "Lee", "sam@example.com", "secret", "25.00");
        // KATE is stored in capitals but greeted as "Hi Kate". Her balance "7" is expected back
        // unchanged, while Sam's "25.00" is expected as "$25.00".
        String kate = clicRewards.addCustomer("KATE", "Moss", "kate@example.com", "pw2", "7");
        TSActivity activity = launch();

        signIn(activity, sam, "sam@example.com", "secret");
        waitFor("Sam's balance", () -> "$25.00".equals(text(activity, R.id.textViewBalance)));
        assertEquals(sam, text(activity, R.id.textViewAccountNumber));
        assertEquals("Hi Sam", greeting(activity));

        // refreshBalance clears the shown balance first, so this wait passes only once a new reply
        // has filled it in.
        refreshBalance(activity);
        waitFor("the balance asked again", () -> "$25.00".equals(text(activity, R.id.textViewBalance)));

        signOut(activity);
        // After sign-out the sign-in form is back, which lets the second customer sign in with the
        // same helper.
        assertNotNull(activity.findViewById(R.id.buttonSignIn));

        signIn(activity, kate, "kate@example.com", "pw2");
        waitFor("Kate's balance", () -> "7".equals(text(activity, R.id.textViewBalance)));
        assertEquals(kate, text(activity, R.id.textViewAccountNumber));
        assertEquals("Hi Kate", greeting(activity));
    }

    @Test
    public void wrongPasswordAndUnknownCardAreRefused() throws Exception {
        String joe = clicRewards.addCustomer("Joe", "Bloggs", "joe@example.com", "right", "1.00");
        TSActivity activity = launch();

        signIn(activity, joe, "joe@example.com", "wrong");
        waitFor("the refusal", () -> snackbar(activity) != null);
        // A refused sign-in shows its message in a snackbar and leaves the rewards login flag
        // false.
        assertEquals("Incorrect login details", snackbar(activity));
        assertTrue(!SettingsManager.getInstance(activity).getIsRewardsLoggedIn());

        View overlay = activity.findViewById(R.id.relativeLayoutCardNotRegistered);
        assertEquals(View.GONE, overlay.getVisibility());
        // An account number the server does not know, "999999", brings up the card-not-registered
        // overlay instead of a snackbar.
        signIn(activity, "999999", "joe@example.com", "right");
        waitFor("the activation overlay", () -> overlay.getVisibility() == View.VISIBLE);

        // Clearing first means getNextStartedActivity returns the intent from this click and not
        // one from launch.
        shadowOf(activity).clearNextStartedActivities();
        overlay.findViewById(R.id.button).performClick();
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(activity.getString(R.string.loyalty_register_website), site.getDataString());
        overlay.findViewById(R.id.imageViewCloseNotRegistered).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void signInWithTheServerOutOfReachSaysSoAndStopsWaiting() throws Exception {
        // Binding to port 0 takes a free port. Closing the socket at the end of the try leaves
        // nothing listening there, so the app's request is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            Constants.CLIC_REWARDS_SERVICE = "http://127.0.0.1:" + closed.getLocalPort() + "/EZDiner.asmx";
        }
        TSActivity activity = launch();
        signIn(activity, "1", "joe@example.com", "right");
        waitFor("the failure", () -> snackbar(activity) != null);
        assertEquals("Connection refused", snackbar(activity));
        // The progress bar going back to INVISIBLE shows the form has stopped waiting after the
        // failure.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressbar).getVisibility());
    }

    @Test
    public void newCustomerRegistersInTheAppAndAHeldEmailIsRefused() throws Exception {
        clicRewards.addCustomer("Held", "One", "held@example.com", "pw", "0.00");
        TSActivity activity = launch();
        // The sign-in with empty strings serves here only to open the Rewards tab and reach the
        // register link.
        signIn(activity, "", "", "");
        activity.findViewById(R.id.textViewRegister).performClick();
        idle();

        // An empty submit marks all three fields at once, since validateInputs checks every field
        // before returning.
        activity.findViewById(R.id.buttonRegister).performClick();
        assertEquals("Please Enter Your First Name", error(activity, R.id.editTextFirstName));
        assertEquals("Please Enter Your Email", error(activity, R.id.editTextEmail));
        assertEquals("Please Enter Your Password", error(activity, R.id.editTextPassword));

        type(activity, R.id.editTextFirstName, "Nina");
        type(activity, R.id.editTextEmail, "held@example.com");
        type(activity, R.id.editTextPassword, "pw");
        activity.findViewById(R.id.buttonRegister).performClick();
        waitFor("the refusal", () -> snackbar(activity) != null);
        // The server refuses an email that an earlier customer already holds.
        // TSLoyaltyRegisterFragment passes the error on, and the host shows it as a snackbar.
        assertEquals("Email already registered", snackbar(activity));

        // The first name and password typed earlier stay in place, so only the email changes for
        // the second attempt.
        type(activity, R.id.editTextEmail, "nina@example.com");
        activity.findViewById(R.id.buttonRegister).performClick();
        waitFor("Nina's profile", () -> "$0.00".equals(text(activity, R.id.textViewBalance)));
        assertEquals("Hi Nina", greeting(activity));
        // The account number shown must match the one stored by onRegistrationSuccess before the
        // listeners were told.
        assertEquals(SettingsManager.getInstance(activity).getAccountId(), text(activity, R.id.textViewAccountNumber));
    }

    @Test
    public void backOnTheRegistrationFormReturnsToSignIn() {
        TSActivity activity = launch();
        signIn(activity, "", "", "");
        activity.findViewById(R.id.textViewRegister).performClick();
        idle();
        // Focus goes to a field because Back reaches only the focused view's key listener, which
        // the fragment set on every field.
        activity.findViewById(R.id.editTextFirstName).requestFocus();
        // Both halves of the press are sent: the fragment consumes the down event and acts only on
        // the up event.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertNull(activity.findViewById(R.id.buttonRegister));
        assertNotNull(activity.findViewById(R.id.buttonSignIn));
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void locationsTabShowsThisHeadOfficesStores() throws Exception {
        TSActivity activity = launch();
        // This flavour's head office is 181, so the map shows its two stores instead of the
        // default three.
        assertEquals("181", activity.getHeadOffice());
        GoogleMap map = LocationsTest.map(activity);
        waitFor("the stores' markers", () -> map.getCameraUpdate() != null);
        assertEquals(2, map.getMarkers().size());
        assertEquals("Lambton Quay", map.getMarkers().get(0).getTitle());
        assertEquals("150 Jackson Street, Petone", map.getMarkers().get(1).getSnippet());
    }

    @Test
    public void clicRewardsRepliesBecomeAccountDetails() {
        ClicRewardsXmlParser parser = new ClicRewardsXmlParser();
        // The balance reply's FirstName, DollarsAmount and CardNumber fill the first name, balance
        // and account id.
        SoapObject balance = new SoapObject("", "GetSecureCustomerBalanceResult")
                .addProperty("FirstName", "Sam").addProperty("DollarsAmount", "2.50").addProperty("CardNumber", "42");
        LoyaltyUserDetails details = parser.parseBalanceResponse(balance);
        assertEquals("Sam", details.getFirstname());
        assertEquals("2.50", details.getAccountBalance());
        assertEquals("42", details.getAccountId());

        LoyaltyUserDetails registered = parser.parseRegistrationResponse(
                new SoapObject("", "PostCustomerResult").addProperty("CustomerID", "43"));
        assertEquals("43", registered.getAccountId());
        assertEquals("43", registered.getCardNum());

        // A reply with no password property gives an empty string instead of null.
        assertEquals("", parser.parseRegistrationPasswordResponse(new SoapObject("", "r")).getPassword());
        assertEquals("pw", parser.parseRegistrationPasswordResponse(
                new SoapObject("", "r").addProperty("password", "pw")).getPassword());
    }
}
