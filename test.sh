#!/usr/bin/env bash
# Builds RDT and runs its tests. Chromium refuses to run as root, so chromedriver runs as the
# user rdt on localhost:9515 (RDTConfig.dat's local hubUrl), on the Xvfb display :99 with the
# openbox window manager (chromedriver cannot maximize a window without one).
set -eu
cd "$(dirname "$0")"
export DISPLAY=:99
if ! curl -s localhost:9515/status >/dev/null; then
  id rdt >/dev/null 2>&1 || useradd -m rdt
  # a stopped machine can leave the display's lock and socket behind with no server on them
  pgrep -f "Xvfb :99" >/dev/null || { rm -f /tmp/.X99-lock /tmp/.X11-unix/X99; Xvfb :99 -screen 0 1280x1024x24 >/dev/null 2>&1 & }
  for _ in $(seq 20); do [ -S /tmp/.X11-unix/X99 ] && break; sleep 0.5; done
  pgrep -x openbox >/dev/null || { openbox >/dev/null 2>&1 & }
  runuser -u rdt -- chromedriver --port=9515 >/dev/null 2>&1 &
  for _ in $(seq 40); do curl -s localhost:9515/status >/dev/null && break; sleep 0.5; done
fi
mvn -B test
