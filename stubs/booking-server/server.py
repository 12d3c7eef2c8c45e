#!/usr/bin/env python3
"""Stand-in for the hotel's booking web service, which cannot be had.

A small working replacement of the requests the app's screens make, answering HTTPS for
booking.example (url_service https://booking.example/app/api/), pay.example (url_payment
https://pay.example/bookingengine/paymentprocess/) and booking.hotel.example (images). Every answer
is computed from data.json (catalogue and content), the request and the state kept in memory
(bookings, members, comments, payments). POST bodies are form-encoded; answers are HTTP 200 JSON
{"status": ..., "msg": ...}: "success" (url_payment: "authorize") or "error" with the reason in msg.
A GET of an image path (/lib/...) answers a small solid-colour PNG.

Usage: server.py [port] (or env BOOKING_PORT; default 443). Certificate and key: env BOOKING_CERT /
BOOKING_KEY, default target/stubs/server.crt and server.key of the checkout (made by stubs/make-certs.sh).

getlistharga format (read by KonfirmasiActivity): msg is an array with one entry per night of the
stay, in date order: {"tanggal": "dd/MM/yyyy", "harga": "<digits>"}, harga being that night's rate
for one room after the room type's discount. A booking's subtotal is the sum of harga times
jml_room; that sum per room is the booking's harga_jenis.
"""
import base64, datetime as dt, html, json, os, ssl, struct, sys, threading, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
    DATA = json.load(f)
CONFIG = {c["nama_pengaturan"]: c["value_pengaturan"] for c in DATA["config"]}
PAY = DATA["payment"]
DATE = "%d/%m/%Y"
WIB = dt.timezone(dt.timedelta(hours=7))  # the virtual account's deadline is shown in WIB

LOCK = threading.Lock()
BOOKINGS = {}  # kode_booking -> booking (keys starting with "_" are internal)
MEMBERS = [dict(m) for m in DATA["members"]]
COMMENTS = [dict(c, waktu=dt.datetime.strptime(c["waktu"], "%Y-%m-%d %H:%M")) for c in DATA["comments"]]
PAYMENTS = []
SEQ = [0]


class Fail(Exception):
    """A request the service refuses; its text is the msg."""


def need(p, *names):
    for n in names:
        if n not in p:
            raise Fail("Parameter %s tidak ada" % n)
    return [p[n] for n in names]


def number(value, name, low=0):
    if not value.isdigit() or int(value) < low:
        raise Fail("%s harus bilangan bulat%s" % (name, " >= %d" % low if low else ""))
    return int(value)


def stay(tgldatang, tglpergi):
    try:
        d1, d2 = (dt.datetime.strptime(s, DATE).date() for s in (tgldatang, tglpergi))
    except ValueError:
        raise Fail("Format tanggal harus dd/MM/yyyy")
    if d1 < dt.date.today():
        raise Fail("Tgl Check In harus lebih besar dari Tgl Hari Ini")
    if d2 <= d1:
        raise Fail("Tanggal check-out harus sesudah tanggal check-in")
    return [d1 + dt.timedelta(days=i) for i in range((d2 - d1).days)]


def rate(item, night):
    """(rate, rate after the item's discount) for one night; Friday and Saturday nights are weekend."""
    base = item.get("harga_weekend", item["harga"]) if night.weekday() in (4, 5) else item["harga"]
    return base, base * (100 - item["disc"]) // 100


def room_type(kode):
    for item in DATA["catalogue"]["room"]:
        if item["kode_jenis"] == kode:
            return item
    raise Fail("Jenis kamar %s tidak dikenal" % kode)


def free(item, nights):
    """Rooms of the type free on every night: stock less the rooms of overlapping bookings."""
    return min(item["stok"] - sum(int(b["jml_room"]) for b in BOOKINGS.values()
                                  if b["kode_jenis"] == item["kode_jenis"] and b["_in"] <= n < b["_out"])
               for n in nights)


def product(item, room):
    """A list row; tersedia is the rooms of the type free tonight ("0" for what is no room: the booking
    form only books rooms)."""
    today = dt.date.today()
    _, after = rate(item, today)
    with LOCK:
        tersedia = max(free(item, [today]), 0) if room else 0
    return {"kode_jenis": item["kode_jenis"], "nama_jenis": item["nama_jenis"], "gbr_utama": item["gbr_utama"],
            "deskripsi_jenis": item["deskripsi"], "today_disc": str(item["disc"]), "today_after": str(after),
            "tersedia": str(tersedia)}


def getroom(kategori):
    # slideall is the home screen's room slideshow: the rooms, with the same keys as the lists.
    room = kategori in ("slideall", "room")
    return lambda p: [product(i, room) for i in DATA["catalogue"]["room" if room else kategori]]


def cekroomrate(p):
    tgldatang, tglpergi, person = need(p, "tgldatang", "tglpergi", "person")
    nights, person = stay(tgldatang, tglpergi), number(person, "person", 1)
    rows = []
    with LOCK:
        for item in DATA["catalogue"]["room"]:
            stok = free(item, nights)
            if stok >= -(-person // item["kapasitas"]):  # enough rooms for the person count
                before, after = rate(item, nights[0])
                rows.append({"kode_jenis": item["kode_jenis"], "nama_jenis": item["nama_jenis"],
                             "hargabefore": str(before), "disc": str(item["disc"]), "hargaafter": str(after),
                             "stok": str(stok), "deskripsi": item["deskripsi"], "gbr_utama": item["gbr_utama"],
                             "kapasitas": str(item["kapasitas"])})
    return rows


def getlistharga(p):
    tgldatang, tglpergi, kode = need(p, "tgldatang", "tglpergi", "kodejenis")
    item = room_type(kode)
    return [{"tanggal": n.strftime(DATE), "harga": str(rate(item, n)[1])} for n in stay(tgldatang, tglpergi)]


ORDER_FIELDS = ("nama_pemesan", "email_pemesan", "notelp_pemesan", "tgl_checkin", "tgl_checkout",
                "kode_jenis", "jml_room", "grandtotal")


def book(p, metode, status):
    """A new booking from the dataorder JSON; metode None takes dataorder.metode_bayar."""
    dataorder, mode = need(p, "dataorder", "mode_transaksi")
    try:
        d = json.loads(dataorder)
        assert isinstance(d, dict)
    except (ValueError, AssertionError):
        raise Fail("dataorder bukan objek JSON")
    for k in ORDER_FIELDS + (() if metode else ("metode_bayar",)):
        if not str(d.get(k, "")).strip():
            raise Fail("dataorder.%s kosong" % k)
    nights, item = stay(d["tgl_checkin"], d["tgl_checkout"]), room_type(d["kode_jenis"])
    jml, grandtotal = number(str(d["jml_room"]), "jml_room", 1), number(str(d["grandtotal"]), "grandtotal")
    harga = sum(rate(item, n)[1] for n in nights)
    subtotal, voucher = harga * jml, d.get("voucher") == "true"
    if not voucher and grandtotal != subtotal:
        raise Fail("grandtotal %d tidak sama dengan harga %d" % (grandtotal, subtotal))
    if voucher and (grandtotal > subtotal or not d.get("kodevoucher")):
        raise Fail("Voucher tanpa kode atau grandtotal melebihi harga %d" % subtotal)
    referral = voucher and d.get("jenisvoucher") == "referral"
    now = dt.datetime.now()
    with LOCK:
        if free(item, nights) < jml:
            raise Fail("%s tidak tersedia untuk %d kamar pada tanggal tersebut" % (item["nama_jenis"], jml))
        SEQ[0] += 1
        kode = "BK%s%04d" % (now.strftime("%y%m%d"), SEQ[0])
        va = ""
        if metode in PAY["va_prefix"]:
            prefix = PAY["va_prefix"][metode]
            va = prefix + str(SEQ[0]).zfill(16 - len(prefix))
        BOOKINGS[kode] = {
            "kode_booking": kode, "status_booking": status, "tgl_booking": now.strftime(DATE + " %H:%M"),
            "wkt_checkin": d["tgl_checkin"] + " " + DATA["hotel"]["jam_checkin"],
            "wkt_checkout": d["tgl_checkout"] + " " + DATA["hotel"]["jam_checkout"],
            "nama_pemesan": d["nama_pemesan"], "email_pemesan": d["email_pemesan"],
            "notelp_pemesan": d["notelp_pemesan"], "kode_jenis": item["kode_jenis"],
            "nama_jenis": item["nama_jenis"], "jml_room": str(jml), "jml_person": d.get("jml_person", ""),
            "metode_pembayaran": metode or d["metode_bayar"], "harga_jenis": str(harga),
            "grandtotal": str(grandtotal),
            "kode_referral": d["kodevoucher"] if referral else "",
            "diskon_referral": str(subtotal - grandtotal if referral else 0),
            "kode_voucher": d["kodevoucher"] if voucher and not referral else "",
            "diskon_voucher": str(subtotal - grandtotal if voucher and not referral else 0),
            "no_kartu": "", "diskon_member": "0", "va_code": va,
            "va_exp_date": (dt.datetime.now(WIB) + dt.timedelta(hours=PAY["va_hours"])).strftime(DATE + " %H:%M") if va else "",
            "mode_transaksi": mode, "_in": nights[0], "_out": nights[-1] + dt.timedelta(days=1)}
        return BOOKINGS[kode]


def getrequestkey(p):
    b = book(p, None, "belum dibayar")
    return {"merchant_id": PAY["merchant_id"], "dev_client_key": PAY["dev_client_key"],
            "prod_client_key": PAY["prod_client_key"], "kode_booking": b["kode_booking"]}


def vacode(metode):
    def answer(p):
        b = book(p, metode, "menunggu pembayaran")
        return {"va_code": b["va_code"], "va_exp_date": b["va_exp_date"], "kode_booking": b["kode_booking"]}
    return answer


def paymentprocess(p):
    """url_payment: token_id arrives URL-encoded twice, so it is decoded once more here."""
    token, price, data_order, merchant = need(p, "token_id", "price", "data_order", "merchant_id")
    try:
        d = json.loads(data_order)
        order_id = d["order_id"]
    except (ValueError, KeyError, TypeError):
        raise Fail("data_order tidak berisi order_id")
    if not unquote(token).strip():
        raise Fail("token_id kosong")
    if merchant != PAY["merchant_id"]:
        raise Fail("merchant_id tidak dikenal")
    with LOCK:
        b = BOOKINGS.get(order_id)
        if not b:
            raise Fail("Booking %s tidak ditemukan" % order_id)
        if b["status_booking"] == "sudah dibayar":
            raise Fail("Booking %s sudah dibayar" % order_id)
        if price != b["grandtotal"] or d.get("amount", price) != price:
            raise Fail("Jumlah pembayaran %s tidak sama dengan tagihan %s" % (price, b["grandtotal"]))
        b["status_booking"] = "sudah dibayar"
        PAYMENTS.append({"order_id": order_id, "token_id": unquote(token), "amount": price,
                         "trx_type": p.get("trx_type", ""), "waktu": dt.datetime.now()})
    return {"order_id": order_id, "gross_amount": price}


def getbookingstatusfromlist(p):
    text, = need(p, "list")
    try:
        codes = json.loads(text) if text.strip() else []
        assert isinstance(codes, list)
    except (ValueError, AssertionError):
        raise Fail("list harus array JSON kode booking")
    with LOCK:
        found = [BOOKINGS[c] for c in dict.fromkeys(map(str, codes)) if c in BOOKINGS]
        return [{k: b[k] for k in ("kode_booking", "status_booking", "tgl_booking")} for b in found]


def getdetailbooking(p):
    kode, = need(p, "kodebooking")
    with LOCK:
        if kode not in BOOKINGS:
            raise Fail("Booking %s tidak ditemukan" % kode)
        return {k: v for k, v in BOOKINGS[kode].items() if not k.startswith("_")}


def recommendedarea(p):
    groups = {}
    for place in DATA["places"]:
        groups.setdefault(place["jenis_lokasi"], []).append(place)
    return list(groups.values())


def webviewreview(p):
    """The review page. ReviewActivity hands it to WebView.loadData as a data: URL, so the page keeps to
    characters that need no URL escaping there (no '#' or '%': colour names, a rating as n/5)."""
    reviews = DATA["reviews"]
    if not reviews:
        return ""
    e = html.escape
    avg = sum(r["rating"] for r in reviews) / len(reviews)
    items = "".join('<div class="r"><b>%s</b> (%d/5) <small>%s</small><h4>%s</h4><p>%s</p></div>' % (
        e(r["nama"]), r["rating"], e(r["tanggal"]), e(r["judul"]), e(r["isi"])) for r in reviews)
    return ('<!DOCTYPE html><html><head><meta charset="utf-8"><title>Review</title><style>'
            'body{font-family:sans-serif;margin:8px}.r{border-bottom:1px solid silver;padding:6px 0}</style>'
            '</head><body><h3>Review %s</h3><p>Nilai rata-rata %.1f/5 dari %d ulasan</p>%s</body></html>'
            % (e(DATA["hotel"]["nama_hotel"]), avg, len(reviews), items))


def member_by(key, value):
    return next((m for m in MEMBERS if m[key].lower() == value.lower()), None)


def public(m):
    return {k: m[k] for k in ("id_member", "nama_member", "email_member")}


def b64parts(p, count):
    t, = need(p, "time")
    try:
        parts = base64.urlsafe_b64decode(t + "=" * (-len(t) % 4)).decode("utf-8").split(":", count - 1)
    except (ValueError, UnicodeDecodeError):
        parts = []
    if len(parts) != count or not all(parts):
        raise Fail("Data time tidak valid")
    return parts


def login(email, password):
    m = member_by("email_member", email)
    if not m or m["password"] != password:
        raise Fail("Email atau password salah")
    return public(m)


def mrg(p):
    email, password, nama = b64parts(p, 3)
    if "@" not in email:
        raise Fail("Email tidak valid")
    with LOCK:
        if member_by("email_member", email):
            raise Fail("Email %s sudah terdaftar" % email)
        m = {"id_member": str(max(int(m["id_member"]) for m in MEMBERS) + 1), "nama_member": nama,
             "email_member": email, "password": password, "foto_member": ""}
        MEMBERS.append(m)
    return public(m)


def getcomment(p):
    limit, offset = need(p, "limit", "offset")
    limit, offset = number(limit, "limit"), number(offset, "offset")
    with LOCK:
        newest = sorted(COMMENTS, key=lambda c: c["waktu"], reverse=True)[offset:offset + limit]
        rows = []
        for c in newest:
            m = member_by("id_member", c["id_member"])
            rows.append({"nama_member": m["nama_member"], "tgl_komentar": c["waktu"].strftime("%d %b %Y %H:%M"),
                         "isi_komentar": c["isi_komentar"], "foto_member": m["foto_member"]})
    return rows


def postcomment(p):
    idm, komentar = need(p, "idm", "komentar")
    if not komentar.strip():
        raise Fail("Komentar kosong")
    with LOCK:
        if not member_by("id_member", idm):
            raise Fail("Member %s tidak dikenal, silakan login" % idm)
        COMMENTS.append({"id_member": idm, "isi_komentar": komentar.strip(), "waktu": dt.datetime.now(),
                         "platform": p.get("platform", "")})
    return "Komentar berhasil dikirim"


def content(key):
    return lambda p: DATA[key]


ENDPOINTS = {
    "gethotelconfig": lambda p: DATA["config"],
    "getpromo": content("promos"),
    "getroom/slideall": getroom("slideall"), "getroom/room": getroom("room"),
    "getroom/fnb": getroom("fnb"), "getroom/meeting": getroom("meeting"),
    "cekroomrate": cekroomrate, "getlistharga": getlistharga,
    "getrequestkey": getrequestkey, "getvacode": vacode("banktransfer"), "getbnivacode": vacode("bniva"),
    "getbookingstatusfromlist": getbookingstatusfromlist, "getdetailbooking": getdetailbooking,
    "getdetailhotel": lambda p: {k: v for k, v in DATA["hotel"].items() if not k.startswith("jam_")},
    "getgallery": content("gallery"), "inhotelgetinfo": content("info"),
    "inhotelgetrecommendedarea": recommendedarea, "inhotelgetfasilitashotel": content("facilities"),
    "inhotelgetevent": content("events"), "inhotelgetkontak": content("contacts"),
    "webviewreview": webviewreview, "getcomment": getcomment, "postcomment": postcomment,
    "mlg": lambda p: login(*b64parts(p, 2)), "mrg": mrg,
    "domemberlogin": lambda p: login(*need(p, "uname", "upass")),
}


STARTUP = ("gethotelconfig", "getpromo", "getroom/slideall")


def api(name, p):
    if name.startswith("webviewreview/"):
        name, p = "webviewreview", dict(p, _pathkey=name[len("webviewreview/"):])
    if name not in ENDPOINTS:
        raise Fail("Layanan %s tidak dikenal" % name)
    keyid, = need(p, "keyid")
    # The app's first start sends its three start-up requests together, before the config has
    # given it the keyid: those may come with an empty one.
    if keyid != CONFIG["keyid"] and not (name in STARTUP and keyid == ""):
        raise Fail("keyid tidak valid")
    if p.get("_pathkey", keyid) != keyid:
        raise Fail("keyid di alamat tidak sama dengan keyid")
    return ENDPOINTS[name](p)


def png(width, height, rgb):
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    rows = b"".join(b"\0" + bytes(rgb) * width for _ in range(height))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


class Handler(BaseHTTPRequestHandler):
    def setup(self):
        self.request.do_handshake()  # here, in the request's thread, not in the accepting one
        super().setup()

    def send(self, code, kind, body):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        path = urlsplit(self.path).path
        if not path.startswith("/lib/"):
            return self.send(404, "text/plain", b"not found\n")
        c = zlib.crc32(path.encode())  # one solid colour per image path
        self.send(200, "image/png", png(64, 48, (c >> 16 & 255, c >> 8 & 255, c & 255)))

    def do_POST(self):
        url = urlsplit(self.path)
        paying = url.path.rstrip("/") == "/bookingengine/paymentprocess"
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("latin-1")
        # The payment screen's Apache client encodes ISO-8859-1; the app's helper is taken as UTF-8.
        charset = "latin-1" if paying else "utf-8"
        p = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True, encoding=charset).items()}
        p.update({k: v[0] for k, v in parse_qs(body, keep_blank_values=True, encoding=charset).items()})
        try:
            if paying:
                answer = {"status": "authorize", "msg": paymentprocess(p)}
            elif url.path.startswith("/app/api/"):
                answer = {"status": "success", "msg": api(url.path[len("/app/api/"):], p)}
            else:
                raise Fail("Alamat %s tidak dikenal" % url.path)
        except Fail as e:
            answer = {"status": "failure" if paying else "error", "msg": str(e)}
        except Exception as e:  # e.g. a dataorder field of the wrong type
            answer = {"status": "exception", "msg": "Kesalahan server: %r" % e}
        self.send(200, "application/json; charset=utf-8", json.dumps(answer).encode())


class Server(ThreadingHTTPServer):
    def handle_error(self, request, client_address):
        if not isinstance(sys.exc_info()[1], OSError):  # a client leaving mid-handshake is no error
            super().handle_error(request, client_address)


def main():
    port = int(sys.argv[1] if len(sys.argv) > 1 else os.environ.get("BOOKING_PORT", "443"))
    certs = os.path.join(HERE, "..", "..", "target", "stubs")
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.environ.get("BOOKING_CERT", os.path.join(certs, "server.crt")),
                        os.environ.get("BOOKING_KEY", os.path.join(certs, "server.key")))
    server = Server(("127.0.0.1", port), Handler)
    server.socket = ctx.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    print("booking server on https://127.0.0.1:%d" % port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
