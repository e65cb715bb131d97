#!/bin/bash
# Starts the app (README: "Start"): the services, then the manifest's launcher activity under
# Robolectric, the app's host here. Leaves target/screenshots/launch.png and prints its texts.
set -uo pipefail
cd "$(dirname "$0")"
services/up.sh || exit 1
mvn -B -q test -Dtest=AppStartTest#launcherShowsLaunchScreen -Dsurefire.failIfNoSpecifiedTests=false
status=$?
services/down.sh
exit $status
