#!/bin/bash
# The start: builds the app and runs it in Robolectric from App and the launcher activity,
# printing what the screen shows.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
