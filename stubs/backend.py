"""Stand-in for Punch's backend (its own server and LLM coach, not in this repository).

Answers every route the program calls, from what it is sent:
  GET  /v1/beta/check                 always not approved, with the reason: the beta-access check stays in force
  POST /v1/match/session/open         a new session id; the elo sent is echoed
  POST /v1/match/session/{id}/heartbeat|close   404 for an unknown session
  POST /v1/coaching/start|end, GET /v1/coaching/quota   today's coaching time, summed from real start/end times,
                                      against the daily cap (--cap-minutes)
  POST /v1/match/advice, /v1/match/advice/stream (SSE), /v1/match/midgame-strategy
                                      a plan built from the request: role, champion, lane opponent, items, triggers;
                                      the stream also sends advices prepared ahead (preemptive_cache)
  POST /v1/match/feedback             kept in memory and in .run/feedback.jsonl
  GET  /v1/desktop/version            --latest-version, with the SHA-256 of the file it serves
  GET  /v1/desktop/download/<file>    that file

Usage: python3 backend.py [--port 8787] [--cap-minutes 30] [--latest-version 1.0.1]
"""
import argparse
import hashlib
import io
import json
import os
import threading
import time
import uuid
import zipfile
from urllib.parse import parse_qs, urlparse

from common import RUN_DIR, Handler, serve

# Core items the plan is built from, by role: (Data Dragon id, name)
ITEMS = {
    "TOP": [(3078, "Trinity Force"), (3047, "Plated Steelcaps"), (3053, "Sterak's Gage"), (3742, "Dead Man's Plate")],
    "JUNGLE": [(6692, "Eclipse"), (3111, "Mercury's Treads"), (3071, "Black Cleaver"), (3026, "Guardian Angel")],
    "MID": [(6655, "Luden's Companion"), (3020, "Sorcerer's Shoes"), (4645, "Shadowflame"), (3157, "Zhonya's Hourglass")],
    "BOT": [(6672, "Kraken Slayer"), (3006, "Berserker's Greaves"), (3031, "Infinity Edge"), (3094, "Rapid Firecannon")],
    "SUPPORT": [(3190, "Locket of the Iron Solari"), (3117, "Mobility Boots"), (3109, "Knight's Vow"), (3107, "Redemption")],
}
DAY_MS = 24 * 3600 * 1000


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8787)
    parser.add_argument("--cap-minutes", type=int, default=30)
    parser.add_argument("--latest-version", default="1.0.1")
    args = parser.parse_args()
    lock = threading.Lock()
    sessions = {}          # id -> open request
    coaching_started = {}  # session id -> start time (ms)
    finished = []          # (end time ms, duration ms)
    feedback = []
    os.makedirs(RUN_DIR, exist_ok=True)

    update_file = io.BytesIO()
    with zipfile.ZipFile(update_file, "w") as z:
        z.writestr("Punch.app/Contents/Info.plist", f"Punch {args.latest_version}\n")
    update_bytes = update_file.getvalue()
    update_sha = hashlib.sha256(update_bytes).hexdigest()

    def now_ms():
        return int(time.time() * 1000)

    def quota():
        today = now_ms() - now_ms() % DAY_MS
        used = sum(d for end, d in finished if end >= today)
        used += sum(now_ms() - start for start in coaching_started.values())
        return {"dailyAccumulatedMs": used, "dailyCapMs": args.cap_minutes * 60_000}

    def lane_opponent(request, role):
        lane = {"BOT": "BOTTOM", "SUPPORT": "UTILITY", "MID": "MIDDLE"}.get(role, role)
        return request.get("enemyChampionsByPosition", {}).get(lane) or request.get("enemyChampionsByPosition", {}).get(role)

    def plan(request):
        role = request.get("userRole", "TOP")
        champion = request.get("userChampionName") or "your champion"
        opponent = lane_opponent(request, role)
        owned = set(request.get("currentItemIds", []))
        items = [(i, n) for i, n in ITEMS.get(role, ITEMS["TOP"]) if i not in owned]
        triggers = request.get("triggerEvents", [])
        phase = "early" if request.get("gameTime", 0) < 840 else "mid" if request.get("gameTime", 0) < 1500 else "late"
        against = f" against {opponent}" if opponent else ""
        strategic = f"{champion} {role.lower()}{against}: play for the {phase} game"
        if triggers:
            strategic += f"; react to {triggers[0]}"
        if request.get("recoveryMode"):
            strategic += "; you are behind, farm safely and wait for your team"
        return {
            "strategic_plan": strategic + ".",
            "itemization_advice": f"Next: {items[0][1]}." if items else "Your build is complete.",
            "voice_summary": f"{champion}, {phase} game plan ready.",
            "risk_level": "High" if request.get("recoveryMode") else "Medium",
            "full_build_order": [n for _, n in items],
            "full_build_order_ids": [i for i, _ in items],
            "build_plan": [{"step": k + 1, "item": n, "itemId": i, "gold": 3000, "priority": "high" if k == 0 else "medium"}
                           for k, (i, n) in enumerate(items)],
        }

    def preemptive(request):
        """Advices prepared ahead for the next dragon and the level 6 spike, valid for five game minutes."""
        champion = request.get("userChampionName") or "your champion"
        opponent = lane_opponent(request, request.get("userRole", "TOP")) or "your lane opponent"
        expires = request.get("gameTime", 0) + 300
        return [{"trigger": "DRAGON_SPAWN", "voiceSummary": f"Dragon is up: push {opponent} out of lane, then group with your team.",
                 "expiresAtGameTime": expires},
                {"trigger": "SPIKE_LEVEL_6", "voiceSummary": f"Level 6: {champion} can now all-in {opponent}.",
                 "expiresAtGameTime": expires}]

    class Backend(Handler):
        def do_GET(self):
            url = urlparse(self.path)
            query = parse_qs(url.query)
            if url.path == "/v1/beta/check":
                who = f"{query.get('summoner', ['?'])[0]} ({query.get('region', ['?'])[0]})"
                self.send(200, {"approved": False, "reason": f"Punch is in closed beta and {who} is not on the list."})
            elif url.path == "/v1/coaching/quota":
                with lock:
                    self.send(200, quota())
            elif url.path == "/v1/desktop/version":
                base = f"http://127.0.0.1:{args.port}/v1/desktop/download"
                self.send(200, {"latest_version": args.latest_version,
                                "download_url": {"mac": f"{base}/punch.zip", "windows": f"{base}/punch.exe"},
                                "checksum": {"mac": update_sha, "windows": update_sha},
                                "release_notes": f"Punch {args.latest_version}", "mandatory": False})
            elif url.path.startswith("/v1/desktop/download/"):
                self.send(200, update_bytes, "application/octet-stream")
            else:
                self.send(404, {"error": "not found"})

        def do_POST(self):
            path = urlparse(self.path).path
            body = self.body()
            parts = path.strip("/").split("/")
            with lock:
                if path == "/v1/match/session/open":
                    session_id = str(uuid.uuid4())
                    sessions[session_id] = body
                    return self.send(200, {"sessionId": session_id, "elo": body.get("elo", "UNRANKED")})
                if len(parts) == 5 and parts[:3] == ["v1", "match", "session"]:
                    if parts[3] not in sessions:
                        return self.send(404, {"error": "unknown session"})
                    if parts[4] == "close":
                        del sessions[parts[3]]
                    return self.send(200, {"status": "ok"})
                if path == "/v1/coaching/start":
                    coaching_started.setdefault(body["matchSessionId"], now_ms())
                    return self.send(200, quota())
                if path == "/v1/coaching/end":
                    start = coaching_started.pop(body["matchSessionId"], None)
                    if start is not None:
                        finished.append((now_ms(), now_ms() - start))
                    return self.send(200, quota())
                if path == "/v1/match/feedback":
                    feedback.append(body)
                    with open(os.path.join(RUN_DIR, "feedback.jsonl"), "a", encoding="utf-8") as f:
                        f.write(json.dumps(body) + "\n")
                    return self.send(200, {"status": "ok"})
            if path in ("/v1/match/advice", "/v1/match/midgame-strategy"):
                return self.send(200, plan(body))
            if path == "/v1/match/advice/stream":
                return self.stream(plan(body), preemptive(body))
            self.send(404, {"error": "not found"})

        def stream(self, answer, advices):
            self.send_response(200)
            self.send_header("Content-Type", "text/event-stream")
            self.end_headers()
            events = [("token", word) for word in answer["strategic_plan"].split()[:5]]
            events += [("preemptive_cache", json.dumps(advices)),
                       ("voice_ready", answer["voice_summary"]), ("final_tip", answer["itemization_advice"]),
                       ("complete", json.dumps(answer))]
            for event, data in events:
                self.wfile.write(f"event: {event}\ndata: {data}\n\n".encode())
                self.wfile.flush()
                time.sleep(0.05)
            self.close_connection = True

    serve("backend", Backend, args.port).serve_forever()


if __name__ == "__main__":
    main()
