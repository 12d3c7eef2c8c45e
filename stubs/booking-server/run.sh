#!/usr/bin/env bash
# Starts or stops the booking server replacement (server.py) in the background: run.sh start|stop.
# start makes the certificate, truststore and hosts file when missing (stubs/make-certs.sh), then
# waits until the server answers; the pid file and the log are under target/stubs/.
# Port: env BOOKING_PORT (default 443).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
d=$(cd "$here/../.." && pwd)/target/stubs
pidfile=$d/booking-server.pid port=${BOOKING_PORT:-443}
probe='import http.client as h, ssl, sys
c = h.HTTPSConnection("127.0.0.1", int(sys.argv[1]), timeout=2, context=ssl._create_unverified_context())
c.request("GET", "/lib/probe.png"); sys.exit(c.getresponse().status != 200)'
running() { [ -s "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null; }
case "${1:-}" in
  start)
    bash "$here/../make-certs.sh"
    if running; then echo "booking server already running (pid $(cat "$pidfile"))"; exit 0; fi
    python3 "$here/server.py" "$port" >"$d/booking-server.log" 2>&1 &
    echo $! >"$pidfile"
    for _ in $(seq 50); do
      running || break
      if python3 -c "$probe" "$port" 2>/dev/null; then echo "booking server on port $port (pid $(cat "$pidfile"))"; exit 0; fi
      sleep 0.2
    done
    echo "booking server did not start, see $d/booking-server.log" >&2
    cat "$d/booking-server.log" >&2
    exit 1 ;;
  stop)
    if running; then kill "$(cat "$pidfile")"; fi
    rm -f "$pidfile" ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
