#!/usr/bin/env bash
# The app's start under its host here: the web-service stand-in on 127.0.0.1, then SplashActivity
# launched under Robolectric with the app's sysWSURL setting pointing at the stand-in.
set -euo pipefail
cd "$(dirname "$0")"
PORT=${PORT:-8765}
java stubs/WebServiceStub.java "$PORT" &
STUB=$!
trap 'kill $STUB' EXIT
mvn -B -q test -Dtest=StartTest -DsysWSURL="http://127.0.0.1:$PORT/" -Dsurefire.failIfNoSpecifiedTests=false
