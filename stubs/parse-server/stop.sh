#!/usr/bin/env bash
# Stops the parse-server that start.sh started (PostgreSQL keeps running).
cd "$(dirname "$0")"
pid=$(cat data/server.pid 2>/dev/null || true)
if [ -n "$pid" ] && grep -qs index.js "/proc/$pid/cmdline"; then
  kill "$pid"
  while kill -0 "$pid" 2>/dev/null; do sleep 0.2; done
  echo "parse-server stopped"
fi
rm -f data/server.pid
