"""Stand-in for the group-call ("mym") signalling server, wss://sig.messenger.example:5543 (started by
stubs/servers.sh, 127.0.0.1:5543).

POST /api/yc/registerJoinIntent takes the call token the REST stand-in (api.py) issued and answers
with a join token (plain text). /room is a WebSocket speaking JSON-RPC 2.0: joinMeeting (with the join
token), publishMedia, subscribeOnPublisher, iceCandidate, setAttendeeState, leaveMeeting and ping,
with the notifications attendeeJoined/Left, mediaPublished/Unpublished, attendeeStateChanged and
iceCandidate to the other attendees. No media flows: SDP offers get an SDP answer derived from the
offer (the same media sections, the directions turned round, this server's ICE and DTLS values).
"""
import base64
import hashlib
import json
import secrets
import struct
import threading
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

from common import log, sign, tls_context, verify

lock = threading.Lock()
meetings = {}  # join key -> {'started': ms, 'attendees': {name: Attendee}}
FINGERPRINT = ':'.join('%02X' % b for b in hashlib.sha256(secrets.token_bytes(32)).digest())
TURNED = {'sendonly': 'recvonly', 'recvonly': 'sendonly', 'sendrecv': 'sendrecv', 'inactive': 'inactive'}


def answer_sdp(offer):
    """An SDP answer for an offer: every media section accepted with its codecs and mid, the
    direction turned round, the DTLS role active, and this server's ICE credentials."""
    lines = offer.replace('\r\n', '\n').strip().split('\n')
    out = ['v=0', 'o=- %d 2 IN IP4 127.0.0.1' % int(time.time()), 's=-', 't=0 0']
    keep = ('m=', 'c=', 'a=mid:', 'a=rtpmap:', 'a=fmtp:', 'a=rtcp-fb:', 'a=rtcp-mux', 'a=rtcp:', 'a=extmap:',
            'a=sctp-port:', 'a=sctpmap:', 'a=group:', 'a=msid-semantic:')
    ice = ['a=ice-ufrag:%s' % secrets.token_hex(4), 'a=ice-pwd:%s' % secrets.token_hex(12),
           'a=fingerprint:sha-256 ' + FINGERPRINT, 'a=setup:active']
    in_media = pending = False
    for line in lines:
        if pending and not line.startswith(('c=', 'b=', 'i=')):  # ICE and DTLS come after the c= line
            out += ice
            pending = False
        if line.startswith('m='):
            in_media = pending = True
            out.append(line)
        elif line.startswith('a=') and line[2:] in TURNED:
            out.append('a=' + TURNED[line[2:]])
        elif line.startswith(keep) and (in_media or line.startswith(('a=group:', 'a=msid-semantic:'))):
            out.append(line)
    return '\r\n'.join(out) + '\r\n'


class Attendee:
    def __init__(self, conn, name, media_state):
        self.conn, self.name, self.media_state = conn, name, media_state
        self.joined, self.streams = int(time.time() * 1000), []

    def json(self):
        return {'name': self.name, 'role': 1, 'joinedAt': self.joined, 'mediaState': self.media_state,
                'streams': [{'id': s} for s in self.streams]}


class Connection:
    """One attendee's WebSocket: reads frames, answers requests, sends notifications."""

    def __init__(self, rfile, wfile):
        self.rfile, self.wfile, self.send_lock = rfile, wfile, threading.Lock()
        self.meeting = self.attendee = None
        self.session = secrets.token_hex(8)

    def send(self, obj, opcode=1):
        data = json.dumps(obj).encode() if opcode == 1 else obj
        head = bytes([0x80 | opcode]) + (bytes([len(data)]) if len(data) < 126 else
                                         struct.pack('>BH', 126, len(data)) if len(data) < 65536 else
                                         struct.pack('>BQ', 127, len(data)))
        with self.send_lock:
            self.wfile.write(head + data)
            self.wfile.flush()

    def frames(self):
        message = b''
        while True:
            b1, b2 = self.rfile.read(2)
            size = b2 & 0x7f
            if size >= 126:
                size = struct.unpack('>H' if size == 126 else '>Q', self.rfile.read(2 if size == 126 else 8))[0]
            mask = self.rfile.read(4) if b2 & 0x80 else b'\0\0\0\0'
            data = bytes(c ^ mask[i % 4] for i, c in enumerate(self.rfile.read(size)))
            opcode = b1 & 0x0f
            if opcode == 8:
                return
            if opcode == 9:
                self.send(data, 10)
            elif opcode in (0, 1, 2):
                message += data
                if b1 & 0x80:
                    yield message.decode()
                    message = b''

    def notify(self, method, params):
        """Sends a notification to every other attendee of this meeting."""
        for other in list(self.meeting['attendees'].values()):
            if other is not self.attendee:
                other.conn.post({'jsonrpc': '2.0', 'method': method, 'params': params})

    def post(self, obj):
        """Sends unless the socket is gone (its own thread then ends the attendee)."""
        try:
            self.send(obj)
        except OSError:
            pass

    def run(self):
        try:
            for text in self.frames():
                request = json.loads(text)
                try:
                    with lock:
                        result = getattr(self, 'do_' + request['method'])(request.get('params') or {})
                    self.send({'jsonrpc': '2.0', 'id': request.get('id'), 'result': result})
                except (AttributeError, KeyError, PermissionError) as e:
                    self.send({'jsonrpc': '2.0', 'id': request.get('id'), 'error': {'code': -32000, 'message': repr(e)}})
        except (ValueError, OSError):
            pass
        finally:
            with lock:
                self.leave()

    def do_joinMeeting(self, p):
        token = verify(p['token'])
        if not token or token.get('kind') != 'join':
            raise PermissionError('invalid join token')
        self.meeting = meetings.setdefault(token['jk'], {'started': int(time.time() * 1000), 'attendees': {}})
        old = self.meeting['attendees'].get(token['member'])
        if old:  # the same member again: the new connection takes over
            old.conn.meeting = None
        self.attendee = Attendee(self, token['member'], p.get('mediaState') or {})
        self.meeting['attendees'][token['member']] = self.attendee
        a = self.attendee.json()
        self.notify('attendeeJoined', {k: a[k] for k in ('name', 'role', 'joinedAt', 'mediaState')})
        log('%s joined meeting %s' % (self.attendee.name, token['jk']))
        # The attendees include the one joining: the client takes its own entry as its local peer.
        attendees = [m.json() for m in self.meeting['attendees'].values()]
        return dict(a, attendees=attendees, showAttendees=True, sessionId=self.session, maxChatMsgLen=1000,
                    meetingLasts=int(time.time() * 1000) - self.meeting['started'], videoQualityIndex=1,
                    videoBitrate=500000)

    def joined(self):
        if not self.meeting:
            raise PermissionError('not in a meeting')

    def candidate(self, name, stream):
        """This server's ICE candidate for a stream, sent after each answer."""
        self.post({'jsonrpc': '2.0', 'method': 'iceCandidate', 'params': {
            'name': name, 'streamId': stream, 'sdpMid': '0', 'sdpMLineIndex': 0,
            'candidate': 'candidate:1 1 udp 2122260223 127.0.0.1 9 typ host'}})

    def do_publishMedia(self, p):
        self.joined()
        stream = p.get('streamId') or secrets.token_hex(6)
        self.attendee.streams.append(stream)
        self.notify('mediaPublished', {'name': self.attendee.name, 'streamId': stream})
        threading.Timer(0.1, self.candidate, (self.attendee.name, stream)).start()
        return {'sdpAnswer': answer_sdp(p['sdpOffer']), 'sessionId': self.session}

    def do_subscribeOnPublisher(self, p):
        self.joined()
        publisher = self.meeting['attendees'].get(p['name'])
        if not publisher or p['streamId'] not in publisher.streams:
            raise KeyError('no such stream')
        threading.Timer(0.1, self.candidate, (p['name'], p['streamId'])).start()
        return {'sdpAnswer': answer_sdp(p['sdpOffer']), 'sessionId': self.session}

    def do_iceCandidate(self, p):
        self.joined()
        return {'sessionId': self.session}

    def do_setAttendeeState(self, p):
        self.joined()
        self.attendee.media_state = p['mediaState']
        self.notify('attendeeStateChanged', {'name': self.attendee.name, 'mediaState': p['mediaState']})
        return {'sessionId': self.session}

    def do_leaveMeeting(self, p):
        self.leave()
        return {}

    def do_ping(self, p):
        return {'value': 'pong'}

    def leave(self):
        if not self.meeting:
            return
        for stream in self.attendee.streams:
            self.notify('mediaUnpublished', {'name': self.attendee.name, 'streamId': stream})
        self.notify('attendeeLeft', {'name': self.attendee.name})
        self.meeting['attendees'].pop(self.attendee.name, None)
        self.meeting = None


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def reply(self, status, text):
        data = text.encode()
        self.send_response(status)
        self.send_header('Content-Type', 'text/plain')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0)).decode()
        if urllib.parse.urlsplit(self.path).path != '/api/yc/registerJoinIntent':
            return self.reply(404, '{"error":{"reason":"notFound"}}')
        call = verify(body)
        if not call or 'jk' not in call:
            return self.reply(403, '{"error":{"reason":"invalidToken"}}')
        self.reply(200, sign({'kind': 'join', 'jk': call['jk'], 'member': call['member']}, 300))

    def do_GET(self):
        if self.path.split('?')[0] != '/room' or self.headers.get('Upgrade', '').lower() != 'websocket':
            return self.reply(404, '{"error":{"reason":"notFound"}}')
        key = self.headers['Sec-WebSocket-Key'] + '258EAFA5-E914-47DA-95CA-C5AB0DC85B11'
        self.send_response(101)
        self.send_header('Upgrade', 'websocket')
        self.send_header('Connection', 'Upgrade')
        self.send_header('Sec-WebSocket-Accept', base64.b64encode(hashlib.sha1(key.encode()).digest()).decode())
        self.end_headers()
        self.wfile.flush()
        Connection(self.rfile, self.wfile).run()
        self.close_connection = True

    def log_message(self, fmt, *args):
        log(self.address_string(), fmt % args)


class TlsServer(ThreadingHTTPServer):
    context = tls_context()

    def get_request(self):
        sock, address = self.socket.accept()
        return self.context.wrap_socket(sock, server_side=True, do_handshake_on_connect=False), address


if __name__ == '__main__':
    log('group-call signalling stand-in listening on https://127.0.0.1:5543')
    TlsServer(('127.0.0.1', 5543), Handler).serve_forever()
