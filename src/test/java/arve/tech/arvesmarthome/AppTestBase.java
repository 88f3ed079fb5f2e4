package arve.tech.arvesmarthome;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;

import java.security.cert.X509Certificate;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import stubs.Host;

/** Runs the app in the host, with the server replacement, broker and devices of stubs/run.sh. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** What the app tells the user when the server gives it no answer. */
    protected static final String NO_ANSWER = "Could not get an answer from the server, try again";
    private static final SSLSocketFactory ANSWERED = HttpsURLConnection.getDefaultSSLSocketFactory();

    protected Host host;

    @Before
    public void startHost() {
        host = new Host();
    }

    @After
    public void closeHost() {
        host.close();
        HttpsURLConnection.setDefaultSSLSocketFactory(ANSWERED);
    }

    /** Leaves the app with no answer from the server until the test ends: it trusts no HTTPS link. */
    protected void noAnswerFromServer() throws Exception {
        SSLContext refusing = SSLContext.getInstance("TLS");
        refusing.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
                throw new java.security.cert.CertificateException("no answer");
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(refusing.getSocketFactory());
    }

    protected void await(BooleanSupplier condition) {
        assertTrue("timed out", host.waitFor(condition, 15000));
    }

    protected void awaitScreen(Class<? extends Activity> screen) {
        await(() -> screen.isInstance(host.current()));
    }

    /** Waits until the app's client is disconnected: Paho releases it, and then refuses to answer. */
    protected void awaitDisconnected(MqttAndroidClient client) {
        await(() -> {
            try {
                return !client.isConnected();
            } catch (IllegalArgumentException released) {
                return true;
            }
        });
    }

    /**
     * Waits until Paho lets its wake lock go: it holds it from a connect's success until it has read
     * its message store, and a disconnect in that time releases the lock a second time.
     */
    protected void awaitWakeLockReleased() {
        await(() -> {
            PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
            return lock == null || !lock.isHeld();
        });
    }

    protected SharedPreferences prefs() {
        return host.app.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
    }

    /** Takes the app client's id on the broker, which drops its link, and waits for it to see the loss. */
    protected void loseLink(MqttAndroidClient client, BooleanSupplier seen) throws Exception {
        MqttClient taker = mqtt(client.getClientId());
        await(seen);
        taker.disconnect();
        taker.close();
    }

    /** Signs a new user up from the launcher's screen, and back there; returns the email. */
    protected String signUp() {
        String email = "user" + System.nanoTime() + "@example.com";
        host.launch();
        host.click("bvLoginRegister");
        host.type("etRegisterName", "Test User");
        host.type("etRegisterEmail", email);
        host.type("etRegisterPassword", "secret");
        host.click("bvRegister");
        awaitScreen(LoginActivity.class);
        return email;
    }

    /** Signs a new user up and in; returns the email. */
    protected String signUpAndSignIn() {
        String email = signUp();
        host.type("etLoginEmail", email);
        host.type("etLoginPassword", "secret");
        host.click("bvLogin");
        awaitScreen(smartHomeRegistrationActivity.class);
        return email;
    }

    /** Registers a product on the registration screen, which then shows the list. */
    protected void register(String serial, String name) {
        host.type("etSHproductSerialNo", serial);
        host.type("etSHproductName", name);
        host.click("bvSHproductRegister");
        awaitScreen(getProductDetailsActivity.class);
    }

    /** Opens a device screen with the extras the product list gives it. */
    protected Activity open(Class<? extends Activity> screen, String serial) {
        return host.start(new Intent(host.app, screen)
                .putExtra("Intent_KEY_productSerialNo", serial)
                .putExtra("Intent_KEY_productName", "Test " + serial));
    }

    /** A client of this test's own on the broker, as another device or app. */
    protected static MqttClient mqtt(String clientId) throws Exception {
        MqttClient client = new MqttClient("ssl://mqtt.broker.example:8883", clientId, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName("MQTT_USERNAME");
        options.setPassword("MQTT_PASSWORD".toCharArray());
        client.connect(options);
        return client;
    }
}
