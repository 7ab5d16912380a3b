#!/bin/bash
# The start: starts the servers the app talks to, builds the app and runs it in Robolectric
# from App and the launcher activity, printing what the screen shows.
set -euo pipefail
cd "$(dirname "$0")"
# stop afterwards only the servers this run started
started=; stubs/servers.sh status | grep -q stopped && started=1
stubs/servers.sh start
[ -n "$started" ] && trap 'stubs/servers.sh stop' EXIT
mvn -q -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
