#!/bin/bash
# The in-host tests (after a build; `mvn -B install` runs this in ValriLor's integration-test phase):
# compiles the test fragment ValriLor.hosttest and the test application bundle ValriLor.hosttest.runner
# (ValriLor/src/test/host), assembles the workbench with them (install.sh --tests), runs the suite on
# a fresh workspace under Xvfb and exits non-zero unless the runner printed "N passed, 0 failed".
# HOSTTEST="ClassA ClassB" runs only those test classes.
set -euo pipefail
H=$(cd "$(dirname "$0")" && pwd); ROOT=$(dirname "$H"); T=$H/target; S=$ROOT/ValriLor/src/test/host
"$H/setup.sh"
rm -rf "$T/hosttest"; F=$T/hosttest/ValriLor.hosttest_1.0.0; R=$T/hosttest/ValriLor.hosttest.runner_1.0.0
mkdir -p "$F/lib" "$R"
CP=$(ls "$T"/eclipse/plugins/*.jar | tr '\n' :)$ROOT/ValriLor/target/ValriLor-1.0.0.jar:$ROOT/peltaZa/target/peltaZa-1.0.0.jar
JAVAC="javac --release 8 -nowarn -encoding UTF-8 -Xlint:-options"
# 1. the fragment: test classes + JUnit 4.13.2 and hamcrest on its Bundle-ClassPath
$JAVAC -cp "$CP:$T/lib/junit.junit.jar" -d "$F" $(find "$S/java" -name '*.java')
cp -r "$S/META-INF" "$F/"; cp "$T/lib/junit.junit.jar" "$F/lib/junit.jar"; cp "$T/lib/org.hamcrest.hamcrest-core.jar" "$F/lib/hamcrest-core.jar"
# 2. the test application bundle
$JAVAC -cp "$CP" -d "$R" $(find "$S/runner/java" -name '*.java')
cp -r "$S/runner/META-INF" "$S/runner/plugin.xml" "$R/"
# 3. assemble and run on a fresh workspace
"$H/install.sh" --tests
rm -rf "$T/test-workspace"; RESULT='^[0-9]+ passed, [0-9]+ failed$'
env -u DISPLAY setsid "$H/run.sh" "$T/test" "$T/test-workspace" > "$T/test.log" 2>&1 & PID=$!   # always Xvfb
tail -n +1 -f --pid=$PID "$T/test.log" &
# wait at most 15 minutes; once the result is printed, 30 s for the workbench to exit
for i in $(seq 900); do
  kill -0 $PID 2>/dev/null || break
  grep -qE "$RESULT" "$T/test.log" && { END=${END:-$i}; [ $((i - END)) -lt 30 ] || break; }
  sleep 1
done
kill -0 $PID 2>/dev/null && { echo "host tests: the workbench did not exit; stopping it"; kill -- -$PID; }
wait 2>/dev/null || true
LINE=$(grep -E "$RESULT" "$T/test.log" | tail -1 || true)
[ -n "$LINE" ] || { echo "host tests: the suite printed no result (log: $T/test.log)"; exit 1; }
echo "host tests: $LINE"
[[ "$LINE" == *" 0 failed" ]]
