#!/bin/bash
# Stops the services that up.sh started.
RUN="$(cd "$(dirname "$0")" && pwd)/../.run"
for pid in "$RUN"/*.pid; do
  [ -f "$pid" ] && kill "$(cat "$pid")" 2>/dev/null; rm -f "$pid"
done
[ -d "$RUN/pg/data" ] && su postgres -c "/usr/lib/postgresql/15/bin/pg_ctl -D '$RUN/pg/data' -m fast -w stop" >/dev/null 2>&1
exit 0
