#!/bin/bash
# Stand-in broker setup: Debian's Mosquitto with a TLS listener on 8883 for mqtt.broker.example,
# a CA and server certificate made here with openssl, and the credentials the app sends.
# Writes target/broker (ca.p12 is the app's trust store, server.p12 the server replacement's
# key store for iot.example) and starts mosquitto in the background.
set -e
cd "$(dirname "$0")/.."
dir=$PWD/target/broker
rm -rf "$dir" && mkdir -p "$dir" && cd "$dir"
openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj /CN=stub-ca -keyout ca.key -out ca.crt 2>/dev/null
openssl req -newkey rsa:2048 -nodes -subj /CN=mqtt.broker.example -keyout server.key -out server.csr 2>/dev/null
printf 'subjectAltName=DNS:mqtt.broker.example,DNS:iot.example,DNS:www.iot.example\n' > san.ext
openssl x509 -req -in server.csr -CA ca.crt -CAkey ca.key -CAcreateserial -days 365 -extfile san.ext -out server.crt 2>/dev/null
rm -f ca.p12
openssl pkcs12 -export -in server.crt -inkey server.key -passout pass:changeit -out server.p12
keytool -importcert -noprompt -alias stub-ca -file ca.crt -keystore ca.p12 -storetype PKCS12 -storepass changeit >/dev/null 2>&1
# the users of MainActivity and smartWateringMainActivity
touch passwd
mosquitto_passwd -b passwd YOUR_MQTT_USERNAME YOUR_MQTT_PASSWORD
mosquitto_passwd -b passwd MQTT_USERNAME MQTT_PASSWORD
cat > mosquitto.conf <<CONF
user root
pid_file $dir/mosquitto.pid
listener 8883 127.0.0.1
cafile $dir/ca.crt
certfile $dir/server.crt
keyfile $dir/server.key
password_file $dir/passwd
allow_anonymous false
log_dest file $dir/mosquitto.log
log_type all
CONF
mosquitto -c mosquitto.conf -d
for i in $(seq 50); do [ -s mosquitto.pid ] && break; sleep 0.1; done
