/*
 * Passes messages posted from WebView JavaScript to native code, along with the client's current
 * URL.
 */
package ru.valbenex.ypn;

import android.webkit.JavascriptInterface;

public final class Ipc {

  public static final Companion Companion = new Companion();

  private final RustWebViewClient webViewClient;

  public Ipc(RustWebViewClient webViewClient) {
    this.webViewClient = webViewClient;
  }

  public RustWebViewClient getWebViewClient() {
    return this.webViewClient;
  }

  @JavascriptInterface
  public void postMessage(String message) {
    // Null messages are dropped without reaching native code.
    if (message != null) {
      this.ipc(this.webViewClient.getCurrentUrl(), message);
    }
  }

  /**
   * The implementation comes from the "app_lib" library, which the static block loads.
   */
  private native void ipc(String url, String message);

  static {
    System.loadLibrary("app_lib");
  }

  public static final class Companion {
    private Companion() {
    }
  }
}
