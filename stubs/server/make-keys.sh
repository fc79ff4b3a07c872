#!/bin/sh
# Stand-in for the vendor's backend: how its committed key material was made (run from stubs/server).
#  - src/main/resources/backend-private.pem / backend-public.pem: the stand-in's own RSA pair; it signs
#    the config documents (SHA1withRSA) and decrypts the login DesKey (RSA/ECB/PKCS1). The app is given
#    backend-public.pem in place of its bundled key by a run setting.
#  - src/main/resources/backend.p12: TLS key + certificate for 127.0.0.1:443, SAN = every name in ./hosts
#    (names with "_" can't be DNS SANs; those hosts are reached over http only).
#  - truststore.p12: that certificate alone, for -Djavax.net.ssl.trustStore (password below).
set -e
PW=dawnvpn
R=src/main/resources
openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out $R/backend-private.pem
openssl pkey -in $R/backend-private.pem -pubout -out $R/backend-public.pem
SAN=$(awk '!/^#/ && NF>1 && $2 !~ /_/ {printf "%sdns:%s", (n++ ? "," : ""), $2}' hosts),ip:127.0.0.1
rm -f $R/backend.p12 truststore.p12 backend.crt
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 36500 \
  -dname "CN=DawnVPN backend stand-in" -ext "SAN=$SAN" \
  -storetype PKCS12 -keystore $R/backend.p12 -storepass $PW -keypass $PW
keytool -exportcert -alias backend -keystore $R/backend.p12 -storepass $PW -rfc -file backend.crt
keytool -importcert -noprompt -alias backend -file backend.crt -storetype PKCS12 -keystore truststore.p12 -storepass $PW
rm -f backend.crt
