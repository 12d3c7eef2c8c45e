#!/usr/bin/env bash
# Makes, when missing, what lets the JVM reach the booking server replacement under the app's own
# host names (not committed, all under target/stubs/ of the checkout):
#   server.crt, server.key  self-signed certificate (SAN booking.example, pay.example,
#                           booking.hotel.example) and its key, used by stubs/booking-server/server.py
#   truststore.jks          Java truststore (password changeit) holding it: -Djavax.net.ssl.trustStore=...
#   hosts                   those names on 127.0.0.1, for -Djdk.net.hosts.file=... (with localhost and
#                           this machine's own name, which the JVM then also looks up only there)
set -euo pipefail
cd "$(dirname "$0")/.."
d=target/stubs
names=(booking.example pay.example booking.hotel.example)
mkdir -p "$d"
if [ ! -s "$d/server.crt" ] || [ ! -s "$d/server.key" ]; then
  san=$(printf 'DNS:%s,' "${names[@]}")
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=${names[0]}" \
    -addext "subjectAltName=${san%,}" -keyout "$d/server.key" -out "$d/server.crt" 2>/dev/null
  rm -f "$d/truststore.jks"
fi
[ -s "$d/truststore.jks" ] || keytool -importcert -noprompt -alias booking-server -file "$d/server.crt" \
  -keystore "$d/truststore.jks" -storetype JKS -storepass changeit >/dev/null
[ -s "$d/hosts" ] || printf '127.0.0.1 %s\n' "${names[@]}" localhost "$(uname -n)" > "$d/hosts"
