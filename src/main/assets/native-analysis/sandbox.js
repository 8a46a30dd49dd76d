// The page globals the release's browser scripts expect, in an isolate that has none.
globalThis.window = globalThis;
globalThis.self = globalThis;
window.console = window.console || { log: function () {}, warn: function () {}, error: function () {} };
''
