"""Replacement for the full-post parser service (parserapi.example/njparser) that
Readability/FullPostAPI.java calls, which can't be had here: GET /njparser?format=json&url=URL
fetches the page at URL (on this machine: the pages in www/, as http://localhost/NAME) and answers
{"body": its main HTML}: the <article> element, else what <body> holds. A page that can't be
fetched gets 502 with the error."""
import re, urllib.request
from server import reply

HOSTS = ["parserapi.example"]


def handle(req):
	url = req.arg("url")
	if req.path != "/njparser" or not url:
		return reply(404 if req.path != "/njparser" else 400, {"error": "expected /njparser?url=..."})
	try:
		with urllib.request.urlopen(url, timeout=10) as page:
			text = page.read().decode(page.headers.get_content_charset() or "utf-8", "replace")
	except Exception as e:
		return reply(502, {"error": "cannot fetch %s: %s" % (url, e)})
	main = re.search(r"<article\b.*?</article>", text, re.S | re.I) or re.search(r"<body\b[^>]*>(.*?)</body>", text, re.S | re.I)
	body = (main.group(1) if main.lastindex else main.group(0)) if main else text
	return reply(200, {"body": body.strip()})
