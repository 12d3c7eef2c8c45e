#!/usr/bin/env bash
# Starts the servers the app and the SDK talk to (the booking server replacement, prosody,
# coturn), runs the command given, stops them and exits with the command's status.
cd "$(dirname "$0")/.."
servers=(stubs/booking-server stubs/prosody stubs/coturn)
for s in "${servers[@]}"; do [ -f "$s/run.sh" ] && bash "$s/run.sh" start; done
"$@"
status=$?
for s in "${servers[@]}"; do [ -f "$s/run.sh" ] && bash "$s/run.sh" stop; done
exit $status
