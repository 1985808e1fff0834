#!/bin/bash
# Starts Debian's prosody in the background with stubs/prosody/prosody.cfg.lua (c2s on
# 127.0.0.1:5222, VirtualHost "localhost") and waits until port 5222 answers.
# Accounts and log live in /tmp/taxi-prosody; a fresh start begins with no accounts.
# Does nothing when that prosody is already running. Installs the package if it is missing.
set -e
dir=$(cd "$(dirname "$0")" && pwd)
run=/tmp/taxi-prosody

port_open() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }
if [ -f "$run/prosody.pid" ] && kill -0 "$(cat "$run/prosody.pid")" 2>/dev/null && port_open; then
	echo "prosody already running (pid $(cat "$run/prosody.pid"))"
	exit 0
fi
if ! command -v prosody >/dev/null 2>&1; then
	apt-get update -q >/dev/null && DEBIAN_FRONTEND=noninteractive apt-get install -y -q prosody >/dev/null
fi
rm -rf "$run"
mkdir -p "$run/data"
nohup prosody --config "$dir/prosody.cfg.lua" >"$run/console.log" 2>&1 &
pid=$!
i=0
until port_open && kill -0 $pid 2>/dev/null; do
	i=$((i + 1))
	if [ $i -gt 100 ] || ! kill -0 $pid 2>/dev/null; then
		echo "prosody did not open port 5222; see $run/prosody.log and $run/console.log" >&2
		exit 1
	fi
	sleep 0.1
done
echo "prosody running (pid $(cat "$run/prosody.pid" 2>/dev/null)), c2s on 127.0.0.1:5222"
