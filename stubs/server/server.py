#!/usr/bin/env python3
"""Replacement servers for the outside services NewsJet talks to (none can be had here).

One process answers, by the request's Host header, the hosts that the app's code names:
the Reader-style API of BazQux, InoReader and The Old Reader (reader.py), Feedly's v3 API
(feedly.py), the full-post parser (parser.py) and OneNote's pages service (onenote.py), on
127.0.0.1:443 (TLS) and 127.0.0.1:80. The feeds and pages that they read are the files in www/,
served as http://localhost/NAME. A JVM reaches them under their real names through
-Djdk.net.hosts.file and -Djavax.net.ssl.trustStore (see ../services.sh).

Usage: server.py CERT.pem KEY.pem     |     server.py --hosts (the host names, one a line)
"""
import contextlib, importlib, json, os, ssl, sys, threading, traceback
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
WWW = os.path.join(HERE, "www")
MODULES = ["reader", "feedly", "parser", "onenote"]
LOCK = threading.Lock()  # one request at a time changes a service's state (www/ files have none)


class Request:
	def __init__(self, handler, body):
		parts = urlsplit(handler.path)
		self.method = handler.command
		self.host = (handler.headers.get("Host") or "").split(":")[0].lower()
		self.path = parts.path
		self.query = parse_qs(parts.query, keep_blank_values=True)
		self.headers = handler.headers
		self.body = body
		ctype = handler.headers.get("Content-Type") or ""
		self.form = parse_qs(body.decode("utf-8"), keep_blank_values=True) if "urlencoded" in ctype else {}

	def arg(self, name, default=None):
		"""A query or form value (the last one given)."""
		values = self.query.get(name) or self.form.get(name)
		return values[-1] if values else default

	def args(self, name):
		return self.query.get(name, []) + self.form.get(name, [])

	def json(self):
		return json.loads(self.body.decode("utf-8")) if self.body else None


def reply(status, body="", ctype="text/plain; charset=utf-8", headers=None):
	"""A reply: an object or list goes out as JSON."""
	if not isinstance(body, (str, bytes)):
		body, ctype = json.dumps(body), "application/json; charset=utf-8"
	return status, dict(headers or {}, **{"Content-Type": ctype}), body.encode("utf-8") if isinstance(body, str) else body


def static(req):
	"""The feed and page files in www/, for the replacement services and the parser to read."""
	name = os.path.normpath(req.path).lstrip("/")
	path = os.path.join(WWW, name)
	if req.method != "GET" or name.startswith("..") or not os.path.isfile(path):
		return reply(404, "not found")
	ctype = "application/rss+xml" if name.endswith(".xml") else "text/html; charset=utf-8"
	with open(path, "rb") as f:
		return reply(200, f.read(), ctype)


def routes():
	table = {"localhost": static}
	for name in MODULES:
		module = importlib.import_module(name)
		for host in module.HOSTS:
			table[host] = module.handle
	return table


class Handler(BaseHTTPRequestHandler):
	protocol_version = "HTTP/1.1"

	def serve(self):
		length = int(self.headers.get("Content-Length") or 0)
		req = Request(self, self.rfile.read(length) if length else b"")
		route = ROUTES.get(req.host)
		try:
			with contextlib.nullcontext() if route is static else LOCK:
				status, headers, body = route(req) if route else reply(404, "unknown host " + req.host)
		except Exception:
			traceback.print_exc()
			status, headers, body = reply(500, "server error")
		self.send_response(status)
		for name, value in headers.items():
			self.send_header(name, value)
		self.send_header("Content-Length", str(len(body)))
		self.end_headers()
		self.wfile.write(body)

	do_GET = do_POST = do_PUT = do_DELETE = serve


if __name__ == "__main__":
	sys.path.insert(0, HERE)
	if sys.argv[1:] == ["--hosts"]:
		print("\n".join(host for host in routes()))
		sys.exit(0)
	ROUTES = routes()
	plain = ThreadingHTTPServer(("127.0.0.1", 80), Handler)
	secure = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
	context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
	context.load_cert_chain(sys.argv[1], sys.argv[2])
	secure.socket = context.wrap_socket(secure.socket, server_side=True)
	threading.Thread(target=plain.serve_forever, daemon=True).start()
	print("listening on 127.0.0.1:80 and :443 for " + ", ".join(ROUTES), flush=True)
	secure.serve_forever()
