#!/usr/bin/env bash
# Starts Samba's smbd (Debian package samba) on 127.0.0.1:445 only, for the Network page's tests and
# start: a private smb.conf, password database and state under DIR (default /tmp/bsp-smbd), SMB1/NT1
# enabled for jcifs 1.3.17, one share "media" at DIR/share, and the calling user (it must be root to
# bind 445) with the password "smbtest" in the private database. Running it again while that smbd
# answers changes nothing.
#   bash build/smbd.sh [DIR]        start
#   bash build/smbd.sh DIR stop     stop the smbd started from DIR
set -euo pipefail
DIR=$(realpath -m "${1:-/tmp/bsp-smbd}")
CONF=$DIR/smb.conf
pidof_dir() { cat "$DIR"/run/smbd*.pid 2>/dev/null || true; }
if [ "${2:-}" = stop ]; then
  pid=$(pidof_dir)
  [ -n "$pid" ] && kill "$pid" 2>/dev/null || true
  exit 0
fi
up() { (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null; }
ours() { pid=$(pidof_dir); [ -n "$pid" ] && kill -0 "$pid" 2>/dev/null && up; }
ours && exit 0
mkdir -p "$DIR"/{run,lock,state,cache,private,ncalrpc,share}
cat > "$CONF" <<EOF
[global]
  server role = standalone server
  workgroup = WORKGROUP
  netbios name = BSPTEST
  interfaces = 127.0.0.1
  bind interfaces only = yes
  smb ports = 445
  disable netbios = yes
  server min protocol = NT1
  ntlm auth = yes
  map to guest = never
  passdb backend = tdbsam:$DIR/private/passdb.tdb
  private dir = $DIR/private
  pid directory = $DIR/run
  lock directory = $DIR/lock
  state directory = $DIR/state
  cache directory = $DIR/cache
  ncalrpc dir = $DIR/ncalrpc
  log file = $DIR/log.%m
  log level = 1
  load printers = no
  printing = bsd
  printcap name = /dev/null
  disable spoolss = yes
  usershare max shares = 0
[media]
  path = $DIR/share
  read only = no
  valid users = $(id -un)
EOF
printf 'smbtest\nsmbtest\n' | smbpasswd -c "$CONF" -s -a "$(id -un)" >/dev/null 2>&1
smbd -D -s "$CONF"
for _ in $(seq 50); do ours && exit 0; sleep 0.2; done
echo "smbd did not start (is port 445 taken by another server?); see $DIR/log.smbd" >&2
exit 1
