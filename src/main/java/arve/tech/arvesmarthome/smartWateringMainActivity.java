/*
 * Shows one watering device's soil moisture and motor switch, and sends it instructions over an
 * MQTT connection to a TLS broker. onCreate reads the device serial and name from the launching
 * intent, builds the per-device topics, sets every indicator to its "down" look, starts the broker
 * connection and sends an HTTP request for the last watering record. When a connection succeeds,
 * checkMessage installs the message callback, the topics are subscribed and a "value" instruction
 * is published. Incoming payloads then drive the indicators, gauge and switch image, and set the
 * string fields switchONOFFState, automaticWatering and DeviceConnectionStatus. The click handlers
 * read those same fields before publishing "on", "off" or "value".
 */
package arve.tech.arvesmarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;
import com.github.anastr.speedviewlib.SpeedView;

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

/**
 * Keeps all connection and device state in instance fields that the MQTT callbacks and the click
 * handlers both read and write. Status fields hold "up" or "down", and switch fields hold "on" or
 * "off", always compared with equals.
 */
public class smartWateringMainActivity extends Activity {

    /**
     * ReConnectsmartWatering replaces this client, so the callbacks read the field each time
     * instead of holding their own copy.
     */
    MqttAndroidClient client;
    String clientId;
    /**
     * Holds whichever connect or disconnect token was requested last, and each new call overwrites
     * it.
     */
    IMqttToken token;
    MqttConnectOptions MqttConnectionOptions;

    /**
     * Static, so every instance of this screen connects to the same broker URI; the username and
     * password are assigned in onCreate before the options are built.
     */
    static String mqtt_host="ssl://mqtt.broker.example:8883";
    static String mqtt_host_username;
    static String mqtt_host_password;
    String productSerialNo;
    /**
     * Instructions go to "smartWatering/<serial>". ConnectsmartWatering also subscribes here, so
     * the broker sends each published instruction back to this client.
     */
    String publish_topic_instruction;
    String subscribed_topic_soil_moisture_value;
    String subscribed_will_topic_device_status;
    ProgressBar progressBar;
    Button bvSwSwitch;
    TextView tvWelcomeMsg;
    TextView tvHProductDetails;
    TextView tvSwDeviceStatusLabel;
    TextView tvSwMqttSecureConnectionLabel;
    ImageView ivSwSecureConnectionStatus;
    ImageView ivSwDeviceStatus;
    String Watering="wateringoff";
    /**
     * Mirrors the motor state. It is set by the motor methods and by received "on" and "off"
     * payloads, and it decides which way the toggle goes.
     */
    String switchONOFFState="off";
    /**
     * Becomes "on" only after a "Watering.<n>" payload, and returns to "off" on any "Soil." or
     * "Change." payload. While it is "on", every manual handler refuses with a toast.
     */
    String automaticWatering="off";
    int lastWateredOnCounter=0;

    String serverResponse;

    String Intent_KEY_productSerialNo;
    String Intent_KEY_productName;
    String publish_message_instruction;
    /**
     * Set to "up" by a successful connect or by any recognised payload, and set to "down" by a
     * failed connect, a failed disconnect or a lost connection.
     */
    String SecureMQTTConnectionStatus;
    /**
     * Becomes "up" only when a payload outside the fixed words arrives. getCurrentSoilMoisture and
     * the toggle refuse to publish until that happens.
     */
    String DeviceConnectionStatus;
    /**
     * Holds everything after the first "." of the last Soil, Change or Watering payload, as
     * displayed before the "%" is added.
     */
    String SoilMoistureValue;
    TextView tvSwSoilMoistureValue;


    /**
     * The same preferences file is read for the greeting and written by Logout.
     */
    public static final String PREFS_NAME = "MyPrefsFile";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_watering_main);

        //Prevent the keyboard to display automatically when the activity starts
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //Get the serial number and product name from parent activity
        Intent myIntent = getIntent();
        // getStringExtra returns null when the extra is absent, and string concatenation then
        // builds the topics below with the text "null".
        Intent_KEY_productSerialNo =myIntent.getStringExtra("Intent_KEY_productSerialNo");
        Intent_KEY_productName =myIntent.getStringExtra("Intent_KEY_productName");

        productSerialNo = Intent_KEY_productSerialNo;
        String productName= Intent_KEY_productName;

        //Show the switch button in its off state
        bvSwSwitch=(Button) findViewById(R.id.bvSwSwitchONOFF);
        bvSwSwitch.setVisibility(View.VISIBLE);
        bvSwSwitch.setBackgroundResource(R.drawable.switch_off_bar_transparent);

        //MQTT broker credentials
        mqtt_host_username="MQTT_USERNAME";
        mqtt_host_password="MQTT_PASSWORD";

        // For a serial of "A1", the topics are "smartWatering/A1",
        // "smartWatering/A1/soil_moisture_value" and "smartWatering/A1/status".
        publish_topic_instruction ="smartWatering/"+productSerialNo;
        subscribed_topic_soil_moisture_value ="smartWatering/"+productSerialNo+"/soil_moisture_value";
        subscribed_will_topic_device_status ="smartWatering/"+productSerialNo+"/status";


        tvWelcomeMsg=(TextView) findViewById(R.id.tvSwWelcome);
        tvHProductDetails=(TextView) findViewById(R.id.tvSwProductDetails);

        //getting the user name from shared preferences
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // When the key is missing, the greeting reads "Welcome No_Default ".
        String user_full_name = settings.getString("SharedPref_KEY_userFullName", "No_Default");
        tvWelcomeMsg.setText("Welcome "+user_full_name+" ");
        tvHProductDetails.setText("You are accessing "+productName+" with Serial No "+productSerialNo);

        //set the default status of the secure connection to red
        ivSwSecureConnectionStatus=(ImageView) findViewById(R.id.ivSwSecureConnectionStatus);
        ivSwSecureConnectionStatus.setVisibility(View.VISIBLE);
        ivSwSecureConnectionStatus.setBackgroundResource(R.drawable.red_round_status_transparent);

        //set the default status of the device connection to red
        ivSwDeviceStatus=(ImageView) findViewById(R.id.ivSwDeviceStatus);
        ivSwDeviceStatus.setVisibility(View.VISIBLE);
        ivSwDeviceStatus.setBackgroundResource(R.drawable.red_round_status_transparent);

        // These must be set before ConnectsmartWatering runs below, because it calls equals on
        // SecureMQTTConnectionStatus.
        SecureMQTTConnectionStatus="down";
        DeviceConnectionStatus="down";

        //Soil Moisture value
        tvSwSoilMoistureValue=(TextView) findViewById(R.id.tvSwSoilMoistureValue);
        tvSwSoilMoistureValue.setText("Unknown");

        //Soil Moisture Gauge
        SpeedView speedometer = findViewById(R.id.swSoilMoistureGauge);
        // The gauge starts at zero to match the "Unknown" text. connectionLost and the "down"
        // payload reset both of them the same way.
        speedometer.speedTo(0f);

        //Define MQTT client
        String clientId = MqttClient.generateClientId();
        client =  new MqttAndroidClient(this.getApplicationContext(), mqtt_host, clientId);

        //set the options of the connection
        MqttConnectionOptions = new MqttConnectOptions();
        //Clean session: the broker does not remember previous sessions
        MqttConnectionOptions.setCleanSession(true);
        //set the username and password
        MqttConnectionOptions.setUserName(mqtt_host_username);
        MqttConnectionOptions.setPassword(mqtt_host_password.toCharArray());

        // The connect runs asynchronously, so its callbacks may fire before or after the HTTP
        // response below. The View argument is never read; a throwaway View only satisfies the
        // click-handler signature.
        ConnectsmartWatering(new View(this));

        //Getting the last watering information
        // Create a response listener
        Response.Listener<String> responseListner =new Response.Listener<String>(){
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    // getBoolean and getString throw JSONException when a key is missing or has
                    // the wrong type. The catch below only logs it, so the screen then shows no
                    // watering data and no dialog.
                    boolean success= jsonResponse.getBoolean("success");

                    if(success) {

                        String arve_last_watered_on=jsonResponse.getString("arve_last_watered_on");
                        String arve_watering_type=jsonResponse.getString("arve_watering_type");

                        TextView tvSwDisplayWateringData=findViewById(R.id.tvSwDisplayWateringData);
                        tvSwDisplayWateringData.setVisibility(View.VISIBLE);

                        TextView tvSwDisplayWateringData1=findViewById(R.id.tvSwDisplayWateringData1);
                        tvSwDisplayWateringData1.setVisibility(View.VISIBLE);

                        tvSwDisplayWateringData1.setText(arve_last_watered_on+"("+arve_watering_type+")");

                    }else{

                        String error_message = jsonResponse.getString("error_message");
                        AlertDialog.Builder builder = new AlertDialog.Builder(smartWateringMainActivity.this);
                        // The "Retry" button has a null listener, so pressing it only dismisses
                        // the dialog and sends no new request.
                        builder.setMessage(error_message)
                                .setNegativeButton("Retry",null)
                                .create()
                                .show();
                    }
                } catch (JSONException e) {

                    e.printStackTrace();
                }

            }
        };

        smartWateringDetailsRequest smartWateringDetailsRequest =new smartWateringDetailsRequest(productSerialNo,responseListner);
        // Volley.newRequestQueue creates and starts a new queue each time the activity is created.
        RequestQueue queue= Volley.newRequestQueue(smartWateringMainActivity.this);
        queue.add(smartWateringDetailsRequest);

    }

    /**
     * The back key starts an asynchronous disconnect, then defers to the default handling so back
     * still leaves the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DisconnectsmartWatering(new View(this));
        }
        return super.onKeyDown(keyCode, event);
    }


    //connecting using secure mqtt(MQTTS)
    public void ConnectsmartWatering(View view)
    {
        // Connects only while the status is "down". The connect completes later, so on a first
        // attempt the status is still "down" at the check below and no toast appears. If the
        // status is already "up", the connect is skipped and only the toast shows.
        if(SecureMQTTConnectionStatus.equals("down")){
            //connecting to the broker
            try {
                token = client.connect(MqttConnectionOptions);
                token.setActionCallback(new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        //Adding the status in a green round for the connection
                        SecureMQTTConnectionStatus="up";
                        ivSwSecureConnectionStatus.setBackgroundResource(R.drawable.green_round_status_transparent);

                        // checkMessage runs before subscribing so a callback is in place before
                        // any message on these topics can arrive.
                        if (client.isConnected()) {
                            //handle the messages received on the subscribed topics
                            checkMessage();

                            //subscribe to the topics of interest (status topic, soil moisture topic, and publish topic)
                            subscribe(subscribed_will_topic_device_status);
                            subscribe(subscribed_topic_soil_moisture_value);
                            // Subscribing to the instruction topic brings back this client's own
                            // "value", "on" and "off" payloads. The matching branches of
                            // messageArrived then update the indicators and the switch image.
                            subscribe(publish_topic_instruction);

                            //ask for the current soil moisture value of the device
                            publish_message_instruction = "value";
                            // The "value" word comes back on the instruction topic and goes
                            // through the "value" branch, which makes the device indicator green
                            // only if a reading is already displayed.
                            publish(publish_topic_instruction, publish_message_instruction);

                        }
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        // The status stays "down", so calling ConnectsmartWatering again makes a
                        // new attempt with the same client.
                        SecureMQTTConnectionStatus="down";
                        ivSwSecureConnectionStatus.setBackgroundResource(R.drawable.red_round_status_transparent);
                    }
                });
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
        if(SecureMQTTConnectionStatus.equals("up")) {
            Toast.makeText(smartWateringMainActivity.this, "Connection is already up", Toast.LENGTH_LONG).show();
        }
    }

    //reconnecting using secure mqtt(MQTTS) with a new client
    public void ReConnectsmartWatering(View view)
    {
        // Unlike ConnectsmartWatering, this method builds a new client before connecting. It only
        // acts while the status is "down".
        if (SecureMQTTConnectionStatus.equals("down")) {
            String clientId = MqttClient.generateClientId();
            // A fresh client with a new id replaces the old one, which is released. It has no
            // callback until checkMessage runs in onSuccess.
            client.unregisterResources(); client.close();
            client = new MqttAndroidClient(this.getApplicationContext(), mqtt_host, clientId);

            //connecting to the broker
            try {
                token = client.connect(MqttConnectionOptions);
                token.setActionCallback(new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        //Adding the status in a green round for the connection
                        SecureMQTTConnectionStatus = "up";
                        ivSwSecureConnectionStatus.setBackgroundResource(R.drawable.green_round_status_transparent);

                        if (client.isConnected()) {
                            //handle the messages received on the subscribed topics
                            checkMessage();

                            //subscribe to the topics of interest (status topic and soil moisture topic)
                            subscribe(subscribed_will_topic_device_status);
                            // Only the status and soil topics are subscribed here. After a
                            // reconnect, this client's own instructions are not echoed back, and
                            // the switch image changes only from switchONOFFWateringSystem.
                            subscribe(subscribed_topic_soil_moisture_value);

                            //ask for the current soil moisture value of the device
                            publish_message_instruction = "value";
                            publish(publish_topic_instruction, publish_message_instruction);

                        }
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        SecureMQTTConnectionStatus = "down";
                        ivSwSecureConnectionStatus.setBackgroundResource(R.drawable.red_round_status_transparent);
                    }
                });
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
        if (SecureMQTTConnectionStatus.equals("up")) {
            Toast.makeText(smartWateringMainActivity.this, "Connection is already up", Toast.LENGTH_LONG).show();
        }
    }

    //Disconnecting  from MQTT server
    public void DisconnectsmartWatering(View view)
    {
        // onSuccess is empty, so after a normal disconnect the indicators and
        // SecureMQTTConnectionStatus keep their previous look and value. Only a failed disconnect
        // turns them red. Both callers leave the screen right after calling this.
        try {
            token =client.disconnect();
            token.setActionCallback(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                }
                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    SecureMQTTConnectionStatus="down";
                    ivSwSecureConnectionStatus.setBackgroundResource(R.drawable.red_round_status_transparent);
                    ivSwDeviceStatus.setBackgroundResource(R.drawable.red_round_status_transparent);
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * setCallback replaces any callback on the current client. This method runs on every
     * successful connect because a client built by ReConnectsmartWatering starts with none.
     */
    public void checkMessage() {

        client.setCallback(new MqttCallback() {

            //when the connection is lost
            @Override
            public void connectionLost(Throwable cause) {
                // Every status goes to "down" and the reading to "Unknown". Because the up, status
                // and value branches test that text, the device indicator stays red until a new
                // Soil, Change or Watering payload arrives.
                ivSwSecureConnectionStatus.setBackgroundResource(R.drawable.red_round_status_transparent);
                ivSwDeviceStatus.setBackgroundResource(R.drawable.red_round_status_transparent);
                SecureMQTTConnectionStatus = "down";
                DeviceConnectionStatus = "down";

                //reset the values of the sensor
                tvSwSoilMoistureValue=(TextView) findViewById(R.id.tvSwSoilMoistureValue);
                tvSwSoilMoistureValue.setText("Unknown");

                //Gauge
                SpeedView speedometer = (SpeedView) findViewById(R.id.swSoilMoistureGauge);
                speedometer.speedTo(0f);

            }

            //when a new message has arrived
            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {

                // The String constructor decodes the payload with the platform default charset,
                // which is UTF-8 on Android.
                String msgReceived = new String(message.getPayload());

                //Messages other than the status words have the form "<Placeholder>.<value>...", separated by "."
                if (msgReceived.equals("down")) {

                    // Only the device side goes down here; the broker indicator and
                    // SecureMQTTConnectionStatus are left unchanged.
                    DeviceConnectionStatus = "down";
                    ivSwDeviceStatus.setBackgroundResource(R.drawable.red_round_status_transparent);

                    tvSwSoilMoistureValue=(TextView) findViewById(R.id.tvSwSoilMoistureValue);
                    tvSwSoilMoistureValue.setText("Unknown");

                    //set the gauge to empty
                    SpeedView speedometer = (SpeedView) findViewById(R.id.swSoilMoistureGauge);
                    speedometer.speedTo(0f);

                    TextView tvSwDisplayMessage=(TextView) findViewById(R.id.tvSwDisplayMessage);
                    tvSwDisplayMessage.setVisibility(View.INVISIBLE);


                } else {
                    if (msgReceived.equals("up")) {
                        // Marks the broker connection up. It treats the device as present only if
                        // a reading is displayed.
                        SecureMQTTConnectionStatus = "up";
                        ivSwSecureConnectionStatus.setBackgroundResource(R.drawable.green_round_status_transparent);

                        //check if there is a connected device or not
                        tvSwSoilMoistureValue=(TextView) findViewById(R.id.tvSwSoilMoistureValue);

                        // After connectionLost or a "down" payload, the text is "Unknown" and the
                        // indicator turns red. After "Soil.42" it reads "42%" and the indicator
                        // turns green.
                        if(tvSwSoilMoistureValue.getText().equals("Unknown")){
                            ivSwDeviceStatus.setBackgroundResource(R.drawable.red_round_status_transparent);
                            // Only the red case writes DeviceConnectionStatus. The green case
                            // leaves it at whatever value it already had.
                            DeviceConnectionStatus = "down";
                        }else {
                            ivSwDeviceStatus.setBackgroundResource(R.drawable.green_round_status_transparent);
                        }

                        TextView tvSwDisplayMessage=(TextView) findViewById(R.id.tvSwDisplayMessage);

                        tvSwDisplayMessage.setVisibility(View.INVISIBLE);

                    } else {
                        // Handled exactly like "up".
                        if (msgReceived.equals("status")) {
                            SecureMQTTConnectionStatus = "up";
                            ivSwSecureConnectionStatus.setBackgroundResource(R.drawable.green_round_status_transparent);
                            tvSwSoilMoistureValue=(TextView) findViewById(R.id.tvSwSoilMoistureValue);
                            if(tvSwSoilMoistureValue.getText().equals("Unknown")){
                                ivSwDeviceStatus.setBackgroundResource(R.drawable.red_round_status_transparent);
                                DeviceConnectionStatus = "down";
                            }else {
                                ivSwDeviceStatus.setBackgroundResource(R.drawable.green_round_status_transparent);
                            }

                            TextView tvSwDisplayMessage=(TextView) findViewById(R.id.tvSwDisplayMessage);

                            tvSwDisplayMessage.setVisibility(View.INVISIBLE);

                        } else {
                            // Reached both by the echo of this client's own "on" and by an "on"
                            // published on a subscribed topic by anyone else. Either way, the next
                            // toggle switches the motor off.
                            if (msgReceived.equals("on")) {
                                SecureMQTTConnectionStatus = "up";
                                ivSwSecureConnectionStatus.setBackgroundResource(R.drawable.green_round_status_transparent);

                                bvSwSwitch=(Button) findViewById(R.id.bvSwSwitchONOFF);
                                bvSwSwitch.setBackgroundResource(R.drawable.switch_on_bar_transparent);
                                //change the state of the variable that provide the switch button state
                                switchONOFFState="on";

                            }
                            else {
                                if (msgReceived.equals("off")) {
                                    SecureMQTTConnectionStatus = "up";
                                    ivSwSecureConnectionStatus.setBackgroundResource(R.drawable.green_round_status_transparent);

                                    bvSwSwitch=(Button) findViewById(R.id.bvSwSwitchONOFF);
                                    bvSwSwitch.setBackgroundResource(R.drawable.switch_off_bar_transparent);
                                    switchONOFFState="off";

                                } else {
                                    // Handled like "up" and "status". This is the branch the
                                    // echoed "value" instruction reaches.
                                    if (msgReceived.equals("value")) {

                                        SecureMQTTConnectionStatus = "up";
                                        ivSwSecureConnectionStatus.setBackgroundResource(R.drawable.green_round_status_transparent);
                                        tvSwSoilMoistureValue=(TextView) findViewById(R.id.tvSwSoilMoistureValue);
                                        if(tvSwSoilMoistureValue.getText().equals("Unknown")){
                                            ivSwDeviceStatus.setBackgroundResource(R.drawable.red_round_status_transparent);
                                            DeviceConnectionStatus = "down";
                                        }else {
                                            ivSwDeviceStatus.setBackgroundResource(R.drawable.green_round_status_transparent);
                                        }

                                        TextView tvSwDisplayMessage=(TextView) findViewById(R.id.tvSwDisplayMessage);

                                        tvSwDisplayMessage.setVisibility(View.INVISIBLE);

                                    } else {

                                        // The device is marked up before any parsing, so it stays
                                        // "up" even when the parsing below throws. A payload with
                                        // an unrecognised word, such as "Foo.1", sets only this
                                        // flag and the green indicator.
                                        DeviceConnectionStatus = "up";
                                        // The word ends at the first ".", and the value is all
                                        // that follows it, so "Soil.42.5" yields "42.5". An empty
                                        // payload makes the first nextToken throw
                                        // NoSuchElementException. A Soil, Change or Watering word
                                        // with no value, or a value that is not a number, makes
                                        // Float.valueOf throw NumberFormatException.
                                        StringTokenizer tokens = new StringTokenizer(msgReceived, ".");
                                        // StringTokenizer skips empty tokens, so ".Soil.5" yields
                                        // the word "Soil". The substring after the first "." is
                                        // then "Soil.5", which Float.valueOf rejects.
                                        String Placeholder = tokens.nextToken();

                                        //check if the placeholder has soil
                                        if (Placeholder.equals("Soil")) {

                                            SoilMoistureValue = msgReceived.substring(msgReceived.indexOf(".") + 1);

                                            // The displayed text keeps the raw value, and the
                                            // float only moves the gauge: "42.5" shows "42.5%" and
                                            // sets the gauge to 42.5. Parsing comes first, so a
                                            // bad value leaves the previous reading on screen.
                                            float SoilMoistureValueFloat = Float.valueOf(SoilMoistureValue);

                                            tvSwSoilMoistureValue=(TextView) findViewById(R.id.tvSwSoilMoistureValue);
                                            tvSwSoilMoistureValue.setText(SoilMoistureValue+"%");

                                            //Gauge
                                            SpeedView speedometer = (SpeedView) findViewById(R.id.swSoilMoistureGauge);
                                            speedometer.speedTo(SoilMoistureValueFloat);//Float value is the soil moisture percentage

                                            TextView tvSwDisplayMessage=(TextView) findViewById(R.id.tvSwDisplayMessage);
                                            tvSwDisplayMessage.setVisibility(View.INVISIBLE);

                                            // A plain reading ends automatic mode, so the manual
                                            // buttons work again.
                                            automaticWatering="off";

                                        }

                                        //check if the placeholder asks to change the sensor
                                        if (Placeholder.equals("Change")) {

                                            SoilMoistureValue = msgReceived.substring(msgReceived.indexOf(".") + 1);

                                            float SoilMoistureValueFloat = Float.valueOf(SoilMoistureValue);

                                            tvSwSoilMoistureValue=(TextView) findViewById(R.id.tvSwSoilMoistureValue);
                                            tvSwSoilMoistureValue.setText(SoilMoistureValue+"%");

                                            //Gauge
                                            SpeedView speedometer = (SpeedView) findViewById(R.id.swSoilMoistureGauge);
                                            speedometer.speedTo(SoilMoistureValueFloat);//Float value is the soil moisture percentage

                                            TextView tvSwDisplayMessage=(TextView) findViewById(R.id.tvSwDisplayMessage);
                                            // Shows the reading the same way as "Soil" and adds a
                                            // visible "Change Sensor" notice.
                                            tvSwDisplayMessage.setText("Change Sensor");
                                            tvSwDisplayMessage.setVisibility(View.VISIBLE);

                                            automaticWatering="off";

                                        }

                                        //check if the placeholder has watering
                                        if (Placeholder.equals("Watering")) {

                                            SoilMoistureValue = msgReceived.substring(msgReceived.indexOf(".") + 1);

                                            float SoilMoistureValueFloat = Float.valueOf(SoilMoistureValue);

                                            tvSwSoilMoistureValue=(TextView) findViewById(R.id.tvSwSoilMoistureValue);
                                            tvSwSoilMoistureValue.setText(SoilMoistureValue+"%");

                                            //Gauge
                                            SpeedView speedometer = (SpeedView) findViewById(R.id.swSoilMoistureGauge);
                                            speedometer.speedTo(SoilMoistureValueFloat);//Float value is the soil moisture percentage

                                            TextView tvSwDisplayMessage=(TextView) findViewById(R.id.tvSwDisplayMessage);
                                            tvSwDisplayMessage.setText("Automatic Watering ON");
                                            tvSwDisplayMessage.setVisibility(View.VISIBLE);

                                            // Blocks all manual handlers until a later Soil or
                                            // Change payload sets this back to "off".
                                            automaticWatering="on";

                                        }

                                        // Runs for every payload that reaches this branch,
                                        // including words that match none of the three above.
                                        ivSwDeviceStatus.setBackgroundResource(R.drawable.green_round_status_transparent);

                                    }
                                }
                            }

                        }
                    }
                }
            }

            // Publishes use QoS 0, so this callback is given nothing to act on.
            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
    }

    //Methods to subscribe to different topics and publish different payloads
    public void subscribe(String subscribedTopic)
    {

        try {
            IMqttToken subToken =client.subscribe(subscribedTopic, 0);
            subToken.setActionCallback(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                }
                @Override
                public void onFailure(IMqttToken asyncActionToken,  Throwable exception) {
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends at QoS 0 with retained set to false, so the broker does not keep the message for
     * clients that subscribe later. getBytes uses the platform default charset.
     */
    public void publish(String publishTopic, String publishMessage) {
        try {
            client.publish(publishTopic,publishMessage.getBytes(),0,false);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * The checks run in a fixed order: a running motor refuses first, then automatic mode, then a
     * missing device. Only when all three pass is "value" published.
     */
    public void getCurrentSoilMoisture(View view) {

        // This reads switchONOFFState, which the echoed "on" and "off" messages and the motor
        // methods set. The button toggle reads it too.
        if(switchONOFFState.equals("on")){
            Toast.makeText(smartWateringMainActivity.this, "Press switch off button before refreshing" , Toast.LENGTH_LONG).show();
        }else {
            if (automaticWatering.equals("on")) {
                Toast.makeText(smartWateringMainActivity.this, "Manual operation is not allowed now" , Toast.LENGTH_LONG).show();

            } else {
                // DeviceConnectionStatus is "down" from the start and becomes "up" only after a
                // Soil, Change, Watering or other non-keyword payload. A fresh connection alone
                // does not allow a refresh.
                if (DeviceConnectionStatus.equals("up")) {
                    //publish the value instruction
                    publish_message_instruction = "value";
                    publish(publish_topic_instruction, publish_message_instruction);
                }
                else {
                    Toast.makeText(smartWateringMainActivity.this, "Refresh the connection and try again", Toast.LENGTH_LONG).show();
                }
            }
        }
    }



    public void switchONMotor(View view) {

        // The state changes before the automatic-mode check, so even a refused call leaves it
        // "on". The next toggle then takes the switch-off path.
        switchONOFFState="on";

        if (automaticWatering.equals("on")) {
           Toast.makeText(smartWateringMainActivity.this, "Manual operation is not allowed now" , Toast.LENGTH_LONG).show();

        } else {
            //publish the on instruction
            publish_message_instruction = "on";
            publish(publish_topic_instruction, publish_message_instruction);
        }
    }


    public void switchOFFMotor(View view) {

        // As in switchONMotor, the state is written whether or not the instruction is published.
        switchONOFFState="off";

        if (automaticWatering.equals("on")) {
            Toast.makeText(smartWateringMainActivity.this, "Manual operation is not allowed now" , Toast.LENGTH_LONG).show();

        } else {
            //publish the off instruction
            publish_message_instruction = "off";
            publish(publish_topic_instruction, publish_message_instruction);
        }
    }

    public void switchONOFFWateringSystem(View view) {

        if (automaticWatering.equals("on")) {
            Toast.makeText(smartWateringMainActivity.this, "Manual operation is not allowed now" , Toast.LENGTH_LONG).show();

        } else {
            //toggle the switch and publish the matching instruction
            if (DeviceConnectionStatus.equals("up")) {
                // The toggle follows switchONOFFState, so a motor that another client or the
                // device switched on is switched off here.
                if (switchONOFFState.equals("on")) {
                    // The image changes before the instruction is published. On a connection that
                    // subscribed to the instruction topic, the echoed "off" or "on" sets the same
                    // image again.
                    bvSwSwitch = (Button) findViewById(R.id.bvSwSwitchONOFF);
                    bvSwSwitch.setBackgroundResource(R.drawable.switch_off_bar_transparent);
                    switchOFFMotor(new View(smartWateringMainActivity.this));
                } else {
                    bvSwSwitch = (Button) findViewById(R.id.bvSwSwitchONOFF);
                    bvSwSwitch.setBackgroundResource(R.drawable.switch_on_bar_transparent);
                    switchONMotor(new View(smartWateringMainActivity.this));
                }
            } else {
                Toast.makeText(smartWateringMainActivity.this, "Refresh the connection and try again", Toast.LENGTH_LONG).show();

            }
        }
    }


    /**
     * Clears the logged-in flag, starts the disconnect, opens the login screen and then closes
     * this one, in that order.
     */
    public void Logout(View view){

        //here, we are going to update(reset) the user log-in status
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        //updating the value of SharedPref_KEY_userLoggedIn userLoggedIn to No
        editor.putString("SharedPref_KEY_userLoggedIn", "No");
        // Commit the edits!
        editor.commit();

        //leaving the screen, so its broker connection is closed
        DisconnectsmartWatering(view);

        //redirecting to the login page
        Intent MainIntent= new Intent(smartWateringMainActivity.this,LoginActivity.class);
        smartWateringMainActivity.this.startActivity(MainIntent);
        // finish removes this screen from the back stack, so pressing back on the login screen
        // does not return here.
        finish();
    }
}
