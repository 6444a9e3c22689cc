#!/bin/bash
# Starts an installed workbench (install.sh): run.sh <home, e.g. host/target/run> <workspace folder> [more args]
# Under xvfb-run when there is no DISPLAY. The framework shuts down when the application ends.
set -euo pipefail
H=$(cd "$(dirname "$0")" && pwd); D=$(cd "$1" && pwd); WS=$2; shift 2; mkdir -p "$WS"; cd "$D"
export GTK2_RC_FILES=/etc/gtk-2.0/gtkrc:$HOME/.gtkrc-2.0:$H/gtkrc    # host/gtkrc: the print backend
CMD=(java -Dosgi.install.area="file:$D/" -Dosgi.noShutdown=false -jar "$(ls plugins/org.eclipse.osgi_*.jar)"
     -configuration "file:$D/configuration/" -data "$(cd "$WS" && pwd)" -consoleLog "$@")
if [ -z "${DISPLAY:-}" ]; then exec xvfb-run -a -s "-screen 0 1280x1024x24" "${CMD[@]}"; else exec "${CMD[@]}"; fi
