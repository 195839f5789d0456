#!/bin/bash
# Starts the chat server (Debian's prosody, config beside this script) in the background unless
# it already runs, then waits until 127.0.0.1:5222 accepts connections. Safe to call again.
# Stop it with: kill $(cat /tmp/bars-prosody/prosody.pid)
dir=$(cd "$(dirname "$0")" && pwd)
run=/tmp/bars-prosody

up() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }

if up; then exit 0; fi
command -v prosody >/dev/null 2>&1 || { echo "prosody is not installed (apt-get install -y prosody)" >&2; exit 1; }
mkdir -p "$run"
if [ -f "$run/prosody.pid" ] && kill -0 "$(cat "$run/prosody.pid")" 2>/dev/null; then
	: # starting up already
else
	rm -f "$run/prosody.pid"
	prosody --config "$dir/prosody.cfg.lua" -D || exit 1
fi
i=0
until up; do
	i=$((i + 1))
	if [ $i -gt 200 ]; then echo "prosody did not open 127.0.0.1:5222; see $run/prosody.err" >&2; exit 1; fi
	sleep 0.05
done
exit 0
