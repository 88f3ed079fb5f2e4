/*
 * Drives the smartHome controller screen (MainActivity) against a broker and a simulated
 * controller, and compares what the screen shows with what the controller itself reports. A
 * separate test MQTT client publishes commands on smartHome/<serial> and asks for the status
 * report on smartHome/<serial>/status, so every check is made against the device and not against
 * the app's own state. SH1003 is a controller that answers. SH1009 is one the app treats as down,
 * which is used for the refusal cases.
 */
package arve.tech.arvesmarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.widget.TextView;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Test;

public class ControllerTest extends AppTestBase {

    private static final String SERIAL = "SH1003";

    /** Opens the controller screen and waits for the controller's first report. */
    private MainActivity openController() {
        MainActivity screen = (MainActivity) open(MainActivity.class, SERIAL);
        // device_Status turns "up" only once the controller's first report reaches the app, so
        // later assertions start from a known state.
        await(() -> screen.device_Status.equals("up"));
        return screen;
    }

    /** The controller's own report, asked for by another client. */
    private static String report() throws Exception {
        MqttClient other = mqtt("test-report");
        BlockingQueue<String> reports = new ArrayBlockingQueue<>(10);
        // The test subscribes before it publishes the "status" request, so the reply cannot be
        // missed. poll returns null after 10 seconds, and the comparison in assertController then
        // fails.
        other.subscribe("smartHome/" + SERIAL + "/status", (topic, message) -> reports.add(new String(message.getPayload())));
        other.publish("smartHome/" + SERIAL, "status".getBytes(), 1, false);
        String report = reports.poll(10, TimeUnit.SECONDS);
        other.disconnect();
        other.close();
        return report;
    }

    /** Asserts the controller's report, and that the screen shows it once the app has it too. */
    private void assertController(String expected) throws Exception {
        assertEquals(expected, report());
        // Converts the report format to the screen format. For example, "off.off.on.off" becomes
        // "off.off.ON .off", then "OFF.OFF.ON .OFF", then "OFF|OFF|ON |OFF". "on" is replaced
        // first, which is safe because "off" contains no "on".
        await(() -> shown().equals(expected.replace("on", "ON ").replace("off", "OFF").replace(".", "|")));
    }

    private String shown() {
        // Joins the four status labels in appliance order with "|", giving the screen-side twin of
        // a report.
        return host.text("App1Status") + "|" + host.text("App2Status") + "|" + host.text("App3Status") + "|" + host.text("App4Status");
    }

    @Test
    public void controllersReportIsShownOnTheSwitchesWithBothIndicatorsGreen() throws Exception {
        MqttClient other = mqtt("test-other-app");
        // Sets the controller's state before the screen opens, so the first report the app
        // receives has only appliance 2 on.
        other.publish("smartHome/" + SERIAL, "ALLOFF".getBytes(), 1, false);
        other.publish("smartHome/" + SERIAL, "P2ON".getBytes(), 1, false);
        other.disconnect();
        MainActivity screen = openController();
        await(() -> shown().equals("OFF|ON |OFF|OFF"));
        // The switch images mirror the labels: appliance 2 shows the on bar and appliance 1 the
        // off bar.
        assertEquals("switch_on_bar_transparent", host.drawable(host.view("switchONbutton2")));
        assertEquals("switch_off_bar_transparent", host.drawable(host.view("switchONbutton1")));
        assertEquals("green_round_status_transparent", host.drawable(host.view("greenRoundStatus")));
        // The view named redRoundStatus also shows the green drawable while the controller is up.
        assertEquals("green_round_status_transparent", host.drawable(host.view("redRoundStatus")));
        assertEquals("up", screen.SecureMQTTConnectionStatus);
    }

    @Test
    public void switchingAppliancesOneByOneAndAllAtOnceReachesTheController() throws Exception {
        openController();
        host.click("All off");
        assertController("off.off.off.off");
        host.click("switchONbutton3");
        // The label changes as soon as the button is clicked, so the screen is checked before the
        // controller's report is asked for.
        assertEquals("OFF|OFF|ON |OFF", shown());
        assertController("off.off.on.off");
        host.click("switchONbutton3");
        assertController("off.off.off.off");
        host.click("All on");
        assertEquals("ON |ON |ON |ON ", shown());
        assertController("on.on.on.on");
        host.click("All off");
        assertEquals("OFF|OFF|OFF|OFF", shown());
        assertController("off.off.off.off");
    }

    @Test
    public void switchesAreRefusedWhileTheControllerIsDownEvenAfterAnotherAppsAllOn() throws Exception {
        MainActivity screen = (MainActivity) open(MainActivity.class, "SH1009");
        // Only the broker link is awaited. This controller never reports, so device_Status stays
        // "down".
        await(() -> screen.SecureMQTTConnectionStatus.equals("up"));
        host.click("switchONbutton1");
        host.click("All on");
        // Both clicks are refused, so every label stays OFF and the controller indicator stays
        // red.
        assertEquals("smartHome Controller is down, operation is not permitted", host.toast());
        assertEquals("OFF|OFF|OFF|OFF", shown());
        assertEquals("red_round_status_transparent", host.drawable(host.view("redRoundStatus")));

        MqttClient other = mqtt("test-other-app");
        // The awaited state shows that ALLON left the labels unchanged while P4ON turned appliance
        // 4 on, with the controller still counted as down.
        other.publish("smartHome/SH1009", "ALLON".getBytes(), 1, false);
        other.publish("smartHome/SH1009", "P4ON".getBytes(), 1, false);
        other.disconnect();
        await(() -> shown().equals("OFF|OFF|OFF|ON "));
        assertEquals("down", screen.device_Status);
        assertEquals("red_round_status_transparent", host.drawable(host.view("redRoundStatus")));
    }

    @Test
    public void refreshBringsTheScreenBackToTheControllersState() throws Exception {
        openController();
        host.click("All off");
        ((TextView) host.view("App4Status")).setText("ON ");
        host.click("Refresh status");
        await(() -> shown().equals("OFF|OFF|OFF|OFF"));
    }

    @Test
    public void reconnectIsRefusedWhileUpAndBuildsANewLinkAfterItIsLost() throws Exception {
        MainActivity screen = openController();
        host.click("Reconnect");
        assertEquals("Connection is already up", host.toast());

        String lost = screen.client.getClientId();
        // loseLink connects a test client under the app's client id, which makes the broker drop
        // the app's link.
        loseLink(screen.client, () -> screen.SecureMQTTConnectionStatus.equals("down"));
        assertEquals("red_round_status_transparent", host.drawable(host.view("greenRoundStatus")));

        host.click("Reconnect");
        await(() -> screen.device_Status.equals("up") && screen.SecureMQTTConnectionStatus.equals("up"));
        // A different client id shows that Reconnect built a new client instead of reusing the one
        // whose link was lost.
        assertNotEquals(lost, screen.client.getClientId());
    }

    @Test
    public void backKeyDisconnectsAndLeaves() {
        MainActivity screen = openController();
        // No user registered SH1003 in this test, and the screen says so in a dialog, which Retry
        // dismisses.
        await(() -> "Product is not registered".equals(host.dialogMessage()));
        host.click("Retry");
        // Going back inside Paho's wake-lock window would release the lock twice, so the test
        // waits for the release first.
        awaitWakeLockReleased();
        host.back();
        awaitDisconnected(screen.client);
        assertFalse(host.current() == screen);
    }

    @Test
    public void applianceNamesComeFromTheServerAndEditedOnesAreSaved() {
        signUpAndSignIn();
        register("SH1002", "Kitchen");
        host.item(0);
        awaitScreen(MainActivity.class);
        // The server's default name is stored under Appliance1_Name, and the name fields start
        // read-only.
        await(() -> "Appliance 1".equals(prefs().getString("Appliance1_Name", null)));
        assertFalse(host.view("editTextAppliance1").isEnabled());

        host.click("Edit names");
        // The trailing space in "Lamp " checks that saving trims it, since the stored name is
        // awaited as "Lamp".
        host.type("editTextAppliance1", "Lamp ");
        host.type("editTextAppliance4", "Heater");
        host.click("Save names");
        assertFalse(host.view("editTextAppliance4").isEnabled());
        await(() -> "Lamp".equals(prefs().getString("Appliance1_Name", null)));
        host.back();

        // Clearing local preferences forces the reopened screen to get names from the server,
        // which shows the edits were saved there too.
        prefs().edit().clear().commit();
        open(MainActivity.class, "SH1002");
        await(() -> host.text("editTextAppliance1").equals("Lamp") && host.text("editTextAppliance4").equals("Heater"));
        // Appliance 2 was not edited, so it keeps its default name.
        assertEquals("Appliance 2", host.text("editTextAppliance2"));
    }
}
