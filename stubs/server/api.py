"""Stand-in for the app's REST API: https://api.messenger.example, https://media.messenger.example and
https://api.backend.example (one HTTPS server on 127.0.0.1:443, started by stubs/servers.sh).

It does the work in memory (media files in a folder under the state folder): accounts registered by
phone number or e-mail and confirmed with a code that is never sent but printed to the log and listed
at GET /test/codes, logins and tokens, the XMPP account behind each member (created and given the
access token as password on ejabberd through its admin interface), search, contacts, favourites,
media, groups (driving ejabberd's MUC and posting the group-event headlines), chat history read from
ejabberd's archive, support tickets, the step club, group-call tokens, stickers and the client
update info. Errors are {"error": {"reason": ...}} with an HTTP status, as the app reads them.
Translation: no translation engine can be had here, so the text comes back unchanged, labelled with
the language asked for.
"""
import email.parser
import email.policy
import json
import os
import random
import re
import secrets
import shutil
import struct
import threading
import time
import urllib.error
import urllib.parse
import urllib.request
import uuid
import zipfile
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from io import BytesIO
from xml.sax.saxutils import quoteattr

from common import STATE, log, sign, tls_context, verify
from xmpp_client import Client, serialize

DOMAIN, MUC = 'youchat', 'conference.youchat'
API, MEDIA = 'https://api.messenger.example', 'https://media.messenger.example'
TOKEN_TTL = int(os.environ.get('YC_TOKEN_TTL', '3600'))
STEP_WAIT = int(os.environ.get('YC_STEPCLUB_WAIT', '120'))
STEP_LENGTH = int(os.environ.get('YC_STEPCLUB_LENGTH', '600'))
MAX_MEMBERS, MAX_ADMINS = 200, 10
MUCSUB_NODES = ','.join('urn:xmpp:mucsub:nodes:' + n for n in
                        ('messages', 'affiliations', 'subject', 'config', 'presence'))
MEDIA_DIR = os.path.join(STATE, 'media')
ROOT = os.path.dirname(os.path.dirname(os.path.dirname(os.path.abspath(__file__))))


def app_version_code():
    """The app's own versionCode, so the update check finds nothing newer in normal runs."""
    with open(os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml')) as f:
        return int(re.search(r'android:versionCode="(\d+)"', f.read()).group(1))


lock = threading.RLock()
members = {}      # memberId -> member record (dict)
pending = {}      # ('phone', digits) or ('email', address) -> registration awaiting its code
sessions = {}     # bearer token -> (memberId, accessToken it came from, expiry)
codes = []        # what a tester would have received: confirmation codes, passwords, links
reports = []      # spam reports, as the staff would read them
media = {}        # url -> stored file
rooms = {}        # room node -> {'title', 'subject', 'public'}
tickets = {}      # ticket id -> ticket
conferences = {}  # group-call join key -> set of member ids
games = []        # step-club games
shops = {}        # memberId -> shops given by a tester
deleted = {}      # memberId -> message uids deleted for them
admin_password = secrets.token_hex(16)


class ApiError(Exception):
    def __init__(self, status, reason):
        super().__init__(reason)
        self.status, self.reason = status, reason


def need(params, *names):
    """The named parameters, or 400 missingArguments."""
    values = [params.get(n) for n in names]
    if any(v in (None, '', []) for v in values):
        raise ApiError(400, 'missingArguments')
    return values[0] if len(values) == 1 else values


def digits(phone):
    return re.sub(r'\D', '', phone or '')


def now_ms():
    return int(time.time() * 1000)


def issue(kind, to, value):
    codes.append({'kind': kind, 'to': to, 'value': value, 'time': now_ms()})
    log('for %s: %s %s' % (to, kind, value))


# --- ejabberd (its admin interface, mod_http_api on 127.0.0.1:5281) --------------------------------

def ej(command, **args):
    request = urllib.request.Request('http://127.0.0.1:5281/api/' + command, json.dumps(args).encode(),
                                     {'Content-Type': 'application/json'})
    try:
        with urllib.request.urlopen(request, timeout=15) as f:
            return json.loads(f.read() or 'null')
    except urllib.error.HTTPError as e:
        raise ApiError(500, 'rpcError') from e


def jid(member_id):
    return '%s@%s' % (member_id, DOMAIN)


def local(value):
    """A member id or room node from a bare JID, a full JID or the id itself."""
    return (value or '').split('/')[0].split('@')[0]


def set_xmpp_password(member_id, password):
    try:
        ej('register', user=member_id, host=DOMAIN, password=password)
    except ApiError:
        ej('change_password', user=member_id, host=DOMAIN, newpass=password)


def send_stanza(sender, to, xml):
    ej('send_stanza', **{'from': sender, 'to': to, 'stanza': xml})


def vcard(member_id, name):
    try:
        return ej('get_vcard', user=member_id, host=DOMAIN, name=name).get('content') or ''
    except ApiError:
        return ''


def nick(member_id):
    return vcard(member_id, 'NICKNAME') or vcard(member_id, 'FN') or member_id


def affiliations(node):
    return {a['username']: a['affiliation'] for a in ej('get_room_affiliations', name=node, service=MUC)
            if a['domain'] == DOMAIN}


def set_affiliation(node, member_id, affiliation):
    ej('set_room_affiliation', name=node, service=MUC, jid=jid(member_id), affiliation=affiliation)
    if affiliation == 'none':
        ej('unsubscribe_room', user=jid(member_id), room='%s@%s' % (node, MUC))
    else:
        ej('subscribe_room', user=jid(member_id), nick=member_id, room='%s@%s' % (node, MUC), nodes=MUCSUB_NODES)


def headline(node, event, actor, items):
    """Posts a group event into the room: occupants get it live, subscribers through MucSub, and the
    room's archive keeps it for the history."""
    body = ''.join('<item jid=%s affiliation=%s/>' % (quoteattr(jid(m)), quoteattr(a)) for m, a in items)
    xml = ("<message to='%s@%s' type='groupchat' id='%s'><store xmlns='urn:xmpp:hints'/>"
           "<yc xmlns='urn:yc:message:headline:0'><info xmlns='jabber:client' uid='%s' sent='%d'/>"
           "<headline xmlns='jabber:client'><event xmlns='yc:xmpp:muc:event:0' type='%s' actor=%s>%s</event>"
           "</headline></yc></message>") % (node, MUC, uuid.uuid4().hex, uuid.uuid4(), now_ms(), event,
                                            quoteattr(jid(actor)), body)
    send_stanza('admin@' + DOMAIN, '%s@%s' % (node, MUC), xml)


def invite(node, actor, member_id):
    """A direct invitation (XEP-0249) naming the room and its title."""
    xml = "<message to='%s' type='normal'><x xmlns='jabber:x:conference' jid='%s@%s' reason=%s/></message>" % (
        jid(member_id), node, MUC, quoteattr(rooms.get(node, {}).get('title', '')))
    send_stanza(jid(actor), jid(member_id), xml)


def reset_xmpp():
    """Starts ejabberd's side clean too: the accounts and rooms there come only from this stand-in."""
    for user in ej('registered_users', host=DOMAIN):
        ej('unregister', user=user, host=DOMAIN)
    for room in ej('muc_online_rooms', service=MUC):
        ej('destroy_room', name=local(room), service=MUC)
    ej('register', user='admin', host=DOMAIN, password=admin_password)


# --- accounts --------------------------------------------------------------------------------------

def find_member(kind, value):
    for m in members.values():
        if kind == 'phone' and value and digits(m['phone']) == digits(value):
            return m
        if kind == 'email' and value and (m['email'] or '').lower() == value.lower():
            return m
    return None


def register(req):
    p = req.params
    phone, mail, password = p.get('phoneNumber'), p.get('email'), p.get('password')
    if not password:
        raise ApiError(400, 'missingPassword')
    if not digits(phone) and not (mail and '@' in mail):
        raise ApiError(400, 'invalidEmailAndPhoneNumber')
    referrer = p.get('referralId')
    if referrer and not referrer.isdigit():
        raise ApiError(400, 'invalidReferrerId')
    if referrer and referrer not in members:
        raise ApiError(400, 'referrerNotFound')
    if p.get('ref') and not referrer:
        referrer = next((m['id'] for m in members.values() if m['ref'] == p['ref']), None)
    if digits(phone) and find_member('phone', phone):
        raise ApiError(409, 'phoneAlreadyTaken')
    if mail and find_member('email', mail):
        raise ApiError(409, 'emailAlreadyTaken')
    # registering again before confirming (as the resend does) replaces the code
    reg = {'phone': phone if digits(phone) else None, 'email': mail or None, 'password': password,
           'referrer': referrer, 'code': '%04d' % random.randrange(10 ** 4)}
    for key in (('phone', digits(phone)), ('email', (mail or '').lower())):
        if key[1]:
            pending[key] = reg
    issue('confirmation code', reg['phone'] or reg['email'], reg['code'])
    return {'status': 'codeSent'}


def confirm(req):
    p = req.params
    code = need(p, 'confirmationCode')
    reg = pending.get(('phone', digits(p.get('phoneNumber')))) or pending.get(('email', (p.get('email') or '').lower()))
    if not reg or reg['code'] != code.strip():
        raise ApiError(404, 'confirmationCodeNotFound')
    if reg['phone'] and find_member('phone', reg['phone']):
        raise ApiError(409, 'phoneAlreadyTaken')
    if reg['email'] and find_member('email', reg['email']):
        raise ApiError(409, 'emailAlreadyTaken')
    member_id = str(100001 + len(members))
    members[member_id] = {'id': member_id, 'phone': reg['phone'], 'email': reg['email'], 'password': reg['password'],
                          'referrer': reg['referrer'], 'ref': secrets.token_hex(4), 'access': None, 'logins': 0,
                          'contacts': [], 'favorites': {}, 'push': set(), 'abey': 0}
    for key in [k for k, v in pending.items() if v is reg]:
        del pending[key]
    return {'memberId': member_id}


def referral(m):
    return {'ref': m['ref'], 'link': 'https://play.google.com/store/apps/details?id=com.cylevel.youchat&referrer='
            + urllib.parse.quote('yc_ref_code=' + m['ref'])}


def login(req):
    p = req.params
    password = need(p, 'password')
    if p.get('memberId'):
        m, reg = members.get(p['memberId'].strip()), None
    elif p.get('email'):
        m, reg = find_member('email', p['email']), pending.get(('email', p['email'].lower()))
    elif p.get('phoneNumber'):
        m, reg = find_member('phone', p['phoneNumber']), pending.get(('phone', digits(p['phoneNumber'])))
    else:
        raise ApiError(400, 'missingEmailAndPhoneNumber')
    if not m and reg and reg['password'] == password:
        return {'pendingConfirmation': True, 'hasVCard': False, 'email': reg['email'] or '',
                'phoneNumber': reg['phone'] or ''}
    if not m or m['password'] != password:
        raise ApiError(401, 'invalidCredentials')
    # a new access token on every login: it is the XMPP password too, and the older one stops working
    m['access'] = secrets.token_hex(16)
    set_xmpp_password(m['id'], m['access'])
    m['logins'] += 1
    return {'memberId': m['id'], 'accessToken': m['access'], 'isNew': m['logins'] == 1,
            'hasVCard': bool(vcard(m['id'], 'FN') or vcard(m['id'], 'NICKNAME')), 'email': m['email'] or '',
            'phoneNumber': m['phone'] or '', 'pendingConfirmation': False, 'refInfo': referral(m)}


def auth(req):
    member_id, access = need(req.params, 'memberId', 'accessToken')
    m = members.get(member_id)
    if not m or m['access'] != access:
        raise ApiError(401, 'requestForbidden')
    token = secrets.token_hex(20)
    sessions[token] = (member_id, access, time.time() + TOKEN_TTL)
    return {'token': token}


def reset_password(req):
    p = req.params
    if not p.get('email') and not p.get('phoneNumber'):
        raise ApiError(400, 'invalidResetPasswdRequest')
    if p.get('email') and '@' not in p['email']:
        raise ApiError(400, 'invalidEmail')
    m = find_member('email', p['email']) if p.get('email') else find_member('phone', p['phoneNumber'])
    if not m:
        raise ApiError(404, 'memberNotFound')
    if p.get('email'):
        link = '%s/v2/api/account/reset-passwd/confirm?token=%s' % (API, sign({'reset': m['id']}, 86400))
        issue('password reset link', m['email'], link)
        return {'result': 'emailWithLinkWasSent'}
    m['password'] = secrets.token_urlsafe(6)
    issue('new password', m['phone'], m['password'])
    return {'result': 'passwordWasSent'}


def reset_password_link(req):
    payload = verify(req.params.get('token'))
    if not payload or payload.get('reset') not in members:
        raise ApiError(404, 'invalidOrMissingParameter')
    m = members[payload['reset']]
    m['password'] = secrets.token_urlsafe(6)
    issue('new password', m['email'], m['password'])
    return {'result': 'passwordWasSent', 'password': m['password']}


# --- people ------------------------------------------------------------------------------------------

def roster_item(m):
    associated = {'memberId': m['id']}
    associated.update({k: v for k, v in (('email', m['email']), ('phoneNumber', m['phone'])) if v})
    return {'user': jid(m['id']), 'nick': nick(m['id']), 'associated': associated}


def find_messenger(req):
    m = members.get(local(need(req.params, 'memberId')))
    if not m:
        raise ApiError(404, 'memberNotFound')
    item = roster_item(m)
    return {'user': item, 'roster': item}


def find_partner(req):
    p = req.params
    if p.get('memberid'):
        if not p['memberid'].isdigit():
            raise ApiError(400, 'memberIdMustContainOnlyDigits')
        m = members.get(p['memberid'])
    elif p.get('email'):
        if '@' not in p['email']:
            raise ApiError(400, 'invalidEmail')
        m = find_member('email', p['email'])
    elif p.get('phoneNumber'):
        if not digits(p['phoneNumber']):
            raise ApiError(400, 'invalidPhoneNumber')
        m = find_member('phone', p['phoneNumber'])
    else:
        raise ApiError(400, 'missingSearchCriteria')
    if not m:
        return {'items': []}
    first = ej_vcard2(m['id'], 'GIVEN') or nick(m['id'])
    return {'items': [{'memberId': m['id'], 'firstName': first, 'lastName': ej_vcard2(m['id'], 'FAMILY')}]}


def ej_vcard2(member_id, part):
    try:
        return ej('get_vcard2', user=member_id, host=DOMAIN, name='N', subname=part).get('content') or ''
    except ApiError:
        return ''


def search(req):
    text = need(req.params, 'searchString').strip().lower()
    found = []
    for m in members.values():
        if m['id'] == req.me['id']:
            continue
        name = nick(m['id'])
        if (m['id'].startswith(text) or text in name.lower() or text == (m['email'] or '').lower()
                or (digits(text) and digits(text) == digits(m['phone']))):
            found.append({'user': jid(m['id']), 'nick': name})
    if not found:
        raise ApiError(404, 'memberNotFound')
    return {'users': found}


def report(req):
    p = req.params
    if not p.get('userid') and not p.get('chatid'):
        raise ApiError(400, 'missingMemberId')
    log('spam report by %s: chat=%s user=%s message=%r' % (req.me['id'], p.get('chatid'), p.get('userid'), p.get('message')))
    reports.append({'by': req.me['id'], 'chatid': p.get('chatid'), 'userid': p.get('userid'), 'message': p.get('message')})
    return {'status': 'ok'}


def upload_contacts(req):
    p = req.params
    if not p.get('deviceId'):
        raise ApiError(400, 'missingDeviceId')
    if not isinstance(p.get('contacts'), list):
        raise ApiError(400, 'missingContactList')
    req.me['contacts'] = p['contacts']
    return {'status': 'ok'}


def contacts(req):
    """The members whose phone number or e-mail is in the phone book this member uploaded."""
    phones = {digits(c.get('phoneNumber')) for c in req.me['contacts']} - {''}
    mails = {(c.get('email') or '').lower() for c in req.me['contacts']} - {''}
    return {'rosters': [roster_item(m) for m in members.values() if m is not req.me and
                        (digits(m['phone']) in phones or (m['email'] or '').lower() in mails)]}


def translation(req):
    text, to = need(req.params, 'text', 'to')
    return {'data': {'translation': {'text': text, 'to': to}, 'translated': False}}


def client_info(req):
    build = int(req.params.get('buildType') or 2)
    if build not in (1, 2, 3):
        raise ApiError(400, 'invalidBuildType')
    return {'currentVersionCode': int(os.environ.get('YC_CLIENT_VERSION_CODE') or app_version_code()),
            'mandatory': os.environ.get('YC_CLIENT_MANDATORY') == '1', 'buildType': build,
            'deprecationDate': now_ms() + 365 * 86400 * 1000, 'downloadLink': MEDIA + '/client/android/youchat.apk',
            'storeUrl': 'https://play.google.com/store/apps/details?id=com.cylevel.youchat'}


def push_token(req):
    tokens = req.params.get('tokens')
    if not isinstance(tokens, list) or not all(isinstance(t, dict) and t.get('token') for t in tokens):
        raise ApiError(400, 'missingOrInvalidArguments')
    for t in tokens:
        (req.me['push'].add if req.method == 'POST' else req.me['push'].discard)((t.get('type'), t['token']))
    return {'status': 'ok'}


def favorites(req):
    favs = req.me['favorites']
    if req.method == 'GET':
        return {'data': {'items': sorted(favs.values(), key=lambda f: -f['createDate'])}}
    fav_id = need(req.params, 'favId')
    if req.method == 'DELETE':
        favs.pop(fav_id, None)
    else:
        need(req.params, 'favType', 'fromJid')
        favs[fav_id] = dict(req.params, createDate=now_ms())
    return {'status': 'ok'}


# --- media -------------------------------------------------------------------------------------------

def store_media(owner, kind, name, content_type, data):
    token = secrets.token_hex(12)
    name = re.sub(r'[^\w.-]', '_', os.path.basename(name or 'file')) or 'file'
    os.makedirs(os.path.join(MEDIA_DIR, token))
    path = os.path.join(MEDIA_DIR, token, name)
    with open(path, 'wb') as f:
        f.write(data)
    url = '%s/v1/media/file/%s/%s' % (MEDIA, token, urllib.parse.quote(name))
    media[url] = {'path': path, 'owner': owner, 'kind': kind, 'mime_type': content_type or 'application/octet-stream',
                  'size': len(data), 'token': token, 'url': url}
    return media[url]


def upload(field, kind='media'):
    def handler(req):
        if field not in req.files:
            raise ApiError(400, 'missingFile')
        name, content_type, data = req.files[field]
        item = store_media(req.me['id'], kind, name, content_type, data)
        if kind == 'file':
            return {'data': {k: item[k] for k in ('url', 'token', 'size', 'mime_type')}}
        return {'url': item['url']}
    return handler


def delete_media(req):
    for url in need(req.params, 'urls'):
        item = media.get(url)
        if item and item['owner'] == req.me['id']:
            del media[url]
            shutil.rmtree(os.path.dirname(item['path']), ignore_errors=True)
    return {'status': 'ok'}


def duplicate_media(req):
    urls, copies = req.params.get('urls'), req.params.get('numOfCopies')
    if not isinstance(urls, list) or not isinstance(copies, int) or copies < 1 or any(u not in media for u in urls):
        raise ApiError(400, 'MissingOrInvalidArguments')
    items = []
    for url in urls:
        src = media[url]
        with open(src['path'], 'rb') as f:
            data = f.read()
        made = [store_media(req.me['id'], src['kind'], os.path.basename(src['path']), src['mime_type'], data)
                for _ in range(copies)]
        items.append({'mediaType': src['kind'], 'orig': url,
                      'urls': [{k: c[k] for k in ('url', 'token', 'size', 'mime_type')} for c in made]})
    return {'data': {'items': items}}


def serve_media(req):
    item = media.get(MEDIA + req.path)
    if not item:
        raise ApiError(404, 'notFound')
    with open(item['path'], 'rb') as f:
        return f.read(), item['mime_type']


# --- groups ------------------------------------------------------------------------------------------

def room_of(req, missing='roomDoesntExist'):
    node = local(need(req.params, 'room'))
    if node not in rooms:
        raise ApiError(409, missing)
    return node, affiliations(node)


def members_of(req, name='participants'):
    ids = [local(x) for x in need(req.params, name)]
    if any(i not in members for i in ids):
        raise ApiError(400, 'missingArguments')
    return ids


def create_muc(req):
    ids = [i for i in members_of(req) if i != req.me['id']] if req.params.get('participants') else []
    if not ids:
        raise ApiError(400, 'tooFewParticipants')
    if len(ids) + 1 > MAX_MEMBERS:
        raise ApiError(400, 'tooManyParticipants')
    node = uuid.uuid4().hex[:12]
    title = req.params.get('title') or ''
    options = {'title': title, 'description': req.params.get('subject') or '', 'members_only': 'true', 'persistent': 'true',
               'allow_subscription': 'true', 'mam': 'true', 'anonymous': 'false', 'public': 'false'}
    ej('create_room_with_opts', name=node, service=MUC, host=DOMAIN,
       options=[{'name': k, 'value': v} for k, v in options.items()])
    rooms[node] = {'title': title, 'subject': req.params.get('subject') or '', 'public': False}
    set_affiliation(node, req.me['id'], 'owner')
    for i in ids:
        set_affiliation(node, i, 'member')
        invite(node, req.me['id'], i)
    headline(node, 'muc_create', req.me['id'], [(req.me['id'], 'owner')] + [(i, 'member') for i in ids])
    return {'room': '%s@%s' % (node, MUC)}


def muc_invite(req):
    node, aff = room_of(req)
    if req.me['id'] not in aff:
        raise ApiError(401, 'requestAllowedOnlyForOwner')
    ids = [i for i in members_of(req) if i not in aff]
    if len(aff) + len(ids) > MAX_MEMBERS:
        raise ApiError(400, 'tooManyParticipants')
    for i in ids:
        set_affiliation(node, i, 'member')
        invite(node, req.me['id'], i)
    if ids:
        headline(node, 'muc_invite', req.me['id'], [(i, 'member') for i in ids])
    return {'status': 'ok'}


def muc_kick(req):
    node, aff = room_of(req)
    if aff.get(req.me['id']) not in ('owner', 'admin'):
        raise ApiError(401, 'requestAllowedOnlyForOwner')
    ids = [i for i in members_of(req) if i in aff and aff[i] != 'owner']
    if ids:
        headline(node, 'muc_kick', req.me['id'], [(i, 'none') for i in ids])
    for i in ids:
        set_affiliation(node, i, 'none')
    return {'status': 'ok'}


def owner_only(req):
    node, aff = room_of(req, 'RoomDoesntExist')
    if aff.get(req.me['id']) != 'owner':
        raise ApiError(401, 'requestAllowedOnlyForOwner')
    return node, aff


def muc_admins(add):
    def handler(req):
        node, aff = owner_only(req)
        ids = [i for i in members_of(req, 'admins') if aff.get(i) in (('member',) if add else ('admin',))]
        if add and sum(a == 'admin' for a in aff.values()) + len(ids) > MAX_ADMINS:
            raise ApiError(403, 'limitReached')
        for i in ids:
            set_affiliation(node, i, 'admin' if add else 'member')
        if ids:
            headline(node, 'muc_add_admin' if add else 'muc_remove_admin', req.me['id'],
                     [(i, 'admin' if add else 'member') for i in ids])
        return {'status': 'ok'}
    return handler


def muc_owner(req):
    node, aff = owner_only(req)
    new = local(need(req.params, 'ownerMemberId'))
    if new not in aff or new == req.me['id']:
        raise ApiError(400, 'missingArguments')
    set_affiliation(node, new, 'owner')
    set_affiliation(node, req.me['id'], 'admin')
    headline(node, 'muc_change_owner', req.me['id'], [(new, 'owner'), (req.me['id'], 'admin')])
    return {'status': 'ok'}


def muc_leave(req):
    node, aff = room_of(req)
    me = req.me['id']
    if me not in aff:
        return {'status': 'ok'}
    headline(node, 'muc_leave', me, [(me, 'none')])
    set_affiliation(node, me, 'none')
    rest = [i for i in aff if i != me]
    if not rest:
        ej('destroy_room', name=node, service=MUC)
        del rooms[node]
    elif aff[me] == 'owner':  # the group keeps an owner: the first admin, else the first member
        heir = next((i for i in rest if aff[i] == 'admin'), rest[0])
        set_affiliation(node, heir, 'owner')
        headline(node, 'muc_change_owner', me, [(heir, 'owner')])
    return {'status': 'ok'}


def muc_publish(req):
    node, aff = room_of(req)
    if aff.get(req.me['id']) not in ('owner', 'admin'):
        raise ApiError(401, 'requestAllowedOnlyForOwner')
    public = need(req.params, 'public') == 'true'
    ej('change_room_option', name=node, service=MUC, option='public', value=str(public).lower())
    rooms[node]['public'] = public
    return {'status': 'ok', 'public': public}


def muc_enter(req):
    node, aff = room_of(req)
    if not rooms[node]['public']:  # only the owner lets a member into a private group
        raise ApiError(401, 'requestAllowedOnlyForOwner')
    if req.me['id'] not in aff:
        if len(aff) >= MAX_MEMBERS:
            raise ApiError(400, 'tooManyParticipants')
        set_affiliation(node, req.me['id'], 'member')
        headline(node, 'muc_enter', req.me['id'], [(req.me['id'], 'member')])
    return {'status': 'ok'}


def muc_avatar(req):
    room_of(req)
    return upload('avatar')(req)


# --- chat history (ejabberd's archive, read as the member) ------------------------------------------

def stamp(us):
    """An archive id (microseconds since the epoch) as an XEP-0082 date-time."""
    return time.strftime('%Y-%m-%dT%H:%M:%S', time.gmtime(us // 10 ** 6)) + '.%06dZ' % (us % 10 ** 6)


def message_uids(el):
    return {el.get('id')} | {e.get('uid') for e in el.iter() if e.get('uid')}


def unwrap(el):
    """A group message as the app reads it: out of its MucSub wrapping, addressed to the room."""
    inner = el.find('.//{jabber:client}message')
    if inner is not None:
        el = inner
    if el.get('type') == 'groupchat':
        el.set('to', el.get('from').split('/')[0])
    return el


def items_of(m, found):
    gone = deleted.get(m['id'], set())
    return [{'xml': serialize(unwrap(el)), 'timestamp': int(i)} for i, el in found if not message_uids(el) & gone]


def member_rooms(member_id):
    return [n for n in rooms if member_id in affiliations(n)]


def room_items(nodes):
    return [{'room': n, 'title': rooms[n]['title'], 'type': 'muc'} for n in nodes]


def read_archive(m, **query):
    client = Client(m['id'], m['access'], DOMAIN, tls_name='im.messenger.example',
                    cafile=os.path.join(STATE, 'certs', 'ca.pem'))
    try:
        return client.archive(**query)
    finally:
        client.close()


def history_threads(req):
    """The member's groups and the latest message of each conversation, newest first."""
    m, limit = req.me, int(req.params.get('limit') or 30)
    start = int(req.params['start']) + 1 if req.params.get('start') else None
    latest = {}
    for i, el in read_archive(m, start=start and stamp(start), limit=500, latest=True):
        el = unwrap(el)
        peer = el.get('to') if local(el.get('from')) == m['id'] else el.get('from')
        latest[peer.split('/')[0]] = (i, el)
    found = sorted(latest.values(), key=lambda x: -int(x[0]))[:limit]
    items = items_of(m, found)
    return {'data': {'rooms': {'items': room_items(member_rooms(m['id']))},
                     'messages': {'items': items, 'itemsCount': len(items), 'limit': limit}}}


def history(req):
    """A page of one conversation (with, withRoom) or of all of them: after start, oldest first,
    or the latest before end."""
    p, m = req.params, req.me
    limit = int(p.get('limit') or 50)
    room = local(p['withRoom']) if p.get('withRoom') else None
    if room and room not in member_rooms(m['id']):
        raise ApiError(403, 'notMemberOfTheRoom')
    found = read_archive(m, to=room and '%s@%s' % (room, MUC), with_jid=jid(local(p['with'])) if p.get('with') else None,
                         start=stamp(int(p['start']) + 1) if p.get('start') else None,
                         end=stamp(int(p['end']) - 1) if p.get('end') else None, limit=limit, latest=bool(p.get('end')))
    items = items_of(m, found[::-1] if p.get('end') else found)
    data = {'messages': {'items': items, 'itemsCount': len(found), 'limit': limit}}
    if room:
        data['rooms'] = {'items': room_items([room])}
    return {'data': data}


def delete_history(req):
    peer = need(req.params, 'with')
    ej('remove_mam_for_user_with_peer', user=req.me['id'], host=DOMAIN, **{'with': jid(local(peer))})
    return {'status': 'ok'}


def delete_messages(req):
    uid, kind = need(req.params, 'uid', 'kind')
    if kind not in ('for_me', 'everyone'):
        raise ApiError(400, 'missingOrInvalidArguments')
    whom = [req.me['id']]
    if kind == 'everyone':  # everyone in the group, or the whole member list for a private chat
        room = local(req.params.get('fromMuc'))
        whom = list(affiliations(room)) if room in rooms else list(members)
    for w in whom:
        deleted.setdefault(w, set()).add(uid)
    return {'status': 'ok'}


# --- support tickets ---------------------------------------------------------------------------------

def ticket_message(text, attach=None, staff=None):
    message = {'ticket_message_id': str(random.randrange(10 ** 9)), 'message': text, 'date_post': int(time.time()),
               'staff_id': 1 if staff else 0}
    if staff:
        message['replier_name'] = staff
    if attach:
        message['attach'] = attach
    return message


def ticket_attachment(req):
    if 'image' in req.files:
        name, content_type, data = req.files['image']
        return store_media(req.me['id'], 'media', name or 'image.png', req.params.get('mimeType') or content_type, data)['url']
    return None


def ticket_view(t, limit=None):
    view = {k: v for k, v in t.items() if k not in ('owner', 'uuid', 'messages')}
    view['messages'] = t['messages'][-limit:] if limit else t['messages']
    return view


def own_ticket(req):
    t = tickets.get(req.match.group(1))
    if not t or t['owner'] != req.me['id']:
        raise ApiError(404, 'memberOrTicketNotFound')
    return t


def create_ticket(req):
    subject, text = need(req.params, 'subject', 'message')
    if any(t['uuid'] == req.params.get('uuid') for t in tickets.values() if t['owner'] == req.me['id']):
        raise ApiError(409, 'alreadyExist')
    ticket_id = str(len(tickets) + 1)
    tickets[ticket_id] = {'ticket_id': ticket_id, 'owner': req.me['id'], 'uuid': req.params.get('uuid'),
                          'subject': subject, 'language_id': req.params.get('language') or 'en', 'is_active': 1,
                          'member_read': 1, 'date_create': int(time.time()), 'last_update': int(time.time()),
                          'messages': [ticket_message(text, ticket_attachment(req))]}
    log('support ticket %s from %s: %s' % (ticket_id, req.me['id'], subject))
    return {'ticket': ticket_view(tickets[ticket_id])}


def selects(value, selection):
    """A filter as the app sends it, an operator and a number ('>1700', '=0'); a bare number is '>='."""
    m = re.fullmatch(r'(>=|<=|>|<|=)?(-?\d+)', selection or '')
    if not m:
        raise ApiError(400, 'invalidRequest')
    n = int(m.group(2))
    return {'>=': value >= n, '<=': value <= n, '>': value > n, '<': value < n, '=': value == n,
            None: value >= n}[m.group(1)]


def list_tickets(req):
    p = req.params
    mine = [t for t in tickets.values() if t['owner'] == req.me['id']]
    if p.get('filter_member_read'):
        mine = [t for t in mine if selects(t['member_read'], p['filter_member_read'])]
    elif p.get('filter_date_last_update'):
        mine = [t for t in mine if selects(t['last_update'], p['filter_date_last_update'])]
    mine.sort(key=lambda t: t['last_update'], reverse=p.get('sort') != 'ASC')
    limit = int(p.get('messages_limit') or 0)
    return {'tickets': [ticket_view(t, limit) for t in mine[:int(p.get('limit') or 0) or None]]}  # limit 0: all


def ticket_messages(req):
    t, p = own_ticket(req), req.params
    if req.method == 'POST':
        message = ticket_message(need(p, 'message'), ticket_attachment(req))
        t['messages'].append(message)
        t['last_update'] = message['date_post']
        return {'message': message}
    found = [x for x in t['messages'] if not p.get('filter_date_date_post') or selects(x['date_post'], p['filter_date_date_post'])]
    if p.get('sort') == 'DESC':
        found = found[::-1]
    return {'messages': found[:int(p.get('limit') or 0) or None]}


def mark_tickets(read):
    def handler(req):
        ids = [str(i) for i in json.loads(need(req.params, 'tickets'))]
        if not ids:
            raise ApiError(400, 'ticketsNotSet')
        for i in ids:
            if i in tickets and tickets[i]['owner'] == req.me['id']:
                tickets[i]['member_read'] = 1 if read else 0
        return {'status': 'ok'}
    return handler


def staff_reply(req):
    """Test-only: a tester answers a ticket as the support staff."""
    t = tickets.get(req.match.group(1))
    if not t:
        raise ApiError(404, 'memberOrTicketNotFound')
    message = ticket_message(need(req.params, 'message'), staff=req.params.get('name') or 'Support')
    t['messages'].append(message)
    t.update(last_update=message['date_post'], member_read=0)
    return {'message': message}


# --- step club ---------------------------------------------------------------------------------------

def game_json(g):
    ranked = sorted(g['players'].values(), key=lambda p: -sum(s['steps'] for s in p['sources'].values()))
    players = []
    for pos, p in enumerate(ranked, 1):
        players.append({'member_id': p['id'], 'steps': sum(s['steps'] for s in p['sources'].values()), 'pos': pos,
                        'abey_amount': p.get('abey', 0), 'sources': list(p['sources'].values())})
    return {'game_uid': g['id'], 'created_at': g['created'], 'starts_at': g['starts'], 'ends_at': g['ends'],
            'status': g['status'], 'participants': {'items': players}}


def game_event(g, kind):
    """Tells every player about the game over XMPP (<yc xmlns="urn:yc:message:sc:0">)."""
    ps = ''.join("<p steps='%d' member_id='%s' is_new='false' abey_a='%d' pos='%d'/>" % (
        p['steps'], p['member_id'], p['abey_amount'], p['pos']) for p in game_json(g)['participants']['items'])
    for member_id in g['players']:
        send_stanza(DOMAIN, jid(member_id), (
            "<message to='%s' type='normal'><yc xmlns='urn:yc:message:sc:0' type='%s'><sc xmlns='urn:yc:message:sc:0'>"
            "<id>%s</id><starts>%d</starts><ends>%d</ends><ps>%s</ps></sc></yc></message>")
            % (jid(member_id), kind, g['id'], g['starts'], g['ends'], ps))


def run_game(g):
    time.sleep(max(0, g['starts'] / 1000 - time.time()))
    with lock:
        g['status'] = 'started'
        game_event(g, 'start_game')
    time.sleep(max(0, g['ends'] / 1000 - time.time()) + 30)  # the last step counts may come late
    with lock:
        g['status'] = 'finished'
        players = game_json(g)['participants']['items']
        for p in players:  # the coins: 10 for each player ranked below
            g['players'][p['member_id']]['abey'] = 10 * (len(players) - p['pos'])
            members[p['member_id']]['abey'] += 10 * (len(players) - p['pos'])
        game_event(g, 'end_game')


def current_game(member_id):
    return next((g for g in games if member_id in g['players'] and g['status'] != 'finished'), None)


def step_join(req):
    g = current_game(req.me['id'])
    if not g:
        g = next((g for g in games if g['status'] == 'joined'), None)
        if not g:
            start = now_ms() + STEP_WAIT * 1000
            g = {'id': uuid.uuid4().hex[:10], 'created': now_ms(), 'starts': start, 'ends': start + STEP_LENGTH * 1000,
                 'status': 'joined', 'players': {}}
            games.append(g)
            threading.Thread(target=run_game, args=(g,), daemon=True).start()
        g['players'][req.me['id']] = {'id': req.me['id'], 'sources': {}}
        game_event(g, 'join_game')
    return {'status': 'ok', 'data': {'exists': True, 'game': game_json(g)}}


def step_status(req):
    g = current_game(req.me['id'])
    return {'status': 'ok', 'data': {'exists': bool(g), 'game': game_json(g)} if g else {'exists': False}}


def step_history(req):
    done = [game_json(g) for g in games if req.me['id'] in g['players'] and g['status'] == 'finished']
    for d in done:
        d['participants'] = d['participants']['items']
    return {'data': {'history': {'abey_balance': req.me['abey'], 'count': len(done), 'items': done[::-1]}}}


def step_submit(req):
    g = next((g for g in games if g['id'] == req.match.group(1)), None)
    if not g or req.me['id'] not in g['players'] or g['status'] == 'finished':
        raise ApiError(404, 'notFound')
    steps, source = req.params.get('steps'), req.params.get('source_id')
    if not (steps or '').isdigit() or not source:
        raise ApiError(400, 'missingOrInvalidArguments')
    g['players'][req.me['id']]['sources'][source] = {'id': source, 'name': req.params.get('source_name') or source,
                                                     'steps': int(steps)}
    if g['status'] == 'started':
        game_event(g, 'update_game')
    return {'status': 'ok', 'data': {'exists': True, 'game': game_json(g)}}


# --- group calls ("mym") -----------------------------------------------------------------------------

def call_token(jk, member_id):
    return sign({'jk': jk, 'member': member_id})


def conference(req, jk):
    if jk not in conferences:
        raise ApiError(404, 'ConferenceNotFound')
    if req.me['id'] not in conferences[jk]:
        raise ApiError(403, 'notMemberOfTheConference')
    return jk


def mym_create(req):
    ids = {local(str(i)) for i in req.params.get('participants') or []} - {req.me['id']}
    if not ids or any(i not in members for i in ids):
        raise ApiError(400, 'invalidParticipants')
    jk = req.params.get('jk') if req.params.get('jk') in conferences else uuid.uuid4().hex
    conferences.setdefault(jk, set()).update(ids | {req.me['id']})
    return {'data': {'jk': jk, 'token': call_token(jk, req.me['id'])}}


def mym_token(req):
    return {'data': {'token': call_token(conference(req, need(req.params, 'jk')), req.me['id'])}}


def mym_change(req):
    jk = conference(req, req.match.group(1))
    if req.method == 'PUT':
        ids = {local(str(i)) for i in req.params.get('memberIdList') or []}
        if not ids or any(i not in members for i in ids) or len(conferences[jk] | ids) > MAX_MEMBERS:
            raise ApiError(400, 'invalidParticipants')
        conferences[jk] |= ids
    else:
        conferences[jk].discard(local(need(req.params, 'memberId')))
    return {'data': {'token': call_token(jk, req.me['id'])}}


# --- stickers and shops (read by the app's ApiClient) ------------------------------------------------

def png(size, rgb, round=True):
    """A plain generated sticker: one solid shape (a circle or a square) of one colour."""
    inside = lambda x, y: not round or (x - size / 2 + .5) ** 2 + (y - size / 2 + .5) ** 2 <= (size / 2) ** 2
    rows = b''.join(b'\0' + b''.join(bytes(rgb + (255,)) if inside(x, y) else b'\0\0\0\0' for x in range(size))
                    for y in range(size))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


COLOURS = [(229, 57, 53), (251, 140, 0), (253, 216, 53), (67, 160, 71), (30, 136, 229), (142, 36, 170)]
CATEGORIES = [('1', 'Circles'), ('2', 'Squares')]
COLLECTIONS = {}  # id -> collection as the app reads it (plus its category and update time)
IMAGES = {}       # sticker or collection id (+ '/cover', '/icon') -> PNG bytes


def build_stickers():
    made = now_ms()
    for n, (category, name) in enumerate([CATEGORIES[0], CATEGORIES[0], CATEGORIES[1]], 1):
        cid = str(n)
        stickers = []
        for k, colour in enumerate(COLOURS, 1):
            sid = '%s_%d' % (cid, k)
            IMAGES[sid] = png(128, colour, category == '1')
            stickers.append({'id': sid, 'url': '%s/v2/user/stickers/image/%s/%s' % (API, cid, sid)})
        IMAGES[cid + '/cover'] = IMAGES[cid + '/icon'] = png(96, COLOURS[n % len(COLOURS)], category == '1')
        base = '%s/v2/user/stickers/image/%s/' % (API, cid)
        COLLECTIONS[cid] = {'id': cid, 'name': 'Set %d' % n, 'description': 'Six plain ' + name.lower(), 'price': 0,
                            'version': 1, 'cover_url': base + 'cover', 'icon_url': base + 'icon',
                            'zip_url': '%s/v2/user/stickers/zip/%s' % (API, cid), 'stickers': stickers,
                            'category': category, 'updated': made}


def sticker_categories(req):
    return [{'id': i, 'name': name, 'url': COLLECTIONS[[c for c in COLLECTIONS if COLLECTIONS[c]['category'] == i][0]]['icon_url']}
            for i, name in CATEGORIES]


def collection_json(c):
    return {k: v for k, v in c.items() if k not in ('category', 'updated')}


def sticker_collections(req):
    page = int(req.params.get('page') or 1)
    found = [collection_json(c) for c in COLLECTIONS.values() if c['category'] == req.match.group(1)]
    return found[(page - 1) * 10:page * 10]


def sticker_collection(req):
    if req.match.group(1) not in COLLECTIONS:
        raise ApiError(404, 'notFound')
    return collection_json(COLLECTIONS[req.match.group(1)])


def sticker_updated(req):
    since = int(req.params.get('since') or 0)
    return [{'id': c['id'], 'version': c['version']} for c in COLLECTIONS.values() if c['updated'] > since]


def sticker_image(req):
    collection, name = req.match.groups()
    data = IMAGES.get(name) or IMAGES.get('%s/%s' % (collection, name))
    if not data:
        raise ApiError(404, 'notFound')
    return data, 'image/png'


def sticker_zip(req):
    """The collection as the app unpacks it: cover, icon and resources/<sticker id>."""
    c = COLLECTIONS.get(req.match.group(1))
    if not c:
        raise ApiError(404, 'notFound')
    out = BytesIO()
    with zipfile.ZipFile(out, 'w') as z:
        z.writestr('cover', IMAGES[c['id'] + '/cover'])
        z.writestr('icon', IMAGES[c['id'] + '/icon'])
        for s in c['stickers']:
            z.writestr('resources/' + s['id'], IMAGES[s['id']])
    return out.getvalue(), 'application/zip'


def shop_list(req):
    return {'data': shops.get(local(need(req.params, 'memberId')), [])}  # made on the shop's own site


def test_shop(req):
    """Test-only: a tester gives a member a shop, as the shop's own site would."""
    owned = shops.setdefault(req.match.group(1), [])
    shop_name, url = need(req.params, 'shop_name', 'url')
    owned.append({'id': str(len(owned) + 1), 'shop_name': shop_name, 'url': url})
    return {'data': owned}


def client_apk(req):
    """The update's download: a package of the app, here a placeholder zip naming the offered version."""
    out = BytesIO()
    with zipfile.ZipFile(out, 'w') as z:
        z.writestr('version.txt', str(client_info(req)['currentVersionCode']))
    return out.getvalue(), 'application/vnd.android.package-archive'


# --- test-only pages -------------------------------------------------------------------------------

def test_codes(req):
    return {'codes': codes}


def test_reports(req):
    return {'reports': reports}


# --- HTTP --------------------------------------------------------------------------------------------

PUBLIC, AUTH = False, True
ROUTES = [
    ('POST', '/v3/api/account/register', register, PUBLIC),
    ('POST', '/v3/api/account/confirm', confirm, PUBLIC),
    ('POST', '/v3/api/account/login', login, PUBLIC),
    ('POST', '/v2/api/account/auth', auth, PUBLIC),
    ('GET', '/v2/api/account/reset-passwd', reset_password, PUBLIC),
    ('GET', '/v2/api/account/reset-passwd/confirm', reset_password_link, PUBLIC),
    ('GET', '/v2/user/account/find/messenger', find_messenger, AUTH),
    ('GET', '/v2/user/account/find/messenger/search', search, AUTH),
    ('GET', '/v2/user/account/find/partner', find_partner, AUTH),
    ('POST', '/v2/user/account/report', report, AUTH),
    ('GET', '/v2/user/account/contacts', contacts, AUTH),
    ('POST', '/v2/user/account/contacts', upload_contacts, AUTH),
    ('POST', '/v2/user/services/translation', translation, AUTH),
    ('GET', '/v2/user/client/android', client_info, AUTH),
    ('GET', '/v2/user/account/referral/link', lambda req: {'data': referral(req.me)}, AUTH),
    ('POST|DELETE', '/v3/user/account/register/pushtoken', push_token, AUTH),
    ('GET|POST|DELETE', '/v3/user/services/favorites', favorites, AUTH),
    ('GET', '/v2/user/account/chat/history/threads', history_threads, AUTH),
    ('GET', '/v2/user/account/chat/history', history, AUTH),
    ('DELETE', '/v2/user/account/chat/history', delete_history, AUTH),
    ('DELETE', '/v2/user/account/chat/messages', delete_messages, AUTH),
    ('POST', '/v2/user/account/chat/muc', create_muc, AUTH),
    ('POST', '/v2/user/account/chat/muc/invite', muc_invite, AUTH),
    ('POST', '/v2/user/account/chat/muc/kick', muc_kick, AUTH),
    ('POST', '/v2/user/account/chat/muc/admins/add', muc_admins(True), AUTH),
    ('POST', '/v2/user/account/chat/muc/admins/remove', muc_admins(False), AUTH),
    ('POST', '/v2/user/account/chat/muc/change/owner', muc_owner, AUTH),
    ('POST', '/v2/user/account/chat/muc/leave', muc_leave, AUTH),
    ('POST', '/v2/user/account/chat/muc/publish', muc_publish, AUTH),
    ('POST', '/v2/user/account/chat/muc/enter', muc_enter, AUTH),
    ('GET', '/v2/user/account/chat/mym', mym_token, AUTH),
    ('POST', '/v2/user/account/chat/mym', mym_create, AUTH),
    ('PUT|DELETE', '/v2/user/account/chat/mym/([^/]+)', mym_change, AUTH),
    ('POST', '/v2/user/entertainment/stepsclub/join', step_join, AUTH),
    ('GET', '/v2/user/entertainment/stepsclub', step_status, AUTH),
    ('GET', '/v2/user/entertainment/stepsclub/history', step_history, AUTH),
    ('POST', '/v2/user/entertainment/stepsclub/games/([^/]+)', step_submit, AUTH),
    ('GET', '/v2/user/account/support/support-enabled', lambda req: {'enabled': True}, AUTH),
    ('GET', '/v2/user/account/support/tickets', list_tickets, AUTH),
    ('POST', '/v2/user/account/support/tickets', create_ticket, AUTH),
    ('PUT', '/v2/user/account/support/tickets/read', mark_tickets(True), AUTH),
    ('PUT', '/v2/user/account/support/tickets/unread', mark_tickets(False), AUTH),
    ('GET|POST', '/v2/user/account/support/tickets/([^/]+)/messages', ticket_messages, AUTH),
    ('GET', '/v2/user/stickers/categories', sticker_categories, PUBLIC),
    ('GET', '/v2/user/stickers/categories/([^/]+)/collections', sticker_collections, PUBLIC),
    ('GET', '/v2/user/stickers/collections/([^/]+)', sticker_collection, PUBLIC),
    ('GET', '/v2/user/stickers/default', lambda req: collection_json(COLLECTIONS['1']), PUBLIC),
    ('GET', '/v2/user/stickers/updated', sticker_updated, PUBLIC),
    ('GET', '/v2/user/stickers/image/([^/]+)/([^/]+)', sticker_image, PUBLIC),
    ('GET', '/v2/user/stickers/zip/([^/]+)', sticker_zip, PUBLIC),
    ('GET', '/v2/user/shop/list', shop_list, PUBLIC),
    ('POST', '/v1/media/upload/image', upload('image'), AUTH),
    ('POST', '/v1/media/upload/video', upload('video'), AUTH),
    ('POST', '/v1/media/upload/voicerecord', upload('voicerecord'), AUTH),
    ('POST', '/v1/media/upload/file', upload('file', 'file'), AUTH),
    ('POST', '/v1/profile/avatar/update', upload('avatar'), AUTH),
    ('POST', '/v1/muc/avatar', muc_avatar, AUTH),
    ('POST', '/v1/media/delete', delete_media, AUTH),
    ('POST', '/v1/media/duplicate', duplicate_media, AUTH),
    ('GET', '/v1/media/file/[^/]+/[^/]+', serve_media, PUBLIC),
    ('GET', '/client/android/youchat.apk', client_apk, PUBLIC),
    ('GET', '/test/codes', test_codes, PUBLIC),
    ('GET', '/test/reports', test_reports, PUBLIC),
    ('POST', '/test/support/([^/]+)/reply', staff_reply, PUBLIC),
    ('POST', '/test/shops/([^/]+)', test_shop, PUBLIC),
]


class Request:
    pass


def parse_body(req, headers, body):
    kind = headers.get_content_type()
    if kind == 'application/json':
        req.params.update(json.loads(body or b'{}'))
    elif kind == 'application/x-www-form-urlencoded':
        req.params.update({k: v[0] for k, v in urllib.parse.parse_qs(body.decode(), keep_blank_values=True).items()})
    elif kind == 'multipart/form-data':
        message = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
            b'Content-Type: ' + headers['Content-Type'].encode() + b'\r\n\r\n' + body)
        for part in message.iter_parts():
            name = part.get_param('name', header='content-disposition')
            if part.get_filename() is not None:
                req.files[name] = (part.get_filename(), part.get_content_type(), part.get_payload(decode=True))
            else:
                req.params[name] = part.get_payload(decode=True).decode()
    else:
        req.body = body


def bearer(header):
    token = (header or '').partition(' ')[2].strip()
    member_id, access, expiry = sessions.get(token, (None, None, 0))
    if not member_id or members[member_id]['access'] != access:
        raise ApiError(401, 'invalidToken')
    if expiry < time.time():
        raise ApiError(403, 'tokenExpired')
    return members[member_id]


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def handle_any(self):
        url = urllib.parse.urlsplit(self.path)
        req = Request()
        req.method, req.path, req.files, req.body = self.command, url.path, {}, b''
        req.params = {k: v[0] for k, v in urllib.parse.parse_qs(url.query, keep_blank_values=True).items()}
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        try:
            for methods, pattern, func, needs_auth in ROUTES:
                req.match = re.fullmatch(pattern, url.path.rstrip('/') or '/')
                if req.match and self.command in methods.split('|'):
                    break
            else:
                raise ApiError(404, 'notFound')
            try:
                parse_body(req, self.headers, body)
            except ValueError:
                raise ApiError(400, 'invalidRequest')
            with lock:
                req.me = bearer(self.headers.get('Authorization')) if needs_auth else None
                result = func(req)
            status = 200
        except ApiError as e:
            status, result = e.status, {'error': {'reason': e.reason}}
        except Exception as e:  # a fault of the stand-in itself: the app sees serverError
            log('fault', self.command, self.path, repr(e))
            status, result = 500, {'error': {'reason': 'serverError'}}
        data, content_type = result if isinstance(result, tuple) else (json.dumps(result).encode(), 'application/json')
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_PUT = do_DELETE = handle_any

    def log_message(self, fmt, *args):
        log(self.address_string(), fmt % args)


class TlsServer(ThreadingHTTPServer):
    context = tls_context()

    def get_request(self):  # the TLS handshake then runs in the request's own thread
        sock, address = self.socket.accept()
        return self.context.wrap_socket(sock, server_side=True, do_handshake_on_connect=False), address


def main():
    os.makedirs(MEDIA_DIR, exist_ok=True)
    reset_xmpp()
    build_stickers()
    server = TlsServer(('127.0.0.1', 443), Handler)
    log('REST stand-in listening on https://127.0.0.1:443')
    server.serve_forever()


if __name__ == '__main__':
    main()
