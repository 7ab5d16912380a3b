"""Shared by the stand-ins for the app's REST API (api.py) and group-call signalling (groupcall.py):
the state folder stubs/servers.sh made, the TLS context with its certificate, and the signed
tokens the REST stand-in issues for group calls and the signalling stand-in accepts."""
import base64
import hashlib
import hmac
import json
import os
import ssl
import sys
import time

STATE = os.environ.get('YC_SERVERS_DIR', '/tmp/youchat-servers')
with open(os.path.join(STATE, 'secret')) as f:
    SECRET = f.read().strip().encode()


def tls_context():
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(STATE, 'certs', 'server.crt'), os.path.join(STATE, 'certs', 'server.key'))
    return ctx


def sign(payload, ttl=3600):
    """A token carrying payload (a dict) until ttl seconds from now."""
    body = base64.urlsafe_b64encode(json.dumps(dict(payload, exp=int(time.time()) + ttl)).encode()).decode()
    return body + '.' + hmac.new(SECRET, body.encode(), hashlib.sha256).hexdigest()


def verify(token):
    """The payload of a token this machine signed, or None when it is forged or expired."""
    body, _, mac = (token or '').strip().partition('.')
    if not hmac.compare_digest(mac, hmac.new(SECRET, body.encode(), hashlib.sha256).hexdigest()):
        return None
    payload = json.loads(base64.urlsafe_b64decode(body))
    return payload if payload['exp'] > time.time() else None


def log(*args):
    print(time.strftime('%H:%M:%S'), *args, file=sys.stdout, flush=True)
