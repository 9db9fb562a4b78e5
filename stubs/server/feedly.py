"""Stands in for Feedly's cloud API (https://cloud.feedly.com/v3), the calls that the app's
api/FeedlyAPI/API.java and FeedlyLogin make, with real state kept in this process.

Each visit to the sign-in page /v3/auth/auth makes a new user (so every sign-in starts afresh) and
redirects to redirect_uri?code=CODE; /v3/auth/token exchanges the code once (authorization_code)
or a refresh token (refresh_token) for an access token, which every other call checks
("Authorization: OAuth TOKEN"): an unknown or stale token gets 401, and a refresh makes the
user's earlier access tokens stale.

A new user starts with:
  categories  Tech, News                       (ids user/<id>/category/<label>)
  feeds       feed/http://localhost/feedly-tech.xml  "Feedly Tech"  in Tech  (55 items, all unread)
              feed/http://localhost/feedly-news&more.xml  "Feedly News"  in News  (4 items; the two
              newest are read; an address with a "&", as feed addresses with a query have)
  saved       the newest item of feedly-news&more.xml (tag user/<id>/tag/global.saved)
feedly-misc.xml (2 items) is served too, for subscribing. The items are those of the RSS files in
www/, read afresh on each call (feeds.py); an entry's id stays the same for the same feed and guid.
"""
import hashlib, itertools, secrets
from urllib.parse import unquote

import feeds
from server import reply

HOSTS = ["cloud.feedly.com"]

USERS = {}    # user id -> {"id", "categories": [label], "subs": {feed id: [label]}, "read": set, "tags": {label: set}}
CODES = {}    # sign-in code -> user id, until exchanged
TOKENS = {}   # live access token -> user id
REFRESH = {}  # refresh token -> user id
ENTRIES = {}  # entry id -> (feed id, feed, item), of every feed read so far
NUMBERS = itertools.count(1)


def error(status, message):
	return reply(status, {"errorCode": status, "errorMessage": message})


def feed_entries(feed_id):
	"""The entries of a feed served from www/, newest first ([] for any other feed)."""
	name = feeds.name_of(feed_id[len("feed/"):]) if feed_id.startswith("feed/") else None
	if not name:
		return []
	feed = feeds.read(name)
	found = []
	for item in feed["items"]:
		entry_id = hashlib.sha1((feed_id + "|" + item["guid"]).encode()).hexdigest()[:16] + "_" + format(item["published"], "x")
		ENTRIES[entry_id] = (feed_id, feed, item)
		found.append(entry_id)
	return sorted(found, key=lambda e: -ENTRIES[e][2]["published"])


def new_user():
	user_id = "%08d-feed-4000-8000-%012d" % (next(NUMBERS), secrets.randbelow(10 ** 12))
	user = USERS[user_id] = {"id": user_id, "categories": ["Tech", "News"], "read": set(), "tags": {},
		"subs": {"feed/" + feeds.url("feedly-tech.xml"): ["Tech"], "feed/" + feeds.url("feedly-news&more.xml"): ["News"]}}
	news = feed_entries("feed/" + feeds.url("feedly-news&more.xml"))
	user["read"].update(news[:2])
	user["tags"]["global.saved"] = {news[0]}
	return user


def user_stream(user, stream_id, kind):
	"""The label of a stream "user/<id>/<kind>/<label>" of this user ("-" stands for the user)."""
	parts = stream_id.split("/", 3)
	if len(parts) == 4 and parts[0] == "user" and parts[1] in (user["id"], "-") and parts[2] == kind:
		return parts[3]
	return None


def stream(user, stream_id):
	"""The entry ids of a feed, a category (global.all: every subscription) or a tag, newest first."""
	if stream_id.startswith("feed/"):
		return feed_entries(stream_id)
	label = user_stream(user, stream_id, "category")
	if label is not None:
		ids = [e for f, labels in user["subs"].items() if label == "global.all" or label in labels for e in feed_entries(f)]
	else:
		label = user_stream(user, stream_id, "tag")
		if label is None:
			return None
		for f in user["subs"]:
			feed_entries(f)
		ids = [e for e in user["tags"].get(label, ()) if e in ENTRIES]
	return sorted(ids, key=lambda e: -ENTRIES[e][2]["published"])


def entry(user, entry_id):
	feed_id, feed, item = ENTRIES[entry_id]
	ms = item["published"] * 1000
	data = {"id": entry_id, "title": item["title"], "author": item["author"], "published": ms, "crawled": ms,
		"unread": entry_id not in user["read"],
		"origin": {"streamId": feed_id, "title": feed["title"], "htmlUrl": feed["link"]},
		"summary": {"content": item["content"], "direction": "ltr"},
		"alternate": [{"href": item["link"], "type": "text/html"}]}
	tags = [{"id": "user/%s/tag/%s" % (user["id"], label), "label": label} for label, ids in sorted(user["tags"].items()) if entry_id in ids]
	if tags:
		data["tags"] = tags
	return data


def category(user, label):
	return {"id": "user/%s/category/%s" % (user["id"], label), "label": label}


def subscription(user, feed_id):
	entries = feed_entries(feed_id)
	feed = feeds.read(feeds.name_of(feed_id[len("feed/"):]))
	return {"id": feed_id, "title": feed["title"], "website": feed["link"], "sortid": hashlib.sha1(feed_id.encode()).hexdigest()[:8],
		"updated": ENTRIES[entries[0]][2]["published"] * 1000 if entries else 0,
		"categories": [category(user, label) for label in user["subs"][feed_id]]}


def page(req, ids):
	"""One page of a stream: count (default 20, at most 1000) ids from the continuation on, and the
	next continuation when more follow."""
	start = int(req.arg("continuation") or 0)
	count = min(int(req.arg("count") or 20), 1000)
	more = {"continuation": str(start + count)} if start + count < len(ids) else {}
	return ids[start:start + count], more


def token(req):
	params = req.json() if "json" in (req.headers.get("Content-Type") or "") else {k: v[-1] for k, v in req.form.items()}
	grant = params.get("grant_type")
	if grant == "authorization_code":
		user_id = CODES.pop(params.get("code"), None)
		refresh = secrets.token_urlsafe(24)
		if user_id:
			REFRESH[refresh] = user_id
	elif grant == "refresh_token":
		refresh = params.get("refresh_token")
		user_id = REFRESH.get(refresh)
		for old in [t for t, u in TOKENS.items() if u == user_id]:
			del TOKENS[old]
	else:
		return error(400, "unsupported grant_type")
	if not user_id:
		return error(400, "invalid code or refresh token")
	access = secrets.token_urlsafe(24)
	TOKENS[access] = user_id
	return reply(200, {"id": user_id, "access_token": access, "refresh_token": refresh, "expires_in": 604800,
		"token_type": "Bearer", "plan": "standard", "state": params.get("state", "")})


def handle(req):
	path = req.path
	if path == "/v3/auth/auth" and req.method == "GET":
		redirect = req.arg("redirect_uri")
		if req.arg("response_type") != "code" or not redirect:
			return error(400, "response_type=code and redirect_uri are needed")
		code = secrets.token_urlsafe(12)
		CODES[code] = new_user()["id"]
		location = redirect + ("&" if "?" in redirect else "?") + "code=" + code + "&state=" + (req.arg("state") or "")
		return reply(302, headers={"Location": location})
	if path == "/v3/auth/token" and req.method == "POST":
		return token(req)

	auth = (req.headers.get("Authorization") or "").split(" ")
	user = USERS.get(TOKENS.get(auth[-1]))
	if user is None:
		return error(401, "token expired or invalid")
	body = req.json() if req.method in ("POST", "PUT") else None

	if path == "/v3/categories" and req.method == "GET":
		return reply(200, [category(user, label) for label in user["categories"]])
	if path == "/v3/subscriptions" and req.method == "GET":
		return reply(200, [subscription(user, f) for f in user["subs"]])
	if path == "/v3/subscriptions" and req.method == "POST":
		feed_id = body.get("id") or ""
		if not feed_id.startswith("feed/") or not feeds.name_of(feed_id[len("feed/"):]):
			return error(400, "feed not found: " + feed_id)
		labels = [c.get("label") or c["id"].rsplit("/", 1)[-1] for c in body.get("categories", [])]
		user["subs"][feed_id] = labels
		user["categories"] += [label for label in labels if label not in user["categories"]]
		return reply(200, [subscription(user, feed_id)])
	if path.startswith("/v3/subscriptions/") and req.method == "DELETE":
		if user["subs"].pop(unquote(path[len("/v3/subscriptions/"):]), None) is None:
			return error(404, "not subscribed")
		return reply(200, "")
	if path == "/v3/markers/counts" and req.method == "GET":
		counts = []
		for sid in list(user["subs"]) + ["user/%s/category/%s" % (user["id"], c) for c in user["categories"] + ["global.all"]]:
			ids = stream(user, sid)
			counts.append({"id": sid, "count": len([e for e in ids if e not in user["read"]]),
				"updated": ENTRIES[ids[0]][2]["published"] * 1000 if ids else 0})
		return reply(200, {"max": 1000, "unreadcounts": counts})
	if path == "/v3/markers" and req.method == "POST":
		kind = body.get("type")
		keys = {"entries": "entryIds", "feeds": "feedIds", "categories": "categoryIds"}
		if kind not in keys or body.get("action") not in ("markAsRead", "keepUnread"):
			return error(400, "unknown action or type")
		ids = body.get(keys[kind], [])
		if kind != "entries":
			as_of = int(body.get("asOf") or 2 ** 62)
			ids = [e for s in ids for e in (stream(user, s) or []) if ENTRIES[e][2]["published"] * 1000 <= as_of]
		if body["action"] == "markAsRead":
			user["read"].update(ids)
		else:
			user["read"].difference_update(ids)
		return reply(200, "")
	if path in ("/v3/streams/contents", "/v3/streams/ids") and req.method == "GET":
		ids = stream(user, req.arg("streamId") or "")
		if ids is None:
			return error(404, "no such stream")
		if req.arg("unreadOnly") == "true":
			ids = [e for e in ids if e not in user["read"]]
		if req.arg("newerThan"):
			ids = [e for e in ids if ENTRIES[e][2]["published"] * 1000 > int(req.arg("newerThan"))]
		ids, more = page(req, ids)
		if path.endswith("/ids"):
			return reply(200, dict({"ids": ids}, **more))
		return reply(200, dict({"id": req.arg("streamId"), "items": [entry(user, e) for e in ids]}, **more))
	if path == "/v3/entries/.mget" and req.method == "POST":
		for f in user["subs"]:
			feed_entries(f)
		return reply(200, [entry(user, e) for e in body.get("ids", []) if e in ENTRIES])
	if path.startswith("/v3/tags/") and req.method in ("PUT", "DELETE"):
		parts = path[len("/v3/tags/"):].split("/")
		labels = [user_stream(user, t, "tag") for t in unquote(parts[0]).split(",")]
		if None in labels:
			return error(403, "not a tag of this user")
		if req.method == "PUT":
			ids, change = body.get("entryIds", []), set.update
		else:
			ids, change = [e for e in unquote(parts[1] if len(parts) > 1 else "").split(",") if e], set.difference_update
		for label in labels:
			change(user["tags"].setdefault(label, set()), ids)
		return reply(200, "")
	return error(404, "not found: " + req.method + " " + path)
