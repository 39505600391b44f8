#!/usr/bin/env bash
# Starts or stops the XMPP server (Debian's prosody, as the prosody user, on 127.0.0.1:5222) and
# the lobby bot stand-in, for the start and the tests. Needs the compiled classes (mvn compile).
# Accounts: alice@localhost / alicepw, bob@localhost / bobpw, lobby.bot@mail.example / lobbypw.
set -u
here=$(cd "$(dirname "$0")" && pwd)
root=$(cd "$here/../.." && pwd)
run=/tmp/proximity-xmpp
cfg="$run/prosody.cfg.lua"

stop() {
    [ -f "$run/bot.pid" ] && kill "$(cat "$run/bot.pid")" 2>/dev/null
    [ -f "$run/prosody.pid" ] && kill "$(cat "$run/prosody.pid")" 2>/dev/null
    rm -f "$run/bot.pid"
    sleep 1
}

wait_for() { # wait_for SECONDS COMMAND...
    local n=$(( $1 * 10 )); shift
    until "$@" >/dev/null 2>&1; do
        n=$((n - 1)); [ "$n" -gt 0 ] || return 1; sleep 0.1
    done
}

start() {
    service prosody stop >/dev/null 2>&1 # a system prosody installed by apt would hold port 5222
    stop
    rm -rf "$run"; mkdir -p "$run/data"
    cp "$here/prosody.cfg.lua" "$cfg"
    openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=localhost \
        -keyout "$run/localhost.key" -out "$run/localhost.crt" 2>/dev/null
    chown -R prosody:prosody "$run"
    runuser -u prosody -- prosody -F --config "$cfg" > "$run/prosody.out" 2>&1 &
    wait_for 20 bash -c 'exec 3<>/dev/tcp/127.0.0.1/5222' || { cat "$run/prosody.out" "$run/prosody.log"; exit 1; }
    for account in alice@localhost:alicepw bob@localhost:bobpw lobby.bot@mail.example:lobbypw; do
        jid=${account%%:*}
        runuser -u prosody -- prosodyctl --config "$cfg" register "${jid%@*}" "${jid#*@}" "${account#*:}" \
            || exit 1
    done
    smack=$(find ~/.m2/repository/jivesoftware/smack/3.1.0 -name 'smack-3.1.0.jar' | head -1)
    java -cp "$root/target/classes:$smack" server.LobbyBot lobby.bot@mail.example lobbypw > "$run/bot.log" 2>&1 &
    echo $! > "$run/bot.pid"
    wait_for 30 grep -q "lobby bot signed in" "$run/bot.log" || { cat "$run/bot.log"; exit 1; }
    echo "prosody and the lobby bot are running"
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
