#!/usr/bin/env python3
"""Stand-in for the place server (the real one is not available here).

Serves POST /searchplace, /leaveplace and /status with JSON on 127.0.0.1. Places are read from a
JSON file given at start: a list of {id, name, tags, category, lat, lng, bssids, ad?}. A search
answers with the place sharing the most BSSIDs with the scan, or with no place (unknown). Every
request is printed as one JSON line {"path": ..., "body": ...} to standard output.

    python3 stubs/place_server.py --port 8080 --places stubs/places.json

With --port 0 a free port is taken; the first line printed is "listening on PORT".
"""
import argparse
import json
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def to_place(place):
    """The place in the engine's field names."""
    found = {"loplatid": place["id"], "name": place["name"], "tags": place.get("tags"),
             "category_code": place.get("category"), "lat": place.get("lat", 0.0),
             "lng": place.get("lng", 0.0), "accuracy": place.get("accuracy", 0.0),
             "threshold": place.get("threshold", 0.0)}
    ad = place.get("ad")
    if ad:
        found["advertisement"] = {"campaignId": ad["campaign_id"], "delay": ad.get("delay", 0),
                                  "delayType": ad.get("delay_type"), "title": ad.get("title"),
                                  "body": ad.get("body")}
    return found


def search(places, scan):
    bssids = {wifi.get("BSSID") for wifi in scan or []}
    best, shared = None, 0
    for place in places:
        count = len(bssids & set(place.get("bssids", [])))
        if count > shared:
            best, shared = place, count
    return {"status": "success", "place": to_place(best)} if best else {"status": "success", "reason": "unknown place"}


def make_handler(places):
    class Handler(BaseHTTPRequestHandler):
        def do_POST(self):
            length = int(self.headers.get("Content-Length", 0))
            try:
                body = json.loads(self.rfile.read(length) or b"{}")
            except ValueError:
                self.send_error(400)
                return
            print(json.dumps({"path": self.path, "body": body}), flush=True)
            if self.path == "/searchplace":
                reply = search(places, body.get("scan"))
            elif self.path in ("/leaveplace", "/status"):
                reply = {"status": "success"}
            else:
                self.send_error(404)
                return
            data = json.dumps(reply).encode()
            self.send_response(200)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        def log_message(self, *args):
            pass

    return Handler


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--places", required=True)
    args = parser.parse_args()
    with open(args.places) as f:
        places = json.load(f)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), make_handler(places))
    print("listening on %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
