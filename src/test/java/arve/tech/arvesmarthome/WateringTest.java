/*
 * Tests the smartWatering screen against a simulated moisture sensor and pump on the broker. The
 * device publishes readings on smartWatering/<serial>/soil_moisture_value as "<mode>.<percent>".
 * The screen shows the percent as text and on a gauge, and the mode as a message, while other
 * clients send commands on smartWatering/<serial>. SW2002 is a working device, SW2003 one with no
 * watering on record, and SW2009 one that never answers.
 */
package arve.tech.arvesmarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.github.anastr.speedviewlib.SpeedView;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Test;

import stubs.Host;

public class WateringTest extends AppTestBase {

    private static final String SERIAL = "SW2002";

    /** Opens the watering screen and waits for the device's first reading. */
    private smartWateringMainActivity openDevice(String serial) {
        smartWateringMainActivity screen = (smartWateringMainActivity) open(smartWateringMainActivity.class, serial);
        // DeviceConnectionStatus becomes "up" only after the device's first reading arrives.
        await(() -> screen.DeviceConnectionStatus.equals("up"));
        return screen;
    }

    private int reading() {
        String text = host.text("tvSwSoilMoistureValue");
        // Readings are whole percentages such as "37%". Any other text, such as "Unknown", fails
        // here with the text as the message.
        assertTrue(text, text.matches("\\d+%"));
        int value = Integer.parseInt(text.replace("%", ""));
        // The gauge must show exactly the same number as the text, with a tolerance of zero.
        assertEquals(value, Host.gauge((SpeedView) host.view("swSoilMoistureGauge")), 0f);
        return value;
    }

    /** Sends a message as the device would. */
    private static void fromDevice(String message) throws Exception {
        MqttClient device = mqtt("test-device");
        // Each message opens and closes its own connection under the one test client id, and is
        // published with QoS 0.
        device.publish("smartWatering/" + SERIAL + "/soil_moisture_value", message.getBytes(), 0, false);
        device.disconnect();
        device.close();
    }

    @Test
    public void readingIsShownAsTextAndGaugeAndDeviceMessagesUpdateIt() throws Exception {
        smartWateringMainActivity screen = openDevice(SERIAL);
        reading();
        assertEquals("green_round_status_transparent", host.drawable(host.view("ivSwSecureConnectionStatus")));
        assertEquals("green_round_status_transparent", host.drawable(host.view("ivSwDeviceStatus")));

        // A "Change" reading of 12 should show 12% and the visible message "Change Sensor".
        fromDevice("Change.12");
        await(() -> host.text("tvSwSoilMoistureValue").equals("12%"));
        assertEquals(12, reading());
        assertEquals("Change Sensor", host.text("tvSwDisplayMessage"));
        assertEquals(View.VISIBLE, host.view("tvSwDisplayMessage").getVisibility());

        // A "Watering" reading switches the screen into automatic watering mode.
        fromDevice("Watering.8");
        await(() -> host.text("tvSwSoilMoistureValue").equals("8%"));
        assertEquals("Automatic Watering ON", host.text("tvSwDisplayMessage"));
        assertEquals("on", screen.automaticWatering);
    }

    @Test
    public void refreshAsksTheDeviceAndIsRefusedWhileAutomaticSwitchedOnOrDown() throws Exception {
        openDevice(SERIAL);
        int value = reading();
        fromDevice("Watering.3");
        await(() -> host.text("tvSwSoilMoistureValue").equals("3%"));
        // Refresh is refused while the last reading was in Watering mode.
        host.click("Refresh soil moisture");
        assertEquals("Manual operation is not allowed now", host.toast());

        // A Change reading lifts the refusal. Refresh then asks the device, which answers with its
        // real value, the one read before these test messages.
        fromDevice("Change.4");
        await(() -> host.text("tvSwSoilMoistureValue").equals("4%"));
        host.click("Refresh soil moisture");
        await(() -> host.text("tvSwSoilMoistureValue").equals(value + "%"));

        // Refresh is refused with another message while the pump switch is on. Switching it off
        // again leaves the device idle before the screen is left.
        host.click("bvSwSwitchONOFF");
        await(() -> host.drawable(host.view("bvSwSwitchONOFF")).equals("switch_on_bar_transparent"));
        host.click("Refresh soil moisture");
        assertEquals("Press switch off button before refreshing", host.toast());
        host.click("bvSwSwitchONOFF");
        host.back();

        smartWateringMainActivity down = (smartWateringMainActivity) open(smartWateringMainActivity.class, "SW2009");
        await(() -> down.SecureMQTTConnectionStatus.equals("up"));
        host.click("Refresh soil moisture");
        // With no reading from SW2009, both Refresh and the switch ask for the connection to be
        // refreshed, and the value stays Unknown.
        assertEquals("Refresh the connection and try again", host.toast());
        host.click("bvSwSwitchONOFF");
        assertEquals("Refresh the connection and try again", host.toast());
        assertEquals("Unknown", host.text("tvSwSoilMoistureValue"));
    }

    @Test
    public void wateringSwitchRunsTheDevicesMotorAndSwitchesOffOneRunningFromElsewhere() throws Exception {
        smartWateringMainActivity screen = openDevice(SERIAL);
        int before = reading();
        host.click("bvSwSwitchONOFF");
        await(() -> screen.switchONOFFState.equals("on"));
        assertEquals("switch_on_bar_transparent", host.drawable(host.view("bvSwSwitchONOFF")));
        host.click("bvSwSwitchONOFF");
        await(() -> screen.switchONOFFState.equals("off"));
        assertEquals("switch_off_bar_transparent", host.drawable(host.view("bvSwSwitchONOFF")));
        host.click("Refresh soil moisture");
        // Running the pump on and off raises the device's next reading above the earlier one.
        await(() -> !host.text("tvSwSoilMoistureValue").equals(before + "%"));
        assertTrue(reading() > before);

        MqttClient other = mqtt("test-other-app");
        // A pump started by another client is mirrored on the switch, and the switch can then turn
        // it off.
        other.publish("smartWatering/" + SERIAL, "on".getBytes(), 0, false);
        other.disconnect();
        await(() -> host.drawable(host.view("bvSwSwitchONOFF")).equals("switch_on_bar_transparent"));
        host.click("bvSwSwitchONOFF");
        await(() -> screen.switchONOFFState.equals("off"));
        assertEquals("switch_off_bar_transparent", host.drawable(host.view("bvSwSwitchONOFF")));
    }

    @Test
    public void connectAndReconnectBringTheLinkBackAfterItIsLost() throws Exception {
        smartWateringMainActivity screen = openDevice(SERIAL);
        host.click("Connect");
        assertEquals("Connection is already up", host.toast());

        // Both Connect and Reconnect must restore the link after a loss; only Reconnect is
        // asserted to use a new client id.
        for (String button : new String[]{"Connect", "Reconnect"}) {
            String lost = screen.client.getClientId();
            loseLink(screen.client, () -> screen.SecureMQTTConnectionStatus.equals("down"));
            // Losing the link resets the value to Unknown and turns the connection indicator red.
            assertEquals("Unknown", host.text("tvSwSoilMoistureValue"));
            assertEquals("red_round_status_transparent", host.drawable(host.view("ivSwSecureConnectionStatus")));

            host.click(button);
            await(() -> screen.DeviceConnectionStatus.equals("up"));
            reading();
            if (button.equals("Reconnect")) {
                assertNotEquals(lost, screen.client.getClientId());
            }
        }
    }

    @Test
    public void lastWateringIsShownAfterTheFirstAndBackKeyDisconnects() {
        smartWateringMainActivity screen = openDevice("SW2003");
        // SW2003 has no watering on record yet, and the screen shows this in a dialog that Retry
        // dismisses.
        await(() -> "No watering recorded yet".equals(host.dialogMessage()));
        host.click("Retry");
        // One on/off cycle from this screen records a manual watering for the device.
        host.click("bvSwSwitchONOFF");
        await(() -> screen.switchONOFFState.equals("on"));
        host.click("bvSwSwitchONOFF");
        host.back();
        awaitDisconnected(screen.client);

        open(smartWateringMainActivity.class, "SW2003");
        // The reopened screen shows the recorded watering time as yyyy-MM-dd HH:mm:ss followed by
        // "(manual)".
        await(() -> host.text("tvSwDisplayWateringData1").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\(manual\\)"));
        assertEquals(View.VISIBLE, host.view("tvSwDisplayWateringData1").getVisibility());
    }
}
