#!/bin/bash
# The start: builds everything, assembles the Eclipse 3.3 workbench, installs the ValriLor plug-in as a
# folder and starts it on a workspace folder (default host/workspace):  host/start.sh [workspace]
set -euo pipefail
H=$(cd "$(dirname "$0")" && pwd); WS=${1:-$H/workspace}
(cd "$H/.." && mvn -B -q install -DskipTests)
"$H/setup.sh"
"$H/install.sh"
exec "$H/run.sh" "$H/target/run" "$WS"
