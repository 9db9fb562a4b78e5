"""Replacement for OneNote's pages service (www.onenote.com/api/v1.0/pages), which can't be had
here: POST keeps the page (its HTML, with the title read from <title>) and answers 201 Created;
GET lists the kept pages, newest first.

Tokens: the Live sign-in stand-in (stubs/java/com/microsoft/live/LiveAuthClient.java) has no
server, so nothing here can look its tokens up. It makes each access token as a random UUID, so
this service accepts a Bearer token of that shape (as a real service accepts only the tokens its
sign-in signed) and answers 401 to a missing token or any other."""
import html, re, time, uuid
from server import reply

HOSTS = ["www.onenote.com"]
PAGES = []
TOKEN = re.compile(r"^Bearer [0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")


def handle(req):
	if req.path != "/api/v1.0/pages":
		return reply(404, {"error": {"code": "20102", "message": "not found"}})
	if not TOKEN.match(req.headers.get("Authorization") or ""):
		return reply(401, {"error": {"code": "40001", "message": "The request does not contain a valid authentication token."}})
	if req.method == "GET":
		return reply(200, {"value": PAGES[::-1]})
	if req.method != "POST" or not (req.headers.get("Content-Type") or "").startswith("text/html"):
		return reply(400, {"error": {"code": "20001", "message": "expected a text/html page"}})
	content = req.body.decode("utf-8")
	title = re.search(r"<title>(.*?)</title>", content, re.S | re.I)
	page = {"id": str(uuid.uuid4()), "title": html.unescape(title.group(1)) if title else "",
		"createdTime": time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime()), "content": content}
	PAGES.append(page)
	return reply(201, {"id": page["id"], "title": page["title"], "createdTime": page["createdTime"]})
