/*
 * Lets remote Wisper code build and send an HTTP request from the native side, under the map name
 * "wisp.network.HTTPRequest". Remote writes to url, method, headers and payload reach the setters,
 * which only store values; nothing is sent until the remote calls perform. perform opens a fresh
 * HttpURLConnection from the stored fields and writes the payload. It then reads the status,
 * headers and body on the calling thread and answers with one map. Any exception along that path
 * becomes an error response from sendErrorResponseForRequest, so the properties must be written
 * before perform.
 */
package com.bellemex.adframework.remoteobjects;

import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.util.StringUtils;
import com.bellemex.wisper.base.WisperObject;
import com.bellemex.wisper.classrepresentation.CallBlock;
import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperInstanceModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.classrepresentation.WisperParameterType;
import com.bellemex.wisper.classrepresentation.WisperProperty;
import com.bellemex.wisper.classrepresentation.WisperPropertyAccess;
import com.bellemex.wisper.controller.RemoteObjectController;
import com.bellemex.wisper.messagetype.Request;
import com.bellemex.wisper.messagetype.Response;
import com.bellemex.wisper.messagetype.error.ErrorDomain;
import com.bellemex.wisper.messagetype.error.RPCErrorMessage;
import com.bellemex.wisper.messagetype.error.RPCErrorMessageBuilder;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RPCHTTPRequest extends WisperObject {

	/**
	 * This must hold a parseable URL by the time perform runs; a null or malformed value makes new
	 * URL throw, and perform reports that as an error response.
	 */
	private String request_url;
    private String request_payload;
    private String request_method;
    /**
     * Each entry is copied verbatim into a request header. Both key and value are cast to String,
     * so a non-string value ends in a ClassCastException that perform reports.
     */
    private HashMap<String,String> request_headers;


	public static WisperClassModel registerRpcClass() {
		
		WisperClassModel rpcClassModel = new WisperClassModel(RPCHTTPRequest.class, "wisp.network.HTTPRequest");
		
		// The fourth argument names the Java setter that remote writes to this property are routed
		// to.
		WisperProperty url = new WisperProperty("url", WisperPropertyAccess.READ_WRITE, "setUrl", WisperParameterType.STRING);
		WisperProperty method = new WisperProperty("method", WisperPropertyAccess.READ_WRITE, "setMethod", WisperParameterType.STRING);
		WisperProperty headers = new WisperProperty("headers", WisperPropertyAccess.READ_WRITE, "setHeaders", WisperParameterType.HASHMAP);
		WisperProperty payload = new WisperProperty("payload", WisperPropertyAccess.READ_WRITE, "setPayload", WisperParameterType.STRING);
		WisperProperty progress = new WisperProperty("progress", WisperPropertyAccess.READ_ONLY, "getProgress", WisperParameterType.NUMBER);
		
		WisperMethod performMethod = new WisperMethod("perform", new CallBlock() {
			@Override
			public void perform(RemoteObjectController connectedObjectsRegistry, WisperInstanceModel wisperInstance, WisperMethod method, Request request) {
                        try {
                            // The native object bound to the remote instance this call targets,
                            // holding the values set earlier.
                            RPCHTTPRequest rpcInstance = (RPCHTTPRequest) wisperInstance.getInstance();
                            HttpURLConnection urlConnection = rpcInstance.getHttpConnection();

                            HashMap<String,Object> httpResponse = new HashMap<String, Object>();
                            // getResponseCode makes HttpURLConnection finish the exchange, so this
                            // line blocks until the server answers or the connection fails.
                            httpResponse.put("statusCode", urlConnection.getResponseCode());
                            httpResponse.put("headers", urlConnection.getHeaderFields());
                            // a refused request's body comes on the error stream, which is null when there is none
                            InputStream body = urlConnection.getResponseCode() >= 400 ? urlConnection.getErrorStream() : urlConnection.getInputStream();
                            // The payload is always a string, empty when neither stream is
                            // available; for example, a 404 with no body gives "".
                            httpResponse.put("payload", body == null ? "" : IOUtils.convertInputStreamToString(body));

                            Response response = request.createResponse();
                            response.setResult(httpResponse);
                            request.getResponseBlock().perform(response, null);
                        } catch (Exception exp){
                            RPCHTTPRequest rpcInstance = (RPCHTTPRequest) wisperInstance.getInstance();
                            rpcInstance.sendErrorResponseForRequest(request, exp.getMessage());
                        }
					}
		});
		
		WisperMethod cancelMethod = new WisperMethod("cancel", new CallBlock() {
			@Override
			public void perform(RemoteObjectController connectedObjectsRegistry, WisperInstanceModel wisperInstance, WisperMethod method, Request request) {

                try {
                    RPCHTTPRequest rpcInstance = (RPCHTTPRequest) wisperInstance.getInstance();
                    Response response = request.createResponse();
                    response.setResult("Not implemented yet!");
                    request.getResponseBlock().perform(response, null);
                } catch (Exception exp){
                    RPCHTTPRequest rpcInstance = (RPCHTTPRequest) wisperInstance.getInstance();
                    rpcInstance.sendErrorResponseForRequest(request, exp.getMessage());
                }
					}
		});
		
		rpcClassModel.addProperty(url);
		rpcClassModel.addProperty(method);
		rpcClassModel.addProperty(headers);
		rpcClassModel.addProperty(payload);
		rpcClassModel.addProperty(progress);
		
		rpcClassModel.addInstanceMethod(performMethod);
		rpcClassModel.addInstanceMethod(cancelMethod);
		
		
		return rpcClassModel;
	}

	/**
	 * Order matters here: the method and headers must be set before getOutputStream. Once that
	 * stream is opened the connection is connected, and HttpURLConnection rejects further setup
	 * with an IllegalStateException.
	 */
	private HttpURLConnection getHttpConnection() throws Exception {
        URL url = new URL(request_url);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoInput(true);
        connection.setDoOutput(true);

        // A blank method leaves HttpURLConnection's default in place.
        if (!StringUtils.isBlank(request_method)) {
            connection.setRequestMethod(request_method);
        }

        if(request_headers != null) {
            // The iterator is raw, so entries are cast by hand below.
            Iterator it = request_headers.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry)it.next();
                connection.setRequestProperty((String)pairs.getKey(), (String)pairs.getValue());
            }
        }
       if (!StringUtils.isBlank(request_payload)) {
           // The body is encoded as UTF-8, and closing the writer flushes it. No Content-Type is
           // set here, so any such header must come through the headers property.
           OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
           wr.write(request_payload);
           wr.close();
       }

        // The returned connection already carries the body, so the caller only reads the response.
        return connection;
    }
	
	/**
	 * Builds an error in the NATIVE domain with code 0, tagged with the request identifier. A
	 * blank message gives a response that has no result.
	 */
	private void sendErrorResponseForRequest(Request request, String errorMessage) {
    	Response response = request.createResponse();
    	if(!StringUtils.isBlank(errorMessage)) {
    		RPCErrorMessageBuilder builder = new RPCErrorMessageBuilder(ErrorDomain.NATIVE, 0);
            RPCErrorMessage errorMessageObject = builder
                    .withId(request.getIdentifier())
                    .withMessage(errorMessage)
                    .build();
		    response.setResult(errorMessageObject);
    	}
    	request.getResponseBlock().perform(response, null);
    }

    /**
     * The setters only store their value; it takes effect at the next perform, since each perform
     * builds a new connection.
     */
    public void setUrl(String url) {
        this.request_url = url;
    }

    public void setMethod(String method) {
        this.request_method = method;
    }

    public void setHeaders(HashMap<String,String> headers) {
        this.request_headers = headers;
    }

    public void setPayload(String payload) {
        this.request_payload = payload;
    }
}
