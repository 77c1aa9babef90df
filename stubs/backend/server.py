# Stand-in for the app's backend (queries_clients.php), which cannot be had here:
# answers every query the app makes from data.json and in-memory state, computing every figure.
# Usage: python3 server.py [port]   (listens on 127.0.0.1, port 8080 by default)
import json, math, os, secrets, sys, threading
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
    DATA = json.load(f)
ZONES = {z["id"]: z for z in DATA["zones"]}
SPOTS = {s["id"]: s["nom"] for z in DATA["zones"] for s in z["spots"]}
OPTIONS = {o["id"]: o for o in DATA["options"]}
VALETS = {v["id"]: v for v in DATA["valets"]}
RESAS = DATA["reservations"]
LOCK = threading.Lock()
GATEWAY = {"accept": False}  # the payment gateway refuses every payment until a test switches it on
ACTIONS = {"0": "Réservation confirmée", "1": "Voiturier attribué", "2": "Véhicule en stationnement",
           "3": "Restitution en cours", "4": "Réservation terminée"}


def fmt(p):
    return str(int(p)) if float(p).is_integer() else "%.2f" % p


def promo_pct(code):
    code = (code or "").strip()
    return None if code in ("", "null") else DATA["promos"].get(code)


def trip_price(q):
    """Trip price without options, or None if zones/dates are invalid."""
    az, rz = ZONES.get(q.get("aller_zone")), ZONES.get(q.get("retour_zone"))
    try:
        a = datetime.strptime(q.get("aller_date", ""), "%Y-%m-%d %H:%M:%S")
        r = datetime.strptime(q.get("retour_date", ""), "%Y-%m-%d %H:%M:%S")
    except ValueError:
        return None
    if not az or not rz or r <= a:
        return None
    days = max(1, math.ceil((r - a).total_seconds() / 86400))
    base = az["base"] + (rz["base"] if rz["id"] != az["id"] else 0)
    return base + DATA["daily_rate"] * days


def find_resa(q):
    for r in RESAS:
        if r["id"] == q.get("resa_id") and r["client_id"] == q.get("client_id"):
            return r
    return None


def estimation_prix(q, host):
    if "codePromo" in q:
        try:
            prix = float(q.get("prix", "0"))
        except ValueError:
            prix = 0.0
        pct = promo_pct(q["codePromo"])
        if pct is None:
            return {"prix": fmt(prix), "codepromo": "0"}
        return {"prix": "%.2f" % (prix * (100 - pct) / 100), "codepromo": "1"}
    p = trip_price(q)
    if p is None:
        return {"ok": "0"}
    opts = {o["id"]: {k: o[k] for k in ("id", "prix", "nom", "description")} for o in DATA["options"]}
    return {"ok": "1", "prix": fmt(p + int(OPTIONS["3"]["prix"])), "options": opts}


def new_resa(q, host):
    p = trip_price(q)
    if p is None:
        return {"ok": "0"}
    try:
        chosen = [str(x) for x in json.loads(q.get("options", ""))]
    except (ValueError, TypeError):
        chosen = []
    ids = ["3"] + [i for i in dict.fromkeys(chosen) if i != "3" and i in OPTIONS]
    p += sum(int(OPTIONS[i]["prix"]) for i in ids)
    pct = promo_pct(q.get("codePromo"))
    if pct is not None:
        p = p * (100 - pct) / 100
    with LOCK:
        rid = str(max([int(r["id"]) for r in RESAS] + [0]) + 1)
        RESAS.append({"id": rid, "client_id": q.get("client_id", ""), "etape": "0", "paid": False, "valet": "",
                      "aller_zone": q["aller_zone"], "aller_terminal": q.get("aller_terminal", ""),
                      "aller_date": q["aller_date"], "retour_zone": q["retour_zone"],
                      "retour_terminal": q.get("retour_terminal", ""), "retour_date": q["retour_date"],
                      "options": ids, "prix": fmt(round(p, 2)), "promo": q.get("codePromo", "").strip() if pct is not None else "",
                      "retour_vol": "", "voiture_modele": ""})
    liste = "\n".join("%s : %s€" % (OPTIONS[i]["nom"], OPTIONS[i]["prix"]) for i in ids)
    return {"resa_id": rid, "prix": fmt(round(p, 2)), "options_liste": liste}


def cards(q):
    return DATA["clients"].get(q.get("client_id", ""), {}).get("cards", [])


def braintree_get_cb(q, host):
    return [{k: c[k] for k in ("nb", "token", "imageUrl")} for c in cards(q)]


def get_client_braintree_token(q, host):
    return {"token": "client_token_" + secrets.token_hex(8)}


def payer_reservation(q, host):
    token = q.get("token", "").strip()
    with LOCK:
        r = find_resa(q)
        if not GATEWAY["accept"] or not r or r["paid"] or not token:
            return {"ok": "0"}
        if q.get("payment_by_nonce") != "1" and not any(
                c["token"] == token and not c.get("declined") for c in cards(q)):
            return {"ok": "0"}
        r.update(paid=True, retour_vol=q.get("retour_vol", ""), voiture_modele=q.get("voiture_modele", ""))
        pct = promo_pct(q.get("codePromo"))
        if pct is not None and not r["promo"]:
            r["promo"] = q["codePromo"].strip()
            r["prix"] = fmt(round(float(r["prix"]) * (100 - pct) / 100, 2))
    return {"ok": "1"}


def get_resa_by_id(q, host):
    r = find_resa(q)
    if not r:
        return {"ok": "0"}
    out = {k: r[k] for k in ("id", "etape", "aller_date", "retour_date")}
    out["aller_terminal_nom"] = SPOTS.get(r["aller_terminal"], "")
    out["retour_terminal_nom"] = SPOTS.get(r["retour_terminal"], "")
    v = VALETS.get(r["valet"])
    if r["etape"] in ("1", "3") and v:
        out.update(voiturier_nom=v["nom"], voiturier_tel=v["tel"],
                   voiturier_url="http://%s/admin/app_city/photos/voiturier.png" % host)
    return out


def get_resas_client(q, host):
    out = []
    for r in sorted(RESAS, key=lambda r: -int(r["id"])):  # newest first
        if r["client_id"] == q.get("client_id") and r["paid"]:
            e = {k: r[k] for k in ("id", "etape", "aller_date", "aller_terminal", "aller_zone",
                                   "retour_date", "retour_terminal", "retour_zone")}
            e.update(action=ACTIONS.get(r["etape"], ""), prix="%.2f" % float(r["prix"]),
                     aller_terminal_nom=SPOTS.get(r["aller_terminal"], ""),
                     retour_terminal_nom=SPOTS.get(r["retour_terminal"], ""))
            out.append(e)
    return out


QUERIES = {
    "get_zones": lambda q, h: [{"id": z["id"], "name": z["name"]} for z in DATA["zones"]],
    "get_spots_par_zone": lambda q, h: ZONES.get(q.get("zone_id"), {"spots": []})["spots"],
    "estimation_prix": estimation_prix, "new_resa": new_resa, "braintree_get_cb": braintree_get_cb,
    "get_client_braintree_token": get_client_braintree_token, "payer_reservation": payer_reservation,
    "get_resa_by_id": get_resa_by_id, "get_resas_client": get_resas_client,
}


class Handler(BaseHTTPRequestHandler):
    def send(self, body, ctype, code=200):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path == "/admin/app_city/photos/voiturier.png":
            with open(os.path.join(HERE, "voiturier.png"), "rb") as f:
                return self.send(f.read(), "image/png")
        if url.path == "/stand-in/gateway":
            GATEWAY["accept"] = parse_qs(url.query).get("accept") == ["1"]
            return self.send(b"ok", "text/plain")
        if url.path != "/admin/app_city/queries_clients.php":
            return self.send(b"Not found", "text/plain", 404)
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        fn = QUERIES.get(q.get("query"))
        ans = fn(q, self.headers.get("Host", "127.0.0.1")) if fn else {"ok": "0"}
        self.send(json.dumps(ans, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
