#!/usr/bin/env bash
# Starts or stops the coturn stand-in for the SDK's STUN/TURN server (127.0.0.1:3478, UDP and
# TCP, no authentication, TCP relay), with its log, pid and database under target/stubs/coturn
# (wiped at each start).
# Usage: stubs/coturn/run.sh start|stop
set -e
cd "$(dirname "$0")/../.."
dir="${QB_COTURN_DIR:-$PWD/target/stubs/coturn}"
cfg="$PWD/stubs/coturn/turnserver.conf"
pidfile="$dir/turnserver.pid"

stop() {
  pid=$(cat "$pidfile" 2>/dev/null || true)
  for p in $pid; do
    kill "$p" 2>/dev/null || true
    for _ in $(seq 50); do kill -0 "$p" 2>/dev/null || break; sleep 0.1; done
  done
  rm -f "$pidfile"
}

case "$1" in
  start)
    stop
    rm -rf "$dir"
    mkdir -p "$dir"
    turnserver -c "$cfg" --daemon --pidfile "$pidfile" --log-file "$dir/turnserver.log" \
      --no-stdout-log --userdb "$dir/turndb"
    for _ in $(seq 100); do
      (exec 3<>/dev/tcp/127.0.0.1/3478) 2>/dev/null && { echo "coturn: listening on 127.0.0.1:3478"; exit 0; }
      sleep 0.1
    done
    echo "coturn did not start, see $dir/turnserver.log" >&2
    cat "$dir/turnserver.log" >&2 || true
    exit 1
    ;;
  stop)
    stop
    ;;
  *)
    echo "usage: $0 start|stop" >&2
    exit 2
    ;;
esac
