#!/bin/bash
# Builds the app and runs every test, with the services up (README: "Test").
set -uo pipefail
cd "$(dirname "$0")"
services/up.sh || exit 1
mvn -B test
status=$?
services/down.sh
exit $status
