// Replacement for the app's PHP server, which can't be had here, with the device stand-ins in the
// same program. It serves the seven iot/*.php endpoints the app posts to, keeping accounts,
// products, appliance names and waterings in memory, and plays each device given as an argument
// (type:serial) over MQTT: a smartHome controller or a smartWatering device; one given as
// type:serial:off exists but is switched off.
// It answers over HTTPS with the key store that javax.net.ssl.keyStore names.
// Run: java -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=... -Djavax.net.ssl.keyStore=... stubs.IotServer PORT type:serial[:off]...
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class IotServer {

    static final String BROKER = "ssl://mqtt.broker.example:8883";

    /** email to {name, password} */
    final Map<String, String[]> accounts = new LinkedHashMap<>();
    /** serial to type, for every device that exists */
    final Map<String, String> devices = new LinkedHashMap<>();
    /** serial to {name, type, owner email} */
    final Map<String, String[]> products = new LinkedHashMap<>();
    final Map<String, String[]> applianceNames = new LinkedHashMap<>();
    /** serial to {when, type} of the last watering */
    final Map<String, String[]> waterings = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        IotServer server = new IotServer();
        for (int i = 1; i < args.length; i++) {
            String[] device = args[i].split(":");
            server.devices.put(device[1], device[0]);
            if (device.length == 2) {
                server.new Device(device[0], device[1]).connect();
            }
        }
        HttpsServer http = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        http.createContext("/iot/", server::handle);
        http.start();
        System.out.println("server up on port " + args[0] + " with devices " + server.devices);
    }

    synchronized String answer(String endpoint, Map<String, String> p) {
        switch (endpoint) {
            case "iot_user_registration.php": {
                String email = p.getOrDefault("arve_iot_user_email", "");
                if (p.getOrDefault("arve_iot_user_name", "").isEmpty() || email.isEmpty()
                        || p.getOrDefault("arve_iot_user_password", "").isEmpty()) {
                    return error("Name, email and password are required");
                }
                if (accounts.containsKey(email)) {
                    return error("An account with this email already exists");
                }
                accounts.put(email, new String[]{p.get("arve_iot_user_name"), p.get("arve_iot_user_password")});
                return "{\"success\":true}";
            }
            case "iot_user_signin.php": {
                String[] account = accounts.get(p.getOrDefault("arve_iot_user_email", ""));
                if (account == null) {
                    return error("No account with this email");
                }
                if (!account[1].equals(p.get("arve_iot_user_password"))) {
                    return error("Wrong password");
                }
                return "{\"success\":true,\"arve_iot_user_name\":" + quote(account[0]) + "}";
            }
            case "iot_getRegisteredProductDetails.php": {
                List<String> list = new ArrayList<>();
                for (Map.Entry<String, String[]> product : products.entrySet()) {
                    if (product.getValue()[2].equals(p.get("arve_iot_user_email"))) {
                        list.add("{\"arve_product_serial_number\":" + quote(product.getKey())
                                + ",\"arve_product_name\":" + quote(product.getValue()[0])
                                + ",\"arve_product_type\":" + quote(product.getValue()[1]) + "}");
                    }
                }
                return "[" + String.join(",", list) + "]";
            }
            case "iot_product_registration.php": {
                String serial = p.getOrDefault("arve_iot_product_serial_no", "");
                if (!devices.containsKey(serial)) {
                    return error("Unknown serial number " + serial);
                }
                if (products.containsKey(serial)) {
                    return error("Product " + serial + " is already registered");
                }
                products.put(serial, new String[]{p.get("arve_iot_product_name"), devices.get(serial), p.get("arve_iot_user_name")});
                applianceNames.put(serial, new String[]{"Appliance 1", "Appliance 2", "Appliance 3", "Appliance 4"});
                return "{\"success\":true}";
            }
            case "iot_modify_appliances_name.php":
            case "iot_get_appliances_name.php": {
                String[] names = applianceNames.get(p.getOrDefault("arve_iot_product_serial_number", ""));
                if (names == null) {
                    return error("Product is not registered");
                }
                if (endpoint.equals("iot_modify_appliances_name.php")) {
                    for (int i = 0; i < 4; i++) {
                        names[i] = p.getOrDefault("arve_iot_appliance" + (i + 1), names[i]);
                    }
                }
                return "{\"success\":true,\"appliance1\":" + quote(names[0]) + ",\"appliance2\":" + quote(names[1])
                        + ",\"appliance3\":" + quote(names[2]) + ",\"appliance4\":" + quote(names[3]) + "}";
            }
            case "iot_smartWatering_details.php": {
                String[] watering = waterings.get(p.getOrDefault("arve_iot_product_serial_no", ""));
                if (watering == null) {
                    return error("No watering recorded yet");
                }
                return "{\"success\":true,\"arve_last_watered_on\":" + quote(watering[0])
                        + ",\"arve_watering_type\":" + quote(watering[1]) + "}";
            }
            default:
                return null;
        }
    }

    void handle(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring("/iot/".length());
        Map<String, String> params = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String answer = answer(endpoint, params);
        System.out.println(endpoint + " " + params.keySet() + " -> " + answer);
        byte[] bytes = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String error(String message) {
        return "{\"success\":false,\"error_message\":" + quote(message) + "}";
    }

    static String quote(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : String.valueOf(value).toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    /**
     * Device stand-in: a smartHome controller keeps four appliance states and answers "status"
     * with its report; a smartWatering device answers "value" with its soil reading and runs its
     * motor on "on" and "off", each watering recorded above and raising the reading.
     */
    class Device implements MqttCallback {
        final String type;
        final String serial;
        final String topic;
        final String stateTopic;
        final boolean[] appliances = new boolean[4];
        int soilMoisture = 35;
        boolean motor;
        MqttAsyncClient client;

        Device(String type, String serial) {
            this.type = type;
            this.serial = serial;
            topic = type + "/" + serial;
            stateTopic = topic + (type.equals("smartHome") ? "/will" : "/status");
        }

        void connect() throws MqttException {
            client = new MqttAsyncClient(BROKER, "device-" + serial, new MemoryPersistence());
            client.setCallback(this);
            MqttConnectOptions options = new MqttConnectOptions();
            options.setUserName("MQTT_USERNAME");
            options.setPassword("MQTT_PASSWORD".toCharArray());
            options.setWill(stateTopic, "down".getBytes(), 1, true);
            client.connect(options).waitForCompletion();
            client.subscribe(topic, 1).waitForCompletion();
            client.publish(stateTopic, "up".getBytes(), 1, true);
        }

        @Override
        public synchronized void messageArrived(String topic, MqttMessage message) throws MqttException {
            String command = new String(message.getPayload(), StandardCharsets.UTF_8);
            if (type.equals("smartHome")) {
                if (command.equals("status")) {
                    String[] report = new String[4];
                    for (int i = 0; i < 4; i++) {
                        report[i] = appliances[i] ? "on" : "off";
                    }
                    client.publish(this.topic + "/status", String.join(".", report).getBytes(), 1, false);
                } else if (command.matches("P[1-4](ON|OFF)")) {
                    appliances[command.charAt(1) - '1'] = command.endsWith("ON");
                } else if (command.equals("ALLON") || command.equals("ALLOFF")) {
                    java.util.Arrays.fill(appliances, command.equals("ALLON"));
                }
            } else if (command.equals("value")) {
                client.publish(this.topic + "/soil_moisture_value", ("Soil." + soilMoisture).getBytes(), 0, false);
            } else if (command.equals("on") && !motor) {
                motor = true;
                synchronized (IotServer.this) {
                    waterings.put(serial, new String[]{new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), "manual"});
                }
            } else if (command.equals("off") && motor) {
                motor = false;
                soilMoisture = Math.min(100, soilMoisture + 20);
            }
        }

        @Override
        public void connectionLost(Throwable cause) {
            System.out.println(topic + " lost its connection: " + cause);
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }
}
