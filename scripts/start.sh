#!/usr/bin/env bash
# Starts DawnVPN the way a user does, with Robolectric as the Android host: the stand-in servers of
# stubs/ start first, then App is created from the manifest, the launcher activity NetDirect opens
# MainActivity with its DesktopFragment; the texts on screen are printed and a screenshot is saved
# as target/screenshot.png.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
