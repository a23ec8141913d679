#!/usr/bin/env bash
# Starts the Kubernetes API stand-in (not part of the module) on 127.0.0.1:PORT (default 8443):
# makes its certificate (localhost, 127.0.0.1), and writes the service account files that the
# Kubernetes client and the generator read: token, ca.crt and namespace (the pod's, "apps").
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
port=${1:-8443}
secrets=/var/run/secrets/kubernetes.io/serviceaccount
work=$(mktemp -d)
mkdir -p "$secrets"
keytool -genkeypair -alias k8s -keyalg RSA -keysize 2048 -validity 30 -dname CN=localhost \
    -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore "$work/k8s.p12" -storepass changeit
keytool -exportcert -rfc -alias k8s -keystore "$work/k8s.p12" -storepass changeit > "$secrets/ca.crt"
head -c 24 /dev/urandom | base64 > "$secrets/token"
printf apps > "$secrets/namespace"
exec java "$here/KubernetesStub.java" "$port" "$work/k8s.p12" changeit "$secrets/token" "$here/kubernetes-objects.json"
