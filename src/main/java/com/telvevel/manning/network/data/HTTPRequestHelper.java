/*
 * Issues GET requests that carry an HTTP Basic Authorization header and reports each outcome to an
 * Android Handler as a Message whose data bundle holds a single string under the RESPONSE key. The
 * response handler from getResponseHandlerInstance sends the body whenever a response arrives, and
 * performGet sends the ERROR string when execution throws. performGet blocks its caller until the
 * exchange ends.
 */
package com.telvevel.manning.network.data;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.telvevel.manning.network.Constants;
import com.zenderel.network.Base64Coder;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Sends HTTP requests with Basic credentials; the response body reaches the handler under
 * "RESPONSE", or "ERROR" when the request fails.
 */
public class HTTPRequestHelper {

	public static final String RESPONSE = "RESPONSE";
	public static final String ERROR = "ERROR";

	private final ResponseHandler<String> mResponseHandler;
	private final Handler mHandler;

	public HTTPRequestHelper(ResponseHandler<String> responseHandler, Handler handler) {
		mResponseHandler = responseHandler;
		mHandler = handler;
	}

	/**
	 * Hands the body to the handler whatever the status code, since the service answers a refused
	 * login with a 401 whose body tells why.
	 */
	public static ResponseHandler<String> getResponseHandlerInstance(final Handler handler) {
		return new ResponseHandler<String>() {
			public String handleResponse(HttpResponse response) throws IOException {
				// A response with no entity gives an empty string, so the handler always receives
				// a string.
				String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
				sendResponse(handler, body);
				return body;
			}
		};
	}

	public void performGet(String url, String user, String password, Map<String, String> additionalHeaders) {
		HttpGet get = new HttpGet(url);
		// The user and password are joined as user:password and encoded on one line; for example,
		// user a and password b give "Basic YTpi".
		get.setHeader("Authorization", "Basic " + Base64Coder.encodeString(user + ":" + password));
		if (additionalHeaders != null) {
			for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
				// setHeader replaces any header with the same name, so an extra Authorization
				// entry overrides the Basic one.
				get.setHeader(header.getKey(), header.getValue());
			}
		}
		try (DefaultHttpClient client = new DefaultHttpClient()) {
			client.execute(get, mResponseHandler);
		} catch (Exception e) {
			// Any exception from execution, including an IOException while the body is read, is
			// logged with the URL and then reported as ERROR.
			Log.e(Constants.LOGTAG, "request failed: " + url, e);
			sendResponse(mHandler, ERROR);
		}
	}

	private static void sendResponse(Handler handler, String response) {
		// The string always goes under RESPONSE, whether it is a body or ERROR.
		Message message = handler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString(RESPONSE, response);
		message.setData(bundle);
		handler.sendMessage(message);
	}
}
