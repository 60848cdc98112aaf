# Stand-in for the outside tracking server that the game's ping (AdTracker) calls: it answers 200
# on the ping's path and prints each request's query, 404 on any other path.
# Start: python3 stubs/tracking_server.py PORT   (then start the game with -Dtracking.server=http://127.0.0.1:PORT)
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import urlsplit


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        if url.path == "/redir/hdloading.php":
            print(url.query, flush=True)
            self.send_response(200)
        else:
            self.send_response(404)
        self.end_headers()

    def log_message(self, format, *args):
        pass


HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
