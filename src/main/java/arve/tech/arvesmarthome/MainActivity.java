/*
 * Runs the control screen for one smart-home controller, chosen by the serial number and product
 * name in the starting Intent. onCreate builds the MQTT topic names from that serial number and
 * shows the user and product. It then starts the broker connection through Connect and shows
 * appliance names from local preferences while a Volley request fetches them from the server.
 * Connect's MqttCallback is the one place where incoming payloads change the screen: status
 * reports, on/off echoes and controller up/down notices. The switch handlers publish only while
 * device_Status is "up". Every failure path goes through noConnection, which resets both status
 * fields so the next Connect call rebuilds the client.
 */
package arve.tech.arvesmarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;

import java.util.StringTokenizer;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Name of the private SharedPreferences file. This activity reads the user's full name and the
     * four appliance names from it, and writes back the names and the logged-in flag.
     */
    public static final String PREFS_NAME = "MyPrefsFile";

    // information about mqtt broker access: host, username, password
    static String mqtt_host = "ssl://mqtt.broker.example:8883";
    /**
     * Static, so the broker login is shared by every instance of this activity. onCreate assigns
     * both before Connect copies them into the connect options.
     */
    static String mqtt_host_username;
    static String mqtt_host_password;

    // information about mqtt topics
    String publish_topic;
    /**
     * Payload that asks the controller for a full status report. Both getApplianceStatus and the
     * connect success path publish it on publish_topic.
     */
    String publish_message;
    /**
     * One of three topics subscribed after each successful connect. messageArrived never reads
     * which topic a message came on, so a payload has the same effect on all three.
     */
    String subscribed_topic;
    String subscribed_will_topic;
    String subscribed_status_topic;
    /**
     * Controller state as this activity sees it, "down" or "up". It starts "down", and only a
     * dotted status report in messageArrived sets it "up". A "down" payload or noConnection sets
     * it back. The switch handlers refuse to publish while it is "down".
     */
    String device_Status;
    /**
     * Broker link state, "down" or "up". Connect builds a client only while it is "down", the
     * connect success callback sets it "up", and noConnection resets it.
     */
    String SecureMQTTConnectionStatus;
    /**
     * The four parts of the latest dotted status report, in appliance order. Each part is compared
     * with "on" and "off" to set its switch.
     */
    String Appliance1_Status;
    String Appliance2_Status;
    String Appliance3_Status;
    String Appliance4_Status;
    /**
     * Names as typed by the user, captured when applyAppliancesNamesChanges runs and sent to the
     * server after trimming.
     */
    String Appliance1_NewName;
    String Appliance2_NewName;
    String Appliance3_NewName;
    String Appliance4_NewName;
    /**
     * Product name and serial number from the starting Intent. The serial number keys both the
     * MQTT topics and the name requests to the server.
     */
    String Intent_KEY_productName;
    String Intent_KEY_productSerialNo;
    String serverResponse;

    // Mqtt client
    MqttAndroidClient client;

    // Buttons
    Button Button1;
    /**
     * Button1 and TextView1 are reused as scratch references for whichever appliance a handler
     * touches. Button2 to Button4 and their TextViews are set only in the all-on and all-off
     * handlers.
     */
    Button Button2;
    Button Button3;
    Button Button4;
    /**
     * Appliance name fields. They stay disabled except between editAppliancesNames and
     * applyAppliancesNamesChanges.
     */
    EditText editTextAppliance1;
    EditText editTextAppliance2;
    EditText editTextAppliance3;
    EditText editTextAppliance4;

    //TextView
    TextView TextView1;
    TextView TextView2;
    TextView TextView3;
    TextView TextView4;
    TextView deviceStatus;
    TextView connectionStatus;
    TextView ipAddressARVEsmartHomeController;
    TextView tvWelcomeMsg;
    TextView tvHProductDetails;

    //ImageView
    ImageView greenRoundStatus;
    /**
     * greenRoundStatus tracks the broker link and redRoundStatus tracks the controller.
     * noConnection turns both red, and a successful connect turns only greenRoundStatus green.
     * device_Status decides redRoundStatus at the end of each incoming message.
     */
    ImageView redRoundStatus;

    //ProgressBar
    ProgressBar progressBar;


    /**
     * Sets up the screen in a fixed order. Topics and credentials come before Connect, because
     * Connect reads them. Both indicators go red with "Connecting..." before the asynchronous
     * connect can turn them green. Then the name request is queued and the stored names are shown.
     * Volley delivers the response on the main thread, so it runs only after onCreate returns, and
     * its names replace the stored ones shown below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Keeps the soft keyboard from opening on its own, since the name fields stay disabled
        // until editAppliancesNames enables them.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //Fetching the Intent values
        Intent myIntent = getIntent();
        // The serial-number extra must be present: it is trimmed further down in this method, and
        // a missing extra makes that trim throw NullPointerException.
        Intent_KEY_productSerialNo = myIntent.getStringExtra("Intent_KEY_productSerialNo");
        Intent_KEY_productName = myIntent.getStringExtra("Intent_KEY_productName");

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        String productSerialNo = Intent_KEY_productSerialNo;

        //your mosquitto server username and password
        mqtt_host_username = "YOUR_MQTT_USERNAME";
        // Both are assigned on every onCreate before Connect reads them. Connect hands the
        // password to MqttConnectOptions as a char array.
        mqtt_host_password = "YOUR_MQTT_PASSWORD";

        // Example with serial AB12: commands go to smartHome/AB12, and the subscriptions are
        // smartHome/AB12/status, smartHome/AB12/will and smartHome/AB12 itself. The last one
        // equals the command topic, so every command this activity publishes comes back to its own
        // messageArrived.
        publish_topic = "smartHome/" + productSerialNo;
        subscribed_topic = "smartHome/" + productSerialNo + "/status";
        subscribed_will_topic = "smartHome/" + productSerialNo + "/will";
        subscribed_status_topic = "smartHome/" + productSerialNo;
        publish_message = "status";

        // Both states start "down". Connect builds a client only from that state, and switch
        // presses are refused until the controller sends its first full status report.
        device_Status = "down";
        SecureMQTTConnectionStatus = "down";

        tvWelcomeMsg = (TextView)findViewById(R.id.tvHWelcome);
        tvHProductDetails =(TextView)findViewById(R.id.tvHProductDetails);
        // When no full name is stored under this key, "No_Default" appears after "Welcome ".
        String user_full_name =settings.getString("SharedPref_KEY_userFullName","No_Default");
        tvWelcomeMsg.setText("Welcome " + user_full_name + " ");
        String productName = Intent_KEY_productName;
        // Example: product "Lamp Hub" with serial AB12 shows "You are accessing Lamp Hub with
        // Serial No AB12". A missing name extra is concatenated as "null".
        tvHProductDetails.setText("You are accessing " + productName + " with Serial No " + productSerialNo);

        // Starting look before any broker callback: both indicators red and the link text
        // "Connecting...". A successful connect later turns greenRoundStatus green, and a status
        // report also turns redRoundStatus green.
        deviceStatus = (TextView)findViewById(R.id.deviceStatus);deviceStatus.setVisibility(View.VISIBLE);
        greenRoundStatus = (ImageView)findViewById(R.id.greenRoundStatus);greenRoundStatus.setVisibility(View.VISIBLE);greenRoundStatus.setBackgroundResource(R.drawable.red_round_status_transparent);
        redRoundStatus = (ImageView)findViewById(R.id.redRoundStatus);redRoundStatus.setVisibility(View.VISIBLE);redRoundStatus.setBackgroundResource(R.drawable.red_round_status_transparent);
        connectionStatus = (TextView)findViewById(R.id.mqttConnectionStatus);connectionStatus.setText("Connecting...");
        // Connect never reads its View argument, so a throwaway View built on this activity is
        // enough. The connect is asynchronous, so this call returns before the link is up.
        Connect(new View(this));

        // Trimmed here for the server request. The topics above use the untrimmed value.
        String product_serial_number = Intent_KEY_productSerialNo.trim();
        // Response received from the server
        Response.Listener<String> responseListner = new Response.Listener<String>() {
            // Handles the name lookup response, expected as a JSON object with a boolean
            // "success". On success all four name keys are required. Each getString throws
            // JSONException when its key is missing, and then nothing is saved or shown. The names
            // are committed to preferences, so the next onCreate shows them before the server
            // answers. The fields are then refilled and kept disabled.
            @Override
            public void onResponse(String response) {


                    try{
                        // A body that is not a JSON object, or that lacks "success", throws
                        // JSONException here. The catch only prints it, so the screen keeps the
                        // stored names.
                        JSONObject jsonResponse = new JSONObject(response);
                        boolean success = jsonResponse.getBoolean("success");

                        if(success){
                            String appliance1 = jsonResponse.getString("appliance1");
                            String appliance2 = jsonResponse.getString("appliance2");
                            String appliance3 = jsonResponse.getString("appliance3");
                            String appliance4 = jsonResponse.getString("appliance4");


                            SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();

                            editor.putString("Appliance1_Name",appliance1);
                            editor.putString("Appliance2_Name",appliance2);
                            editor.putString("Appliance3_Name",appliance3);
                            editor.putString("Appliance4_Name",appliance4);

                            // commit writes all four names in one step, so a later read sees
                            // either all old or all new values.
                            editor.commit();

                            editTextAppliance1 = (EditText)findViewById(R.id.editTextAppliance1);
                            editTextAppliance1.setText(appliance1);editTextAppliance1.setEnabled(false);
                            editTextAppliance2 = (EditText)findViewById(R.id.editTextAppliance2);
                            editTextAppliance2.setText(appliance2);editTextAppliance2.setEnabled(false);
                            editTextAppliance3 = (EditText)findViewById(R.id.editTextAppliance3);
                            editTextAppliance3.setText(appliance3);editTextAppliance3.setEnabled(false);
                            editTextAppliance4 = (EditText)findViewById(R.id.editTextAppliance4);
                            editTextAppliance4.setText(appliance4);editTextAppliance4.setEnabled(false);


                        }
                        else{
                            // On failure the server's "error_message" text is shown. The "Retry"
                            // button has no listener, so pressing it closes the dialog and sends
                            // nothing again.
                            String error_message = jsonResponse.getString("error_message");
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setMessage(error_message).setNegativeButton("Retry", null).create().show();
                        }

                    }catch (JSONException e){
                        e.printStackTrace();
                    }
            }
        };
        // The request is built from the trimmed serial number and the listener above. A new Volley
        // queue is created for this one request.
        getAppliancesNameRequest getAppliancesNameRequest = new getAppliancesNameRequest(product_serial_number,responseListner);
        RequestQueue queue = Volley.newRequestQueue(MainActivity.this);
        queue.add(getAppliancesNameRequest);

        // The defaults "Appliance 1" to "Appliance 4" apply until a server response has been saved
        // under these keys.
        String Appliance1_Name = settings.getString("Appliance1_Name","Appliance 1");
        String Appliance2_Name = settings.getString("Appliance2_Name","Appliance 2");
        String Appliance3_Name = settings.getString("Appliance3_Name","Appliance 3");
        String Appliance4_Name = settings.getString("Appliance4_Name","Appliance 4");


        // The fields are filled and disabled. Typing is possible only after editAppliancesNames
        // enables them.
        editTextAppliance1 = (EditText)findViewById(R.id.editTextAppliance1);
        editTextAppliance1.setText(Appliance1_Name);editTextAppliance1.setEnabled(false);
        editTextAppliance2 = (EditText)findViewById(R.id.editTextAppliance2);
        editTextAppliance2.setText(Appliance2_Name);editTextAppliance2.setEnabled(false);
        editTextAppliance3 = (EditText)findViewById(R.id.editTextAppliance3);
        editTextAppliance3.setText(Appliance3_Name);editTextAppliance3.setEnabled(false);
        editTextAppliance4 = (EditText)findViewById(R.id.editTextAppliance4);
        editTextAppliance4.setText(Appliance4_Name);editTextAppliance4.setEnabled(false);

    }


    /**
     * Asks the controller for a full report by publishing "status" on the command topic with QoS
     * 1. If the client is not connected, nothing is sent and nothing is shown. The report comes
     * back through messageArrived.
     */
    public void getApplianceStatus(View view){
        if(client.isConnected()) {
            try {
                // retained is true, so the broker keeps "status" as the last message on this
                // topic. It hands that message to any later subscriber, including this activity's
                // own subscription after a reconnect, where it turns the link indicator green.
                client.publish(publish_topic, publish_message.getBytes(), 1, true);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * This method connects to the MQTT cloud server
     * @param view  this is the view of this application
     */
    public void Connect(View view){
        // A new client is built only while the status is "down". noConnection() resets it to
        // "down", so the next call to Connect releases the old client and builds a fresh one.
        if(SecureMQTTConnectionStatus.equals("down")) {
            // generateClientId yields a new id on each call, so every rebuilt client connects
            // under a fresh id.
            String clientId = MqttClient.generateClientId();
            // The previous client, if any, is unregistered and closed before it is replaced, so
            // its service resources are released before the new one takes over.
            if (client != null) { client.unregisterResources(); client.close(); }
            client = new MqttAndroidClient(getApplicationContext(), mqtt_host, clientId);
            MqttConnectOptions options = new MqttConnectOptions();

            try {
                // With a clean session the broker keeps no subscriptions across connections. That
                // is why the three topics are subscribed again in onSuccess after every connect.
                options.setCleanSession(true);
                options.setUserName(mqtt_host_username);
                options.setPassword(mqtt_host_password.toCharArray());

                // connect returns at once and the outcome arrives through this token's callback.
                // If connect throws, the exception is printed and setCallback further down still
                // runs.
                IMqttToken token = client.connect(options);

                token.setActionCallback(new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        // isConnected is checked again, so a success report without a live link
                        // still goes to noConnection.
                        if (client.isConnected()) {
                            SecureMQTTConnectionStatus = "up";

                            deviceStatus = (TextView)findViewById(R.id.deviceStatus);deviceStatus.setVisibility(View.VISIBLE);
                            greenRoundStatus = (ImageView)findViewById(R.id.greenRoundStatus);greenRoundStatus.setVisibility(View.VISIBLE);greenRoundStatus.setBackgroundResource(R.drawable.green_round_status_transparent);
                            connectionStatus = (TextView)findViewById(R.id.mqttConnectionStatus);connectionStatus.setText("Secure Connection");
                            // QoS 2 is requested for all three subscriptions. The broker delivers
                            // each message at the lower of this and the QoS it was published with,
                            // so commands published with QoS 1 arrive at QoS 1.
                            int qos = 2;
                            try {

                                // Each subscribe is started on its own and runs asynchronously. A
                                // throw from one is printed, and the next subscribe still runs.
                                // The callbacks are empty, so a refused subscription leaves no
                                // trace on screen.
                                IMqttToken subToken = client.subscribe(subscribed_topic,qos);
                                subToken.setActionCallback(new IMqttActionListener() {
                                    @Override
                                    public void onSuccess(IMqttToken asyncActionToken) {
                                    }

                                    @Override
                                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                                    }

                                });

                            } catch (MqttException e) {

                                e.printStackTrace();
                            }

                            try {

                                // Payloads on the will topic go through the same matching in
                                // messageArrived as those on the other two topics.
                                IMqttToken subToken = client.subscribe(subscribed_will_topic,qos);
                                subToken.setActionCallback(new IMqttActionListener() {
                                    @Override
                                    public void onSuccess(IMqttToken asyncActionToken) {
                                    }

                                    @Override
                                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                                    }

                                });

                            } catch (MqttException e) {

                                e.printStackTrace();
                            }

                            try {

                                // This topic equals publish_topic, so every command and status
                                // request this activity publishes is also received by it.
                                IMqttToken subToken = client.subscribe(subscribed_status_topic,qos);
                                subToken.setActionCallback(new IMqttActionListener() {
                                    @Override
                                    public void onSuccess(IMqttToken asyncActionToken) {
                                    }

                                    @Override
                                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                                    }

                                });

                            } catch (MqttException e) {

                                e.printStackTrace();
                            }

                            try {
                                // The "status" request is sent once the topics are subscribed, so
                                // its report is not missed, and the screen is refreshed without
                                // waiting for the user. Unlike getApplianceStatus, it is not
                                // retained by the broker.
                                client.publish(publish_topic,publish_message.getBytes(),1,false);
                            } catch (MqttException e) {
                                e.printStackTrace();
                            }
                        }
                        else{
                            // A success callback without a live client is treated like a failed
                            // connect.
                            noConnection();
                        }
                    }

                    // A failed connect resets both states through noConnection. Nothing retries on
                    // its own; a later Connect call builds a new client.
                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        //Connection failed
                        noConnection();
                    }

                });



            } catch (MqttException e) {
                e.printStackTrace();
            }


            // The callback is set on each client that Connect builds. It handles loss of the link
            // and every message from the three subscribed topics.
            client.setCallback(new MqttCallback() {


                @Override
                public void connectionLost(Throwable cause) {
                    // A lost link resets both states, turns the indicators red and shows "No
                    // Connection". No reconnect is attempted here.
                    noConnection();
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    // The payload is decoded with the platform default charset and matched
                    // exactly, case included.
                    String msgReceived = new String(message.getPayload());
                    // A "down" notice changes only device_Status and shows a toast. The shared
                    // tail at the end of this method then turns redRoundStatus red.
                    if(msgReceived.equals("down")){
                        device_Status = "down";
                        Toast.makeText(MainActivity.this, "smartHome Controller is down", Toast.LENGTH_LONG).show();
                    }
                    else{
                        // "up" and the echoed "status" request confirm the broker link. They turn
                        // greenRoundStatus green and set the link text, but leave device_Status as
                        // it was.
                        if(msgReceived.equals("up")){
                            deviceStatus = (TextView)findViewById(R.id.deviceStatus);deviceStatus.setVisibility(View.VISIBLE);
                            greenRoundStatus = (ImageView)findViewById(R.id.greenRoundStatus);greenRoundStatus.setVisibility(View.VISIBLE);greenRoundStatus.setBackgroundResource(R.drawable.green_round_status_transparent);
                            connectionStatus = (TextView)findViewById(R.id.mqttConnectionStatus);connectionStatus.setText("Secure Connection");
                        }
                        else{
                            if(msgReceived.equals("status")){
                                deviceStatus = (TextView)findViewById(R.id.deviceStatus);deviceStatus.setVisibility(View.VISIBLE);
                                greenRoundStatus = (ImageView)findViewById(R.id.greenRoundStatus);greenRoundStatus.setVisibility(View.VISIBLE);greenRoundStatus.setBackgroundResource(R.drawable.green_round_status_transparent);
                                connectionStatus = (TextView)findViewById(R.id.mqttConnectionStatus);connectionStatus.setText("Secure Connection");
                            }
                            else{
                                // Single-appliance payloads P1ON to P4OFF are echoes of this
                                // screen's own switch commands, or the same payloads from any
                                // other publisher on the topic. Each sets one switch image and its
                                // status text without touching device_Status.
                                if (msgReceived.equals("P1ON")) {
                                    Button1 = (Button) findViewById(R.id.switchONbutton1);
                                    TextView1 = (TextView) findViewById(R.id.App1Status);
                                    Button1.setBackgroundResource(R.drawable.switch_on_bar_transparent);
                                    TextView1.setText("ON ");
                                }
                                else {
                                    if (msgReceived.equals("P1OFF")) {
                                        Button1 = (Button) findViewById(R.id.switchONbutton1);
                                        TextView1 = (TextView) findViewById(R.id.App1Status);
                                        Button1.setBackgroundResource(R.drawable.switch_off_bar_transparent);
                                        TextView1.setText("OFF");
                                    } else {
                                        if (msgReceived.equals("P2ON")) {
                                            Button1 = (Button) findViewById(R.id.switchONbutton2);
                                            TextView1 = (TextView) findViewById(R.id.App2Status);
                                            Button1.setBackgroundResource(R.drawable.switch_on_bar_transparent);
                                            TextView1.setText("ON ");
                                        } else {
                                            if (msgReceived.equals("P2OFF")) {
                                                Button1 = (Button) findViewById(R.id.switchONbutton2);
                                                TextView1 = (TextView) findViewById(R.id.App2Status);
                                                Button1.setBackgroundResource(R.drawable.switch_off_bar_transparent);
                                                TextView1.setText("OFF");
                                            } else {
                                                if (msgReceived.equals("P3ON")) {
                                                    Button1 = (Button) findViewById(R.id.switchONbutton3);
                                                    TextView1 = (TextView) findViewById(R.id.App3Status);
                                                    Button1.setBackgroundResource(R.drawable.switch_on_bar_transparent);
                                                    TextView1.setText("ON ");
                                                } else {
                                                    if (msgReceived.equals("P3OFF")) {
                                                        Button1 = (Button) findViewById(R.id.switchONbutton3);
                                                        TextView1 = (TextView) findViewById(R.id.App3Status);
                                                        Button1.setBackgroundResource(R.drawable.switch_off_bar_transparent);
                                                        TextView1.setText("OFF");
                                                    } else {
                                                        if (msgReceived.equals("P4ON")) {
                                                            Button1 = (Button) findViewById(R.id.switchONbutton4);
                                                            TextView1 = (TextView) findViewById(R.id.App4Status);
                                                            Button1.setBackgroundResource(R.drawable.switch_on_bar_transparent);
                                                            TextView1.setText("ON ");
                                                        } else {
                                                            if (msgReceived.equals("P4OFF")) {
                                                                Button1 = (Button) findViewById(R.id.switchONbutton4);
                                                                TextView1 = (TextView) findViewById(R.id.App4Status);
                                                                Button1.setBackgroundResource(R.drawable.switch_off_bar_transparent);
                                                                TextView1.setText("OFF");
                                                            }
                                                            // The echo of an all-on or all-off command is no report; the sender's screen is already set.
                                                            else if (!msgReceived.equals("ALLON") && !msgReceived.equals("ALLOFF")) {
                                                                // Any other message is a full status report: "s1.s2.s3.s4"
                                                                device_Status = "up";
                                                                // device_Status is set "up" and the indicators turn
                                                                // green before parsing, so they stay green even when
                                                                // the parse below throws.
                                                                deviceStatus = (TextView)findViewById(R.id.deviceStatus);deviceStatus.setVisibility(View.VISIBLE);
                                                                greenRoundStatus = (ImageView)findViewById(R.id.greenRoundStatus);greenRoundStatus.setVisibility(View.VISIBLE);greenRoundStatus.setBackgroundResource(R.drawable.green_round_status_transparent);
                                                                redRoundStatus = (ImageView)findViewById(R.id.redRoundStatus);redRoundStatus.setVisibility(View.VISIBLE);redRoundStatus.setBackgroundResource(R.drawable.green_round_status_transparent);
                                                                connectionStatus = (TextView)findViewById(R.id.mqttConnectionStatus);connectionStatus.setText("Secure Connection");

                                                                // Worked example: "on.off.on.off" gives the parts
                                                                // "on", "off", "on", "off", so switches 1 and 3 show
                                                                // ON and switches 2 and 4 show OFF. Parts past the
                                                                // fourth are ignored. With fewer than four parts
                                                                // nextToken throws NoSuchElementException, which
                                                                // leaves messageArrived before any switch is
                                                                // updated. An unlisted payload such as "hello" also
                                                                // lands here and throws on the second part.
                                                                StringTokenizer tokens  = new StringTokenizer(msgReceived,".");
                                                                Appliance1_Status    =   tokens.nextToken();
                                                                Appliance2_Status    =   tokens.nextToken();
                                                                Appliance3_Status    =   tokens.nextToken();
                                                                Appliance4_Status    =   tokens.nextToken();

                                                                // Only an exact "on" or "off" changes a switch. Any
                                                                // other part, such as "ON", leaves that appliance's
                                                                // display as it was.
                                                                if(Appliance1_Status.equals("on")){
                                                                    Button1 = (Button) findViewById(R.id.switchONbutton1);
                                                                    TextView1 = (TextView) findViewById(R.id.App1Status);
                                                                    Button1.setBackgroundResource(R.drawable.switch_on_bar_transparent);
                                                                    TextView1.setText("ON ");}
                                                                if(Appliance1_Status.equals("off")){
                                                                    Button1 = (Button) findViewById(R.id.switchONbutton1);
                                                                    TextView1 = (TextView) findViewById(R.id.App1Status);
                                                                    Button1.setBackgroundResource(R.drawable.switch_off_bar_transparent);
                                                                    TextView1.setText("OFF");}

                                                                if(Appliance2_Status.equals("on")){
                                                                    Button1 = (Button) findViewById(R.id.switchONbutton2);
                                                                    TextView1 = (TextView) findViewById(R.id.App2Status);
                                                                    Button1.setBackgroundResource(R.drawable.switch_on_bar_transparent);
                                                                    TextView1.setText("ON ");}
                                                                if(Appliance2_Status.equals("off")){
                                                                    Button1 = (Button) findViewById(R.id.switchONbutton2);
                                                                    TextView1 = (TextView) findViewById(R.id.App2Status);
                                                                    Button1.setBackgroundResource(R.drawable.switch_off_bar_transparent);
                                                                    TextView1.setText("OFF");}

                                                                if(Appliance3_Status.equals("on")){
                                                                    Button1 = (Button) findViewById(R.id.switchONbutton3);
                                                                    TextView1 = (TextView) findViewById(R.id.App3Status);
                                                                    Button1.setBackgroundResource(R.drawable.switch_on_bar_transparent);
                                                                    TextView1.setText("ON ");}
                                                                if(Appliance3_Status.equals("off")){
                                                                    Button1 = (Button) findViewById(R.id.switchONbutton3);
                                                                    TextView1 = (TextView) findViewById(R.id.App3Status);
                                                                    Button1.setBackgroundResource(R.drawable.switch_off_bar_transparent);
                                                                    TextView1.setText("OFF");}

                                                                if(Appliance4_Status.equals("on")){
                                                                    Button1 = (Button) findViewById(R.id.switchONbutton4);
                                                                    TextView1 = (TextView) findViewById(R.id.App4Status);
                                                                    Button1.setBackgroundResource(R.drawable.switch_on_bar_transparent);
                                                                    TextView1.setText("ON ");}
                                                                if(Appliance4_Status.equals("off")){
                                                                    Button1 = (Button) findViewById(R.id.switchONbutton4);
                                                                    TextView1 = (TextView) findViewById(R.id.App4Status);
                                                                    Button1.setBackgroundResource(R.drawable.switch_off_bar_transparent);
                                                                    TextView1.setText("OFF");}
                                                            }

                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    }

                    // Shared tail for every payload that gets this far without throwing.
                    // redRoundStatus follows device_Status, so even a single-appliance echo
                    // re-applies the current controller state.
                    if(device_Status.equals("down")){
                        redRoundStatus = (ImageView)findViewById(R.id.redRoundStatus);redRoundStatus.setVisibility(View.VISIBLE);redRoundStatus.setBackgroundResource(R.drawable.red_round_status_transparent);
                    }
                    if(device_Status.equals("up")){
                        redRoundStatus = (ImageView)findViewById(R.id.redRoundStatus);redRoundStatus.setVisibility(View.VISIBLE);redRoundStatus.setBackgroundResource(R.drawable.green_round_status_transparent);
                    }
                }

                // Delivery completion is not tracked. The switch handlers update the screen before
                // any delivery is confirmed.
                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }

            });
        }

        // This check also runs right after a new client is started. Because connect is
        // asynchronous, the status is still "down" at that point, so the toast shows only when
        // Connect is called while a link is already up.
        if(SecureMQTTConnectionStatus.equals("up")){
            Toast.makeText(MainActivity.this, "Connection is already up", Toast.LENGTH_LONG).show();
        }

    }



    /**
     * Toggles appliance 1 based on its status text: exact "OFF" sends "P1ON", and any other text
     * sends "P1OFF". The command goes out with QoS 1, not retained. The screen updates at once,
     * and the echo in messageArrived sets the same state again. A press while the controller is
     * "down" only shows a toast. A press with the client disconnected goes to noConnection and
     * sends nothing.
     */
    public void switchONOFF1(View view){
        if(device_Status.equals("down")){
            smartHomeControllerDownMsg();
        }
        else {
            Button1 = (Button) findViewById(R.id.switchONbutton1);
            TextView1 = (TextView) findViewById(R.id.App1Status);
            // The displayed text is the only record of the switch state. "ON " carries a trailing
            // space, which matters only in that it is not "OFF".
            String textView1Status = TextView1.getText().toString();
            if (textView1Status.equals("OFF")) {
                if (client.isConnected()) {
                    String message = "P1ON";
                    try {
                        client.publish(publish_topic, message.getBytes(), 1, false);
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                    // The screen is updated even when publish threw above, since the catch only
                    // prints the exception.
                    Button1.setBackgroundResource(R.drawable.switch_on_bar_transparent);
                    TextView1.setText("ON ");
                }
                else {
                    // noConnection sets both states to "down", so later presses are refused as
                    // "controller down" until a new connect and a new status report.
                    noConnection();
                }
            }
            else {
                if (client.isConnected()) {
                    String message = "P1OFF";
                    try {
                        client.publish(publish_topic, message.getBytes(), 1, false);
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                    Button1.setBackgroundResource(R.drawable.switch_off_bar_transparent);
                    TextView1.setText("OFF");
                }
                else {
                    noConnection();
                }
            }

        }
    }


    /**
     * Same steps as switchONOFF1 for appliance 2, with payloads "P2ON" and "P2OFF" and its own
     * button and status text. Button1 and TextView1 are reused as scratch references.
     */
    public void switchONOFF2(View view){
        if(device_Status.equals("down")){
            smartHomeControllerDownMsg();
        }
        else {
            Button1 = (Button) findViewById(R.id.switchONbutton2);
            TextView1 = (TextView) findViewById(R.id.App2Status);
            String textView1Status = TextView1.getText().toString();
            if (textView1Status.equals("OFF")) {
                if (client.isConnected()) {
                    String message = "P2ON";
                    try {
                        client.publish(publish_topic, message.getBytes(), 1, false);
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                    Button1.setBackgroundResource(R.drawable.switch_on_bar_transparent);
                    TextView1.setText("ON ");
                }
                else {
                    noConnection();
                }
            }
            else {
                if (client.isConnected()) {
                    String message = "P2OFF";
                    try {
                        client.publish(publish_topic, message.getBytes(), 1, false);
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                    Button1.setBackgroundResource(R.drawable.switch_off_bar_transparent);
                    TextView1.setText("OFF");
                }
                else {
                    noConnection();
                }
            }

        }
    }


    /**
     * Same steps as switchONOFF1 for appliance 3, with payloads "P3ON" and "P3OFF".
     */
    public void switchONOFF3(View view){
        if(device_Status.equals("down")){
            smartHomeControllerDownMsg();
        }
        else {
            Button1 = (Button) findViewById(R.id.switchONbutton3);
            TextView1 = (TextView) findViewById(R.id.App3Status);
            String textView1Status = TextView1.getText().toString();
            if (textView1Status.equals("OFF")) {
                if (client.isConnected()) {
                    String message = "P3ON";
                    try {
                        client.publish(publish_topic, message.getBytes(), 1, false);
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                    Button1.setBackgroundResource(R.drawable.switch_on_bar_transparent);
                    TextView1.setText("ON ");
                }
                else {
                    noConnection();
                }
            }
            else {
                if (client.isConnected()) {
                    String message = "P3OFF";
                    try {
                        client.publish(publish_topic, message.getBytes(), 1, false);
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                    Button1.setBackgroundResource(R.drawable.switch_off_bar_transparent);
                    TextView1.setText("OFF");
                }
                else {
                    noConnection();
                }
            }

        }
    }

    /**
     * Same steps as switchONOFF1 for appliance 4, with payloads "P4ON" and "P4OFF".
     */
    public void switchONOFF4(View view){
        if(device_Status.equals("down")){
            smartHomeControllerDownMsg();
        }
        else {
            Button1 = (Button) findViewById(R.id.switchONbutton4);
            TextView1 = (TextView) findViewById(R.id.App4Status);
            String textView1Status = TextView1.getText().toString();
            if (textView1Status.equals("OFF")) {
                if (client.isConnected()) {
                    String message = "P4ON";
                    try {
                        client.publish(publish_topic, message.getBytes(), 1, false);
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                    Button1.setBackgroundResource(R.drawable.switch_on_bar_transparent);
                    TextView1.setText("ON ");
                }
                else {
                    noConnection();
                }
            }
            else {
                if (client.isConnected()) {
                    String message = "P4OFF";
                    try {
                        client.publish(publish_topic, message.getBytes(), 1, false);
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                    Button1.setBackgroundResource(R.drawable.switch_off_bar_transparent);
                    TextView1.setText("OFF");
                }
                else {
                    noConnection();
                }
            }

        }
    }

    /**
     * Sends one "ALLON" command and marks all four appliances ON on screen; messageArrived leaves
     * its echo on the command topic alone.
     */
    public void switchONallAppliances(View view){
        if(device_Status.equals("down")){
            smartHomeControllerDownMsg();
        }
        else {
            // References to all four switches are looked up first and used only if the client is
            // connected.
            Button1 = (Button) findViewById(R.id.switchONbutton1);
            TextView1 = (TextView) findViewById(R.id.App1Status);
            Button2 = (Button) findViewById(R.id.switchONbutton2);
            TextView2 = (TextView) findViewById(R.id.App2Status);
            Button3 = (Button) findViewById(R.id.switchONbutton3);
            TextView3 = (TextView) findViewById(R.id.App3Status);
            Button4 = (Button) findViewById(R.id.switchONbutton4);
            TextView4 = (TextView) findViewById(R.id.App4Status);

                // No per-appliance text is read. All four are marked ON whatever they showed, once
                // the single "ALLON" publish has been started.
                if (client.isConnected()) {
                    String message = "ALLON";
                    try {
                        client.publish(publish_topic, message.getBytes(), 1, false);
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                    Button1.setBackgroundResource(R.drawable.switch_on_bar_transparent);
                    TextView1.setText("ON ");
                    Button2.setBackgroundResource(R.drawable.switch_on_bar_transparent);
                    TextView2.setText("ON ");
                    Button3.setBackgroundResource(R.drawable.switch_on_bar_transparent);
                    TextView3.setText("ON ");
                    Button4.setBackgroundResource(R.drawable.switch_on_bar_transparent);
                    TextView4.setText("ON ");
                }
                else {
                    noConnection();
                }

        }
    }

    /**
     * Sends one "ALLOFF" command and marks all four appliances OFF on screen; as with "ALLON", its
     * echo is left alone.
     */
    public void switchOFFallAppliances(View view){
        if(device_Status.equals("down")){
            smartHomeControllerDownMsg();
        }
        else {
            Button1 = (Button) findViewById(R.id.switchONbutton1);
            TextView1 = (TextView) findViewById(R.id.App1Status);
            Button2 = (Button) findViewById(R.id.switchONbutton2);
            TextView2 = (TextView) findViewById(R.id.App2Status);
            Button3 = (Button) findViewById(R.id.switchONbutton3);
            TextView3 = (TextView) findViewById(R.id.App3Status);
            Button4 = (Button) findViewById(R.id.switchONbutton4);
            TextView4 = (TextView) findViewById(R.id.App4Status);

            // After one "ALLOFF" publish all four show OFF. A disconnected client instead goes to
            // noConnection, and the switch display stays unchanged.
            if (client.isConnected()) {
                String message = "ALLOFF";
                try {
                    client.publish(publish_topic, message.getBytes(), 1, false);
                } catch (MqttException e) {
                    e.printStackTrace();
                }
                Button1.setBackgroundResource(R.drawable.switch_off_bar_transparent);
                TextView1.setText("OFF");
                Button2.setBackgroundResource(R.drawable.switch_off_bar_transparent);
                TextView2.setText("OFF");
                Button3.setBackgroundResource(R.drawable.switch_off_bar_transparent);
                TextView3.setText("OFF");
                Button4.setBackgroundResource(R.drawable.switch_off_bar_transparent);
                TextView4.setText("OFF");
            }
            else {
                noConnection();
            }

        }
    }


    /**
     * Only enables the four name fields for typing. Nothing is saved until
     * applyAppliancesNamesChanges reads them back.
     */
    public void editAppliancesNames(View view){
        editTextAppliance1 = (EditText)findViewById(R.id.editTextAppliance1);
        editTextAppliance1.setEnabled(true);
        editTextAppliance1.setBackgroundColor(Color.WHITE);
        editTextAppliance2 = (EditText)findViewById(R.id.editTextAppliance2);
        editTextAppliance2.setEnabled(true);
        editTextAppliance3 = (EditText)findViewById(R.id.editTextAppliance3);
        editTextAppliance3.setEnabled(true);
        editTextAppliance4 = (EditText)findViewById(R.id.editTextAppliance4);
        editTextAppliance4.setEnabled(true);

    }


    /**
     * Reads the four typed names, disables the fields again and sends the trimmed names with the
     * trimmed serial number to the server. The fields keep the text as typed, untrimmed. Only a
     * successful response updates the stored names, and it stores the names the server returns, so
     * the next onCreate shows the server's version.
     */
    public void applyAppliancesNamesChanges(View view){

        editTextAppliance1 = (EditText)findViewById(R.id.editTextAppliance1);
        // Each name is read before its field is disabled, and the untrimmed text is kept in the
        // NewName fields.
        Appliance1_NewName = editTextAppliance1.getText().toString();editTextAppliance1.setEnabled(false);
        editTextAppliance2 = (EditText)findViewById(R.id.editTextAppliance2);
        Appliance2_NewName = editTextAppliance2.getText().toString();editTextAppliance2.setEnabled(false);
        editTextAppliance3 = (EditText)findViewById(R.id.editTextAppliance3);
        Appliance3_NewName = editTextAppliance3.getText().toString();editTextAppliance3.setEnabled(false);
        editTextAppliance4 = (EditText)findViewById(R.id.editTextAppliance4);
        Appliance4_NewName = editTextAppliance4.getText().toString();editTextAppliance4.setEnabled(false);

        // Trimmed the same way as the serial number onCreate sends for the name lookup.
        String product_serial_number = Intent_KEY_productSerialNo.trim();
        String appliance1_name = Appliance1_NewName.trim();
        String appliance2_name = Appliance2_NewName.trim();
        String appliance3_name = Appliance3_NewName.trim();
        String appliance4_name = Appliance4_NewName.trim();

        // Response received from the server
        Response.Listener<String> responseListner = new Response.Listener<String>() {
            // On success the names the server sends back are committed to the same preference keys
            // onCreate reads. The fields on screen are not touched here. A JSON error is printed
            // and leaves the stored names unchanged.
            @Override
            public void onResponse(String response) {

                try{
                    JSONObject jsonResponse = new JSONObject(response);
                    boolean success = jsonResponse.getBoolean("success");

                    if(success){

                        String appliance1 = jsonResponse.getString("appliance1");
                        String appliance2 = jsonResponse.getString("appliance2");
                        String appliance3 = jsonResponse.getString("appliance3");
                        String appliance4 = jsonResponse.getString("appliance4");

                        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();

                        editor.putString("Appliance1_Name",appliance1);
                        editor.putString("Appliance2_Name",appliance2);
                        editor.putString("Appliance3_Name",appliance3);
                        editor.putString("Appliance4_Name",appliance4);
                        editor.commit();

                    }
                    else{
                        // On failure the stored names stay as they were while the fields still
                        // show the typed ones, until the next onCreate reloads from preferences
                        // and the server.
                        String error_message = jsonResponse.getString("error_message");
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setMessage(error_message).setNegativeButton("Retry", null).create().show();
                    }

                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        };

        // A new Volley queue is built for this request as well. Its response arrives later on the
        // main thread.
        appliancesNameChangeRequest appliancesNameChangeRequest = new appliancesNameChangeRequest(product_serial_number, appliance1_name, appliance2_name, appliance3_name, appliance4_name, responseListner);
        RequestQueue queue = Volley.newRequestQueue(MainActivity.this);
        queue.add(appliancesNameChangeRequest);


    }





    /**
     * Single reset path for every failure: both states "down", both indicators red, and the text
     * "No Connection". Resetting SecureMQTTConnectionStatus lets the next Connect build a new
     * client. Resetting device_Status blocks switch presses until a new status report arrives.
     */
    public void noConnection(){
        device_Status = "down";
        SecureMQTTConnectionStatus = "down";
        deviceStatus = (TextView)findViewById(R.id.deviceStatus);deviceStatus.setVisibility(View.VISIBLE);
        greenRoundStatus = (ImageView)findViewById(R.id.greenRoundStatus);greenRoundStatus.setVisibility(View.VISIBLE);greenRoundStatus.setBackgroundResource(R.drawable.red_round_status_transparent);
        redRoundStatus = (ImageView)findViewById(R.id.redRoundStatus);redRoundStatus.setVisibility(View.VISIBLE);redRoundStatus.setBackgroundResource(R.drawable.red_round_status_transparent);
        connectionStatus = (TextView)findViewById(R.id.mqttConnectionStatus);connectionStatus.setText("No Connection");
    }

    /**
     * Shown instead of publishing whenever a switch handler finds device_Status "down".
     */
    public void smartHomeControllerDownMsg(){
        Toast.makeText(MainActivity.this, "smartHome Controller is down, operation is not permitted", Toast.LENGTH_LONG).show();
    }






    /**
     * Marks the user as logged out under "SharedPref_KEY_userLoggedIn" with a synchronous commit,
     * so the flag is written before LoginActivity starts. This activity is not finished here, and
     * the MQTT client is left as it is.
     */
    public void Logout(View view){
        SharedPreferences settings = getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("SharedPref_KEY_userLoggedIn","No");
        editor.commit();

        Intent MainIntent = new Intent(this,LoginActivity.class);
        startActivity(MainIntent);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key starts an asynchronous disconnect before super handles the key, and other
        // keys go straight to super. The return value always comes from super.
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                //Disconnect from the MQTT server
                DisconnectsmartWatering(new View(this));
                break;

            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * This method disconnects from the mqtt server
     * @param view  this is the view of the application
     */
    public void DisconnectsmartWatering(View view){
        try {
            // disconnect returns a token at once. Success changes nothing on screen and leaves
            // SecureMQTTConnectionStatus as it was; failure turns both indicators red.
            IMqttToken token =client.disconnect();
            token.setActionCallback(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    //Disconnect succeeded
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    //Disconnect failed
                    greenRoundStatus.setBackgroundResource(R.drawable.red_round_status_transparent);
                    redRoundStatus.setBackgroundResource(R.drawable.red_round_status_transparent);
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }



}
