#!/usr/bin/env bash
# Stand-in for the app's outside servers (the podcast feed, its episode files and the web pages):
# serves stubs/www on 127.0.0.1:8765. With a command, runs it while serving and returns its exit code.
set -u
here=$(cd "$(dirname "$0")" && pwd)
# The feed's episode files: about 2 s of silent MPEG-1 Layer III frames (32 kbit/s, 44.1 kHz, mono), made here.
mkdir -p "$here/www/episodes"
python3 -c 'import sys
for f in sys.argv[1:]: open(f, "wb").write((b"\xff\xfb\x10\xc0" + bytes(100)) * 77)' "$here"/www/episodes/episode{1,2,3}.mp3
python3 -m http.server 8765 --bind 127.0.0.1 --directory "$here/www" >/dev/null 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/8765) 2>/dev/null && break; sleep 0.1; done
if [ $# -gt 0 ]; then "$@"; else wait $server; fi
