"""Part of the REST API stand-in (api.py): a small XMPP client (STARTTLS, SASL PLAIN, bind) that
logs in to the local ejabberd as a member, with the access token as password, to read the
message archives (XEP-0313) the history endpoints serve."""
import base64
import socket
import ssl
import uuid
import xml.etree.ElementTree as ET
from xml.sax.saxutils import escape, quoteattr

C = '{jabber:client}'
MAM = 'urn:xmpp:mam:2'
XML_NS = '{http://www.w3.org/XML/1998/namespace}'


def serialize(el, parent_ns=None):
    """Writes an element back as XML text, with a default xmlns wherever the namespace changes."""
    ns, name = el.tag[1:].split('}', 1) if el.tag.startswith('{') else ('', el.tag)
    attrs = '' if ns == parent_ns else ' xmlns=%s' % quoteattr(ns)
    for k, v in el.attrib.items():
        attrs += ' %s=%s' % (k.replace(XML_NS, 'xml:'), quoteattr(v))
    inner = escape(el.text or '') + ''.join(serialize(c, ns) + escape(c.tail or '') for c in el)
    return '<%s%s>%s</%s>' % (name, attrs, inner, name) if inner else '<%s%s/>' % (name, attrs)


class Client:
    def __init__(self, user, password, domain, host='127.0.0.1', port=5222, tls_name=None, cafile=None):
        self.domain = domain
        self.sock = socket.create_connection((host, port), timeout=15)
        self._open()
        self._expect('features')
        self._send("<starttls xmlns='urn:ietf:params:xml:ns:xmpp-tls'/>")
        self._expect('proceed')
        ctx = ssl.create_default_context(cafile=cafile)
        self.sock = ctx.wrap_socket(self.sock, server_hostname=tls_name or domain)
        self._open()
        self._expect('features')
        auth = base64.b64encode(('\0%s\0%s' % (user, password)).encode()).decode()
        self._send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>%s</auth>" % auth)
        if self._next().tag.split('}')[1] != 'success':
            raise PermissionError('XMPP login refused for ' + user)
        self._open()
        self._expect('features')
        self.iq("<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>api-%s</resource></bind>"
                % uuid.uuid4().hex[:8])

    def _open(self):
        self.parser = ET.XMLPullParser(['start', 'end'])
        self.depth, self.queue = 0, []
        self._send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' "
                   "xmlns:stream='http://etherx.jabber.org/streams' to='%s' version='1.0'>" % self.domain)

    def _send(self, data):
        self.sock.sendall(data.encode())

    def _next(self):
        """Returns the next top-level element of the stream."""
        while not self.queue:
            data = self.sock.recv(65536)
            if not data:
                raise ConnectionError('XMPP stream closed')
            self.parser.feed(data)
            for event, el in self.parser.read_events():
                self.depth += 1 if event == 'start' else -1
                if event == 'end' and self.depth == 1:
                    self.queue.append(el)
        return self.queue.pop(0)

    def _expect(self, name):
        el = self._next()
        if el.tag.split('}')[1] != name:
            raise ConnectionError('unexpected %s' % el.tag)
        return el

    def iq(self, payload, to=None, collect=None):
        """Sends an IQ set and returns (result iq, messages received meanwhile)."""
        iq_id = uuid.uuid4().hex
        self._send("<iq type='set' id='%s'%s>%s</iq>" % (iq_id, " to=%s" % quoteattr(to) if to else '', payload))
        messages = []
        while True:
            el = self._next()
            if el.tag == C + 'iq' and el.get('id') == iq_id:
                if el.get('type') == 'error':
                    raise LookupError(serialize(el))
                return el, messages
            if el.tag == C + 'message':
                messages.append(el)

    def archive(self, to=None, with_jid=None, start=None, end=None, limit=50, latest=False):
        """Queries an archive (the member's own, or a room's when `to` is given). Returns a list of
        (archive id, forwarded message element), oldest first; with latest, the newest ones."""
        fields = [('FORM_TYPE', MAM), ('with', with_jid), ('start', start), ('end', end)]
        form = ''.join("<field var='%s'><value>%s</value></field>" % (k, escape(v)) for k, v in fields if v)
        qid = uuid.uuid4().hex[:8]
        rsm = '<max>%d</max>%s' % (limit, '<before/>' if latest else '')
        fin, messages = self.iq("<query xmlns='%s' queryid='%s'><x xmlns='jabber:x:data' type='submit'>%s</x>"
                                "<set xmlns='http://jabber.org/protocol/rsm'>%s</set></query>" % (MAM, qid, form, rsm), to)
        items = []
        for m in messages:
            result = m.find('{%s}result' % MAM)
            if result is None or result.get('queryid') != qid:
                continue
            inner = result.find('{urn:xmpp:forward:0}forwarded/' + C + 'message')
            if inner is not None:
                items.append((result.get('id'), inner))
        return items

    def close(self):
        try:
            self._send('</stream:stream>')
            self.sock.close()
        except OSError:
            pass
