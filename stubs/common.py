"""Shared helpers of the stand-ins in this folder: JSON answers and HTTPS with a self-signed certificate."""
import json
import os
import ssl
import subprocess
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

RUN_DIR = os.path.join(os.path.dirname(os.path.abspath(__file__)), ".run")


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        print(f"[{self.server.name}] {self.command} {self.path} -> {fmt % args}", flush=True)

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        return json.loads(raw) if raw else {}

    def send(self, status, payload, content_type="application/json"):
        data = payload if isinstance(payload, bytes) else json.dumps(payload).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def self_signed_context():
    """A TLS context with a certificate for 127.0.0.1, made with openssl once and kept in .run/."""
    os.makedirs(RUN_DIR, exist_ok=True)
    cert, key = os.path.join(RUN_DIR, "localhost.crt"), os.path.join(RUN_DIR, "localhost.key")
    if not os.path.exists(cert):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "365",
                        "-subj", "/CN=127.0.0.1", "-keyout", key, "-out", cert], check=True, capture_output=True)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    return context


def serve(name, handler, port, tls=False):
    server = ThreadingHTTPServer(("127.0.0.1", port), handler)
    server.name = name
    if tls:
        server.socket = self_signed_context().wrap_socket(server.socket, server_side=True)
    print(f"[{name}] listening on {'https' if tls else 'http'}://127.0.0.1:{port}", flush=True)
    return server
