#!/bin/bash
# Builds the app and starts it in MicroEmulator's window, with the stand-ins from stubs/:
# the camera shows the picture given (default stubs/sample.jpg), the content host runs on
# 127.0.0.1:$PORT and stores uploads in target/uploads, JSR-75 files are on.
# Usage: ./run.sh [picture]
set -e
cd "$(dirname "$0")"
PORT=${PORT:-8642}
PICTURE=$(realpath "${1:-stubs/sample.jpg}")
mvn -q -B package -DskipTests
CP="target/colour-splash-stubs.jar:target/lib/*"
java -cp "$CP" ContentHost "$PORT" target/uploads &
HOST=$!
trap 'kill $HOST' EXIT
java -cp "$CP" -Dcamera.picture="$PICTURE" -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" \
    org.microemu.app.Main --impl org.microemu.cldc.file.FileSystem target/colour-splash.jar
