#!/bin/bash
# The start: starts the servers the app talks to, builds the app and runs it in Robolectric
# from App and the launcher activity, printing what the screen shows.
set -euo pipefail
cd "$(dirname "$0")"
stubs/servers.sh start
trap 'stubs/servers.sh stop' EXIT
mvn -q -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
