#!/usr/bin/env bash
# The README's test command: builds, starts prosody and the lobby bot stand-in that the network
# tests need, runs every test, then stops them.
set -u
cd "$(dirname "$0")/../.."
mvn -B -q compile || exit 1
bash stubs/xmpp/xmpp.sh start || exit 1
mvn -B test
rc=$?
bash stubs/xmpp/xmpp.sh stop
exit $rc
