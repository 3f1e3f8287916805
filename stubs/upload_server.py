#!/usr/bin/env python3
"""Stand-in for the session-recording library's upload server, which can't be had here.

A small HTTP server on 127.0.0.1. Each file POSTed to /sessions/<session id>/<file name> is stored
as STORAGE/<session id>/<file name> and answered with 201 Created.

Usage: python3 stubs/upload_server.py PORT STORAGE   (PORT 0 picks a free port)
The first line it prints is the port it listens on.
"""
import http.server
import os
import sys


class Handler(http.server.BaseHTTPRequestHandler):
    def do_POST(self):
        parts = self.path.strip('/').split('/')
        if len(parts) != 3 or parts[0] != 'sessions' or any(p in ('', '.', '..') for p in parts[1:]):
            self.send_error(404)
            return
        body = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        folder = os.path.join(STORAGE, parts[1])
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, parts[2]), 'wb') as f:
            f.write(body)
        self.send_response(201)
        self.send_header('Content-Length', '0')
        self.end_headers()

    def log_message(self, *args):
        pass


if __name__ == '__main__':
    STORAGE = sys.argv[2]
    server = http.server.ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()
