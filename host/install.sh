#!/bin/bash
# Makes a runnable workbench from host/target/eclipse (setup.sh) and the build outputs:
#   install.sh           -> host/target/run:  the workbench + the ValriLor plug-in folder
#   install.sh --tests   -> host/target/test: the same + the in-host test bundles of host/target/hosttest (test.sh)
set -euo pipefail
H=$(cd "$(dirname "$0")" && pwd); ROOT=$(dirname "$H"); T=$H/target; E=$T/eclipse
MODE=run; APPID=valrilor.ide.application.workbench
[ "${1:-}" = --tests ] && { MODE=test; APPID=ValriLor.hosttest.runner.application; }
D=$T/$MODE; rm -rf "$D"; mkdir -p "$D/configuration"
cp -al "$E/plugins" "$D/plugins"                      # hard links: instant, no extra space
# The plug-in as a folder (2.x style, see ValriLor/plugin/plugin.xml): plugin.xml, schema/,
# ValriLor.jar, lib/ (peltaZa, lombok, the forms stand-in), icons/, families/ (AS_GLOBAL_PATH)
P=$D/plugins/ValriLor_1.0.0; M=$ROOT/ValriLor
mkdir -p "$P/lib" "$P/icons" "$P/families"
cp -r "$M/plugin/." "$P/"
cp "$M/target/ValriLor-1.0.0.jar" "$P/ValriLor.jar"
cp "$ROOT/peltaZa/target/peltaZa-1.0.0.jar" "$P/lib/peltaZa.jar"
cp "$T/lib/org.projectlombok.lombok.jar" "$P/lib/lombok.jar"
cp "$ROOT/stubs/forms/target/forms-stub-1.0.0.jar" "$P/lib/forms.jar"
cp -r "$M/src/main/resources/ValriLor/icons/." "$P/icons/"
[ $MODE = test ] && cp -r "$T/hosttest/." "$D/plugins/"
# config.ini: every bundle of plugins/ by symbolic name (the framework itself excepted)
B=$(cd "$D/plugins" && ls | grep -v '^org\.eclipse\.osgi_' | sed -E 's/\.jar$//; s/_[0-9]+\.[0-9]+\.[0-9]+[^_]*$//' \
    | grep -vxE 'org\.eclipse\.(equinox\.common|core\.runtime)' | sort -u | paste -sd, - | sed 's/,/, /g')
cat > "$D/configuration/config.ini" <<INI
osgi.bundles=org.eclipse.equinox.common@2:start, org.eclipse.core.runtime@start, $B
osgi.bundles.defaultStartLevel=4
eclipse.application=$APPID
osgi.java.profile=file:$E/configuration/JavaSE-17.profile
osgi.ws=gtk
osgi.os=linux
osgi.arch=x86_64
INI
echo "installed $(ls "$D/plugins" | wc -l) bundles into $D"
