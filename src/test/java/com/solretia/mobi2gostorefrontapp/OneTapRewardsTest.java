/*
 * Exercises rewards with the OneTap scheme under Robolectric: signing in and out through screen
 * helpers inherited from AppRun, and the registration WebView's callbacks. It also checks how
 * ServerConnection turns Volley errors into messages, how OneTapJsonParser turns replies into
 * LoyaltyUserDetails, and how SettingsManager merges and keeps those details. Two accounts are
 * created on AppRun's oneTap object and their ids are kept in static fields. Screen tests wait
 * with waitFor for the asynchronous replies and read the shown QR code back with ZXing to compare
 * it with the account id.
 */
package com.solretia.mobi2gostorefrontapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.solretia.mobi2gostorefrontapp.activity.TSActivity;
import com.solretia.mobi2gostorefrontapp.loyalty.parsers.OneTapJsonParser;
import com.solretia.mobi2gostorefrontapp.loyalty.server.LoyaltyUserDetails;
import com.solretia.mobi2gostorefrontapp.server.ServerConnection;
import com.solretia.mobi2gostorefrontapp.util.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rewards sign-in, registration and profile with the app's own loyalty scheme, OneTap, against
 * its stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OneTapRewardsTest extends AppRun {

    /**
     * Account ids returned by addAccount; tests compare the shown account number, QR text and
     * stored id with them.
     */
    private static String sarah;
    private static String tom;

    @Before
    public void addAccounts() {
        // Adds the accounts only while sarah is still null, so they are created once for as long
        // as the static ids last; tom is added on the same pass.
        if (sarah == null) {
            sarah = oneTap.addAccount("sarah@example.com", "secret", "sARAH", "Jones", "12.50");
            tom = oneTap.addAccount("tom@example.com", "hunter2", "Tom", "Hill", "300");
        }
    }

    /**
     * Decodes the QR image in imageViewQrCode. The bitmap's ARGB pixels feed RGBLuminanceSource,
     * HybridBinarizer turns them black and white, and QRCodeReader returns the text. It fails with
     * an exception if the view holds no BitmapDrawable or no readable code.
     */
    private static String qrText(TSActivity activity) throws Exception {
        Bitmap qr = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageViewQrCode)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        // Offset 0 and stride equal to the width put pixel (x, y) at y * width + x, which is why
        // the array holds width * height entries.
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
    }

    @Test
    public void twoCustomersEachSignInSeeTheirProfileAndSignOut() throws Exception {
        TSActivity activity = launch();
        signIn(activity, "1", "sarah@example.com", "secret");
        // The profile fills in only after the server replies, so the balance is awaited before any
        // other field is read.
        waitFor("Sarah's balance", () -> "$12.50".equals(text(activity, R.id.textViewBalance)));
        assertEquals(sarah, text(activity, R.id.textViewAccountNumber));
        // The first name was added as "sARAH" but greets as "Sarah", so the screen normalises its
        // case.
        assertEquals("Hi Sarah", greeting(activity));
        assertEquals(sarah, qrText(activity));
        assertEquals(sarah, SettingsManager.getInstance(activity).getAccountId());
        WebView store = activity.findViewById(R.id.storeWebView);
        // The store page is told the new id through evaluated JavaScript.
        assertTrue(shadowOf(store).getLastEvaluatedJavascript().contains("loyalty_id: \"" + sarah + "\""));

        // Asks the server again; the balance must come back unchanged.
        refreshBalance(activity);
        waitFor("the balance asked again", () -> "$12.50".equals(text(activity, R.id.textViewBalance)));

        signOut(activity);
        assertFalse(SettingsManager.getInstance(activity).getIsRewardsLoggedIn());
        // After sign-out the form replaces the profile, so the profile's views are gone from the
        // hierarchy.
        assertNotNull(activity.findViewById(R.id.buttonSignIn));
        assertNull(activity.findViewById(R.id.textViewBalance));

        signIn(activity, "2", "tom@example.com", "hunter2");
        // The expected forms differ: Sarah's 12.50 shows as "$12.50" but Tom's 300 shows as plain
        // "300".
        waitFor("Tom's balance", () -> "300".equals(text(activity, R.id.textViewBalance)));
        assertEquals(tom, text(activity, R.id.textViewAccountNumber));
        assertEquals("Hi Tom", greeting(activity));

        // Back on a device pops these cards (Robolectric's Back only finishes); after signing out it
        // does not bring the profile back
        signOut(activity);
        // Pops the fragment back stack by hand; the profile must not come back.
        activity.getFragmentManager().popBackStackImmediate();
        assertNull(activity.findViewById(R.id.textViewBalance));
    }

    @Test
    public void signInMarksEachEmptyFieldAndRefusesAnUnknownEmailOrAWrongPassword() throws Exception {
        TSActivity activity = launch();
        // With all three fields empty, each field gets its own error text.
        signIn(activity, "", "", "");
        assertEquals("Please Enter Your Card Number", error(activity, R.id.editTextAccountNum));
        assertEquals("Please Enter Your Email", error(activity, R.id.editTextEmail));
        assertEquals("Please Enter Your Password", error(activity, R.id.editTextPassword));

        // An unknown email is refused with a snackbar, which is awaited before it is read.
        signIn(activity, "9", "nobody@example.com", "secret");
        waitFor("the refusal", () -> snackbar(activity) != null);
        assertEquals("Your login details are incorrect", snackbar(activity));
        assertFalse(SettingsManager.getInstance(activity).getIsRewardsLoggedIn());

        // A password in the wrong case is refused with a different message than an unknown email.
        // It is the same text that a plain VolleyError message passes through in the failures
        // test.
        signIn(activity, "1", "sarah@example.com", "SECRET");
        waitFor("the refusal", () -> "Incorrect login details".equals(snackbar(activity)));
        assertFalse(SettingsManager.getInstance(activity).getIsRewardsLoggedIn());
    }

    @Test
    public void registrationPageFillsTheSignInFormOrEndsThere() throws Exception {
        TSActivity activity = launch();
        // Leaves the sign-in form on screen, so its register link can be clicked.
        signIn(activity, "", "", "");
        activity.findViewById(R.id.textViewRegister).performClick();
        idle();
        WebView page = activity.findViewById(R.id.registerWebView);
        assertEquals(activity.getString(R.string.loyalty_register_website), shadowOf(page).getLastLoadedUrl());

        // The registration page's "Android" interface is invoked by reflection. Success with an
        // email and password must close the page and prefill the sign-in form with them.
        Object android = shadowOf(page).getJavascriptInterface("Android");
        android.getClass().getMethod("onRegistrationSuccess", String.class, String.class)
                .invoke(android, "new@example.com", "n3w");
        idle();
        assertNull(activity.findViewById(R.id.registerWebView));
        assertEquals("new@example.com", text(activity, R.id.editTextEmail));
        assertEquals("n3w", text(activity, R.id.editTextPassword));

        // Opens the page again to check the other exit: onEnd closes it and returns to the sign-in
        // form.
        activity.findViewById(R.id.textViewRegister).performClick();
        idle();
        android = shadowOf((WebView) activity.findViewById(R.id.registerWebView)).getJavascriptInterface("Android");
        android.getClass().getMethod("onEnd").invoke(android);
        idle();
        assertNull(activity.findViewById(R.id.registerWebView));
        assertNotNull(activity.findViewById(R.id.buttonSignIn));
    }

    @Test
    public void failuresShowTheAppsOwnMessageOrTheKindOfError() throws Exception {
        ServerConnection server = ServerConnection.getInstance();
        // A plain VolleyError carrying a message yields that message unchanged.
        assertEquals("Incorrect login details", server.getErrorResponseString(new VolleyError("Incorrect login details")));
        // Each Volley error subclass maps to its own string resource; ParseError falls to
        // error_unknown.
        assertEquals(server.getString(R.string.error_timeout), server.getErrorResponseString(new TimeoutError()));
        assertEquals(server.getString(R.string.error_no_connection),
                server.getErrorResponseString(new NoConnectionError(new java.io.IOException("refused"))));
        assertEquals(server.getString(R.string.error_authentication), server.getErrorResponseString(new AuthFailureError()));
        assertEquals(server.getString(R.string.error_no_network), server.getErrorResponseString(new NetworkError()));
        assertEquals(server.getString(R.string.error_unknown), server.getErrorResponseString(new ParseError()));
        // A 401 reply with a JSON body gives its "error" value in lower case: "Card Blocked"
        // becomes "card blocked".
        NetworkResponse refused = new NetworkResponse(401, "{\"error\":\"Card Blocked\"}".getBytes("UTF-8"),
                false, 0, java.util.Collections.emptyList());
        assertEquals("card blocked", server.getErrorResponseString(new ServerError(refused)));
        // A 500 body that is not JSON gives error_unknown, not the raw text.
        assertEquals(server.getString(R.string.error_unknown),
                server.getErrorResponseString(new VolleyError(new NetworkResponse(500, "oops".getBytes("UTF-8"),
                        false, 0, java.util.Collections.emptyList()))));
    }

    @Test
    public void oneTapRepliesBecomeAccountDetails() {
        OneTapJsonParser parser = new OneTapJsonParser();
        // A login entry with AccountID, AccountName and Password counts as signed in, and the
        // whole AccountName becomes the first name.
        LoyaltyUserDetails login = parser.parseLoginResponse(
                "{\"result\":[{\"AccountID\":\"7\",\"AccountName\":\"Kim Ng\",\"Password\":\"pw\"}]}");
        assertTrue(login.isLoggedIn());
        assertEquals("7", login.getAccountId());
        assertEquals("Kim Ng", login.getFirstname());
        // An empty result, or an entry with only an AccountID, is not signed in.
        assertFalse(parser.parseLoginResponse("{\"result\":[]}").isLoggedIn());
        assertFalse(parser.parseLoginResponse("{\"result\":[{\"AccountID\":\"7\"}]}").isLoggedIn());

        // Names come from the nested PerOrg object and the balance from CurrentBalance. An empty
        // result leaves the account id null instead of failing.
        LoyaltyUserDetails balance = parser.parseBalanceResponse("{\"result\":[{\"CurrentBalance\":\"3.5\","
                + "\"AccountID\":\"7\",\"PerOrg\":{\"FirstName\":\"Kim\",\"SurName\":\"Ng\",\"MobileNumber\":\"021\"}}]}");
        assertEquals("3.5", balance.getAccountBalance());
        assertEquals("Kim", balance.getFirstname());
        assertEquals("Ng", balance.getLastname());
        assertTrue(balance.isLoggedIn());
        assertNull(parser.parseBalanceResponse("{\"result\":[]}").getAccountId());

        // The card pin is the entry's Password, or "-1" when the result is empty.
        assertEquals("-1", parser.parseRegisterCardResponse("{\"result\":[]}").getCardPin());
        assertEquals("4321", parser.parseRegisterCardResponse(
                "{\"result\":[{\"AccountID\":\"7\",\"Password\":\"4321\"}]}").getCardPin());
    }

    @Test
    public void accountDetailsCopyOnlySetFieldsAndSurviveTheStore() {
        // The last name holds a quote and a backslash to check that storing and reading back keeps
        // them.
        LoyaltyUserDetails held = new LoyaltyUserDetails("kim@example.com", null, "Kim", "O\"Neil \\ Ng");
        held.setAccountId("7");
        LoyaltyUserDetails update = new LoyaltyUserDetails();
        update.setAccountBalance("9.99");
        update.setIsLoggedIn(true);
        // Only fields set on update are copied: balance and the logged-in flag arrive, while the
        // email and account id, unset on update, keep their values.
        held.cloneSetFields(update);
        assertEquals("kim@example.com", held.getEmail());
        assertEquals("7", held.getAccountId());
        assertEquals("9.99", held.getAccountBalance());
        assertTrue(held.isLoggedIn());

        TSActivity activity = launch();
        SettingsManager settings = SettingsManager.getInstance(activity);
        // Storing details that are logged in marks rewards as signed in.
        settings.storeLoyaltyUserDetails(held);
        assertTrue(settings.getIsRewardsLoggedIn());
        // Reads the stored copy back: the quote and backslash survive, and the unset phone comes
        // back null.
        LoyaltyUserDetails stored = new LoyaltyUserDetails().getSerializedInstance(activity);
        assertEquals("Kim", stored.getFirstname());
        assertEquals("O\"Neil \\ Ng", stored.getLastname());
        assertNull(stored.getPhone());
        assertEquals("9.99", stored.getAccountBalance());
        assertEquals("7", settings.getAccountId());
        assertTrue(stored.isLoggedIn());

        // Signing out resets both the account id and the stored details to the text "-1", not to
        // null.
        settings.unsetIsRewardsLoggedIn();
        assertFalse(settings.getIsRewardsLoggedIn());
        assertEquals("-1", settings.getAccountId());
        assertEquals("-1", settings.getLoyaltyUserDetails());
    }
}
