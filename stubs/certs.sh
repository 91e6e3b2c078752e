#!/bin/bash
# Stand-in certificates (run by the build, idempotent): the TLS key of the server stand-in for the
# .example names and a trust store holding its certificate, both under target/stubs/.
set -e
out="${1:-target/stubs}"
mkdir -p "$out"
[ -f "$out/truststore.p12" ] && exit 0
rm -f "$out/server.p12" "$out/server.pem"
keytool -genkeypair -noprompt -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=streams.example" -ext "SAN=dns:streams.example,dns:epg.example,dns:cdn.example,dns:iptv.example,dns:localhost,ip:127.0.0.1" \
  -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -rfc -alias stub -keystore "$out/server.p12" -storepass changeit -file "$out/server.pem"
keytool -importcert -noprompt -alias stub -file "$out/server.pem" -keystore "$out/truststore.p12" -storetype PKCS12 -storepass changeit
