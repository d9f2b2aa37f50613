package online.in7.app.web

import online.in7.app.SiteConfig

/**
 * JS-патч, который навешивает на `fetch` и `XMLHttpRequest` два заголовка —
 * `X-Client-Type: App_Web` и `X-Client-Features: <comma-separated>`.
 * Список фич берётся из [SiteConfig]. Заголовки добавляются только к запросам
 * на тот же origin, что и страница.
 */
object ClientHeaderScript {

  /** Строит JS-патч. Повторное применение на одной странице предотвращается
   *  флагом `__in7ClientHeaders`. */
  fun build(): String {
    // Feature names go unescaped into a single-quoted JS string, so they must contain no quotes or
    // backslashes.
    val features = SiteConfig.CLIENT_FEATURES.joinToString(",")
    // Headers are added only to URLs that resolve to the page's origin. A URL parse error falls
    // through to the unchanged call. fetch headers come from init, or else from a Request input.
    // The XHR headers are set after the original open, because setRequestHeader throws before
    // open.
    return """
            (function () {
              if (window.__in7ClientHeaders) { return; }
              window.__in7ClientHeaders = true;
              var H = { 'X-Client-Type': 'App_Web', 'X-Client-Features': '$features' };
              var of = window.fetch;
              if (of) {
                window.fetch = function (input, init) {
                  init = init || {};
                  try {
                    var u = (typeof input === 'string') ? input : (input && input.url) || String(input);
                    var abs = new URL(u, location.href);
                    if (abs.origin === location.origin) {
                      var h = new Headers(init.headers || (input && input.headers) || {});
                      for (var k in H) { h.set(k, H[k]); }
                      init.headers = h;
                    }
                  } catch (e) {}
                  return of.call(this, input, init);
                };
              }
              var oo = XMLHttpRequest.prototype.open;
              XMLHttpRequest.prototype.open = function () {
                var r = oo.apply(this, arguments);
                try {
                  var abs = new URL(arguments[1], location.href);
                  if (abs.origin === location.origin) {
                    for (var k in H) { this.setRequestHeader(k, H[k]); }
                  }
                } catch (e) {}
                return r;
              };
            })();
        """.trimIndent()
  }
}
