#!/usr/bin/env bash
# Starts RDT the way its developers debug it: RDTMain.main, a BrowserStack native Android session
# (launch, two clicks, exit), against the stand-in vendor cloud and device of stubs/ on port 4444,
# as the shipped RDTConfig.dat names them. NS_WDIR defaults to target/main-nswdir.
set -eu
cd "$(dirname "$0")"
export NS_WDIR="${NS_WDIR:-$PWD/target/main-nswdir}"
export PATH="$PWD/stubs/bin:$PATH"
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
CP="target/classes:$(cat target/cp.txt)"
mkdir -p "$NS_WDIR/RDT/config" "$NS_WDIR/thirdparty/lib"
cp src/main/resources/RDT/config/RDTConfig.dat "$NS_WDIR/RDT/config/"
ln -sf "$(ls /usr/lib/jni/libopencv_java*.so | head -1)" "$NS_WDIR/thirdparty/lib/libopencv_java.so"
java -cp "$CP" standin.VendorCloud 4444 stubs/device/demoapp.xml http://localhost:9515 &
vendor=$!
trap 'kill $vendor' EXIT
for _ in $(seq 40); do curl -s localhost:4444/ >/dev/null && break; sleep 0.5; done
# the session's BrowserMob proxy keeps the JVM up after main returns: stop it once main has ended
java -cp "$CP" com.dorrerio.rdt.RDTMain > target/rdt-main.out 2>&1 &
main=$!
tail -f target/rdt-main.out &
trap 'kill $vendor $main $! 2>/dev/null' EXIT
until grep -q "^Test Ended" target/rdt-main.out; do kill -0 $main 2>/dev/null || exit 1; sleep 1; done
