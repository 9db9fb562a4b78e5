"""Stands in for the Reader-style API (Google Reader's ClientLogin and /reader/api/0) of BazQux
(bazqux.com), InoReader (www.inoreader.com) and The Old Reader (theoldreader.com): the calls that
com.cybevex.NewsJet.api.ReaderAPI.API makes, with real state kept per host until the server stops.

Users: any address ending in @example.com (e.g. reader@example.com) with the password "secret";
another password gets 401. Each host keeps its own users, made at their first sign-in, and each
user starts the same: subscribed to http://localhost/reader-tech.xml (label "Tech") and
http://localhost/reader-world.xml (no label), with the oldest Tech item read and starred.
http://localhost/reader-science.xml is there to subscribe to. A test takes a fresh address to
start from that state.

Items are those of the subscribed feed files in www/ (feeds.read, afresh on each call). An item's
id is a signed 64-bit number from a hash of its feed and guid: stream/items/ids gives it in the
short decimal form, contents in the long form tag:google.com,2005:reader/item/<16 hex digits>;
both are taken as i=. Its timestampUsec is its publication time.
"""
import hashlib, re, secrets
from urllib.parse import unquote

import feeds
import server

HOSTS = ["bazqux.com", "www.inoreader.com", "theoldreader.com"]
PASSWORD = "secret"
LONG = "tag:google.com,2005:reader/item/"
READ = "user/-/state/com.google/read"
STARRED = "user/-/state/com.google/starred"
READING_LIST = "user/-/state/com.google/reading-list"
STATE = {host: {"users": {}, "tokens": {}} for host in HOSTS}


def item_id(feed_url, guid):
	digest = hashlib.sha1((feed_url + "\n" + guid).encode("utf-8")).digest()
	return int.from_bytes(digest[:8], "big", signed=True)


def long_id(n):
	return LONG + "%016x" % (n & 0xFFFFFFFFFFFFFFFF)


def parse_id(text):
	if text.startswith(LONG):
		return int.from_bytes(int(text[len(LONG):], 16).to_bytes(8, "big"), "big", signed=True)
	return int(text)


def stream_of(text):
	"""user/<id>/... as user/-/..., so either form names the same stream."""
	return re.sub(r"^user/[^/]+/", "user/-/", text or "")


def new_user(number):
	tech, world = feeds.url("reader-tech.xml"), feeds.url("reader-world.xml")
	oldest = min(feeds.read("reader-tech.xml")["items"], key=lambda entry: entry["published"])
	first = item_id(tech, oldest["guid"])
	return {"id": str(1000 + number), "labels": ["Tech"],
		"subs": [{"url": tech, "labels": ["Tech"]}, {"url": world, "labels": []}],
		"read": {first}, "starred": {first}}


def items(user):
	"""Every item of the user's subscriptions, newest first."""
	result = []
	for sub in user["subs"]:
		feed = feeds.read(feeds.name_of(sub["url"]))
		for entry in feed["items"]:
			result.append({"id": item_id(sub["url"], entry["guid"]), "sub": sub, "feed": feed, "entry": entry})
	return sorted(result, key=lambda item: -item["entry"]["published"])


def in_stream(user, item, stream):
	stream = stream_of(stream)
	if stream.startswith("feed/"):
		return item["sub"]["url"] == stream[5:]
	if stream.startswith("user/-/label/"):
		return stream[len("user/-/label/"):] in item["sub"]["labels"]
	if stream == READ:
		return item["id"] in user["read"]
	if stream == STARRED:
		return item["id"] in user["starred"]
	return stream == READING_LIST


def select(user, req, stream):
	"""The stream's items without those of xt, one page of n from continuation c."""
	chosen = [item for item in items(user) if in_stream(user, item, stream)
		and not any(in_stream(user, item, xt) for xt in req.args("xt"))]
	start, n = int(req.arg("c", "0")), int(req.arg("n", "20"))
	page = {"continuation": str(start + n)} if start + n < len(chosen) else {}
	return chosen[start:start + n], page


def usec(item):
	return item["entry"]["published"] * 1000000


def item_json(user, item):
	entry, sub, uid = item["entry"], item["sub"], "user/" + user["id"] + "/"
	categories = [uid + "state/com.google/reading-list"] + [uid + "label/" + label for label in sub["labels"]]
	if item["id"] in user["read"]:
		categories.append(uid + "state/com.google/read")
	if item["id"] in user["starred"]:
		categories.append(uid + "state/com.google/starred")
	return {"id": long_id(item["id"]), "crawlTimeMsec": str(entry["published"] * 1000), "timestampUsec": str(usec(item)),
		"categories": categories, "title": entry["title"], "published": entry["published"], "updated": entry["published"],
		"alternate": [{"href": entry["link"], "type": "text/html"}], "author": entry["author"],
		"summary": {"direction": "ltr", "content": entry["content"]},
		"origin": {"streamId": "feed/" + sub["url"], "title": item["feed"]["title"], "htmlUrl": item["feed"]["link"]}}


def contents(user, chosen, page, stream):
	return dict(page, id=stream, updated=max([item["entry"]["published"] for item in chosen] or [0]),
		items=[item_json(user, item) for item in chosen])


def subscribe(user, url, labels):
	if url.startswith("feed/"):
		url = url[5:]
	if not feeds.name_of(url):
		return None
	if not any(sub["url"] == url for sub in user["subs"]):
		user["subs"].append({"url": url, "labels": labels})
	return url


def handle(req):
	state = STATE[req.host]
	if req.path == "/accounts/ClientLogin":
		email, password = req.arg("Email", ""), req.arg("Passwd", "")
		if req.method != "POST" or not email.endswith("@example.com") or password != PASSWORD:
			return server.reply(401, "Error=BadAuthentication\n")
		if email not in state["users"]:
			state["users"][email] = new_user(len(state["users"]))
		token = secrets.token_hex(16)
		state["tokens"][token] = email
		return server.reply(200, "SID=%s\nLSID=%s\nAuth=%s\n" % (token, token, token))

	auth = (req.headers.get("Authorization") or "").replace("GoogleLogin auth=", "")
	user = state["users"].get(state["tokens"].get(auth))
	if not req.path.startswith("/reader/api/0/"):
		return server.reply(404, "not found")
	if user is None:
		return server.reply(401, "Unauthorized")
	call = req.path[len("/reader/api/0/"):]
	uid = "user/" + user["id"] + "/"

	if call == "tag/list":
		return server.reply(200, {"tags": [{"id": uid + "state/com.google/starred"}]
			+ [{"id": uid + "label/" + label, "sortid": "%08X" % i} for i, label in enumerate(user["labels"])]})
	if call == "subscription/list":
		subs = []
		for i, sub in enumerate(user["subs"]):
			feed = feeds.read(feeds.name_of(sub["url"]))
			subs.append({"id": "feed/" + sub["url"], "title": feed["title"], "sortid": "%08X" % i, "url": sub["url"],
				"htmlUrl": feed["link"], "firstitemmsec": "0", "iconUrl": "",
				"categories": [{"id": uid + "label/" + label, "label": label} for label in sub["labels"]]})
		return server.reply(200, {"subscriptions": subs})
	if call == "unread-count":
		counts = {}
		for item in items(user):
			if item["id"] not in user["read"]:
				for stream in ["feed/" + item["sub"]["url"], uid + "state/com.google/reading-list"] + [uid + "label/" + l for l in item["sub"]["labels"]]:
					count = counts.setdefault(stream, {"id": stream, "count": 0, "newestItemTimestampUsec": "0"})
					count["count"] += 1
					count["newestItemTimestampUsec"] = str(max(int(count["newestItemTimestampUsec"]), usec(item)))
		return server.reply(200, {"max": 1000, "unreadcounts": list(counts.values())})
	if call.startswith("stream/contents/"):
		stream = unquote(call[len("stream/contents/"):])
		chosen, page = select(user, req, stream)
		return server.reply(200, contents(user, chosen, page, stream))
	if call == "stream/items/ids":
		chosen, page = select(user, req, req.arg("s", ""))
		refs = [{"id": str(item["id"]), "directStreamIds": [], "timestampUsec": str(usec(item))} for item in chosen]
		return server.reply(200, dict(page, itemRefs=refs))

	if req.method != "POST":
		return server.reply(405, "POST required")
	if call == "stream/items/contents":
		wanted = {parse_id(i) for i in req.args("i")}
		chosen = [item for item in items(user) if item["id"] in wanted]
		return server.reply(200, contents(user, chosen, {}, "user/-/state/com.google/reading-list"))
	if call == "edit-tag":
		ids = [parse_id(i) for i in req.args("i")]
		for tag, change in [(t, "add") for t in req.args("a")] + [(t, "remove") for t in req.args("r")]:
			flags = {READ: user["read"], STARRED: user["starred"]}.get(stream_of(tag))
			if flags is None:
				return server.reply(400, "unknown tag " + tag)
			for i in ids:
				flags.add(i) if change == "add" else flags.discard(i)
		return server.reply(200, "OK")
	if call == "mark-all-as-read":
		stream, ts = req.arg("s", ""), int(req.arg("ts", "0") or 0)
		for item in items(user):
			if in_stream(user, item, stream) and (not ts or usec(item) <= ts):
				user["read"].add(item["id"])
		return server.reply(200, "OK")
	if call == "subscription/quickadd":
		url = subscribe(user, req.arg("quickadd", ""), [])
		if url is None:
			return server.reply(200, {"query": req.arg("quickadd", ""), "numResults": 0})
		return server.reply(200, {"query": req.arg("quickadd", ""), "numResults": 1, "streamId": "feed/" + url})
	if call == "subscription/edit":
		action, url = req.arg("ac"), stream_of(req.arg("s", ""))[5:]
		add = [stream_of(a)[len("user/-/label/"):] for a in req.args("a")]
		if action == "subscribe" and subscribe(user, url, add):
			return server.reply(200, "OK")
		sub = next((sub for sub in user["subs"] if sub["url"] == url), None)
		if sub is None:
			return server.reply(400, "not subscribed: " + url)
		if action == "unsubscribe":
			user["subs"].remove(sub)
		elif action == "edit":
			removed = [stream_of(r)[len("user/-/label/"):] for r in req.args("r")]
			sub["labels"] = [l for l in dict.fromkeys(sub["labels"] + add) if l not in removed]
			user["labels"] += [l for l in add if l not in user["labels"]]
		else:
			return server.reply(400, "unknown action")
		return server.reply(200, "OK")
	return server.reply(404, "not found")
