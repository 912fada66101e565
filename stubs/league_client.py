"""Stand-in for the League client (LCU API) that the region detector reads.

Writes the lockfile ~/Documents/League of Legends/lockfile ("LeagueClient:pid:port:password:https"),
answers over HTTPS (self-signed) with Basic auth riot:<password>:
  GET /riotclient/region                 -> "<REGION>"
  GET /lol-login/v1/session              -> {"idToken": JWT whose payload holds lol_region[0].pid}
  GET /lol-summoner/v1/current-summoner  -> {"gameName", "displayName"}
and removes the lockfile when it stops.

Usage: python3 league_client.py --region LA1 --summoner Lumen [--port 50123]
"""
import argparse
import base64
import json
import os
import secrets
import signal
import sys

from common import Handler, serve

LOCKFILE = os.path.join(os.path.expanduser("~"), "Documents", "League of Legends", "lockfile")


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--region", default="LA1")
    parser.add_argument("--summoner", default="Summoner")
    parser.add_argument("--port", type=int, default=50123)
    args = parser.parse_args()
    password = secrets.token_urlsafe(16)
    expected = "Basic " + base64.b64encode(f"riot:{password}".encode()).decode()

    def encode(part):
        return base64.urlsafe_b64encode(json.dumps(part).encode()).decode().rstrip("=")

    class LeagueClient(Handler):
        def do_GET(self):
            if self.headers.get("Authorization") != expected:
                return self.send(401, {"message": "Unauthorized"})
            path = self.path.split("?")[0]
            if path == "/riotclient/region":
                self.send(200, args.region)
            elif path == "/lol-login/v1/session":
                token = ".".join([encode({"alg": "none"}), encode({"lol_region": [{"pid": args.region}]}), ""])
                self.send(200, {"idToken": token, "state": "SUCCEEDED"})
            elif path == "/lol-summoner/v1/current-summoner":
                self.send(200, {"gameName": args.summoner, "displayName": args.summoner})
            else:
                self.send(404, {"message": "not found"})

    server = serve("league-client", LeagueClient, args.port, tls=True)
    os.makedirs(os.path.dirname(LOCKFILE), exist_ok=True)
    with open(LOCKFILE, "w") as f:
        f.write(f"LeagueClient:{os.getpid()}:{args.port}:{password}:https")

    def stop(*_):
        if os.path.exists(LOCKFILE):
            os.remove(LOCKFILE)
        sys.exit(0)

    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    try:
        server.serve_forever()
    finally:
        stop()


if __name__ == "__main__":
    main()
