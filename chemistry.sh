#!/bin/sh
# Starts the converter, e.g.: ./chemistry.sh -in doc.html -out doc.pdf (builds first when needed).
# The installation directory is the checkout, so its catalog and licence key are found from any folder.
D=$(dirname "$0")
[ -d "$D/target/classes" ] && [ -f "$D/target/classpath.txt" ] || (cd "$D" && mvn -q -B -DskipTests compile) || exit 1
exec java -cp "$D/target/classes:$(cat "$D/target/classpath.txt")" ro.dalvetec.csstopdf.OxygenPDFChemistry "$@" -install-dir "$D"
