#!/usr/bin/env bash
# Stops what server/start.sh started: WildFly (gracefully, killed after 60 s), GreenMail and the stand-in.
cd "$(dirname "$0")/.."
for name in wildfly greenmail stubs; do
    pid=$(cat "target/$name.pid" 2>/dev/null) || continue
    kill "$pid" 2>/dev/null
    for _ in $(seq 120); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
    kill -9 "$pid" 2>/dev/null
    rm -f "target/$name.pid"
done
exit 0
