/*
 * Displays a payment request's receipt page in a WebView. The page comes from the static message
 * field, which must be set before this screen starts and is cleared when it finishes. A
 * WebViewClient shows a progress dialog while each page loads and removes it when loading ends.
 */
package zallenix.android.ui;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import zallenix.android.R;
import zallenix.android.REST.representations.inbox.InboxMessage;

public class MerchantPaymentReqHistoryReceiptActivity extends IPhoneHeaderActivity {
	/**
	 * Shared input set by the opener; setupViews reads its receiptURL, so it must not be null at
	 * create time.
	 */
	public static InboxMessage message;

	protected static final int SEND_RECEIPT = 547;
	// ----------------------------------------------------------------- GUI VARIABLES ----------------- //
	private ImageView imgViewSendReceipt;
	private WebView webView;

	// ----------------------------------------------------------------- ACTIVITY FUNCTIONS ----------------- //
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(isGlobalVariableExist()){
		setContentView(R.layout.merchant_history_trnsaction_receipt);
		this.setTitle("Receipt");
		setupViews();
		}
	}

	// ----------------------------------------------------------------- GUI FUNCTION ----------------- //
	private void setupViews() {
		// hide button
		imgViewSendReceipt = (ImageView)findViewById(R.id.imageViewSendReceipt);
		// INVISIBLE hides the button but keeps its space in the layout.
		imgViewSendReceipt.setVisibility(View.INVISIBLE);
		webView = (WebView) findViewById(R.id.webViewReceiptImage);
		webView.setWebViewClient(new ReceiptWebViewClient());
		webView.loadUrl(message.receiptURL);
		// The zoom setting is applied right after loadUrl starts the load.
		webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
	}

	@Override
	protected void onDestroy() {
		if(isFinishing())message = null;
		super.onDestroy();
	}
	/**
	 * Webview client for loading receipt images in webview
	 * 
	 */
	public class ReceiptWebViewClient extends WebViewClient{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Any earlier dialog is dismissed first so that redirects or new pages never leave
			// stacked dialogs on screen.
			if(mProgressDialog != null)	mProgressDialog.dismiss();
			mProgressDialog = ProgressDialog.show(MerchantPaymentReqHistoryReceiptActivity.this, null, "Loading...", false);
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if(mProgressDialog != null)	mProgressDialog.dismiss();
		}
	}
}
