"""The feeds that the replacement services serve: RSS files in www/, read afresh on each call, so
that a test can add an item to a file and see it arrive at the next sync."""
import email.utils, os, xml.etree.ElementTree as ET

WWW = os.path.join(os.path.dirname(os.path.abspath(__file__)), "www")


def url(name):
	return "http://localhost/" + name


def name_of(feed_url):
	"""The file name in www/ of a feed URL served here, or None for any other URL."""
	prefix = url("")
	name = feed_url[len(prefix):] if feed_url.startswith(prefix) else None
	return name if name and os.path.isfile(os.path.join(WWW, name)) else None


def read(name):
	"""{"title", "link", "items": [{"guid", "title", "link", "author", "content", "published"}]}:
	published in seconds since the epoch."""
	channel = ET.parse(os.path.join(WWW, name)).getroot().find("channel")
	items = []
	for item in channel.findall("item"):
		date = item.findtext("pubDate")
		items.append({
			"guid": item.findtext("guid") or item.findtext("link"),
			"title": item.findtext("title") or "",
			"link": item.findtext("link") or "",
			"author": item.findtext("author") or "",
			"content": item.findtext("description") or "",
			"published": int(email.utils.parsedate_to_datetime(date).timestamp()) if date else 0,
		})
	return {"title": channel.findtext("title") or name, "link": channel.findtext("link") or "", "items": items}
