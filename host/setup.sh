#!/bin/bash
# Assembles the Eclipse 3.3 workbench (without the plug-in) into host/target/eclipse from the Maven
# Central jars of deps.txt (transitive dependencies off), plus the jars of libs.txt into host/target/lib.
# Needs the build outputs (mvn -B -q install -DskipTests). Re-runs the download only when the lists change.
set -euo pipefail
H=$(cd "$(dirname "$0")" && pwd); ROOT=$(dirname "$H"); T=$H/target; E=$T/eclipse
APP=$ROOT/stubs/ide-application/target/ide-application-stub-1.0.0.jar
[ -f "$APP" ] || { echo "setup.sh: build first: mvn -B -q install -DskipTests" >&2; exit 1; }
STAMP=$(cat "$H/deps.txt" "$H/libs.txt" | md5sum | cut -d' ' -f1)
if [ "$(cat "$E/.stamp" 2>/dev/null)" != "$STAMP" ]; then
  rm -rf "$T/resolve" "$T/jars" "$T/lib" "$E"; mkdir -p "$T/resolve" "$E/plugins" "$E/configuration"
  # 1. resolve both lists with a throw-away pom (each artifact alone: its poms carry version ranges)
  resolve() {  # list-file output-dir
    { echo '<project><modelVersion>4.0.0</modelVersion><groupId>h</groupId><artifactId>h</artifactId><version>1</version><dependencies>'
      while IFS=: read -r g a v; do echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"; done < "$1"
      echo '</dependencies></project>'; } > "$T/resolve/pom.xml"
    mvn -B -q -f "$T/resolve/pom.xml" dependency:copy-dependencies -DoutputDirectory="$2" -Dmdep.prependGroupId=true -Dmdep.stripVersion=true
  }
  resolve "$H/deps.txt" "$T/jars"; resolve "$H/libs.txt" "$T/lib"
  # 2. copy the bundles under their OSGi names (symbolic-name_version.jar)
  python3 - "$T/jars" "$E/plugins" <<'PY'
import zipfile, glob, shutil, sys
for p in glob.glob(sys.argv[1] + '/*.jar'):
    try: text = zipfile.ZipFile(p).read('META-INF/MANIFEST.MF').decode('latin1')
    except KeyError: continue
    head = dict(l.split(':', 1) for l in text.replace('\r\n', '\n').replace('\n ', '').split('\n\n')[0].split('\n') if ':' in l)
    bsn = head.get('Bundle-SymbolicName')
    if bsn: shutil.copy(p, '%s/%s_%s.jar' % (sys.argv[2], bsn.split(';')[0].strip(), head['Bundle-Version'].strip()))
PY
  # 3. ICU4J 3.6.1 has no OSGi manifest: wrap it as bundle com.ibm.icu exporting all its packages
  W=$(mktemp -d); (cd "$W" && unzip -q "$T/jars/com.ibm.icu.icu4j.jar" && rm -f META-INF/MANIFEST.MF META-INF/*.SF META-INF/*.RSA)
  PKGS=$(cd "$W" && find . -name '*.class' -printf '%h\n' | sort -u | sed 's#^\./##; s#/#.#g; s/$/;version="3.6.1"/' | paste -sd, -)
  python3 - "$PKGS" "$W/META-INF/MANIFEST.MF" <<'PY'
import sys, textwrap
head = ["Manifest-Version: 1.0", "Bundle-ManifestVersion: 2", "Bundle-SymbolicName: com.ibm.icu",
        "Bundle-Version: 3.6.1", "Bundle-Name: ICU4J 3.6.1 (OSGi-wrapped)", "Export-Package: " + sys.argv[1]]
out = [l[:72] + ''.join('\n ' + l[i:i + 71] for i in range(72, len(l), 71)) for l in head]  # 72-byte lines
open(sys.argv[2], 'w').write('\n'.join(out) + '\n')
PY
  (cd "$W" && zip -qr "$E/plugins/com.ibm.icu_3.6.1.jar" META-INF/MANIFEST.MF .); rm -rf "$W"
  # 4. Equinox 3.3 knows no Java 9+ profile: use its JavaSE-1.6 profile with the 1.7 and 1.8 EEs added
  unzip -p "$E"/plugins/org.eclipse.osgi_*.jar JavaSE-1.6.profile \
    | sed -e 's/^ JavaSE-1.6$/ JavaSE-1.6,\\\n JavaSE-1.7,\\\n JavaSE-1.8/' -e 's/^osgi.java.profile.name = .*/osgi.java.profile.name = JavaSE-17/' \
    > "$E/configuration/JavaSE-17.profile"
  echo "$STAMP" > "$E/.stamp"
fi
# 5. the IDE application stand-in (stubs/ide-application), fresh from each build
cp "$APP" "$E/plugins/valrilor.ide.application_1.0.0.jar"
