/*
 * Finds the machine's public IP by asking a fixed list of plain-text services in turn and taking
 * the first non-blank first line of a reply. If no service answers, it returns the local address
 * or null. The blocking and the task-based paths both use an Instance that walks the list once,
 * wrapping around. Each time an Instance advances, it stores its position in sharedStartIndex, so
 * the next lookup starts there.
 */
package com.bellavio.helpers.web;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.Mutable;
import com.bellavio.helpers.async.Async;
import com.bellavio.helpers.async.Task;

public final class ExternalIP
{
  private ExternalIP() {

  }

  private static volatile int sharedStartIndex;

  /**
   * The array order is the order in which services are tried.
   */
  private static final String[] IP_APIS = { "https://api.ipify.org", "https://ipinfo.io/ip", "http://api.ipify.org" };
  private static final double SEC_TIMEOUT = 10;
  private static final int MAX_LENGTH = 100;

  private static class Instance
  {
    private final int _startIndex;
    private       int _currentIndex;

    public Instance() {
      _startIndex = sharedStartIndex;
      _currentIndex = -1;
    }

    /**
     * Returns each URL once. Example: with three services and a start index of 1, calls return
     * indices 1, 2 and 0, then null once the walk comes back to 1.
     */
    private String tryGetNextUrl() {
      if (IP_APIS.length == 0) return null;
      if (_currentIndex == -1) {
        _currentIndex = _startIndex;
      }
      else {
        if (++_currentIndex == IP_APIS.length) _currentIndex = 0;
        // Later lookups begin at the service this walk moved to most recently.
        sharedStartIndex = _currentIndex;
        if (_startIndex == _currentIndex) return null;
      }
      return IP_APIS[_currentIndex];
    }
  }

  private static String tryGetIP(StringResponse response) {
    String firstLine = response.tryGetFirstLine();
    if (firstLine != null) {
      firstLine = firstLine.trim();
      if (!firstLine.isEmpty()) return firstLine;
    }
    return null;
  }

  private static String getFallback(boolean fallbackToLocal) {
    return fallbackToLocal ? Misc.getLocalInetAddress().getHostAddress() : null;
  }

  public static String get(boolean fallbackToLocal) throws InterruptedException {
    Instance instance = new Instance();

    String url, ip;
    while ((url = instance.tryGetNextUrl()) != null) {
      ip = tryGetIP(MiscWeb.getFirstLine(url, SEC_TIMEOUT, MAX_LENGTH));
      // Checked after each attempt, so an interrupt ends the loop with InterruptedException.
      Misc.checkInterrupted();
      if (ip != null) return ip;
    }
    return getFallback(fallbackToLocal);
  }

  public static Task<String> getAsync(boolean fallbackToLocal) {
    Mutable<String> foundIp = new Mutable<>();
    final Instance instance = new Instance();

    // The body returns null once an IP has been found or the list has run out (after storing the
    // fallback). Otherwise it returns the request task, whose continuation stores any IP it gets.
    return Async.whileDo(() -> {
      if (foundIp.Value != null) return null;
      else {
        String url = instance.tryGetNextUrl();
        if (url == null) {
          foundIp.Value = getFallback(fallbackToLocal);
          return null;
        }
        else {
          return MiscWeb.getFirstLineAsync(url, SEC_TIMEOUT, MAX_LENGTH).awaitAndContinue(response -> {
            String ip = tryGetIP(response);
            if (ip != null) foundIp.Value = ip;
          });
        }
      }
    }).awaitAndContinue(() -> foundIp.Value);
  }
}
