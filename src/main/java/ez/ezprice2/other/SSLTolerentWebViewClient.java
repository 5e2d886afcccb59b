package ez.ezprice2.other;

import android.webkit.WebViewClient;

/**
 * Base WebViewClient for the store pages. It adds nothing of its own: a certificate error gets
 * WebViewClient's default handling (the load is cancelled), and callers override
 * onReceivedSslError where they want something else.
 */
public class SSLTolerentWebViewClient extends WebViewClient {

    public SSLTolerentWebViewClient() {
        super();
    }
}
