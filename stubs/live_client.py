"""Stand-in for the League of Legends game's Live Client API (https://127.0.0.1:2999, self-signed).

Serves GET /liveclientdata/allgamedata from a game file written by the person running it: an allgamedata
document whose gameData.gameTime is where the game starts and whose extra top-level "endsAt" is the game
second at which it ends. The game clock advances with real time; events are served up to the current game
time only; once the game is over the port closes, as the real client does when a match ends.

Usage: python3 live_client.py GAME_FILE [--port 2999]
"""
import argparse
import copy
import json
import threading
import time

from common import Handler, serve


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("game_file")
    parser.add_argument("--port", type=int, default=2999)
    args = parser.parse_args()
    with open(args.game_file, encoding="utf-8") as f:
        game = json.load(f)
    start_time = game.get("gameData", {}).get("gameTime", 0.0)
    ends_at = game.pop("endsAt", start_time + 1800)
    started = time.monotonic()

    def now():
        return start_time + time.monotonic() - started

    class LiveClient(Handler):
        def do_GET(self):
            if self.path.split("?")[0] != "/liveclientdata/allgamedata":
                return self.send(404, {"errorCode": "RESOURCE_NOT_FOUND"})
            snapshot = copy.deepcopy(game)
            snapshot.setdefault("gameData", {})["gameTime"] = round(now(), 2)
            events = snapshot.get("events", {}).get("Events", [])
            snapshot.setdefault("events", {})["Events"] = [e for e in events if e.get("EventTime", 0) <= now()]
            self.send(200, snapshot)

    server = serve("live-client", LiveClient, args.port, tls=True)

    def end_of_game():
        while now() < ends_at:
            time.sleep(0.5)
        print(f"[live-client] game over at {ends_at:.0f}s: closing the port", flush=True)
        server.shutdown()

    threading.Thread(target=end_of_game, daemon=True).start()
    server.serve_forever()
    server.server_close()


if __name__ == "__main__":
    main()
