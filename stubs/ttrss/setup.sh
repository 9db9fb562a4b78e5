#!/bin/bash
# stubs/ttrss/setup.sh -- a REAL Tiny Tiny RSS server for NewsJet's tests: Debian 12's tt-rss
# (21~git20210204) on PostgreSQL behind PHP's built-in server, with a small fixed data set. Run as root.
#
#   bash stubs/ttrss/setup.sh start                 install if missing, recreate the database, (re)start servers
#   bash stubs/ttrss/setup.sh stop                  stop the API and feed servers (PostgreSQL keeps running)
#   bash stubs/ttrss/setup.sh update-feed N         tt-rss fetches feed N now (update.php --update-feed N, as www-data)
#   bash stubs/ttrss/setup.sh add-article N TITLE   append an item TITLE to feed N's served file, fetch feed N,
#                                                   print ARTICLE_ID=<new id>
#
# API  http://127.0.0.1:8280/api/   user admin / password (API access enabled). Stock tt-rss: a session
#      id only works with the User-Agent used at its login.
# Data (the database is recreated by every start, so these ids are fixed):
#   categories  1 "Tech", 2 "News"
#   feeds       1 "Alpha Tech"  http://[::1]/alpha.xml  cat 1
#               2 "Beta News"   http://[::1]/beta.xml   cat 2
#               3 "Gamma Misc"  http://[::1]/gamma.xml  uncategorised (cat_id 0)
#   articles    1-4  "Alpha Tech article 1".."4"   (feed 1)
#               5-7  "Beta News article 1".."3"    (feed 2)
#               8-12 "Gamma Misc article 1".."5"   (feed 3); article 8 has an audio/mpeg enclosure
#   starred 2, 6, 9    read 3, 4, 7, 12 (all others unread: 2+2+4 = 8)    published 10
#   not subscribed, for subscribeToFeed: http://[::1]/delta.xml "Delta Extra" (2 items); becomes feed 4
# The feed files (stubs/ttrss/feeds/*.xml) are copied on start to $WORK/feeds and served there by
# `php -S [::1]:80`: tt-rss refuses to fetch from localhost, 127.x, or ports other than 80/443.
# A test may also edit /tmp/newsjet-ttrss/feeds/NAME.xml itself, then run update-feed N.
set -euo pipefail

WORK=/tmp/newsjet-ttrss                # feed copies, logs, pid files
FEEDS=$WORK/feeds
SRC=$(cd "$(dirname "$0")" && pwd)/feeds
WWW=/usr/share/tt-rss/www
PORT=8280
PKGS="postgresql php-cli php-cgi php-pgsql php-curl php-intl php-mbstring php-xml dbconfig-no-thanks tt-rss curl"
T0=$(date +%s)
log() { echo "[ttrss +$(( $(date +%s) - T0 ))s] $*"; }
die() { echo "[ttrss] ERROR: $*" >&2; exit 1; }
[ "$(id -u)" = 0 ] || die "run as root"

pgport() { pg_lsclusters -h | awk '$2 == "main" {print $3}' | tail -1; }
psql_tt() { PGPASSWORD=ttrss PGOPTIONS="-c client_min_messages=warning" psql -X -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -p "$(pgport)" -U ttrss -d ttrss "$@"; }
as_www() { setpriv --reuid=www-data --regid=www-data --init-groups "$@"; }

stop_pidfile() { # kill the process group recorded in $1 (only if it is still one of our php servers)
  local f=$WORK/$1 pid
  [ -f "$f" ] || return 0
  pid=$(cat "$f")
  alive() { grep -qa php "/proc/$pid/cmdline" 2>/dev/null; }   # (a zombie's cmdline is empty)
  if alive; then
    kill -- "-$pid" 2>/dev/null || true
    for _ in $(seq 50); do alive || break; sleep 0.1; done
  fi
  rm -f "$f"
}
stop() { stop_pidfile api.pid; stop_pidfile feeds.pid; }

start_bg() { # pidfile logfile command... : run in its own session, pid == process group id
  setsid bash -c 'echo $$ > "$0"; exec "$@"' "$WORK/$1" "${@:3}" > "$WORK/$2" 2>&1 < /dev/null &
}

update_feed() { # feed id
  (cd "$WWW" && as_www php update.php --update-feed "$1") > "$WORK/update-feed-$1.log" 2>&1 \
    || { tail -20 "$WORK/update-feed-$1.log"; die "update of feed $1 failed"; }
}

install() {
  dpkg -s $PKGS > /dev/null 2>&1 && return 0
  log "installing $PKGS"
  export DEBIAN_FRONTEND=noninteractive
  [[ $(apt-cache policy tt-rss) == *"Candidate: "[0-9]* ]] || apt-get update -q > "$WORK/apt-update.log"
  local policy=0   # policy-rc.d "exit 101": dpkg starts no services (tt-rss's update daemon)
  [ -e /usr/sbin/policy-rc.d ] || { printf '#!/bin/sh\nexit 101\n' > /usr/sbin/policy-rc.d; chmod 755 /usr/sbin/policy-rc.d; policy=1; }
  local rc=0
  apt-get install -y -q --no-install-recommends $PKGS > "$WORK/apt-install.log" 2>&1 || rc=$?
  [ $policy = 1 ] && rm -f /usr/sbin/policy-rc.d
  [ $rc = 0 ] || { tail -30 "$WORK/apt-install.log"; die "apt-get install failed"; }
}

start() {
  mkdir -p "$WORK"
  stop
  install

  log "PostgreSQL"
  local ver; ver=$(ls /usr/lib/postgresql | sort -V | tail -1)
  [ -n "$(pgport)" ] || pg_createcluster "$ver" main > /dev/null
  pg_isready -q -h 127.0.0.1 -p "$(pgport)" || pg_ctlcluster "$ver" main start
  for _ in $(seq 60); do pg_isready -q -h 127.0.0.1 -p "$(pgport)" && break; sleep 0.5; done
  pg_isready -q -h 127.0.0.1 -p "$(pgport)" || die "PostgreSQL not ready"
  (cd / && runuser -u postgres -- psql -X -q -v ON_ERROR_STOP=1 -p "$(pgport)") <<'SQL'
SET client_min_messages TO warning;
DROP DATABASE IF EXISTS ttrss WITH (FORCE);
DROP ROLE IF EXISTS ttrss;
CREATE ROLE ttrss LOGIN PASSWORD 'ttrss';
CREATE DATABASE ttrss OWNER ttrss ENCODING 'UTF8' LC_COLLATE 'C' LC_CTYPE 'C' TEMPLATE template0;
SQL
  psql_tt -f /usr/share/tt-rss/schema/ttrss_schema_pgsql.sql > /dev/null

  log "config"
  cat > /etc/tt-rss/database.php <<EOF
<?php
\$dbuser='ttrss'; \$dbpass='ttrss'; \$basepath=''; \$dbname='ttrss';
\$dbserver='127.0.0.1'; \$dbport='$(pgport)'; \$dbtype='pgsql';
EOF
  chown root:www-data /etc/tt-rss/database.php; chmod 640 /etc/tt-rss/database.php
  # SELF_URL_PATH is the literal '%SELF_URL_PATH' after install; LOG_DESTINATION '' (not 'sql': slow)
  sed -i -e "/_SKIP_SELF_URL_PATH_CHECKS/d" \
    -e "s|define('SELF_URL_PATH', .*|define('SELF_URL_PATH', 'http://127.0.0.1:$PORT/');\n\tdefine('_SKIP_SELF_URL_PATH_CHECKS', true);|" \
    -e "s|define('LOG_DESTINATION', .*|define('LOG_DESTINATION', '');|" \
    -e "s|define('CHECK_FOR_UPDATES', .*|define('CHECK_FOR_UPDATES', false);|" /etc/tt-rss/config.php

  log "feed server http://[::1]:80/ serving $FEEDS"
  rm -rf "$FEEDS"; cp -r "$SRC" "$FEEDS"
  start_bg feeds.pid feeds.log php -S '[::1]:80' -t "$FEEDS"
  for _ in $(seq 50); do curl -sfg -o /dev/null 'http://[::1]/alpha.xml' && break; sleep 0.2; done
  [[ $(curl -sfg 'http://[::1]/delta.xml') == *"Delta Extra"* ]] || die "feed server on [::1]:80 not serving (port taken?)"

  log "data"
  psql_tt <<'SQL'
INSERT INTO ttrss_user_prefs (owner_uid, pref_name, profile, value) VALUES (1, 'ENABLE_API_ACCESS', NULL, 'true');
INSERT INTO ttrss_feed_categories (owner_uid, title) VALUES (1, 'Tech'), (1, 'News');
-- favicon_last_checked: otherwise tt-rss tries to fetch each site's favicon
INSERT INTO ttrss_feeds (owner_uid, title, feed_url, cat_id, site_url, favicon_last_checked) VALUES
  (1, 'Alpha Tech', 'http://[::1]/alpha.xml', 1,    'http://[::1]/alpha/', NOW()),
  (1, 'Beta News',  'http://[::1]/beta.xml',  2,    'http://[::1]/beta/',  NOW()),
  (1, 'Gamma Misc', 'http://[::1]/gamma.xml', NULL, 'http://[::1]/gamma/', NOW());
SQL
  for f in 1 2 3; do update_feed $f; done
  local want got
  want=$(printf 'Alpha Tech article %s|' 1 2 3 4; printf 'Beta News article %s|' 1 2 3; printf 'Gamma Misc article %s|' 1 2 3 4 5)
  got=$(psql_tt -Atc "SELECT string_agg(title || '|', '' ORDER BY id) FROM ttrss_entries")
  [ "$got" = "$want" ] || die "unexpected articles after update: $got"
  psql_tt <<'SQL'
UPDATE ttrss_user_entries SET marked = true, last_marked = NOW() WHERE ref_id IN (2, 6, 9);
UPDATE ttrss_user_entries SET unread = false, last_read = NOW() WHERE ref_id IN (3, 4, 7, 12);
UPDATE ttrss_user_entries SET published = true, last_published = NOW() WHERE ref_id = 10;
SQL

  log "API server http://127.0.0.1:$PORT/api/ (as www-data)"
  ! curl -s -o /dev/null "http://127.0.0.1:$PORT/" || die "port $PORT already in use"
  (cd "$WWW" && start_bg api.pid api.log env PHP_CLI_SERVER_WORKERS=4 \
     setpriv --reuid=www-data --regid=www-data --init-groups php -d display_errors=0 -S "127.0.0.1:$PORT" -t "$WWW")
  local reply=""
  for _ in $(seq 100); do
    reply=$(curl -s -H 'Content-Type: application/json' -d '{"op":"login","user":"admin","password":"password"}' \
      "http://127.0.0.1:$PORT/api/" || true)
    [[ $reply == *session_id* ]] && break; sleep 0.2
  done
  [[ $reply == *'"status":0'*session_id* ]] || die "API login failed: $reply (see $WORK/api.log)"

  log "ready: http://127.0.0.1:$PORT/api/ admin/password; pids: api $(cat "$WORK/api.pid"), feeds $(cat "$WORK/feeds.pid") (process groups), logs in $WORK"
  psql_tt -c "SELECT id AS cat_id, title FROM ttrss_feed_categories ORDER BY id" \
    -c "SELECT id AS feed_id, title, coalesce(cat_id, 0) AS cat_id, feed_url FROM ttrss_feeds ORDER BY id" \
    -c "SELECT ref_id AS article_id, feed_id, title, marked AS starred, NOT unread AS read, published
        FROM ttrss_user_entries ue JOIN ttrss_entries e ON e.id = ue.ref_id ORDER BY ref_id"
  echo "unsubscribed feed: http://[::1]/delta.xml"
}

add_article() { # feed id, title
  local url file
  url=$(psql_tt -Atc "SELECT feed_url FROM ttrss_feeds WHERE id = $(( $1 ))")
  file=$FEEDS/${url##*/}
  [ -n "$url" ] && [ -f "$file" ] || die "feed $1 ($url) is not one of ours"
  local body token=added-$(date +%s%N); body=$(< "$file")
  printf '%s<item>\n  <title><![CDATA[%s]]></title>\n  <link>http://[::1]/%s.html</link>\n  <guid isPermaLink="false">%s</guid>\n  <pubDate>%s</pubDate>\n  <description><![CDATA[<p>%s</p>]]></description>\n</item>\n</channel>%s\n' \
    "${body%</channel>*}" "$2" "$token" "$token" "$(date -u -R)" "$2" "${body##*</channel>}" > "$file"
  update_feed "$1"
  echo "ARTICLE_ID=$(psql_tt -Atc "SELECT max(id) FROM ttrss_entries WHERE link = 'http://[::1]/$token.html'")"
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  update-feed) [ -n "${2:-}" ] || die "usage: $0 update-feed FEED_ID"; update_feed "$2" ;;
  add-article) [ -n "${3:-}" ] || die "usage: $0 add-article FEED_ID TITLE"; add_article "$2" "$3" ;;
  *) die "usage: $0 start | stop | update-feed FEED_ID | add-article FEED_ID TITLE" ;;
esac
