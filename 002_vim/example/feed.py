#!/usr/bin/env python3
"""Example provider feeds for the data service, served on 127.0.0.1.

  feed.py [port] [certificate.pem] [url] [uuid url certificate.pem]
  (defaults: 8090, dataservice.pem and https://localhost:8443)

/feed is the management server's inventory feed (provider vc-1 of dataservice.properties): a root
folder, folders Lab and Prod with a virtual machine each, and a permission that gives the sign-in
user bob the role VmOperator on Lab. Each object's document is at /qs/N2R?<id>, and so are the
management server's AuthorizationManager (roles and privileges) and ServiceDirectory, which lists
this data service (dataservice.instanceUuid) at the URL with the certificate from the PEM file,
and the one more data service given by its uuid, URL and PEM file. /sso/feed is the sign-in service's
feed, with no objects. A feed asked for a generation before 1 lists every object; otherwise none.
"""
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlsplit

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8090
PEM = open(sys.argv[2] if len(sys.argv) > 2 else "dataservice.pem").read()
VC = "vc-1"
URL = sys.argv[3] if len(sys.argv) > 3 else "https://localhost:8443"
DS = "7c7d0a8e-2f3b-4c39-9d6e-1a2b3c4d5e6f"  # dataservice.instanceUuid
SERVICES = [(DS, URL, PEM)] + ([(sys.argv[4], sys.argv[5], open(sys.argv[6]).read())] if len(sys.argv) > 6 else [])
NS = 'xmlns="urn:vim25" xmlns:xlink="http://www.w3.org/1999/xlink"'


def oid(kind, value):
    return "urn:vmomi:%s:%s:%s" % (kind, value, VC)


def ref(name, kind, value):
    return '<%s xlink:href="%s"/>' % (name, oid(kind, value))


def managed(kind, value, name, parent=None, extra=""):
    parent = ref("parent", "Folder", parent) if parent else ""
    return "<%s %s><name>%s</name>%s%s</%s>" % (kind, NS, name, parent, extra, kind)


PERMISSION = ("<permission>" + ref("entity", "Folder", "group-v1") + "<principal>bob</principal>"
              "<group>false</group><roleId>10</roleId><propagate>true</propagate></permission>")
INVENTORY = {
    oid("ServiceInstance", "ServiceInstance"):
        "<ServiceInstance %s><content>%s</content></ServiceInstance>"
        % (NS, ref("rootFolder", "Folder", "group-d1")),
    oid("Folder", "group-d1"): managed("Folder", "group-d1", "Datacenters"),
    oid("Folder", "group-v1"): managed("Folder", "group-v1", "Lab", "group-d1", PERMISSION),
    oid("Folder", "group-v2"): managed("Folder", "group-v2", "Prod", "group-d1"),
    oid("VirtualMachine", "vm-1"): managed("VirtualMachine", "vm-1", "lab-vm", "group-v1"),
    oid("VirtualMachine", "vm-2"): managed("VirtualMachine", "vm-2", "prod-vm", "group-v2"),
}
SYNCED = {
    oid("AuthorizationManager", "AuthorizationManager"):
        "<AuthorizationManager %s><privilegeList><privId>VirtualMachine.Interact.PowerOn</privId>"
        "<name>VirtualMachine.Interact.PowerOn</name><onParent>false</onParent></privilegeList>"
        "<roleList><roleId>10</roleId><name>VmOperator</name>"
        "<privilege>VirtualMachine.Interact.PowerOn</privilege></roleList></AuthorizationManager>"
        % NS,
    oid("ServiceDirectory", "ServiceDirectory"):
        "<ServiceDirectory %s>%s</ServiceDirectory>" % (NS, "".join(
            "<service><key>%sVIMWEBSVC</key><instanceUuid>%s</instanceUuid><instanceName>"
            "VSPHERE-INVENTORY-SERVICE/%s</instanceName><url>%s</url><certificate>%s</certificate>"
            "</service>" % (uuid, uuid, VC, url, pem) for uuid, url, pem in SERVICES)),
}
OBJECTS = {**INVENTORY, **SYNCED}


def feed(generation, ids):
    entries = "".join(
        "<entry><id>%s</id><link href=\"/qs/N2R?%s\"/><qs:changekind>create</qs:changekind></entry>"
        % (i, i) for i in ids)
    return ('<feed xmlns="http://www.w3.org/2005/Atom" xmlns:qs="urn:vmware:queryservice">'
            "<qs:generation>%d</qs:generation>%s</feed>" % (generation, entries))


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        since = int(parse_qs(url.query).get("generation", ["-1"])[0])
        if url.path == "/feed":
            body = feed(1, INVENTORY if since < 1 else [])
        elif url.path == "/sso/feed":
            body = feed(1, [])
        elif url.path == "/qs/N2R" and url.query in OBJECTS:
            body = OBJECTS[url.query]
        else:
            self.send_error(404)
            return
        data = body.encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/xml")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


HTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
