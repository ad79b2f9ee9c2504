#!/usr/bin/env bash
# Makes, each only if missing, what the ARINC stand-in (ArincStub.java) and its clients need in
# OUTDIR: the stub's self-signed key store, a trust store holding its certificate, and a hosts
# file (for -Djdk.net.hosts.file) that points the ARINC host names at 127.0.0.1.
set -euo pipefail
out=${1:-target/arinc}
kt=${JAVA_HOME:+$JAVA_HOME/bin/}keytool
ks=$out/arinc-keystore.p12
ts=$out/arinc-truststore.p12
mkdir -p "$out"
if [ ! -f "$ks" ]; then
    rm -f "$ts"
    "$kt" -genkeypair -alias arinc -keyalg RSA -keysize 2048 -validity 3650 -dname CN=www.radio.arinc.net \
        -ext SAN=dns:www.radio.arinc.net,dns:radio.arinc.net -storetype PKCS12 -keystore "$ks" -storepass changeit
fi
[ -f "$ts" ] || "$kt" -exportcert -rfc -alias arinc -keystore "$ks" -storepass changeit \
    | "$kt" -importcert -noprompt -alias arinc -storetype PKCS12 -keystore "$ts" -storepass changeit
[ -f "$out/hosts" ] || printf '127.0.0.1 www.radio.arinc.net radio.arinc.net\n127.0.0.1 localhost\n' >"$out/hosts"
