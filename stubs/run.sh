#!/bin/bash
# Runs a command with the stand-ins up, and stops them after it: the Mosquitto broker
# (stubs/broker.sh) and the server replacement with its device stand-ins (stubs/server), which
# knows the devices below. Log: target/server.log.
set -e
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
bash stubs/broker.sh
java -cp "target/test-classes:$(cat target/classpath.txt)" -Djdk.net.hosts.file=stubs/hosts \
    -Djavax.net.ssl.trustStore=target/broker/ca.p12 -Djavax.net.ssl.trustStorePassword=changeit \
    -Djavax.net.ssl.keyStore=target/broker/server.p12 -Djavax.net.ssl.keyStorePassword=changeit \
    stubs.IotServer 443 smartHome:SH1001 smartHome:SH1002 smartHome:SH1003 smartHome:SH1004 \
    smartWatering:SW2001 smartWatering:SW2002 smartWatering:SW2003 \
    smartHome:SH1009:off smartWatering:SW2009:off > target/server.log 2>&1 &
server=$!
trap 'status=$?; kill $server "$(cat target/broker/mosquitto.pid)"; wait $server || true; exit $status' EXIT
until grep -q "server up" target/server.log; do
    kill -0 $server 2>/dev/null || { cat target/server.log; exit 1; }
    sleep 0.2
done
"$@"
