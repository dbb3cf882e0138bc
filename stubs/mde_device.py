#!/usr/bin/env python3
"""Stand-in for the MDE data logger, not the device's firmware: it plays the device's side of
the serial protocol that MdePcTransfer_v6 speaks, on a pseudo-terminal published at PORT, so the
program can be used as with a real device.

Usage: python3 stubs/mde_device.py PORT RECORDS EQUIPO SUFIJO
  PORT     path to publish the device at, e.g. /dev/ttyUSB9 (a name the port list shows)
  RECORDS  text file, one record a line: DD/MM/YY HH:MM VOLUME (m3, one decimal)
  EQUIPO, SUFIJO  device name and file suffix sent in block 99, 10 characters each
"""
import datetime
import os
import pty
import select
import sys
import time
import tty

BLOQUES, POR_BLOQUE, LARGO = 13, 256, 10


def memoria_de(registros):
	"""Each record as compongoFila reads it; erased memory (0xFF) after the last one."""
	memoria = bytearray(b"\xff" * (BLOQUES * POR_BLOQUE * LARGO))
	with open(registros) as f:
		lineas = [l.split() for l in f if l.strip()]
	if len(lineas) > BLOQUES * POR_BLOQUE:
		sys.exit("Demasiados registros: el MDE guarda %d" % (BLOQUES * POR_BLOQUE))
	for i, (fecha, hora, volumen) in enumerate(lineas):
		dia, mes, anio = (int(x) for x in fecha.split("/"))
		h, m = (int(x) for x in hora.split(":"))
		vol = round(float(volumen) * 10).to_bytes(4, "little")
		memoria[i * LARGO:(i + 1) * LARGO] = bytes([mes, dia, h, m]) + vol + bytes([0, anio])
	return memoria


def main():
	if len(sys.argv) != 5:
		sys.exit(__doc__)
	puerto, registros, equipo, sufijo = sys.argv[1:]
	if len(equipo) != 10 or len(sufijo) != 10:
		sys.exit("EQUIPO y SUFIJO deben tener 10 caracteres cada uno")
	memoria = memoria_de(registros)

	maestro, esclavo = pty.openpty()
	tty.setraw(esclavo)
	os.symlink(os.ttyname(esclavo), puerto)
	# esclavo stays open, so the program's close and reopen of the port loses nothing.
	print("MDE en " + puerto, flush=True)

	def leo(n):
		datos = b""
		while len(datos) < n:
			datos += os.read(maestro, n - len(datos))
		return datos

	def descarto():
		while select.select([maestro], [], [], 0)[0]:
			os.read(maestro, 1024)

	try:
		while leo(1) != b"K":
			pass
		t = datetime.datetime.now()
		os.write(maestro, b"K" + bytes([t.year % 100, t.month, t.day, t.hour, t.minute, t.second]))
		time.sleep(0.5)
		descarto()
		# The user picks option 2 on the device.
		os.write(maestro, b"\x02")
		time.sleep(1)
		descarto()
		os.write(maestro, b"ONLINE")
		while True:
			c = leo(1)
			if c == b"B":
				n = int(leo(2))
				os.write(maestro, b"ACK")
				time.sleep(0.3)
				if n == 99:
					os.write(maestro, (equipo + sufijo).encode("latin-1"))
				else:
					bloque = POR_BLOQUE * LARGO
					os.write(maestro, memoria[n * bloque:(n + 1) * bloque])
				os.write(maestro, b"ONLINE")
			elif c == b"A":
				# The closing 'A' is echoed back alone.
				os.write(maestro, b"A")
				time.sleep(1)
				break
	finally:
		os.unlink(puerto)


if __name__ == "__main__":
	main()
