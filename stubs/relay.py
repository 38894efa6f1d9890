#!/usr/bin/env python3
"""Stand-in for the relay server the Android app signs in to, for local use and tests.

    python3 stubs/relay.py --port 8787 --root DIR [--token T] [--task-seconds 3]

Serves 127.0.0.1 only and prints "relay listening on http://127.0.0.1:PORT" (use --port 0 for a
free port). The subfolders of --root are the projects; partial uploads wait in the unlisted
--root/.relay-transfers. Users, logins, uploads, tasks and devices live in memory. --token is a
personal access token for token login. Tasks are only a plain stand-in for the relay's
generation work: they succeed after --task-seconds (or $RELAY_TASK_SECONDS, default 3) and
produce nothing.
"""
import argparse, datetime, hashlib, hmac, json, os, re, secrets, threading, time, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

MAX_BODY, MAX_UPLOAD, CHUNK = 2 << 20, 1 << 30, 256 << 10  # request body, upload maxBytes, chunkBytes
COMMAND_TTL_MS = 4 * 60 * 1000  # the app refuses commands expiring more than 5 min ahead
UUID_RE = re.compile(r"[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}")
TASK_KINDS = {"cloud-image-tasks": "image", "cloud-video-tasks": "video", "local-model-tasks": "local"}
LOCK = threading.RLock()
STATE = {"users": {}, "sessions": {}, "transfers": {}, "tasks": {}, "devices": {}}
CFG = argparse.Namespace(root="", token=None, task_seconds=3.0)


class Fail(Exception):
    """An error answer: Fail(status, error text)."""


def need(condition, status, error):
    if not condition:
        raise Fail(status, error)


def now_ms():
    return int(time.time() * 1000)


def iso(seconds):
    return datetime.datetime.fromtimestamp(seconds, datetime.timezone.utc).isoformat(timespec="seconds")


def text(body, key, label):
    value = body.get(key)
    need(isinstance(value, str) and value.strip(), 400, "请填写" + label)
    return value.strip()


def owned(table, key, h, error, **match):
    item = STATE[table].get(key)
    need(item and item["owner"] == h.ident["key"] and all(item[k] == v for k, v in match.items()), 404, error)
    return item


# Auth

def public_user(user):
    return {k: user[k] for k in ("id", "username", "email")}


def password_hash(password, salt):
    return hashlib.pbkdf2_hmac("sha256", password.encode(), salt, 20000)


def new_login(user):
    token = secrets.token_urlsafe(32)
    STATE["sessions"][token] = user["id"]
    return {"token": token, "user": public_user(user)}


def names(user):
    return {user["username"].lower(), user["email"].lower()}


def register(h):
    body = h.json()
    user = {"id": str(uuid.uuid4()), "username": text(body, "username", "用户名"),
            "email": text(body, "email", "邮箱"), "salt": secrets.token_bytes(16)}
    need(not any(names(user) & names(other) for other in STATE["users"].values()), 409, "用户名或邮箱已被注册")
    user["hash"] = password_hash(text(body, "password", "密码"), user["salt"])
    STATE["users"][user["id"]] = user
    return new_login(user)


def login(h):
    body = h.json()
    identifier, password = text(body, "identifier", "账号").lower(), text(body, "password", "密码")
    for user in STATE["users"].values():
        if identifier in names(user) and hmac.compare_digest(password_hash(password, user["salt"]), user["hash"]):
            return new_login(user)
    raise Fail(403, "账号或密码错误")


def me(h):
    if h.ident["kind"] == "token":
        return {"authKind": "token"}
    return {"authKind": "account", "user": public_user(h.ident["user"])}


def logout(h):
    STATE["sessions"].pop(h.ident["token"], None)  # the --token access token is no session and stays
    return {}


# Projects and files

def projects():
    paths = (os.path.join(CFG.root, name) for name in os.listdir(CFG.root) if not name.startswith("."))
    return sorted(p for p in paths if os.path.isdir(p) and not os.path.islink(p))


def workdirs(h):
    return {"directories": [{"path": CFG.root, "children": projects()}], "profiles": [], "sharedProjects": []}


def daily(h):
    path = os.path.join(CFG.root, "daily-" + datetime.date.today().isoformat())
    os.makedirs(path, exist_ok=True)
    return {"workdir": path}


def resolve(project, rel, allow_root):
    need(isinstance(rel, str) and "\0" not in rel, 400, "路径无效")
    parts = [p for p in rel.replace("\\", "/").split("/") if p not in ("", ".")]
    need(".." not in parts, 400, "路径不能超出项目")
    need(parts or allow_root, 400, "请指定文件")
    full = os.path.realpath(os.path.join(project, *parts))
    need(full == project or full.startswith(project + os.sep), 403, "路径不能超出项目")
    return full, "/".join(parts)


def list_files(h):
    full, rel = resolve(h.project(), h.query.get("path", ""), True)
    need(os.path.isdir(full), 404, "目录不存在")
    entries = []
    with os.scandir(full) as items:
        for item in items:
            if item.is_symlink() or not (item.is_dir() or item.is_file()):
                continue
            folder = item.is_dir()
            entries.append({"name": item.name, "path": f"{rel}/{item.name}".lstrip("/"), "size": 0 if folder
                            else item.stat().st_size, "type": "directory" if folder else "file"})
    entries.sort(key=lambda e: (e["type"] != "directory", e["name"].lower()))
    return {"entries": entries}


def download(h):
    full, _ = resolve(h.project(), h.query.get("path", ""), False)
    need(os.path.isfile(full), 404, "文件不存在")
    with open(full, "rb") as file:
        info = os.fstat(file.fileno())
        size = info.st_size
        etag = '"%s"' % hashlib.sha256(f"{size}-{info.st_mtime_ns}".encode()).hexdigest()[:32]
        start, status, headers = 0, 200, {"ETag": etag, "Accept-Ranges": "bytes"}
        match = re.fullmatch(r"bytes=(\d+)-", h.headers.get("Range", "").strip())
        if match and h.headers.get("If-Range", etag).strip() == etag:
            start, status = int(match.group(1)), 206
            if start >= size:
                headers["Content-Range"] = f"bytes */{size}"
                return h.send_json(416, {"ok": False, "error": "请求范围无效"}, headers)
            headers["Content-Range"] = f"bytes {start}-{size - 1}/{size}"
        h.send_head(status, "application/octet-stream", size - start, headers)
        file.seek(start)
        left = size - start
        while left > 0 and (data := file.read(min(left, 65536))):
            h.wfile.write(data)
            left -= len(data)


# Uploads

def part_path(tid):
    return os.path.join(CFG.root, ".relay-transfers", tid + ".part")


def upload(h, tid):
    return owned("transfers", tid, h, "找不到上传", workdir=h.project())


def transfer_view(t):
    keys = ("id", "name", "size", "sha256", "status", "offset", "chunkBytes", "file")
    return {"transfer": {k: t[k] for k in keys if k in t}}


def transfer_caps(h):
    h.project()
    return {"maxBytes": MAX_UPLOAD, "chunkBytes": CHUNK}


def transfer_create(h):
    body = h.json()
    tid, name, size, sha = (body.get(k) for k in ("id", "name", "size", "sha256"))
    name = name.strip() if isinstance(name, str) else ""
    need(isinstance(tid, str) and UUID_RE.fullmatch(tid), 400, "上传编号无效")
    need(name not in ("", ".", "..") and len(name) <= 255 and not re.search(r"[/\\\x00-\x1f]", name),
         400, "文件名无效")
    need(type(size) is int and 0 <= size <= MAX_UPLOAD, 400, "文件大小无效或超过主站上限")
    need(isinstance(sha, str) and re.fullmatch(r"[0-9a-f]{64}", sha), 400, "文件校验值无效")
    if tid in STATE["transfers"]:  # the same id again resumes where it stopped
        t = upload(h, tid)
        need((t["name"], t["size"], t["sha256"]) == (name, size, sha), 409, "上传编号已用于其他文件")
        return transfer_view(t)
    t = STATE["transfers"][tid] = {"id": tid, "name": name, "size": size, "sha256": sha, "status": "uploading",
                                   "offset": 0, "chunkBytes": CHUNK, "workdir": h.project(), "owner": h.ident["key"]}
    open(part_path(tid), "wb").close()
    return transfer_view(t)


def transfer_put(h, tid):
    t = upload(h, tid)
    need(t["status"] == "uploading", 409, "上传已结束或已取消")
    need(h.headers.get("Upload-Offset", "").strip() == str(t["offset"]), 409, f"上传位置不一致，应为 {t['offset']}")
    need(0 < len(h.body) <= min(CHUNK, t["size"] - t["offset"]), 400, "分块大小无效")
    checksum = h.headers.get("Upload-Checksum", "").strip().lower()
    need(hmac.compare_digest(hashlib.sha256(h.body).hexdigest(), checksum), 400, "分块校验失败")
    with open(part_path(tid), "r+b") as file:
        file.seek(t["offset"])
        file.write(h.body)
        file.truncate()
    t["offset"] += len(h.body)
    return transfer_view(t)


def transfer_complete(h, tid):
    t = upload(h, tid)
    if t["status"] == "completed":
        return transfer_view(t)
    need(t["status"] == "uploading", 409, "上传已取消")
    part = part_path(tid)
    need(t["offset"] == t["size"] == os.path.getsize(part), 409, "文件尚未上传完整")
    with open(part, "rb") as file:
        digest = hashlib.file_digest(file, "sha256").hexdigest()
    if digest != t["sha256"]:
        t["offset"] = 0
        open(part, "wb").close()
        raise Fail(409, "完整文件校验失败，请重新上传")
    stem, ext = os.path.splitext(t["name"])
    name, number = t["name"], 1
    while os.path.lexists(os.path.join(t["workdir"], name)):
        name, number = f"{stem} ({number}){ext}", number + 1
    os.replace(part, os.path.join(t["workdir"], name))
    t.update(status="completed", file={"name": name, "path": name, "size": t["size"]})
    return transfer_view(t)


def transfer_delete(h, tid):
    t = upload(h, tid)
    if t["status"] == "uploading":
        t.update(status="cancelled", offset=0)
        os.remove(part_path(tid))
    return transfer_view(t)


# Tasks: a plain stand-in, status computed from the time on each read

def task_view(t):
    elapsed, total = time.time() - t["created"], CFG.task_seconds
    view = {k: t[k] for k in ("id", "kind", "workdir", "prompt", "references", "workTarget", "createdAt")}
    if t["cancelled"]:
        view.update(status="cancelled", message="任务已取消")
    elif elapsed < total / 3:
        view.update(status="queued", message="排队中（替身任务）")
    elif elapsed < total:
        view.update(status="running", message="进行中（替身任务，不生成内容）")
    else:
        view.update(status="succeeded", message="已完成（替身任务，未生成内容）")
        if t["kind"] == "video":
            view["deliveryStatus"] = "archived" if elapsed >= total * 4 / 3 else "delivering"
    return view


def task_create(h, route):
    body = h.json()
    project, prompt, references = h.project(body), body.get("prompt", ""), body.get("references", [])
    need(isinstance(prompt, str) and isinstance(references, list), 400, "任务内容无效")
    t = {"id": str(uuid.uuid4()), "kind": TASK_KINDS[route], "workdir": project, "prompt": prompt,
         "references": references, "workTarget": str(body.get("workTarget") or "preserve"),
         "created": time.time(), "owner": h.ident["key"], "cancelled": False}
    t["createdAt"] = iso(t["created"])
    STATE["tasks"][t["id"]] = t
    return {"task": task_view(t)}


def task_list(h, route):
    project, kind = h.project(), TASK_KINDS[route]
    mine = [t for t in STATE["tasks"].values()
            if (t["kind"], t["owner"], t["workdir"]) == (kind, h.ident["key"], project)]
    return {"tasks": [task_view(t) for t in sorted(mine, key=lambda t: -t["created"])]}


def task_cancel(h, route, tid):
    t = owned("tasks", tid, h, "找不到任务", kind=TASK_KINDS[route], workdir=h.project(h.json()))
    if not t["cancelled"]:
        need(task_view(t)["status"] in ("queued", "running"), 409, "任务已结束，无法取消")
        t["cancelled"] = True
    return {"task": task_view(t)}


# Android devices, plus the relay side that queues commands for them

def device_view(d):
    return {"device": {k: d[k] for k in ("id", "name", "sdk", "appVersion", "capabilities", "lastPollAt")}}


def command_view(c):
    view = {k: c[k] for k in ("id", "type", "payload", "expiresAt", "answer")}
    view["status"] = "pending" if c["answer"] is None else "answered"
    return {"command": view}


def device(h, did):
    return owned("devices", did, h, "找不到设备")


def command(h, did, cid):
    commands = device(h, did)["commands"]
    need(cid in commands, 404, "找不到命令")
    return commands[cid]


def device_register(h):
    body = h.json()
    d = {"id": str(uuid.uuid4()), "name": str(body.get("name") or "Android").strip()[:120],
         "sdk": body.get("sdk"), "appVersion": body.get("appVersion"), "capabilities": None,
         "lastPollAt": None, "owner": h.ident["key"], "commands": {}}
    STATE["devices"][d["id"]] = d
    return device_view(d)


def device_poll(h, did):
    d, body = device(h, did), h.json()
    d["capabilities"] = body.get("capabilities", d["capabilities"])
    d["lastPollAt"] = now = now_ms()
    waiting = [c for c in d["commands"].values() if c["answer"] is None and c["expiresAt"] > now]
    return {"commands": [{k: c[k] for k in ("id", "type", "payload", "expiresAt")} for c in waiting]}


def command_queue(h, did):
    d, body = device(h, did), h.json()
    c = {"id": str(uuid.uuid4()), "type": text(body, "type", "命令类型"), "payload": body.get("payload") or {},
         "expiresAt": now_ms() + COMMAND_TTL_MS, "answer": None}
    d["commands"][c["id"]] = c
    return command_view(c)


def command_answer(h, did, cid):
    c, body = command(h, did, cid), h.json()
    need(c["answer"] is None, 409, "命令已有回复")
    need(c["expiresAt"] > now_ms(), 410, "命令已过期")
    need(isinstance(body.get("ok"), bool), 400, "回复缺少 ok")
    c["answer"] = ({"ok": True, "result": body.get("result")} if body["ok"]
                   else {"ok": False, "error": str(body.get("error") or "命令执行失败")})
    return {}


# HTTP

TASKS, ID = "/api/(" + "|".join(TASK_KINDS) + ")", "/([^/]+)"
UPLOAD, DEVICE = "/api/mobile-transfers" + ID, "/api/android-devices" + ID
ROUTES = [(method, re.compile(pattern), fn) for method, pattern, fn in [
    ("POST", "/api/auth/register", register), ("POST", "/api/auth/login", login),
    ("GET", "/api/auth/me", me), ("POST", "/api/auth/logout", logout),
    ("GET", "/api/workdirs", workdirs), ("POST", "/api/projects/daily", daily),
    ("GET", "/api/files", list_files), ("GET", "/api/files/download", download),
    ("GET", "/api/mobile-transfers", transfer_caps), ("POST", "/api/mobile-transfers", transfer_create),
    ("PUT", UPLOAD, transfer_put), ("DELETE", UPLOAD, transfer_delete),
    ("POST", UPLOAD + "/complete", transfer_complete),
    ("GET", TASKS, task_list), ("POST", TASKS, task_create), ("POST", TASKS + ID + "/cancel", task_cancel),
    ("POST", "/api/android-devices", device_register), ("GET", DEVICE, lambda h, did: device_view(device(h, did))),
    ("POST", DEVICE + "/poll", device_poll), ("POST", DEVICE + "/commands", command_queue),
    ("GET", DEVICE + "/commands" + ID, lambda h, did, cid: command_view(command(h, did, cid))),
    ("POST", DEVICE + "/commands" + ID, command_answer)]]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, format, *args):
        pass

    def dispatch(self):
        url = urlsplit(self.path)
        self.query = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        try:
            length = int(self.headers.get("Content-Length") or 0)
            if not 0 <= length <= MAX_BODY:
                self.close_connection = True
                raise Fail(413, "请求体过大")
            self.body = self.rfile.read(length)
            found = [(fn, m) for verb, pattern, fn in ROUTES if verb == self.command
                     and (m := pattern.fullmatch(url.path))]
            need(found, 404, "接口不存在")
            fn, match = found[0]
            if fn is download:  # streams the file without holding the lock
                self.ident = self.auth()
                return download(self)
            with LOCK:
                self.ident = None if fn in (register, login) else self.auth()
                result = fn(self, *match.groups())
            self.send_json(200, {"ok": True, **result})
        except (BrokenPipeError, ConnectionResetError):
            self.close_connection = True
        except Fail as failure:
            self.send_json(failure.args[0], {"ok": False, "error": failure.args[1]})
        except Exception as error:  # e.g. a bad Content-Length or a file system error
            self.close_connection = True
            self.send_json(500, {"ok": False, "error": f"主站内部错误：{error}"})

    do_GET = do_POST = do_PUT = do_DELETE = dispatch

    def auth(self):
        header = self.headers.get("Authorization", "")
        token = header[7:].strip() if header[:7].lower() == "bearer " else ""
        if token in STATE["sessions"]:
            user = STATE["users"][STATE["sessions"][token]]
            return {"kind": "account", "token": token, "user": user, "key": "user:" + user["id"]}
        if token and CFG.token and hmac.compare_digest(token.encode(), CFG.token.encode()):
            return {"kind": "token", "token": token, "key": "token:" + hashlib.sha256(token.encode()).hexdigest()}
        raise Fail(401, "登录已失效，请重新登录")

    def json(self):
        try:
            data = json.loads(self.body) if self.body else {}
        except ValueError:
            raise Fail(400, "请求内容不是有效的 JSON")
        need(isinstance(data, dict), 400, "请求内容必须是 JSON 对象")
        return data

    def project(self, body=None):
        workdir = self.query.get("workdir") or (body or {}).get("workdir")
        need(isinstance(workdir, str) and workdir, 400, "请先选择项目")
        need(os.path.normpath(workdir) in projects(), 403, "无权访问该项目或项目不存在")
        return os.path.normpath(workdir)

    def send_head(self, status, kind, length, headers):
        self.send_response(status)
        for name, value in {"Content-Type": kind, "Content-Length": str(length), **headers}.items():
            self.send_header(name, value)
        self.end_headers()

    def send_json(self, status, obj, headers={}):
        data = json.dumps(obj, ensure_ascii=False).encode()
        self.send_head(status, "application/json; charset=utf-8", len(data), headers)
        self.wfile.write(data)


def main():
    parser = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    parser.add_argument("--port", type=int, default=8787, help="0 picks a free port")
    parser.add_argument("--root", required=True, help="folder whose subfolders are the projects")
    parser.add_argument("--token", help="personal access token accepted for token login")
    parser.add_argument("--task-seconds", type=float, default=float(os.environ.get("RELAY_TASK_SECONDS", 3)))
    args = parser.parse_args()
    os.makedirs(os.path.join(args.root, ".relay-transfers"), exist_ok=True)
    CFG.root, CFG.token = os.path.realpath(args.root), args.token
    CFG.task_seconds = max(0.0, args.task_seconds)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print(f"relay listening on http://127.0.0.1:{server.server_address[1]}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
