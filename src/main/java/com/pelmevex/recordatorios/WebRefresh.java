package com.pelmevex.recordatorios;

import android.webkit.WebView;

/**
 * Pide a la WebView, si existe, que llame a window.__wsNudge.
 */
public final class WebRefresh implements Runnable {
  @Override public void run() {
    try {
      WebView view = MainActivity.webRef;
      // The && guard does nothing when the page has not defined __wsNudge.
      if (view != null) view.evaluateJavascript("window.__wsNudge&&window.__wsNudge();", null);
    } catch (Throwable ignore) {}
  }
}
