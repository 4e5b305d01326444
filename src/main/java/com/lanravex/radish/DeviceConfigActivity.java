package com.lanravex.radish;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;

public class DeviceConfigActivity extends BaseActivity {
    WebView webView = null;
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_config);
		
		Bundle bundle = this.getIntent().getExtras();
        if (bundle == null) {
            finish();
        } else {
        	String host = bundle.getString("host");
        	// The host string is used as given, so it may carry a port; the page is always
        	// requested over plain http at the root path.
        	final String url = String.format("http://%s/", host);
        	
        	mLoading.init();
        	
        	webView = (WebView) findViewById(R.id.webView);
            if (webView != null) {
                WebSettings settings = webView.getSettings();
                // Wide viewport with overview mode lays the page out at its own width and zooms
                // out to fit the screen.
                settings.setUseWideViewPort(true);
                settings.setLoadWithOverviewMode(true);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(final WebView view, final String url) {
                        // Runs for every finished page, including the retry after authentication.
                        mLoading.done();
                    }
                    // Called by the WebView when the server asks for credentials; the request
                    // waits on handler until a button is pressed.
                    public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
                        final EditText usernameInput = new EditText(DeviceConfigActivity.this);
                        usernameInput.setHint("Username");
                        final EditText passwordInput = new EditText(DeviceConfigActivity.this);
                        passwordInput.setHint("Password");
                        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        LinearLayout ll = new LinearLayout(DeviceConfigActivity.this);
                        ll.setOrientation(LinearLayout.VERTICAL);
                        ll.addView(usernameInput);
                        ll.addView(passwordInput);
                        // Not cancelable, so the handler is always answered through one of the two
                        // buttons.
                        AlertDialog.Builder authDialog = new AlertDialog.Builder(DeviceConfigActivity.this)
                        .setTitle(getString(R.string.authentication))
                        .setView(ll)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Retries the request with the typed credentials as entered,
                                // including empty fields.
                                handler.proceed(usernameInput.getText().toString(), passwordInput.getText().toString());
                                dialog.dismiss();
                            }
                        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                // Cancelling the handler and then stopping the load abandons the
                                // protected page.
                                handler.cancel();
                                view.stopLoading();
                            }
                        });
                        if (view != null) {
                            authDialog.show();
                        }
                    }
                });
                
                mLoading.start(getString(R.string.page_loading));
                webView.loadUrl(url);
            }
        }
	}
}
