package zallenix.android.app.webservice;

public interface IWebServiceListener {
	/**
	 * @param status Web service response status
	 * @param reqid Caller request id for batching use cases
	 */
	void onRequestComplete(int status, int reqid);
}
