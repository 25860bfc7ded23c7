#!/usr/bin/env bash
# Starts the Parse stand-in (PostgreSQL 15 and parse-server on 127.0.0.1:1337), installing what is missing; safe to run twice.
set -eu
cd "$(dirname "$0")"
health=http://127.0.0.1:1337/parse/health
if curl -sf "$health" >/dev/null; then echo "parse-server already running"; exit 0; fi

if ! command -v pg_ctlcluster >/dev/null; then
  apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
[ -d node_modules ] || npm ci --no-audit --no-fund

pg_ctlcluster 15 main start >/dev/null 2>&1 || true
for i in $(seq 30); do pg_isready -q -h 127.0.0.1 && break; sleep 1; done
psql_q() { runuser -u postgres -- psql -qtAc "$1"; }
[ "$(psql_q "SELECT 1 FROM pg_roles WHERE rolname = 'parse'")" = 1 ] || psql_q "CREATE ROLE parse LOGIN PASSWORD 'parse'"
[ "$(psql_q "SELECT 1 FROM pg_database WHERE datname = 'parse'")" = 1 ] || psql_q "CREATE DATABASE parse OWNER parse"

mkdir -p data
pid=$(cat data/server.pid 2>/dev/null || true)
if [ -z "$pid" ] || ! grep -qs index.js "/proc/$pid/cmdline"; then
  nohup node index.js >> data/server.log 2>&1 &
  pid=$!
  echo "$pid" > data/server.pid
fi
for i in $(seq 60); do
  if curl -sf "$health" >/dev/null; then echo "parse-server running (pid $pid)"; exit 0; fi
  kill -0 "$pid" 2>/dev/null || break
  sleep 1
done
echo "parse-server did not answer at $health; see $(pwd)/data/server.log" >&2
tail -n 20 data/server.log >&2
exit 1
