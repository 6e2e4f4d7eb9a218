#!/usr/bin/env bash
# Stand-in for the app's outside servers (the podcast feed, its episode files and the web pages):
# serves stubs/www on 127.0.0.1:8765. With a command, runs it while serving and returns its exit code.
set -u
here=$(cd "$(dirname "$0")" && pwd)
python3 -m http.server 8765 --bind 127.0.0.1 --directory "$here/www" >/dev/null 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/8765) 2>/dev/null && break; sleep 0.1; done
if [ $# -gt 0 ]; then "$@"; else wait $server; fi
