#!/usr/bin/env python3
"""Stand-in for AWS IoT Core's device shadow service (AWS IoT can't be had here). The MQTT side of the stand-in is
Debian's mosquitto (iot-mosquitto.conf: a TLS listener that requires a client certificate, for the app); this service
joins it on its local listener and keeps one shadow document per thing:

- a publish on $aws/things/T/shadow/get is answered on .../get/accepted with the stored document, or on
  .../get/rejected when T has none;
- a publish on .../shadow/update is merged into the document (a null value removes a key) and echoed, with the new
  version, on .../update/accepted;
- a publish on .../shadow/delete forgets the document and answers on .../delete/accepted.

    /usr/bin/python3 stubs/iot_shadow.py PORT   (Debian's python3-paho-mqtt)
"""
import json
import sys
import time

import paho.mqtt.client as mqtt

documents = {}


def merge(target, changes):
    for key, value in changes.items():
        if value is None:
            target.pop(key, None)
        elif isinstance(value, dict) and isinstance(target.get(key), dict):
            merge(target[key], value)
        else:
            target[key] = json.loads(json.dumps(value))


def answer(client, topic, body):
    client.publish(topic, json.dumps(body), qos=0)


def on_message(client, userdata, message):
    parts = message.topic.split("/")
    thing, operation = parts[2], parts[4]
    base = "$aws/things/%s/shadow/%s/" % (thing, operation)
    now = int(time.time())
    document = documents.get(thing)
    if operation == "get":
        if document is None:
            answer(client, base + "rejected", {"code": 404, "message": "No shadow exists with name: '%s'" % thing})
        else:
            answer(client, base + "accepted", dict(document, timestamp=now))
    elif operation == "update":
        try:
            request = json.loads(message.payload or b"{}")
            state = request["state"]
            if not isinstance(state, dict):
                raise ValueError
        except (ValueError, KeyError, TypeError):
            answer(client, base + "rejected", {"code": 400, "message": "Missing required node: state"})
            return
        if document is None:
            document = documents[thing] = {"state": {}, "version": 0}
        merge(document["state"], state)
        document["version"] += 1
        answer(client, base + "accepted", {"state": state, "version": document["version"], "timestamp": now})
    elif operation == "delete":
        if document is None:
            answer(client, base + "rejected", {"code": 404, "message": "No shadow exists with name: '%s'" % thing})
        else:
            del documents[thing]
            answer(client, base + "accepted", {"version": document["version"], "timestamp": now})


def on_connect(client, userdata, flags, rc):
    for operation in ("get", "update", "delete"):
        client.subscribe("$aws/things/+/shadow/" + operation)


def main():
    client = mqtt.Client(client_id="iot-shadow-service")
    client.on_connect = on_connect
    client.on_message = on_message
    client.connect("127.0.0.1", int(sys.argv[1]))
    client.loop_forever()


if __name__ == "__main__":
    main()
