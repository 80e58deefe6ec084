#!/usr/bin/env bash
# Starts the program: builds the classes, starts the stand-ins on loopback (the app's server, BlueCove's
# emulated Bluetooth air and a Bluetooth GPS receiver on it), then opens MicroEmulator's window with the MIDlet.
set -e
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/cp.txt
CP=target/classes:$(cat target/cp.txt)
PORT=${PORT:-8080}
LAT=${LAT:-55.751849} LON=${LON:-37.606201}
BT="-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost -Djava.rmi.server.hostname=127.0.0.1"
trap 'kill $(jobs -p) 2>/dev/null' EXIT
java -cp "$CP" dtvserver.DtvServer "$PORT" stubs/dtvserver/content.txt &
java -cp "$CP" -Djava.rmi.server.hostname=127.0.0.1 com.intel.bluetooth.emu.EmuServer &
sleep 3
java -cp "$CP" $BT -Dstub.gps.latitude=$LAT -Dstub.gps.longitude=$LON gpsdevice.GpsReceiver &
java -cp "$CP" $BT -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" \
  -Dmicroedition.location.version=1.0 -Dstub.gps.latitude=$LAT -Dstub.gps.longitude=$LON \
  -Dstub.sms.outbox=target/sms-outbox.txt -Dsupports.video.capture=true \
  -Dvideo.snapshot.encodings="encoding=jpeg&width=320&height=240 encoding=png" \
  org.microemu.app.Main --appclassloader system --impl org.microemu.cldc.file.FileSystem \
  --propertiesjad dtv.jad tv.sylatro.DtvMIDlet
