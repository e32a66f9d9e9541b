// Stand-in for the company server: page script for the app's NativeSkyApp bridge.
// mobile.call(mode, fields, done) runs a native job; the app answers through mobile.onNativeResult.
window.mobile = (function () {
  var callbacks = {}, seq = 0;
  function log(text) {
    var out = document.getElementById('out');
    if (out) out.textContent = text + '\n' + out.textContent;
  }
  function show(result) { return typeof result === 'string' ? result : JSON.stringify(result); }
  return {
    log: log,
    call: function (mode, fields, done) {
      var command = fields || {};
      command.mode = mode;
      command.callbackid = mode + (++seq);
      callbacks[command.callbackid] = done || function (result) { log(mode + ': ' + show(result)); };
      if (!window.NativeSkyApp) { log(mode + ': open this page in the app'); return; }
      window.NativeSkyApp.execute(JSON.stringify([command]));
    },
    onNativeResult: function (callbackid, result) {
      var done = callbacks[callbackid];
      delete callbacks[callbackid];
      if (done) done(result); else log('result ' + callbackid + ': ' + show(result));
    },
    onResume: function () { log('onResume'); },
    onPause: function () { log('onPause'); },
    onNavTitleAction: function (title) { log('title tapped: ' + title); },
    doNavMenuItemAction: function (title) { log('menu item: ' + title); }
  };
})();
