#!/usr/bin/env python3
"""Stand-in for the app's server, written from ApiClient alone: the nine endpoints under /api_mobile/.

Start: python3 stubs/api_server.py [PORT]   (127.0.0.1, port 8080 unless given; 0 takes a free one)
Users, the latest app version and the signing key come from data.json beside this file;
tokens, views and reports live in memory. Prints "serving on http://127.0.0.1:PORT" once it listens.
"""
import base64, datetime, hashlib, hmac, json, math, os, secrets, sys, threading, time
from decimal import Decimal
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"), encoding="utf-8") as f:
  DATA = json.load(f)
USERS = {u["id"]: dict(u, money=Decimal(u["money"])) for u in DATA["users"]}
TOKENS = {}   # token -> user id
VIEWS = {}    # view id -> view
REPORTS = []
LOCK = threading.Lock()


class Refused(Exception):
  def __init__(self, status, error, **extra):
    super().__init__(error)
    self.status, self.body = status, dict(ok=False, error=error, **extra)


def money(value):
  return str(value.quantize(Decimal("0.01")))


def signature(signed, headers, body):
  payload = "\n".join([signed.get("token", ""), signed.get("device_id", ""), headers.get("X-ST-Timestamp", ""),
                       headers.get("X-ST-Nonce", ""), hashlib.sha256(body).hexdigest()])
  mac = hmac.new(DATA["signing_key"].encode(), payload.encode(), hashlib.sha256).digest()
  return base64.urlsafe_b64encode(mac).rstrip(b"=").decode()


def user_of(form):
  uid = TOKENS.get(form.get("token", ""))
  if uid is None:
    raise Refused(200, "invalid token")
  return USERS[uid]


def app_version(form):
  return dict(ok=True, **DATA["app_version"])


def mobile_login(form):
  user = next((u for u in USERS.values() if form.get("login") and u["login"] == form.get("login")), None)
  if user is None or not hmac.compare_digest(user["password"], form.get("password", "")):
    raise Refused(200, "wrong login or password")
  token = secrets.token_hex(16)
  TOKENS[token] = user["id"]
  return dict(ok=True, token=token, user_id=user["id"], username=user["username"], money=money(user["money"]),
              online_count=len(set(TOKENS.values())), expires_at=int(time.time()) + 30 * 86400)


def ping(form):
  return dict(ok=True, money=money(user_of(form)["money"]), online_count=len(set(TOKENS.values())))


def logout(form):
  user_of(form)
  del TOKENS[form["token"]]
  return dict(ok=True)


def view_started(form):
  user = user_of(form)
  seconds = int(form.get("seconds", "0"))
  view_id = len(VIEWS) + 1
  VIEWS[view_id] = dict(user=user["id"], site=form.get("site_id"), reward=Decimal(form.get("reward", "0")),
                        url=form.get("url", ""), seconds=seconds, started=time.time(), completed=None)
  return dict(ok=True, view_id=view_id, required_seconds=seconds, timer_seconds=seconds)


def view_completed(form):
  user = user_of(form)
  view = VIEWS.get(int(form.get("view_id", "0")))
  if view is None or view["user"] != user["id"] or view["site"] != form.get("site_id"):
    raise Refused(200, "unknown_view", message="No such view of this user and site")
  if view["completed"]:
    raise Refused(200, "already_completed", message="This view is completed already")
  missing = view["started"] + view["seconds"] - time.time()
  if missing > 0:
    raise Refused(200, "too_early", message="%d more seconds are needed" % math.ceil(missing))
  view["completed"] = time.time()
  user["money"] += view["reward"]
  return dict(ok=True)


def today_stats(form):
  user = user_of(form)
  today = datetime.date.today()
  done = [v for v in VIEWS.values()
          if v["user"] == user["id"] and v["completed"] and datetime.date.fromtimestamp(v["completed"]) == today]
  return dict(ok=True, viewed=len(done), earned=money(sum((v["reward"] for v in done), Decimal(0))))


def abuse_timer_stuck(form):
  user = user_of(form)
  REPORTS.append(dict(user=user["id"], site=form.get("site_id"), url=form.get("url", ""), at=time.time()))
  return dict(ok=True, message="Report #%d received" % len(REPORTS))


def last_site(form):
  uid = TOKENS.get(form.get("token", ""))
  if uid is None or str(uid) != form.get("user_id"):
    raise Refused(403, "forbidden")
  mine = [v for v in VIEWS.values() if v["user"] == uid]
  return max(mine, key=lambda v: v["started"])["url"] if mine else ""


ENDPOINTS = {f.__name__ + ".php": f for f in
             (app_version, mobile_login, ping, logout, view_started, view_completed, today_stats, abuse_timer_stuck, last_site)}


class Handler(BaseHTTPRequestHandler):
  def do_POST(self):
    path, _, query = self.requestline.split()[1].partition("?")  # self.path has its leading slashes folded
    folder, _, name = path.rpartition("/")
    body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
    signed = dict(parse_qsl(body.decode("utf-8"), keep_blank_values=True))
    form = dict(parse_qsl(query, keep_blank_values=True), **signed)
    try:
      if folder != "/api_mobile" or name not in ENDPOINTS:
        raise Refused(404, "not found")
      if not hmac.compare_digest(self.headers.get("X-ST-Signature", ""), signature(signed, self.headers, body)):
        raise Refused(401, "bad signature")
      with LOCK:
        status, answer = 200, ENDPOINTS[name](form)
    except Refused as r:
      status, answer = r.status, r.body
    if isinstance(answer, str):
      self.reply(status, "text/plain", answer)
    else:
      self.reply(status, "application/json", json.dumps(answer))

  def do_GET(self):
    self.reply(404, "application/json", json.dumps(dict(ok=False, error="not found")))

  def reply(self, status, kind, text):
    data = text.encode("utf-8")
    self.send_response(status)
    self.send_header("Content-Type", kind + "; charset=utf-8")
    self.send_header("Content-Length", str(len(data)))
    self.end_headers()
    self.wfile.write(data)


if __name__ == "__main__":
  server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler)
  print("serving on http://127.0.0.1:%d" % server.server_address[1], flush=True)
  server.serve_forever()
