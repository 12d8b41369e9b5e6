#!/usr/bin/env bash
# Starts the app in Robolectric, its host here, with the stand-in NVR on 127.0.0.1 (see README).
# Commands for the app are read from standard input.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test.classpath -Dmdep.includeScope=test
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
    -cp "target/test-classes:target/classes:$(cat target/test.classpath)" \
    org.junit.runner.JUnitCore com.ZENDAVEL.NVR.VMobile.RunApp
