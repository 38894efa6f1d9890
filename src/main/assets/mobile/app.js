'use strict';
// The page asks the activity for everything through CoArtDexHost.request and draws the views
// from the answer to "state". Answers come back through window.CoArtDex.receive.

let state = null;        // the last answer to "state"
let view = 'home';       // the view on screen while logged in
let toldDark = null;     // the dark flag last applied and told to the activity
let authExpired = false; // a request failed with AUTH_REQUIRED
let keepView = false;    // a system dialog opened by the page: its return refresh keeps the view
let lastShared = '';     // the shared text already put into the draft
let shownProject = null; // the project the file view and references belong to
let filePath = '';
let references = [];
let fileEntries = null, projectList = null, taskList = null;
let pollTimer = 0;
const picked = new Set(), seenSources = new Set();
const waiting = new Map();
let counter = 0;

const $ = (id) => document.getElementById(id);
const LABELS = {
  queued: '排队中', copying: '复制中', uploading: '上传中', downloading: '下载中', verifying: '校验中',
  running: '运行中', succeeded: '已完成', completed: '已完成', failed: '失败', paused: '已暂停',
  cancelled: '已取消', unavailable: '不可用', upload: '上传', download: '下载',
  image: '图片', video: '视频', local: '本地模型'
};
const label = (value) => LABELS[value] || value || '';
const ACTIVE = ['queued', 'copying', 'uploading', 'downloading', 'verifying'];

// ---- bridge ----

function request(type, payload) {
  return new Promise((resolve, reject) => {
    const id = 'r' + (++counter) + '-' + Math.random().toString(36).slice(2, 10);
    const text = JSON.stringify(payload || {});
    if (text.length > 70000) return reject(new Error('内容过长，请缩短后重试'));
    if (!window.CoArtDexHost) return reject(new Error('无法连接应用'));
    waiting.set(id, { resolve, reject });
    window.CoArtDexHost.request(id, type, text);
  });
}

function receive(answer) {
  const call = waiting.get(answer && answer.id);
  if (!call) return;
  waiting.delete(answer.id);
  if (answer.ok) return call.resolve(answer.result);
  if (answer.errorCode === 'AUTH_REQUIRED') {
    authExpired = true;
    if (state) { state.session = null; draw(); }
    loadState(false);
  }
  call.reject(new Error(answer.error || '操作失败'));
}

function loadState(follow) {
  request('state').then((value) => setState(value, follow), (e) => say(e.message));
}

window.CoArtDex = {
  receive,
  refresh() { const follow = !keepView; keepView = false; loadState(follow); },
  back() {
    if (state && state.session) {
      if (view === 'files' && filePath) return openDir(parentOf(filePath));
      if (view !== 'home') return go('home');
    }
    request('background').catch(() => {});
  },
  openAccount() { go('device'); }
};

// ---- helpers ----

function say(text) { $('status').textContent = text || ''; }

// Sends a request for a control: the button is disabled meanwhile, a failure is shown in the
// error line of the control's box, and done gets the result.
function act(node, type, payload, done) {
  const line = node.closest('.box').querySelector('.error');
  line.textContent = '';
  node.disabled = true;
  request(type, payload).then((result) => {
    node.disabled = false;
    if (done) done(result);
  }, (e) => {
    node.disabled = false;
    line.textContent = e.message;
  });
}

function make(tag, text, className) {
  const node = document.createElement(tag);
  if (text !== undefined) node.textContent = text;
  if (className) node.className = className;
  return node;
}

function button(text, onClick) {
  const node = make('button', text);
  node.type = 'button';
  node.addEventListener('click', () => onClick(node));
  return node;
}

function fill(list, items, render, empty) {
  list.replaceChildren(...items.map((item) => { const li = make('li'); render(li, item); return li; }));
  if (!items.length && empty) list.append(make('li', empty, 'muted'));
}

function size(bytes) {
  let n = Number(bytes) || 0, unit = 0;
  while (n >= 1024 && unit < 3) { n /= 1024; unit++; }
  return (unit ? n.toFixed(1) : n) + ' ' + ['B', 'KB', 'MB', 'GB'][unit];
}

function parentOf(path) { return path.split('/').slice(0, -1).join('/'); }

function showReport(pre, value) {
  pre.hidden = false;
  pre.textContent = JSON.stringify(value, null, 2);
}

// ---- state and views ----

function setState(value, follow) {
  state = value || {};
  const dark = !!state.dark;
  if (dark !== toldDark) {
    toldDark = dark;
    document.body.classList.toggle('dark', dark);
    request('theme', { dark }).catch(() => {});
  }
  if (state.session) authExpired = false;
  const project = state.project || '';
  if (project !== shownProject) {
    shownProject = project;
    filePath = ''; references = []; fileEntries = null;
    if (state.session && view === 'files') loadFiles();
  }
  if (follow && ['home', 'tasks', 'device'].includes(state.page)) go(state.page);
  else draw();
}

function go(name) {
  view = name;
  say('');
  draw();
  if (!state || !state.session) return;
  if (name === 'projects') loadProjects();
  if (name === 'files' && !fileEntries) loadFiles();
  if (name === 'tasks') loadTasks();
}

function draw() {
  if (!state) return;
  $('version').textContent = state.version ? 'v' + state.version : '';
  const logged = !!state.session;
  $('nav').hidden = !logged;
  for (const section of document.querySelectorAll('main > section'))
    section.hidden = section.id !== (logged ? view : 'login');
  for (const node of document.querySelectorAll('nav button'))
    node.classList.toggle('on', node.dataset.view === view);
  if (!logged) return drawLogin();
  for (const node of document.querySelectorAll('.project-name'))
    node.textContent = state.project || '未选择';
  $('daily-name').textContent = state.dailyProject || '未设置';
  drawHome(); drawProjects(); drawFiles(); drawTransfers(); drawTasks(); drawDevice();
}

function drawLogin() {
  $('login-note').hidden = !(state.loginRequired || authExpired);
  if (!$('base').value) $('base').value = state.base || '';
  const mode = document.querySelector('input[name=mode]:checked').value;
  for (const node of document.querySelectorAll('[data-modes]'))
    node.hidden = !node.dataset.modes.split(' ').includes(mode);
  $('login-submit').textContent = mode === 'register' ? '注册并登录' : '登录';
}

function drawHome() {
  const shared = state.sharedText || '';
  if (shared && shared !== lastShared) $('draft').value = shared;
  lastShared = shared;
  $('share-note').hidden = !shared;
  const sources = state.sources || [];
  for (const source of sources)
    if (!seenSources.has(source.id)) { seenSources.add(source.id); picked.add(source.id); }
  for (const id of picked) if (!sources.some((source) => source.id === id)) picked.delete(id);
  fill($('sources'), sources, (li, source) => {
    const box = make('input');
    box.type = 'checkbox';
    box.checked = picked.has(source.id);
    box.addEventListener('change', () => box.checked ? picked.add(source.id) : picked.delete(source.id));
    const name = make('label');
    name.append(box, ' ' + source.name);
    li.append(name, button('移除', (node) => act(node, 'removeSource', { id: source.id }, () => loadState(false))));
  }, '没有文件。可从其他应用分享，或点「选择文件」。');
  fill($('references'), references, (li, path) => {
    li.append(make('span', path + ' '), button('移除', () => { references = references.filter((p) => p !== path); draw(); }));
  }, '无');
}

function drawProjects() {
  fill($('project-list'), projectList || [], (li, project) => {
    li.append(make('strong', project.name || project.path));
    if (project.readOnly) li.append(make('small', ' 只读'));
    if (project.path === state.project) li.append(make('small', ' 当前'));
    li.append(make('br'), make('small', project.path), make('br'));
    li.append(button('选择', (node) => act(node, 'selectProject', { path: project.path }, (value) => {
      setState(value);
      say('已选择项目 ' + (project.name || project.path));
    })));
  }, projectList ? '没有可访问的项目' : undefined);
}

function drawFiles() {
  $('file-path').textContent = filePath;
  $('files-up').disabled = !filePath;
  const entries = (fileEntries || []).slice()
    .sort((a, b) => (b.type === 'directory') - (a.type === 'directory'));
  fill($('file-list'), entries, (li, entry) => {
    if (entry.type === 'directory') {
      li.append(make('strong', entry.name + '/'), make('br'), button('打开', () => openDir(entry.path)));
      return;
    }
    const cited = references.includes(entry.path);
    li.append(make('span', entry.name + ' '), make('small', size(entry.size)), make('br'));
    li.append(button('下载', (node) => act(node, 'download', { path: entry.path, name: entry.name }, () => {
      say('已加入下载：' + entry.name + '，可在「传输」查看');
      loadState(false);
    })));
    li.append(button(cited ? '取消引用' : '引用到对话', () => {
      references = cited ? references.filter((p) => p !== entry.path) : references.concat(entry.path);
      draw();
    }));
  }, !state.project ? '请先在「项目」中选择项目' : fileEntries ? '此文件夹为空' : undefined);
}

function drawTransfers() {
  const transfers = state.transfers || [];
  fill($('transfer-list'), transfers, (li, job) => {
    li.append(make('strong', label(job.direction) + ' ' + job.name), make('br'));
    li.append(make('span', label(job.status) + (job.message ? '：' + job.message : '')));
    if (job.size > 0) {
      const bar = make('progress');
      bar.max = job.size; bar.value = job.done || 0;
      li.append(bar, make('small', size(job.done) + ' / ' + size(job.size)), make('br'));
    } else li.append(make('br'));
    const reload = () => loadState(false);
    if (['failed', 'paused', 'cancelled'].includes(job.status))
      li.append(button('继续', (node) => act(node, 'resumeTransfer', { id: job.id }, reload)));
    if (ACTIVE.includes(job.status))
      li.append(button('取消', (node) => act(node, 'cancelTransfer', { id: job.id }, reload)));
    if (job.direction === 'download' && job.status === 'succeeded')
      li.append(button('保存到手机', (node) => {
        keepView = true;
        act(node, 'saveFile', { id: job.id }, (saved) => say(saved ? '已保存 ' + job.name : '已取消保存'));
      }));
    if (!ACTIVE.includes(job.status))
      li.append(button('移除', (node) => act(node, 'removeTransfer', { id: job.id }, reload)));
  }, '没有传输');
  // While a transfer runs and the view is open, the state is asked again to show progress.
  clearTimeout(pollTimer);
  if (view === 'transfers' && transfers.some((job) => ACTIVE.includes(job.status)))
    pollTimer = setTimeout(() => loadState(false), 2000);
}

function drawTasks() {
  $('watch-state').textContent = '后台关注：' + (state.watching ? '已开启' : '未开启') +
    '；通知：' + (state.notificationsEnabled ? '已允许' : '未允许，请在系统设置中开启');
  fill($('task-list'), taskList || [], (li, task) => {
    li.append(make('strong', label(task.kind) + ' · ' + label(task.status)));
    if (task.id) li.append(make('small', ' ' + task.id));
    const message = task.message || task.error || task.prompt;
    if (message) li.append(make('br'), make('span', message));
    if (['queued', 'running'].includes(task.status))
      li.append(make('br'), button('取消任务', (node) =>
        act(node, 'cancelTask', { id: task.id, kind: task.kind }, () => loadTasks())));
  }, taskList ? '没有任务' : undefined);
}

function drawDevice() {
  const device = state.androidDevice || {};
  const yes = (value) => value ? '是' : '否';
  fill($('device-info'), [
    '已绑定：' + yes(device.bound), '已连接：' + yes(device.connected),
    '名称：' + (device.name || '—'), '设备编号：' + (device.deviceId || '—'),
    '设备控制：' + (state.deviceActive ? '运行中' : '未运行') + (state.deviceStatus ? '（' + state.deviceStatus + '）' : '')
  ], (li, text) => { li.textContent = text; });
  const session = state.session, user = session.user || {};
  fill($('account-info'), [
    '主站：' + session.base,
    '登录方式：' + (session.authKind === 'token' ? 'Token' : '账号'),
    '用户：' + (user.username || user.email || user.id || '—')
  ], (li, text) => { li.textContent = text; });
}

// ---- loaders ----

function loadProjects() {
  act($('projects-load'), 'projects', {}, (list) => { projectList = list || []; drawProjects(); });
}

function loadTasks() {
  act($('tasks-load'), 'tasks', {}, (list) => { taskList = list || []; drawTasks(); });
}

function loadFiles() {
  if (!state.project) return drawFiles();
  act($('files-load'), 'files', { path: filePath }, (value) => {
    fileEntries = (value && value.entries) || [];
    drawFiles();
  });
}

function openDir(path) {
  filePath = path;
  fileEntries = [];
  drawFiles();
  loadFiles();
}

// ---- controls ----

// Wires a click on the element with this id; the handler gets the element.
function on(id, handler) { $(id).addEventListener('click', () => handler($(id))); }

for (const node of document.querySelectorAll('nav button'))
  node.addEventListener('click', () => go(node.dataset.view));

for (const node of document.querySelectorAll('input[name=mode]'))
  node.addEventListener('change', drawLogin);

$('login-form').addEventListener('submit', (event) => {
  event.preventDefault();
  const mode = document.querySelector('input[name=mode]:checked').value;
  const base = $('base').value.trim();
  const payload = mode === 'token'
    ? { base, method: 'token', token: $('token').value.trim() }
    : { base, method: 'account', identifier: $('identifier').value.trim(), password: $('password').value };
  if (mode === 'register') { payload.register = true; payload.username = $('username').value.trim(); }
  act($('login-submit'), 'login', payload, (value) => {
    $('password').value = ''; $('token').value = '';
    view = 'home';
    setState(value);
  });
});

on('login-device', (node) => act(node, 'device'));

on('share-dismiss', (node) => act(node, 'consumeShare', {}, () => {
  if ($('draft').value === lastShared) $('draft').value = '';
  loadState(false);
}));

$('chat-form').addEventListener('submit', (event) => {
  event.preventDefault();
  const draft = $('draft').value;
  const payload = { draft, workTarget: $('work-target').value, taskKind: $('task-kind').value, references };
  act($('chat-submit'), 'chat', payload, () => {
    // The shared text counts as used once a chat with it has opened.
    if (lastShared && draft.includes(lastShared)) request('consumeShare').then(() => loadState(false), () => {});
    $('draft').value = '';
  });
});

// chooseFiles, saveFile and exportDiagnostics answer after a system dialog (false: cancelled).
on('choose', (node) => {
  keepView = true;
  act(node, 'chooseFiles', {}, (list) => { state.sources = list || []; drawHome(); });
});

on('upload', (node) => {
  const ids = (state.sources || []).map((source) => source.id).filter((id) => picked.has(id));
  if (!ids.length) return void (node.closest('.box').querySelector('.error').textContent = '请先勾选要上传的文件');
  act(node, 'upload', { ids }, () => { say('已开始上传'); view = 'transfers'; loadState(false); });
});

on('projects-load', loadProjects);
on('daily', (node) => act(node, 'dailyProject', {}, (value) => { setState(value); say('已切换到日常项目'); }));
on('files-up', () => openDir(parentOf(filePath)));
on('files-load', loadFiles);
on('transfers-load', () => loadState(false));
on('tasks-load', loadTasks);
on('watch', (node) => act(node, 'watch', {}, () => { say('已开始后台关注任务'); loadState(false); }));
on('stop-work', (node) => act(node, 'stopWork', {}, () => { say('已停止后台工作'); loadState(false); }));
on('bind', (node) => act(node, 'bindDevice', {}, () => { say('已绑定本机'); loadState(false); }));
on('device-settings', (node) => act(node, 'device'));
on('diagnostics', (node) => act(node, 'diagnostics', {}, (report) => showReport($('diagnostics-report'), report)));

on('export', (node) => {
  keepView = true;
  act(node, 'exportDiagnostics', { packageName: $('export-package').value.trim() },
    (saved) => say(saved ? '检查报告已保存' : '已取消导出'));
});

on('apps-load', (node) => act(node, 'deviceApps', {}, (value) => {
  fill($('app-list'), (value && value.apps) || [], (li, app) => {
    li.append(make('span', app.name + ' '), make('small', app.packageName), make('br'));
    li.append(button('检查', (node) => act(node, 'inspectApp', { packageName: app.packageName },
      (report) => showReport($('app-report'), report))));
  }, '没有应用');
  if (value && value.truncated) $('app-list').append(make('li', '列表过长，只显示前一部分', 'muted'));
}));

on('logs', (node) => {
  const maxEntries = Math.max(1, parseInt($('log-count').value, 10) || 50);
  act(node, 'clientLogs', { maxEntries }, (logs) => showReport($('log-report'), logs));
});

on('logout', (node) => {
  if (!confirm('确定退出登录？')) return;
  act(node, 'logout', {}, () => {
    projectList = null; taskList = null; fileEntries = null;
    view = 'home';
    say('已退出登录');
    loadState(false);
  });
});

loadState(true);
