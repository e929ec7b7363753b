#!/usr/bin/env bash
# The start command: runs the app in Robolectric (host/com/bravirio/host/AppHost.java), with the
# stand-ins under stubs/ on loopback, taps the launcher icon and plays the optional steps file.
# Each step's screen is printed from target/screens/transcript.txt and saved as a PNG beside it.
# Usage: bash run.sh [steps-file]
set -euo pipefail
cd "$(dirname "$0")"
steps=""
if [ $# -gt 0 ]; then steps=$(realpath "$1"); fi
export MAVEN_OPTS=${MAVEN_OPTS:--Xmx2500m}
status=0
# Names are looked up in host/hosts alone: loopback for the hosts the app's settings can choose.
mvn -B -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false -Dhost.steps="$steps" \
    -Djdk.net.hosts.file="$PWD/host/hosts" || status=$?
cat target/screens/transcript.txt 2>/dev/null || true
exit $status
