#!/usr/bin/env bash
# Starts (or stops) what the app talks to on this machine, for the tests and the start:
# the real Tiny Tiny RSS server (ttrss/setup.sh) and the replacement servers in server/, reached
# under the host names the code keeps through run/hosts (-Djdk.net.hosts.file) and
# run/truststore.jks (-Djavax.net.ssl.trustStore), which surefire's argLine in pom.xml hands to the JVM.
# Usage: stubs/services.sh start|stop
set -euo pipefail
cd "$(dirname "$0")"
RUN="$PWD/run"

stop() {
	[ -f "$RUN/server.pid" ] && kill -- "-$(cat "$RUN/server.pid")" 2>/dev/null || true
	rm -f "$RUN/server.pid"
	bash ttrss/setup.sh stop
}

start() {
	stop
	mkdir -p "$RUN"
	hosts=$(python3 server/server.py --hosts)
	{ echo "127.0.0.1 localhost"; echo "::1 localhost"; for h in $hosts; do echo "127.0.0.1 $h"; done; } > "$RUN/hosts"
	san=$(for h in $hosts; do printf 'DNS:%s,' "$h"; done)
	rm -f "$RUN/truststore.jks"
	openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=localhost" \
		-addext "subjectAltName=${san%,}" -keyout "$RUN/key.pem" -out "$RUN/cert.pem" 2>/dev/null
	keytool -importcert -noprompt -alias stubs -file "$RUN/cert.pem" \
		-keystore "$RUN/truststore.jks" -storepass changeit >/dev/null
	setsid python3 server/server.py "$RUN/cert.pem" "$RUN/key.pem" > "$RUN/server.log" 2>&1 < /dev/null &
	echo $! > "$RUN/server.pid"
	bash ttrss/setup.sh start
	for i in $(seq 50); do curl -s -o /dev/null http://127.0.0.1:80/ && break; sleep 0.2; done
	kill -0 "$(cat "$RUN/server.pid")" 2>/dev/null || { cat "$RUN/server.log"; exit 1; }
}

"$1"
