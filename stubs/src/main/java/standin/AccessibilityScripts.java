// Stands in for BrowserStack Accessibility's in-page scanner: the scripts and the commands to wrap that the CLI
// (ConnectBinSession) and TestHub (build start) hand to the SDK, which runs them through executeAsyncScript
// (arguments[0] = the test's extension data, last argument = the callback); an app session's scan is a
// browserstack_executor command that the hub stand-in performs. Shared by both stand-ins.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AccessibilityScripts {
  private AccessibilityScripts() {}

  private static final String PRELUDE = String.join("\n",
      "var done = arguments[arguments.length - 1];",
      "var data = (arguments.length > 1 && arguments[0]) || {};",
      "function load() { try { return JSON.parse(sessionStorage.getItem('standinA11y') || 'null') || window.__standinA11y || []; }",
      "  catch (e) { return window.__standinA11y || []; } }",
      "function store(scans) { window.__standinA11y = scans; try { sessionStorage.setItem('standinA11y', JSON.stringify(scans)); } catch (e) {} }",
      "function issues(scans) { return (scans || load()).reduce(function (all, s) { return all.concat(s.issues); }, []); }",
      "");

  /**
   * The in-page scan checks only five rules: image alt text, form-field labels, button names, the
   * html lang attribute and the page title. It keeps one scan per URL in sessionStorage.
   * BrowserStack Accessibility's own scanner checks a far larger set of WCAG rules.
   */
  public static final String SCAN = PRELUDE + String.join("\n",
      "var found = [];",
      "function where(el) { return !el || !el.tagName ? 'document' : el.tagName.toLowerCase() + (el.id ? '#' + el.id : ''); }",
      "function add(kind, severity, el, message) { found.push({kind: kind, severity: severity, message: message,",
      "  selector: where(el), html: el && el.outerHTML ? el.outerHTML.slice(0, 200) : null, url: location.href}); }",
      "function text(el) { return (el.innerText || el.textContent || el.value || el.getAttribute('aria-label') || el.title || '').trim(); }",
      "document.querySelectorAll('img').forEach(function (el) {",
      "  if (!el.hasAttribute('alt')) add('image-alt', 'critical', el, 'Image has no alt text'); });",
      "document.querySelectorAll('input, select, textarea').forEach(function (el) {",
      "  if (/^(hidden|submit|button|reset|image)$/.test(el.type || '')) return;",
      "  var byFor = el.id && Array.prototype.some.call(document.querySelectorAll('label'), function (l) { return l.htmlFor === el.id; });",
      "  if (!byFor && !el.closest('label') && !el.getAttribute('aria-label') && !el.getAttribute('aria-labelledby') && !el.title)",
      "    add('label', 'serious', el, 'Form field has no label'); });",
      "document.querySelectorAll('button, [role=button], input[type=submit], input[type=button]').forEach(function (el) {",
      "  if (!text(el) && !el.querySelector('img[alt]:not([alt=\"\"])')) add('button-name', 'serious', el, 'Button has no text'); });",
      "if (!document.documentElement.getAttribute('lang')) add('html-has-lang', 'serious', document.documentElement, 'Page has no lang attribute');",
      "if (!document.title.trim()) add('document-title', 'serious', null, 'Page has no title');",
      "var scan = {url: location.href, scannedAt: new Date().toISOString(), method: data.method || null,",
      "  thTestRunUuid: data.thTestRunUuid || null, issueCount: found.length, issues: found};",
      "store(load().filter(function (s) { return s.url !== scan.url; }).concat([scan]));",
      "done(scan);");

  private static final String GET_RESULTS = PRELUDE + "done(issues());";

  private static final String GET_RESULTS_SUMMARY = PRELUDE + String.join("\n",
      "var all = issues(), byKind = {}, bySeverity = {};",
      "all.forEach(function (i) { byKind[i.kind] = (byKind[i.kind] || 0) + 1; bySeverity[i.severity] = (bySeverity[i.severity] || 0) + 1; });",
      "done({issueCount: all.length, byKind: byKind, bySeverity: bySeverity, pages: load().length});");

  private static final String SAVE_RESULTS = PRELUDE + String.join("\n",
      "var mine = load().filter(function (s) { return s.thTestRunUuid === data.thTestRunUuid; });",
      "var body = Object.assign({}, data, {url: location.href, issues: issues(mine)});",
      "fetch('%s/api/v1/automate/save', {method: 'POST', headers: {'Content-Type': 'application/json'}, body: JSON.stringify(body)})",
      "  .then(function (r) { return r.json(); })",
      "  .then(function (answer) { done(answer); }, function (e) { done({saved: false, error: String(e)}); });");

  /**
   * The four scripts as {name, command}, the save script posting to the accessibility service at accessibilityUrl;
   * an app session's scan takes the params in its %s and answers the scan as a JSON string (run with executeScript).
   */
  public static List<Map<String, Object>> scripts(String accessibilityUrl, boolean app) {
    List<Map<String, Object>> out = new ArrayList<>();
    out.add(Map.of("name", "scan", "command", app ? "browserstack_executor: {\"action\": \"scan\", \"arguments\": %s}" : SCAN));
    out.add(Map.of("name", "getResults", "command", GET_RESULTS));
    out.add(Map.of("name", "getResultsSummary", "command", GET_RESULTS_SUMMARY));
    out.add(Map.of("name", "saveResults", "command", SAVE_RESULTS.replace("%s", accessibilityUrl)));
    return out;
  }

  /** The Selenium commands that change the page, so a scan runs before each: {name, library, module, method, class}. */
  public static List<Map<String, Object>> commandsToWrap() {
    String[][] commands = {
        {"get", "get", "RemoteWebDriver"}, {"clickElement", "click", "RemoteWebElement"},
        {"click", "click", "Actions"}, {"sendKeysToElement", "sendKeys", "RemoteWebElement"},
        {"submitElement", "submit", "RemoteWebElement"}, {"clearElement", "clear", "RemoteWebElement"},
        {"goBack", "back", "RemoteNavigation"}, {"goForward", "forward", "RemoteNavigation"},
        {"refresh", "refresh", "RemoteNavigation"}, {"actions", "perform", "RemoteWebDriver"}};
    List<Map<String, Object>> out = new ArrayList<>();
    for (String[] c : commands) {
      Map<String, Object> m = new LinkedHashMap<>();
      m.put("name", c[0]);
      m.put("library", "selenium-java");
      m.put("module", "org.openqa.selenium.remote");
      m.put("method", c[1]);
      m.put("class", c[2]);
      out.add(m);
    }
    return out;
  }

  /** The summary of saved issues, the same shape getResultsSummary gives in the page. */
  public static Map<String, Object> summary(List<Map<String, Object>> issues, int pages) {
    Map<String, Integer> byKind = new LinkedHashMap<>();
    Map<String, Integer> bySeverity = new LinkedHashMap<>();
    for (Map<String, Object> i : issues) {
      byKind.merge(String.valueOf(i.get("kind")), 1, Integer::sum);
      bySeverity.merge(String.valueOf(i.get("severity")), 1, Integer::sum);
    }
    Map<String, Object> out = new LinkedHashMap<>();
    out.put("issueCount", issues.size());
    out.put("byKind", byKind);
    out.put("bySeverity", bySeverity);
    out.put("pages", pages);
    return out;
  }
}
