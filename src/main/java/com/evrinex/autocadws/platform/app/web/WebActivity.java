/*
 * Opens the URL passed in the launching intent's extras inside a WebView with JavaScript and zoom
 * enabled, and shows a progress bar while each page loads. onCreate reads the extras, calls the
 * overridable setLayout, then finds the web view and progress bar by id, so a subclass layout must
 * provide both. A nested WebViewClient toggles the progress bar and hands mailto: links to an
 * email app; other links get the default handling. If the intent has no extras, the activity
 * finishes at once.
 */
package com.evrinex.autocadws.platform.app.web;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.evrinex.autocadws.R;
import com.evrinex.autocadws.platform.app.ManagedActivity;

public class WebActivity extends ManagedActivity
{
    /**
     * Intent extra key that holds the address to load.
     */
    public static String URL_EXTRA = "url";
    public static String TITLE_EXTRA = "title";
    
    private ProgressBar _progressBar;
    private WebView _webView;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Null when the intent was started with no extras, which takes the finish branch below.
        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            final String url = extras.getString(URL_EXTRA);
            final String title = extras.getString(TITLE_EXTRA);

            // Setup view
            setLayout();
            // Looked up only after setLayout, because findViewById searches the content view that
            // call installs.
            _webView = (WebView) findViewById(R.id.web_webview);
            _progressBar = (ProgressBar) findViewById(R.id.web_progressbar);
            
            // Setup _webView's behavior
            _webView.setWebViewClient(new WebActivityWebViewClient(this));
            _webView.setVerticalScrollbarOverlay(true);
            WebSettings webSettings = _webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            
            // Zoom control
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            // Overview mode together with a wide viewport makes a page open zoomed out to fit its
            // width.
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort (true);
            
            // Load Url
            _webView.loadUrl(url);
        }
        else
        {
            // Nothing to do, get out.
            finish();
        }
    }
    
    // Subclasses override this to supply their own layout
    protected void setLayout()
    {
        setContentView(R.layout.web);
    }
    
    /**
     * A non-static inner class, so startActivity below is the enclosing activity's method; the
     * progress bar is reached through the activity passed in.
     */
    private class WebActivityWebViewClient extends WebViewClient
    {
        private WebActivity _activity;
        
        public WebActivityWebViewClient(WebActivity activity)
        {
            super();
            
            _activity = activity;
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
            
            // Shown at every page start and hidden in onPageFinished, so redirects and reloads
            // toggle it as well.
            _activity._progressBar.setVisibility(View.VISIBLE);
        }
        
        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            
            _activity._progressBar.setVisibility(View.INVISIBLE);
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
        // True tells the WebView that this client handled the URL and it should not load it; only
        // the mailto branch keeps it true.
        boolean bOverRide = true;
            // The text after the mailto: prefix, trimmed, becomes the single recipient of a send
            // intent.
            if(url.startsWith("mailto:"))
            {
                final String toAddress = url.replaceFirst("mailto:", "").trim();
                final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("plain/text").putExtra(Intent.EXTRA_EMAIL, new String[] {toAddress});
                startActivity(emailIntent);
                view.reload();
            }
            else
            {
             // The default WebViewClient result is false, so the WebView loads every non-mailto
             // link itself.
             bOverRide = super.shouldOverrideUrlLoading(view, url);
            }
            
            return bOverRide;
        }
    }
}
