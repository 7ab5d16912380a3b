#!/bin/bash
# Starts, stops or reports the servers the app talks to, all on this machine:
#   ejabberd (Debian's package) with stubs/server/ejabberd.yml  - XMPP, im.messenger.example:5222
#   stubs/server/api.py        - the REST API stand-in, https://{api,media}.messenger.example and
#                                https://api.backend.example (port 443)
#   stubs/server/groupcall.py  - the group-call signalling stand-in, wss://sig.messenger.example:5543
# Usage: stubs/servers.sh start|stop|status   (start and stop are idempotent)
# State (CA, certificate, ejabberd's spool and logs, server logs) lives in $YC_SERVERS_DIR
# (default /tmp/youchat-servers), one set per machine since the ports are. A start also writes the
# Java trust store target/servers/truststore.jks (password "youchat") that the tests use.
set -euo pipefail
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
STATE="${YC_SERVERS_DIR:-/tmp/youchat-servers}"
TRUSTSTORE="$ROOT/target/servers/truststore.jks"
NODE="youchat@localhost"
HOSTS="im.messenger.example api.messenger.example media.messenger.example api.backend.example sig.messenger.example youchat conference.youchat localhost"
EJ=(ejabberdctl -n "$NODE" -c "$STATE/ejabberd/ejabberdctl.cfg" -f "$STATE/ejabberd/ejabberd.yml"
    -s "$STATE/ejabberd/spool" -l "$STATE/ejabberd/logs")

make_certs() {
  local d="$STATE/certs"
  [ -f "$d/server.pem" ] && return
  mkdir -p "$d"
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=YouChat local test CA" \
    -keyout "$d/ca.key" -out "$d/ca.pem" -addext "basicConstraints=critical,CA:true" \
    -addext "keyUsage=critical,keyCertSign,cRLSign" 2>/dev/null
  local san; san="$(for h in $HOSTS; do printf 'DNS:%s,' "$h"; done)IP:127.0.0.1"
  openssl req -newkey rsa:2048 -nodes -subj "/CN=im.messenger.example" \
    -keyout "$d/server.key" -out "$d/server.csr" 2>/dev/null
  openssl x509 -req -in "$d/server.csr" -CA "$d/ca.pem" -CAkey "$d/ca.key" -CAcreateserial \
    -days 3650 -out "$d/server.crt" -extfile <(printf 'subjectAltName=%s\nextendedKeyUsage=serverAuth\n' "$san") 2>/dev/null
  cat "$d/server.key" "$d/server.crt" "$d/ca.pem" > "$d/server.pem"
  head -c 32 /dev/urandom | od -An -tx1 | tr -d ' \n' > "$STATE/secret"
}

write_truststore() {  # only when missing, moved into place whole: a running test may be reading it
  [ -f "$TRUSTSTORE" ] && [ "$TRUSTSTORE" -nt "$STATE/certs/ca.pem" ] && return
  mkdir -p "$(dirname "$TRUSTSTORE")"
  local tmp="$TRUSTSTORE.$$"
  rm -f "$tmp"
  keytool -importcert -noprompt -alias youchat-ca -file "$STATE/certs/ca.pem" \
    -keystore "$tmp" -storetype JKS -storepass youchat >/dev/null 2>&1
  mv -f "$tmp" "$TRUSTSTORE"
}

ej_up() { curl -s -m 5 -X POST -d '{}' http://127.0.0.1:5281/api/status 2>/dev/null | grep -q started; }
https_up() { curl -s -m 5 -o /dev/null --cacert "$STATE/certs/ca.pem" --resolve "$1:$2:127.0.0.1" "https://$1:$2$3"; }
pid_alive() { [ -f "$STATE/$1.pid" ] && kill -0 "$(cat "$STATE/$1.pid")" 2>/dev/null; }
# a server that runs but answers slowly (a loaded machine) is waited for, not restarted: a restart
# loses the accounts that running tests use
patient() { for _ in 1 2 3 4 5 6; do "$@" && return 0; sleep 2; done; return 1; }

start_ejabberd() {
  rm -rf "$STATE/ejabberd/spool"  # a clean start: accounts and groups come only from the REST stand-in
  mkdir -p "$STATE/ejabberd/spool" "$STATE/ejabberd/logs"
  sed "s|@STATE@|$STATE|g" "$ROOT/stubs/server/ejabberd.yml" > "$STATE/ejabberd/ejabberd.yml"
  : > "$STATE/ejabberd/ejabberdctl.cfg"
  chown -R ejabberd: "$STATE/ejabberd" "$STATE/certs"
  chmod 755 "$STATE"
  "${EJ[@]}" start 8>&-
  for _ in $(seq 60); do ej_up && break; sleep 1; done
  ej_up || { echo "ejabberd did not start; see $STATE/ejabberd/logs" >&2; exit 1; }
}

start_python() {  # name, script, host, port, path
  if pid_alive "$1" && patient https_up "$3" "$4" "$5"; then return; fi
  stop_python "$1"
  YC_SERVERS_DIR="$STATE" nohup python3 -B "$ROOT/stubs/server/$2" >> "$STATE/$1.log" 2>&1 8>&- &
  echo $! > "$STATE/$1.pid"
  for _ in $(seq 30); do https_up "$3" "$4" "$5" && return; sleep 0.5; done
  echo "$2 did not start; see $STATE/$1.log" >&2; exit 1
}

stop_python() {
  if pid_alive "$1"; then
    kill "$(cat "$STATE/$1.pid")"
    for _ in $(seq 50); do pid_alive "$1" || break; sleep 0.1; done
  fi
  rm -f "$STATE/$1.pid"
}

mkdir -p "$STATE"
exec 8>"$STATE/servers.lock"
flock 8  # one start or stop at a time on this machine
case "${1:-}" in
  start)
    make_certs
    write_truststore
    if ! patient ej_up; then stop_python api; start_ejabberd; fi  # a fresh ejabberd needs a fresh REST stand-in
    start_python api api.py api.messenger.example 443 /
    start_python groupcall groupcall.py sig.messenger.example 5543 /
    echo "servers running (state in $STATE; codes for testers: https://api.messenger.example/test/codes)"
    ;;
  stop)
    stop_python groupcall
    stop_python api
    if ej_up; then "${EJ[@]}" stop >/dev/null; "${EJ[@]}" stopped >/dev/null || true; fi
    ;;
  status)
    ej_up && echo "ejabberd: running" || echo "ejabberd: stopped"
    pid_alive api && echo "api: running (pid $(cat "$STATE/api.pid"))" || echo "api: stopped"
    pid_alive groupcall && echo "groupcall: running (pid $(cat "$STATE/groupcall.pid"))" || echo "groupcall: stopped"
    ;;
  *) echo "usage: $0 start|stop|status" >&2; exit 2 ;;
esac
