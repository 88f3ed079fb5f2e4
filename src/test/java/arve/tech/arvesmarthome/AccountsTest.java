/*
 * Exercises sign-up and sign-in through the screens against the stub server, then checks what
 * LoginActivity leaves in the shared preferences.
 */
package arve.tech.arvesmarthome;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AccountsTest extends AppTestBase {

    @Test
    public void newUserSignsUpAndSignsInToProductRegistration() {
        // signUpAndSignIn has already waited for product registration, because a new account has
        // no product flag.
        String email = signUpAndSignIn();
        assertEquals(email, prefs().getString("SharedPref_KEY_userId", null));
        assertEquals("Test User", prefs().getString("SharedPref_KEY_userFullName", null));
        assertEquals("Yes", prefs().getString("SharedPref_KEY_userLoggedIn", null));
    }

    @Test
    public void signedInUserGoesStraightToTheList() {
        // Both flags are seeded before launch, so onCreate calls goOn at once and no form is
        // shown.
        prefs().edit().putString("SharedPref_KEY_userLoggedIn", "Yes")
                .putString("SharedPref_KEY_isProductRegistered", "Yes").commit();
        host.launch();
        awaitScreen(getProductDetailsActivity.class);
    }

    @Test
    public void wrongPasswordTakenEmailAndNoAnswerAreShown() throws Exception {
        // Every run makes a fresh email from nanoTime, so the duplicate-email case below has to
        // reuse this same account.
        String email = signUp();
        host.type("etLoginEmail", email);
        host.type("etLoginPassword", "wrong");
        host.click("bvLogin");
        await(() -> "Wrong password".equals(host.dialogMessage()));
        assertEquals("No", prefs().getString("SharedPref_KEY_userLoggedIn", "No"));

        host.click("Retry");
        host.click("bvLoginRegister");
        host.type("etRegisterName", "Someone Else");
        host.type("etRegisterEmail", email);
        host.type("etRegisterPassword", "other");
        host.click("bvRegister");
        await(() -> "An account with this email already exists".equals(host.dialogMessage()));
        assertEquals(RegisterActivity.class, host.current().getClass());

        host.click("Retry");
        host.back();
        // From here every HTTPS connection fails its certificate check until closeHost restores
        // the default factory, and the app is expected to show NO_ANSWER.
        noAnswerFromServer();
        host.click("bvLogin");
        await(() -> NO_ANSWER.equals(host.dialogMessage()));
    }
}
