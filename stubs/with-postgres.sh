#!/usr/bin/env bash
# Part of the example host (stand-in): runs a command beside a private PostgreSQL cluster on 127.0.0.1 and a free port,
# which it starts first and stops afterwards. Installs PostgreSQL from Debian's packages when it is missing.
set -euo pipefail
if ! ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
BIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
DIR=$(mktemp -d /tmp/pg.XXXXXX)
chown postgres "$DIR"
PORT=$(python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
su postgres -c "$BIN/initdb -D $DIR/data -A trust -U postgres -E UTF8" >/dev/null
su postgres -c "$BIN/pg_ctl -D $DIR/data -o '-p $PORT -c listen_addresses=127.0.0.1 -k $DIR' -l $DIR/log -w start" >/dev/null
trap "su postgres -c '$BIN/pg_ctl -D $DIR/data -m fast -w stop' >/dev/null; rm -rf $DIR" EXIT
export PGHOST=127.0.0.1 PGPORT=$PORT PGUSER=postgres
"$@"
