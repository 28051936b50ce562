#!/usr/bin/env python3
"""Stand-in for the PC program that configures the phone over WiFi (not the real program).
Connects to the phone's port 6000 (host from PHONE_HOST, 127.0.0.1 by default), sends each
argument as one line ended by CR LF and prints the reply line that comes back for each."""
import os, socket, sys

with socket.create_connection((os.environ.get("PHONE_HOST", "127.0.0.1"), 6000)) as s:
    replies = s.makefile("r", encoding="utf-8", errors="replace", newline="\r\n")
    for line in sys.argv[1:]:
        s.sendall((line + "\r\n").encode("utf-8"))
        print(f"{line} -> {replies.readline().rstrip()}")
