#!/usr/bin/env python3
# Stand-in for the board at the far end of the serial line, a device these machines lack.
# A virtual serial port: links a pseudo-terminal under /dev (default /dev/ttyS99, another path as
# first argument; needs root), then prints every four bytes it receives, most significant first,
# as one frequency a line.
import os, pty, signal, sys, tty

link = sys.argv[1] if len(sys.argv) > 1 else "/dev/ttyS99"
master, slave = pty.openpty()
# Our own end of the slave stays open, so the port survives the program closing it.
tty.setraw(slave)
os.symlink(os.ttyname(slave), link)
signal.signal(signal.SIGTERM, lambda *args: sys.exit(0))
try:
	print("ready on " + link, flush=True)
	data = b""
	while True:
		data += os.read(master, 64)
		while len(data) >= 4:
			print(int.from_bytes(data[:4], "big", signed=True), flush=True)
			data = data[4:]
finally:
	os.remove(link)
