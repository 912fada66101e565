"""Stand-in for Riot's Data Dragon static data server.

  GET /api/versions.json                 the patch versions, newest first (--versions)
  GET /cdn/<version>/img/item/<id>.png   a blank 64x64 icon for any item

Usage: python3 ddragon.py [--port 8788] [--versions 15.24.1,15.23.1]
"""
import argparse
import struct
import zlib

from common import Handler, serve


def blank_png(size=64):
    raw = b"".join(b"\x00" + b"\x30\x30\x40\xff" * size for _ in range(size))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8788)
    parser.add_argument("--versions", default="15.24.1")
    args = parser.parse_args()
    icon = blank_png()

    class DataDragon(Handler):
        def do_GET(self):
            path = self.path.split("?")[0]
            if path == "/api/versions.json":
                self.send(200, args.versions.split(","))
            elif path.startswith("/cdn/") and "/img/item/" in path and path.endswith(".png"):
                self.send(200, icon, "image/png")
            else:
                self.send(404, {"error": "not found"})

    serve("ddragon", DataDragon, args.port).serve_forever()


if __name__ == "__main__":
    main()
