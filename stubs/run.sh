#!/usr/bin/env bash
# Runs the app under Robolectric against the camera stand-in on loopback for SECONDS (default
# 20) and writes a screenshot to target/launch.png: bash stubs/run.sh [SECONDS]
set -eu
cd "$(dirname "$0")/.."
mvn -q -B test-compile
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test

dir=$(mktemp -d)
cp -r stubs/sample/. "$dir"
camera=""
trap '[ -n "$camera" ] && kill "$camera" 2>/dev/null; wait; rm -rf "$dir"' EXIT
java -cp target/classes camera.Camera --dir "$dir" --port 2015 < /dev/null &
camera=$!

java --add-opens=java.base/java.io=ALL-UNNAMED -Ddevice.host=127.0.0.1 -Djava.library.path=target/native -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:$(cat target/cp.txt)" cc.mirovia.lexus.Launch "${1:-20}"
