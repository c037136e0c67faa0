package zallenix.android.ui;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import zallenix.android.R;
import zallenix.android.REST.representations.transaction.TransactionItem;

/**
 * Shows a transaction's receipt. The caller sets the static transaction before starting it; the
 * extra "isImageReciept" says whether the receipt URL is an image, shown fitted to the width,
 * rather than a page.
 */
public class TransactionReceiptActivity extends IPhoneHeaderActivity {
	public static TransactionItem transaction;

	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isGlobalVariableExist()) {
			setContentView(R.layout.merchant_history_trnsaction_receipt);
			this.setTitle("Receipt");
			findViewById(R.id.imageViewSendReceipt).setVisibility(View.INVISIBLE);
			webView = (WebView) findViewById(R.id.webViewReceiptImage);
			webView.setWebViewClient(new ReceiptWebViewClient());
			webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
			if (getIntent().getBooleanExtra("isImageReciept", false)) {
				webView.loadDataWithBaseURL(null, "<html><body style=\"margin:0\"><img style=\"width:100%\" src=\""
						+ transaction.receipturl + "\"/></body></html>", "text/html", "UTF-8", null);
			} else {
				webView.loadUrl(transaction.receipturl);
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (isFinishing()) transaction = null;
		super.onDestroy();
	}

	private class ReceiptWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if (mProgressDialog == null || !mProgressDialog.isShowing())
				mProgressDialog = ProgressDialog.show(TransactionReceiptActivity.this, null, "Loading...", false);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (mProgressDialog != null) mProgressDialog.dismiss();
		}
	}
}
