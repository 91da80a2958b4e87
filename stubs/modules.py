#!/usr/bin/env python3
"""Device stand-in for IP Setup, not a device: plays one Atouch module (UDP 1500), one Dona module
(UDP 7777) and one DPU data logger (UDP 7778), each with its settings from the command line.

It answers the Atouch tokens with a 35-byte reply (28 bytes for old firmware) and "domobroadcast"
with the JSON of the module, both from its current settings, and takes a settings packet for its own
MAC (Atouch 39 or 40 bytes, Dona 32 bytes) into its settings. It prints its settings at the start
and after each change. stubs/modules.sh runs it in a network namespace of its own.
"""
import argparse
import json
import select
import socket

ATOUCH_TOKEN = b"1234567890123456789012345678901234567890"
DONA_TOKEN = b"domobroadcast"


def address_bytes(text):
    return bytes(int(part) for part in text.split("."))


def address_text(data):
    return ".".join(str(byte) for byte in data)


class Atouch:
    """The reply and the settings packet hold each address with its last number first."""

    def __init__(self, options):
        self.mac = bytes.fromhex(options.atouch_mac.replace(":", ""))
        self.ip, self.port = options.atouch_ip, options.atouch_port
        self.gateway, self.mask = options.atouch_gateway, options.atouch_mask
        self.new_fw = not options.atouch_old_firmware

    def answer(self, data):
        if data not in (ATOUCH_TOKEN, ATOUCH_TOKEN[:-1]):
            return None
        reply = bytearray(35 if self.new_fw else 28)
        reply[0:6] = self.mac
        reply[13:17] = address_bytes(self.ip)[::-1]
        reply[17:19] = self.port.to_bytes(2, "little")
        reply[19:23] = address_bytes(self.gateway)[::-1]
        if self.new_fw:
            reply[31:35] = address_bytes(self.mask)[::-1]
        return bytes(reply)

    def take(self, data):
        if len(data) not in (39, 40) or data[0:6] != self.mac:
            return False
        self.ip = address_text(data[18:22][::-1])
        self.port = int.from_bytes(data[22:24], "little")
        self.gateway = address_text(data[24:28][::-1])
        if len(data) == 40:
            self.mask = address_text(data[36:40][::-1])
        return True

    def __str__(self):
        return "atouch %s %s:%d gateway %s mask %s %s firmware" % (
            self.mac.hex(":"), self.ip, self.port, self.gateway, self.mask, "new" if self.new_fw else "old")


class Dona:
    """A Dona module or, on 7778, a DPU data logger."""

    def __init__(self, options, name):
        setting = lambda key: getattr(options, name + "_" + key)
        self.name = name
        self.mac = setting("mac").lower()
        self.ip, self.gateway, self.mask = setting("ip"), setting("gateway"), setting("mask")
        self.dhcp, self.mtype, self.serial = setting("dhcp"), setting("type"), setting("serial")
        self.hw, self.fw = setting("hw"), setting("fw")

    def answer(self, data):
        if data != DONA_TOKEN:
            return None
        return json.dumps({"MAC": self.mac, "MTYPE": self.mtype, "IP": self.ip, "GW": self.gateway,
                           "MASK": self.mask, "DHCP": 1 if self.dhcp else 0, "SN": self.serial,
                           "HW": self.hw, "FW": self.fw}).encode()

    def take(self, data):
        if len(data) != 32 or data[0:6].hex(":") != self.mac:
            return False
        self.dhcp = data[6] == 1
        self.ip, self.mask = address_text(data[7:11]), address_text(data[11:15])
        self.gateway = address_text(data[15:19])
        return True

    def __str__(self):
        return "%s %s %s gateway %s mask %s dhcp %s type %d serial %s hw %s fw %s" % (
            self.name, self.mac, self.ip, self.gateway, self.mask, "on" if self.dhcp else "off", self.mtype,
            self.serial, self.hw, self.fw)


def main():
    parser = argparse.ArgumentParser(description=__doc__.split("\n\n")[0])
    parser.add_argument("--atouch-mac", default="00:1a:2b:3c:4d:01")
    parser.add_argument("--atouch-ip", default="10.150.0.11")
    parser.add_argument("--atouch-port", type=int, default=5000)
    parser.add_argument("--atouch-gateway", default="10.150.0.1")
    parser.add_argument("--atouch-mask", default="255.255.255.0")
    parser.add_argument("--atouch-old-firmware", action="store_true")
    for name, port, mtype, hw in (("dona", 7777, 3, "2.1"), ("dpu", 7778, 0, "1")):
        parser.add_argument("--%s-mac" % name, default="00:1a:2b:3c:4d:%02x" % (port - 7775))
        parser.add_argument("--%s-ip" % name, default="10.150.0.%d" % (port - 7765))
        parser.add_argument("--%s-gateway" % name, default="10.150.0.1")
        parser.add_argument("--%s-mask" % name, default="255.255.255.0")
        parser.add_argument("--%s-dhcp" % name, action="store_true")
        parser.add_argument("--%s-type" % name, type=int, default=mtype, help="MTYPE, 0 to 5")
        parser.add_argument("--%s-serial" % name, default="SN%d" % port)
        parser.add_argument("--%s-hw" % name, default=hw)
        parser.add_argument("--%s-fw" % name, default="1.2.0")
    options = parser.parse_args()

    modules = {}
    for port, module in ((1500, Atouch(options)), (7777, Dona(options, "dona")), (7778, Dona(options, "dpu"))):
        sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        sock.setsockopt(socket.SOL_SOCKET, socket.SO_BROADCAST, 1)
        sock.bind(("", port))
        modules[sock] = module
        print(module, flush=True)
    print("modules ready", flush=True)
    while True:
        for sock in select.select(list(modules), [], [])[0]:
            data, sender = sock.recvfrom(1500)
            module = modules[sock]
            reply = module.answer(data)
            if reply is not None:
                sock.sendto(reply, sender)
            elif module.take(data):
                print("new settings:", module, flush=True)


if __name__ == "__main__":
    main()
