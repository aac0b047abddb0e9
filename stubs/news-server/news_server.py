#!/usr/bin/env python3
# Stand-in for the news web host the app reads its feed from (not reachable here): serves feed.xml
# over HTTPS on this machine. The app's server_webhost / uri_theta_news resources point at it.
# Usage: news_server.py [port]   (default 8443). It serves server.pem, the integration server's certificate
# (CN and subjectAltName localhost) that the app trusts (src/main/res/raw/integration_server.pem); a copy
# without server.pem makes a self-signed certificate of its own on first run.
import http.server
import os
import ssl
import subprocess
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
FEED_PATH = "/news/feed.xml"


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path.split("?")[0] != FEED_PATH:
            self.send_response(404)
            self.send_header("Content-Type", "application/json")
            self.end_headers()
            self.wfile.write(b'{"error": {"code": "notFound"}}')
            return
        with open(os.path.join(HERE, "feed.xml"), "rb") as f:
            body = f.read()
        self.send_response(200)
        self.send_header("Content-Type", "application/atom+xml; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def certificate():
    cert = os.path.join(HERE, "server.pem")
    if not os.path.exists(cert):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "365",
                        "-subj", "/CN=localhost", "-keyout", cert, "-out", cert], check=True,
                       stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    return cert


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8443
    server = http.server.ThreadingHTTPServer(("127.0.0.1", port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(certificate())
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("news feed on https://localhost:%d%s" % (port, FEED_PATH), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
