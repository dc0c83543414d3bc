function (env) {
    var pending = {};
    var listeners = {};
    var next = 0;
    window.bridge = {
        env: env,
        // Calls the app: native.postMessage(rid, action, json); the answer comes to callback(rid, result).
        call: function (action, params, onProgress) {
            var rid = 'rid-' + (++next);
            return new Promise(function (resolve) {
                pending[rid] = {resolve: resolve, onProgress: onProgress};
                native.postMessage(rid, action, JSON.stringify(params || {}));
            });
        },
        callback: function (rid, result) {
            var request = pending[rid];
            if (request) {
                delete pending[rid];
                request.resolve(result);
            }
        },
        callbackProgress: function (rid, progress) {
            var request = pending[rid];
            if (request && request.onProgress) {
                request.onProgress(progress);
            }
        },
        on: function (name, listener) {
            (listeners[name] = listeners[name] || []).push(listener);
        },
        handleEvent: function (name, payload) {
            (listeners[name] || []).forEach(function (listener) {
                listener(payload);
            });
        }
    };
}
