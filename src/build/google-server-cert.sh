#!/usr/bin/env bash
# Build step run by Maven in generate-resources (pom.xml): makes the key and self-signed
# certificate of the local Google stand-in server (stubs/google/server) for every host name in
# src/build/hosts. The one PKCS12 file is the server's key store and the JVM's trust store.
#   $1 = project base directory
set -euo pipefail
store=$1/target/google-server.p12
mkdir -p "$1/target"
rm -f "$store"
# A key for this machine only: light key-store encryption keeps each JVM's TLS start-up short.
keytool -J-Dkeystore.pkcs12.macIterationCount=1 -J-Dkeystore.pkcs12.keyPbeIterationCount=1 -genkeypair -keystore "$store" -storetype PKCS12 -storepass changeit -alias google-server \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=www.googleapis.com \
    -ext SAN=dns:www.googleapis.com,dns:oauth2.googleapis.com,dns:accounts.google.com,dns:lh3.googleusercontent.com,dns:app.vendor.example
