package kr.solrivo.spellcreative;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView, which also keeps what the page posted; the host's web view parts it lacks. */
@Implements(WebView.class)
public class ShadowPostWebView extends ShadowWebView {

    public String postedUrl;
    public String postedData;

    @Implementation
    protected void postUrl(String url, byte[] data) {
        postedUrl = url;
        postedData = new String(data);
    }

    /** The phone's web view provider reads the chosen file out of the picker's result. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {

        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode != Activity.RESULT_OK || data == null || data.getData() == null ? null : new Uri[]{data.getData()};
        }
    }
}
