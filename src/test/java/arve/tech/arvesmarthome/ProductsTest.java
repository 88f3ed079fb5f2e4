/*
 * Covers the product list: registering products by serial number, how the list renders them, which
 * device screen each kind of product opens, the failure and skip paths of registration, logging
 * out from each screen, and the catalogue reached from sign-in. Every test starts from the
 * launcher with a fresh account or none, through the helpers in AppTestBase.
 */
package arve.tech.arvesmarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;

public class ProductsTest extends AppTestBase {

    /**
     * Flattens the visible rows into text, one row per TextView, each ending with a newline. Rows
     * the RecyclerView has not laid out are not children, so they are missing from the result.
     */
    private String listed() {
        StringBuilder text = new StringBuilder();
        RecyclerView list = host.current().findViewById(R.id.rvRegisteredProductDetails);
        for (int i = 0; i < list.getChildCount(); i++) {
            text.append(((android.widget.TextView) list.getChildAt(i)).getText()).append('\n');
        }
        return text.toString();
    }

    @Test
    public void registeredProductsAreListedAndOpenTheirScreenByType() {
        signUpAndSignIn();
        register("SH1001", "Living room");
        host.menu("add_product");
        awaitScreen(smartHomeRegistrationActivity.class);
        register("SW2001", "Garden");
        // The type line differs between the two serials and decides which device screen each row
        // opens below.
        await(() -> listed().equals("Living room\nSerial No: SH1001\nType: smartHome\n"
                + "Garden\nSerial No: SW2001\nType: smartWatering\n"));

        host.item(0);
        awaitScreen(MainActivity.class);
        assertEquals("You are accessing Living room with Serial No SH1001", host.text("tvHProductDetails"));
        await(() -> ((MainActivity) host.current()).SecureMQTTConnectionStatus.equals("up"));
        // Going back inside Paho's wake-lock window would release the lock twice, so the test
        // waits first.
        awaitWakeLockReleased();
        host.back();
        awaitScreen(getProductDetailsActivity.class);
        host.item(1);
        awaitScreen(smartWateringMainActivity.class);
        assertEquals("You are accessing Garden with Serial No SW2001", host.text("tvSwProductDetails"));
    }

    @Test
    public void unknownSerialAndNoAnswerAreShownAndSkipLeadsToTheList() throws Exception {
        signUpAndSignIn();
        host.type("etSHproductSerialNo", "XX0000");
        host.type("etSHproductName", "Nothing");
        host.click("bvSHproductRegister");
        await(() -> "Unknown serial number XX0000".equals(host.dialogMessage()));
        host.click("Retry");
        host.click("bvSHproductRegisterSkip");
        awaitScreen(getProductDetailsActivity.class);
        // Gives the list a second to load, so that a late load would show before the test checks
        // that Skip registered nothing.
        host.run(1000);
        assertEquals("", listed());

        host.menu("add_product");
        awaitScreen(smartHomeRegistrationActivity.class);
        // Every HTTPS request now fails, so registration must end in the NO_ANSWER dialog and not
        // in the list.
        noAnswerFromServer();
        host.type("etSHproductSerialNo", "SH1004");
        host.type("etSHproductName", "Porch");
        host.click("bvSHproductRegister");
        await(() -> NO_ANSWER.equals(host.dialogMessage()));
    }

    @Test
    public void logoutFromTheListAndBothDeviceScreens() {
        // Every pass signs up again, because logout clears the sign-in flag and returns to
        // LoginActivity.
        for (String screen : new String[]{"list", "smartHome", "smartWatering"}) {
            signUpAndSignIn();
            // Skip reaches the list without registering a product.
            host.click("bvSHproductRegisterSkip");
            awaitScreen(getProductDetailsActivity.class);
            if (screen.equals("list")) {
                host.menu("logout");
            } else {
                // SH1009 is used on both device screens only to get a broker link; Logout does not
                // need the device to answer.
                open(screen.equals("smartHome") ? MainActivity.class : smartWateringMainActivity.class, "SH1009");
                // Waits for the broker link: the watering screen's Logout disconnects, and a connect
                // answered after that finds its client gone.
                String link = screen.equals("smartHome") ? "greenRoundStatus" : "ivSwSecureConnectionStatus";
                await(() -> host.drawable(host.view(link)).equals("green_round_status_transparent"));
                awaitWakeLockReleased();
                host.click("Logout");
            }
            awaitScreen(LoginActivity.class);
            assertEquals("No", prefs().getString("SharedPref_KEY_userLoggedIn", null));
            // The visible form shows that the stored-flag shortcut in LoginActivity.onCreate did
            // not fire.
            assertTrue(host.view("bvLogin").isShown());
        }
    }

    @Test
    public void productCatalogueOpensFromSignIn() {
        host.launch();
        host.click("bvLoginCatalogue");
        awaitScreen(ProductCatalogueActivity.class);
        assertEquals("Product catalogue", host.current().getTitle().toString());
    }
}
