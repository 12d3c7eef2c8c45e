#!/usr/bin/env bash
# Starts or stops the prosody stand-in for the SDK's chat server (XMPP on 127.0.0.1:5222,
# rooms on muc.<domain>), with its state under target/stubs/prosody (wiped at each start).
# The accounts are "<userId>-<appId>" with password "pass<userId>", for users 1 and 2.
# QB_CHAT_DOMAIN and QB_APP_ID must match the JVM's -Dqb.chat.domain and -Dqb.application.id
# (defaults localhost and 100 on both sides).
# Usage: stubs/prosody/run.sh start|stop   (or "run": in the foreground, until Ctrl-C)
set -e
cd "$(dirname "$0")/../.."
export QB_CHAT_DOMAIN="${QB_CHAT_DOMAIN:-localhost}"
export QB_APP_ID="${QB_APP_ID:-100}"
export QB_PROSODY_DIR="${QB_PROSODY_DIR:-$PWD/target/stubs/prosody}"
cfg="$PWD/stubs/prosody/prosody.cfg.lua"
pidfile="$QB_PROSODY_DIR/prosody.pid"

stop() {
  # the pid file, or (if target/ was cleaned meanwhile) the prosody started with this config
  pid=$(cat "$pidfile" 2>/dev/null || pgrep -f -- "prosody --config $cfg" || true)
  for p in $pid; do
    kill "$p" 2>/dev/null || true
    for _ in $(seq 50); do kill -0 "$p" 2>/dev/null || break; sleep 0.1; done
  done
  rm -f "$pidfile"
}

case "$1" in
  start|run)
    stop
    rm -rf "$QB_PROSODY_DIR"
    mkdir -p "$QB_PROSODY_DIR/data"
    for id in 1 2; do
      prosodyctl --config "$cfg" register "$id-$QB_APP_ID" "$QB_CHAT_DOMAIN" "pass$id"
    done
    [ "$1" = run ] && exec prosody --config "$cfg" -F
    prosody --config "$cfg" -D
    for _ in $(seq 100); do
      [ -s "$pidfile" ] && (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null &&
        { echo "prosody: listening on 127.0.0.1:5222"; exit 0; }
      sleep 0.1
    done
    echo "prosody did not start, see $QB_PROSODY_DIR/prosody.log" >&2
    cat "$QB_PROSODY_DIR/prosody.log" >&2 || true
    exit 1
    ;;
  stop)
    stop
    ;;
  *)
    echo "usage: $0 start|stop|run" >&2
    exit 2
    ;;
esac
