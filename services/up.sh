#!/bin/bash
# Starts what the app talks to, all on 127.0.0.1: PostgreSQL (own cluster, port 5433), Parse
# Server (port 1337, /parse) and the stand-ins in stubs/services for the account service (port
# 1338), the YouTube Data API (port 1339) and the brew website's QR codes (port 1340). State and logs go to .run/ at the project root.
# Run as root.
set -euo pipefail
HERE="$(cd "$(dirname "$0")" && pwd)"
RUN="$HERE/../.run"
PGPORT=5433
PGBIN=/usr/lib/postgresql/15/bin
mkdir -p "$RUN"
RUN="$(cd "$RUN" && pwd)"
"$HERE/down.sh" >/dev/null 2>&1 || true

if [ ! -x $PGBIN/initdb ]; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
if [ ! -d "$RUN/pg/data" ]; then
  install -d -o postgres -g postgres -m 700 "$RUN/pg"
  su postgres -c "$PGBIN/initdb -D '$RUN/pg/data' -U postgres --auth=trust -E UTF8 --locale=C.UTF-8" >"$RUN/initdb.log"
fi
chmod o+x "$RUN"
su postgres -c "$PGBIN/pg_ctl -D '$RUN/pg/data' -l '$RUN/pg/pg.log' -w \
  -o '-p $PGPORT -k $RUN/pg -c listen_addresses=127.0.0.1' start" >/dev/null
psql -h 127.0.0.1 -p $PGPORT -U postgres -tAc "select 1 from pg_database where datname='parse'" | grep -q 1 \
  || psql -h 127.0.0.1 -p $PGPORT -U postgres -qc "create database parse"

cd "$HERE/parse-server"
[ -d node_modules/parse-server ] || npm ci --no-audit --no-fund
PARSE_DATABASE_URI="postgres://postgres@127.0.0.1:$PGPORT/parse" PARSE_MAIL_FILE="$RUN/mails.jsonl" \
  nohup node server.js >"$RUN/parse.log" 2>&1 &
echo $! > "$RUN/parse.pid"

cd "$HERE/.."
nohup java stubs/services/AccountService.java 1338 >"$RUN/account.log" 2>&1 &
echo $! > "$RUN/account.pid"
nohup java stubs/services/YouTubeDataApi.java 1339 >"$RUN/youtube.log" 2>&1 &
echo $! > "$RUN/youtube.pid"
ZXING="$HOME/.m2/repository/com/google/zxing/core/3.4.1/core-3.4.1.jar"
[ -f "$ZXING" ] || mvn -B -q dependency:get -Dartifact=com.google.zxing:core:3.4.1 >/dev/null
nohup java -cp "$ZXING" stubs/services/BrewWebsite.java 1340 >"$RUN/website.log" 2>&1 &
echo $! > "$RUN/website.pid"

for i in $(seq 1 150); do
  # the stand-ins answer any path (404 is an answer), so plain curl without -f
  if curl -sf http://127.0.0.1:1337/parse/health >/dev/null \
      && curl -s -o /dev/null http://127.0.0.1:1338/ && curl -s -o /dev/null http://127.0.0.1:1339/ \
      && curl -s -o /dev/null http://127.0.0.1:1340/; then
    echo "services up: parse-server on http://127.0.0.1:1337/parse, account service on :1338, YouTube Data API on :1339, brew website on :1340"
    exit 0
  fi
  for p in parse account youtube website; do
    kill -0 "$(cat "$RUN/$p.pid")" 2>/dev/null || { echo "$p died"; tail -20 "$RUN/$p.log"; exit 1; }
  done
  sleep 0.2
done
echo "services not ready after 30 s"; exit 1
