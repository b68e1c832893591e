#!/usr/bin/env python3
"""Stand-in for the device-management REST API that the app's screens call (the real server, which manages and
commands the display devices, can't be had here). It keeps pairing codes, agents and devices in memory, loaded from
rest_data.json beside it, and changes them as the app asks. Every call is a JSON POST with "Authorization: Bearer
<token>"; a wrong or missing token gets 401.

    python3 stubs/rest_api.py PORT [DATA_FILE]
"""
import json
import os
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

INFO_FIELDS = ("name", "description", "device_group", "agent_group", "device_type", "brand", "device_model",
               "ip_addr", "mac_address", "unique_id", "serial_number", "sys_fw_ver", "agent_unique_id")
ALREADY_BOUND = {"error": "equipment is already bound"}


class Store:
    def __init__(self, path):
        with open(path, encoding="utf-8") as f:
            data = json.load(f)
        self.token = data["token"]
        self.pincodes = data["pincodes"]
        self.devices = {d["unique_id"]: d for d in data["devices"]}
        self.lock = threading.Lock()

    def agent_devices(self, agent):
        return [d for d in self.devices.values() if d.get("agent_unique_id") == agent]

    def check_pincode(self, body):
        code = self.pincodes.get(body.get("pincode"))
        if code is None:
            return 404, {"error": "invalid pincode"}
        if code.get("permission_needed"):
            return 200, {"result_code": 2001}
        if "device" in code:
            device = self.devices[code["device"]]
            return 200, {"result_code": 2000, "adding_type": 1,
                         "device": {"bdid": device["unique_id"], "name": device["name"]}}
        devices = [{"unique_id": d["unique_id"], "name": d["name"], "type": d["type"]}
                   for d in self.agent_devices(code["agent"])]
        return 200, {"result_code": 2000, "adding_type": 2, "local_agent_unique_id": code["agent"], "devices": devices}

    def add_device(self, body):
        device = self.devices.get(body.get("bdid"))
        if device is None:
            return 404, {"error": "equipment not found"}
        if device["bound"]:
            return 409, ALREADY_BOUND
        device.update(bound=True, name=body.get("device_name", ""), description=body.get("description", ""))
        return 200, {"result_code": 2000}

    def add_agent_devices(self, body):
        agent = body.get("local_agent_unique_id")
        ids = body.get("device_unique_id") or []
        devices = [self.devices.get(i) for i in ids]
        if not ids or any(d is None or d.get("agent_unique_id") != agent for d in devices):
            return 404, {"error": "equipment not found"}
        if any(d["bound"] for d in devices):
            return 409, ALREADY_BOUND
        for d in devices:
            d["bound"] = True
        return 200, {"result_code": 2000}

    def bound_device(self, body):
        device = self.devices.get(body.get("mac_address"))
        return device if device is not None and device["bound"] else None

    def device_info(self, body):
        device = self.bound_device(body)
        if device is None:
            return 422, {"result_code": 4221, "error": "device not exist"}
        return 200, {key: device.get(key) for key in INFO_FIELDS}

    def set_name(self, body):
        device = self.bound_device(body)
        if device is None:
            return 422, {"result_code": 4221, "error": "device not exist"}
        name = body.get("device_name", "")
        if any(d is not device and d["bound"] and d["name"] == name for d in self.devices.values()):
            return 422, {"result_code": 4222, "error": "duplicate name"}
        device["name"] = name
        return 200, {"result_code": 2000}

    def set_description(self, body):
        device = self.bound_device(body)
        if device is None:
            return 422, {"result_code": 4221, "error": "device not exist"}
        device["description"] = body.get("description", "")
        return 200, {"result_code": 2000}

    def status_sync(self, body):
        ids = [d["id"] for d in self.devices.values() if d["bound"]]
        if body.get("equipment_id") not in ids:
            return 422, {"error": "The equipment id field is required"}
        return 200, {"result_code": 2000}


class Handler(BaseHTTPRequestHandler):
    routes = {"/v1/device/check/pincode": Store.check_pincode, "/v1/device/add/new": Store.add_device,
              "/v1/agent/device/add": Store.add_agent_devices, "/v1/device/deviceinfo": Store.device_info,
              "/v1/device/set/name": Store.set_name, "/v1/device/set/description": Store.set_description,
              "/v1/device/statusapp/sync/from_mobile": Store.status_sync}

    def do_POST(self):
        store = self.server.store
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        route = self.routes.get(self.path)
        if self.headers.get("Authorization") != "Bearer " + store.token:
            status, answer = 401, {"error": "invalid access token"}
        elif route is None:
            status, answer = 404, {"error": "not found"}
        else:
            try:
                body = json.loads(raw or b"{}")
            except ValueError:
                body = None
            if not isinstance(body, dict):
                status, answer = 400, {"error": "invalid json"}
            else:
                with store.lock:
                    status, answer = route(store, body)
        data = json.dumps(answer).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    port = int(sys.argv[1])
    path = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "rest_data.json")
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.store = Store(path)
    server.serve_forever()


if __name__ == "__main__":
    main()
