#!/usr/bin/env python3
"""Stand-in for the Yolt dispatch server, which can't be had here.

It keeps drivers, offers, orders and chats in memory and serves the /app/* paths the driver
app calls, with the fields it reads. The dispatcher's and customer's side are the /admin/*
calls (JSON bodies, no token):
  POST /admin/driver {phone, code}               add a driver who can sign in
  POST /admin/offer  {pickup, plat, plon, ...}   new order, offered to an online driver
  POST /admin/chat   {oid, text}                 the customer writes
  POST /admin/cancel {oid}                       the customer cancels
Run: python3 stubs/server.py [--port 8765] [--min-version 1] [--driver PHONE:CODE ...]
The first line printed is "listening on PORT" (--port 0 picks a free port).
"""
import argparse, hashlib, json, math, secrets, struct, sys, threading, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

cond = threading.Condition()
drivers = {}   # phone -> driver
tokens = {}    # token -> phone
orders = {}    # oid -> order
args = None
ORDER_FIELDS = ("cname", "crate", "src", "clink", "cphone", "recv", "pickup", "plat", "plon",
                "near", "dest", "dlat", "dlon", "door", "note", "weight", "wx")


def changed(d):
    """A driver's state moved on: its poll sig changes and waiting polls wake."""
    d["v"] += 1
    cond.notify_all()


def money(x):
    return "%.2f AZN" % x


def km(a, b):
    la1, lo1, la2, lo2 = map(math.radians, (a[0], a[1], b[0], b[1]))
    h = math.sin((la2 - la1) / 2) ** 2 + math.cos(la1) * math.cos(la2) * math.sin((lo2 - lo1) / 2) ** 2
    return 12742 * math.asin(math.sqrt(h))


def expire():
    """Offers whose window has passed go back to the dispatcher."""
    now = time.time()
    for o in orders.values():
        if o["offer"] == "pending" and now >= o["until"]:
            o["offer"], o["status"] = "timeout", "new"
            changed(drivers[o["offered_to"]])


def pending_offer(phone):
    for o in orders.values():
        if o["offer"] == "pending" and o["offered_to"] == phone:
            return o


def active_order(phone):
    for o in orders.values():
        if o["status"] == "assigned" and o["driver"] == phone:
            return o


def order_view(o, d):
    v = {k: o[k] for k in ORDER_FIELDS if o.get(k) is not None}
    theirs = [m for m in o["chat"] if not m["me"]]
    v.update(oid=o["oid"], code=o["code"], kind=o["kind"], title=o["title"], price=money(o["amount"]),
             stage=o["stage"], chat=o.get("src") == "web", chat_c=len(theirs),
             chat_last=theirs[-1]["text"] if theirs else "", warn=d["cancels"] >= 2)
    return v


def offer_view(o):
    v = {k: o.get(k) for k in ORDER_FIELDS if o.get(k) is not None}
    v.update(oid=o["oid"], code=o["code"], kind=o["kind"], title=o["title"], price=money(o["amount"]),
             left=max(0, math.ceil(o["until"] - time.time())), route=o["route"], map=len(o["route"]) >= 2)
    return v


def state_view(d, last):
    """What OrderActivity shows: the active order, a customer's cancel of `last`, or the rating."""
    r = {}
    o = active_order(d["phone"])
    lo = orders.get(int(last)) if last.isdigit() else None
    if o:
        r["order"] = order_view(o, d)
    elif lo and lo["driver"] == d["phone"] and lo["status"] == "cancelled":
        r["ended"] = "cancelled"
    else:
        done = [x for x in orders.values() if x["driver"] == d["phone"] and x["status"] == "done"]
        f = max(done, key=lambda x: x["done_at"], default=None)
        if f and f["stars"] is None:
            r["rate"] = {"oid": f["oid"], "code": f["code"], "price": money(f["amount"])}
    r["sig"] = hashlib.md5(json.dumps(r, sort_keys=True).encode()).hexdigest()
    return r


def poll(d, q):
    wait, sig = min(float(q.get("wait", "0") or 0), 30), q.get("sig", "")
    seen, last = q.get("seen", ""), q.get("last", "")
    end = time.time() + wait
    while True:
        expire()
        if str(d["v"]) != sig or time.time() >= end:
            break
        cond.wait(min(1.0, end - time.time()))
    r = {"sig": str(d["v"]), "online": d["online"]}
    st = state_view(d, last)
    if "order" in st:
        r["order"] = st["order"]
    elif "ended" in st:
        r["ended"] = st["ended"]
    p = pending_offer(d["phone"])
    if p and str(p["oid"]) != seen:
        r["offer"] = offer_view(p)
    so = orders.get(int(seen)) if seen.isdigit() else None
    if so and so["offered_to"] == d["phone"] and so["offer"] != "pending":
        r["offer_gone"], r["gone_reason"] = so["oid"], so["offer"]
    return 200, r


def png(route, w=320, h=200):
    """The route drawn as a gold line on the dark card, [lat, lon] points, north up."""
    px = bytearray(b"\x0f\x0f\x0f" * w * h)
    lat = [p[0] for p in route]; lon = [p[1] for p in route]
    s = min((w - 40) / max(max(lon) - min(lon), 1e-5), (h - 40) / max(max(lat) - min(lat), 1e-5))
    ox = (w - (max(lon) - min(lon)) * s) / 2; oy = (h - (max(lat) - min(lat)) * s) / 2
    pts = [(ox + (p[1] - min(lon)) * s, h - oy - (p[0] - min(lat)) * s) for p in route]
    def dot(x, y, r, c):
        for yy in range(int(y) - r, int(y) + r + 1):
            for xx in range(int(x) - r, int(x) + r + 1):
                if 0 <= xx < w and 0 <= yy < h:
                    px[(yy * w + xx) * 3:(yy * w + xx) * 3 + 3] = c
    for (ax, ay), (bx, by) in zip(pts, pts[1:]):
        n = int(max(abs(bx - ax), abs(by - ay))) + 1
        for i in range(n + 1):
            dot(ax + (bx - ax) * i / n, ay + (by - ay) * i / n, 1, b"\xf7\xbb\x19")
    dot(*pts[0], 5, b"\xff\xff\xff"); dot(*pts[-1], 5, b"\xf7\xbb\x19")
    raw = b"".join(b"\x00" + bytes(px[y * w * 3:(y + 1) * w * 3]) for y in range(h))
    chunk = lambda t, b: struct.pack(">I", len(b)) + t + b + struct.pack(">I", zlib.crc32(t + b))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def history(d):
    done = sorted((o for o in orders.values() if o["driver"] == d["phone"] and o["status"] == "done"),
                  key=lambda o: -o["done_at"])
    now = time.time()
    today = time.strftime("%Y-%m-%d")
    def total(xs):
        return {"n": len(xs), "sum": money(sum(o["amount"] for o in xs))}
    r = {"rating": "%.2f" % d["rating"],
         "today": total([o for o in done if time.strftime("%Y-%m-%d", time.localtime(o["done_at"])) == today]),
         "week": total([o for o in done if now - o["done_at"] < 7 * 86400]),
         "all": total(done),
         "bonus": {"on": args.bonus_every > 0, "won": len(done) // args.bonus_every if args.bonus_every else 0,
                   "paid": 0, "amt": str(args.bonus_amt)},
         "items": [{"code": o["code"], "price": money(o["amount"]), "pickup": o.get("pickup") or "",
                    "t": time.strftime("%d.%m %H:%M", time.localtime(o["done_at"]))} for o in done[:20]]}
    return 200, r


def app(method, path, q, b, d):
    """/app/* for the signed-in driver d; returns (status, JSON or bytes)."""
    oid = b.get("oid") or (int(q["oid"]) if q.get("oid", "").isdigit() else 0)
    o = orders.get(oid)
    mine = o is not None and (o["driver"] == d["phone"] or o["offered_to"] == d["phone"])
    if path == "/app/online":
        d["online"] = bool(b.get("on"))
        if d["online"]:
            d.update(role=b.get("role") or "taxi", lat=b.get("lat"), lon=b.get("lon"))
        changed(d)
        return 200, {"ok": True, "online_kinds": [d["role"]] if d["online"] else []}
    if path == "/app/loc":
        if not d["online"]:
            return 200, {"online": False}
        d.update(lat=b.get("lat"), lon=b.get("lon"))
        return 200, {"online": True, "online_kinds": [d["role"]]}
    if path == "/app/poll":
        return poll(d, q)
    if path == "/app/state":
        return 200, state_view(d, q.get("last", ""))
    if path == "/app/history":
        return history(d)
    if path in ("/app/accept", "/app/reject"):
        expire()
        if not (o and o["offer"] == "pending" and o["offered_to"] == d["phone"]):
            return 200, {"ok": False, "msg": "Sifariş artıq keçərli deyil"}
        if path == "/app/accept":
            o.update(offer="accepted", status="assigned", driver=d["phone"], stage="")
        else:
            o.update(offer="rejected", status="new")
        changed(d)
        return 200, {"ok": True}
    if path == "/app/map":
        if not mine or len(o["route"]) < 2:
            return 404, {"msg": "Xəritə yoxdur"}
        return 200, png(o["route"])
    if path == "/app/chat":
        if not mine:
            return 404, {"msg": "Sifariş tapılmadı"}
        if method == "GET":
            return 200, {"items": o["chat"]}
        text = (b.get("text") or "").strip()
        if not text:
            return 400, {"msg": "Mesaj boşdur"}
        o["chat"].append({"me": True, "text": text, "t": time.strftime("%H:%M")})
        print("chat #%s driver: %s" % (oid, text), flush=True)
        return 200, {"ok": True}
    act = active_order(d["phone"])
    if path in ("/app/stage", "/app/cancel"):
        if not act or act["oid"] != oid:
            return 200, dict(state_view(d, ""), ok=False, msg="Aktiv sifariş yoxdur")
        if path == "/app/stage":
            step = {"arr": ("", "arrived"), "go": ("arrived", "started"), "fin": ("started", "done")}.get(b.get("act"))
            if not step or act["stage"] != step[0]:
                return 200, dict(state_view(d, ""), ok=False, msg="Bu addım indi mümkün deyil")
            if step[1] == "done":
                act.update(status="done", done_at=time.time())
            else:
                act["stage"] = step[1]
        else:
            if act["stage"] == "started":
                return 200, dict(state_view(d, ""), ok=False, msg="Gediş başlayıb, imtina etmək olmaz")
            if act["stage"] == "arrived" and not (b.get("reason") or "").strip():
                return 200, {"ok": False, "need_reason": True}
            act.update(status="new", driver=None, stage="", reason=b.get("reason"))
            d["cancels"] += 1
        changed(d)
        return 200, dict(state_view(d, ""), ok=True)
    if path == "/app/rate":
        stars = b.get("stars")
        if not (o and o["driver"] == d["phone"] and o["status"] == "done" and o["stars"] is None):
            return 200, {"ok": False, "msg": "Qiymətləndiriləcək sifariş yoxdur"}
        if not isinstance(stars, int) or not 1 <= stars <= 5:
            return 200, {"ok": False, "msg": "Ulduz 1-5 olmalıdır"}
        o.update(stars=stars, comment=b.get("comment") or "")
        changed(d)
        return 200, {"ok": True}
    return 404, {"msg": "no such path"}


def admin(path, b):
    if path == "/admin/driver":
        phone, code = str(b.get("phone") or ""), str(b.get("code") or "")
        if not phone or not code:
            return 400, {"msg": "phone and code are needed"}
        add_driver(phone, code)
        return 200, {"ok": True}
    if path == "/admin/offer":
        kind = b.get("kind") or "taxi"
        ds = [d for d in drivers.values() if d["online"] and d["role"] == kind and not pending_offer(d["phone"])
              and (not b.get("phone") or d["phone"] == str(b["phone"]))]
        if not ds:
            return 409, {"msg": "no online %s driver" % kind}
        d = ds[0]
        oid = 1001 + len(orders)
        o = {k: b.get(k) for k in ORDER_FIELDS}
        p = (b.get("plat"), b.get("plon")); q = (b.get("dlat"), b.get("dlon"))
        route = b.get("route") or [list(x) for x in (p, q) if None not in x]
        amount = b.get("price") or round(1.5 + 0.6 * (km(p, q) if None not in p + q else 3), 2)
        o.update(oid=oid, code=str(oid), kind=kind, title="Kuryer" if kind == "courier" else "Taksi",
                 amount=float(amount), route=route, status="offered", offer="pending", offered_to=d["phone"],
                 until=time.time() + int(b.get("left") or 30), driver=None, stage="", chat=[], stars=None,
                 done_at=0)
        orders[oid] = o
        changed(d)
        return 200, {"ok": True, "oid": oid, "code": o["code"], "driver": d["phone"]}
    o = orders.get(b.get("oid"))
    if not o:
        return 404, {"msg": "no such order"}
    d = drivers.get(o["driver"] or o["offered_to"])
    if path == "/admin/chat":
        o["chat"].append({"me": False, "text": str(b.get("text") or ""), "t": time.strftime("%H:%M")})
    elif path == "/admin/cancel":
        if o["offer"] == "pending":
            o["offer"] = "cancelled"
        o["status"] = "cancelled"
    else:
        return 404, {"msg": "no such path"}
    if d:
        changed(d)
    return 200, {"ok": True}


def add_driver(phone, code):
    drivers.setdefault(phone, {"phone": phone, "token": None, "online": False, "role": "taxi", "lat": None,
                               "lon": None, "v": 0, "cancels": 0, "rating": 5.0})["code"] = code


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def reply(self, code, body):
        data = body if isinstance(body, bytes) else json.dumps(body, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "image/png" if isinstance(body, bytes) else "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle_one(self, method):
        u = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
        n = int(self.headers.get("Content-Length") or 0)
        try:
            b = json.loads(self.rfile.read(n) or b"{}") if n else {}
        except ValueError:
            return self.reply(400, {"msg": "bad JSON"})
        with cond:
            if u.path.startswith("/admin/"):
                return self.reply(*admin(u.path, b))
            if not u.path.startswith("/app/"):
                return self.reply(404, {"msg": "no such path"})
            version = self.headers.get("X-App-Version", "0")
            if not version.isdigit() or int(version) < args.min_version:
                return self.reply(426, {"msg": "Tətbiqi yeniləyin"})
            if u.path == "/app/login":
                d = drivers.get(str(b.get("phone") or ""))
                if not d or d["code"] != str(b.get("code") or ""):
                    return self.reply(403, {"msg": "Telefon və ya kod səhvdir"})
                if d["token"]:
                    tokens.pop(d["token"], None)
                d["token"] = secrets.token_hex(16)
                tokens[d["token"]] = d["phone"]
                return self.reply(200, {"token": d["token"]})
            auth = self.headers.get("Authorization", "")
            phone = tokens.get(auth[7:]) if auth.startswith("Bearer ") else None
            if not phone:
                return self.reply(401, {"msg": "Giriş vaxtı bitib"})
            self.reply(*app(method, u.path, q, b, drivers[phone]))

    def do_GET(self):
        self.handle_one("GET")

    def do_POST(self):
        self.handle_one("POST")

    def log_message(self, fmt, *a):
        if not args.quiet:
            super().log_message(fmt, *a)


def main():
    global args
    ap = argparse.ArgumentParser(description="Stand-in for the Yolt dispatch server")
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--min-version", type=int, default=1, help="lowest app versionCode served; older get 426")
    ap.add_argument("--driver", action="append", default=[], help="PHONE:CODE of a driver who may sign in")
    ap.add_argument("--bonus-every", type=int, default=0, help="a bonus for every N finished orders (0: off)")
    ap.add_argument("--bonus-amt", type=float, default=0)
    ap.add_argument("--quiet", action="store_true", help="no request log")
    args = ap.parse_args()
    for x in args.driver:
        add_driver(*x.split(":", 1))
    srv = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    srv.daemon_threads = True
    print("listening on %d" % srv.server_address[1], flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()
