/*
 * Provides the shared HTTP calls for the service API classes. getRequest and postRequest each send
 * to MyApplication.SERVICE_HOST plus a path, with a fixed User-Agent, and require status 200. They
 * then read the body through retrieveInputStream and unwrap a JSON envelope of success, errors and
 * data. Subclasses such as Account and System get only the data value and may map HttpException,
 * ServerException and APIException to their own meanings. The two constants are the only state
 * kept.
 */
package com.lanravex.api;

import android.util.Log;

import com.lanravex.MyApplication;
import com.lanravex.exception.APIException;
import com.lanravex.exception.HttpException;
import com.lanravex.exception.ServerException;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base
 * api 基类， 提供与服务器为沟通支持
 * 
 * http status code
 * HTTP状态码（HTTP Status Code）是用以表示网页服务器超文本传输协议响应状态的3位数字代码。所有状态码的第一个数字代表了响应的五种状态之一。所示：
 100 Continue    继续，一般在发送post请求时，已发送了http header之后服务端将返回此信息，表示确认，之后发送具体参数信息
 101 Switching Protocol    正在切换协议

 200 OK    正常返回信息
 201 Created    请求成功并且服务器创建了新的资源
 202 Accepted    服务器已接受请求，但尚未处理

 301 Moved Permanently    请求的网页已永久移动到新位置。
 302 Found    临时性重定向。
 303 See Other    临时性重定向，且总是使用 GET 请求新的 URI。
 304 Not Modified    自从上次请求后，请求的网页未修改过。
 307 Temporary Redirect    临时性重定向。

 400 Bad Request    服务器无法理解请求的格式，客户端不应当尝试再次使用相同的内容发起请求。
 401 Unauthorized    请求未授权。
 404 Not Found    请求的资源不存在。例如，输入了错误的URL。
 403 Forbidden    禁止访问。
 500 Internal Server Error    内部错误
 501 Not Implemented    服务器不支持该请求中使用的方法。
 503 Service Unavailable    由于超载或系统维护，服务器暂时的无法处理客户端的请求。
 */
public class Base {
    /**
     * Sent as the User-Agent header on both GET and POST requests.
     */
    private static final String USER_AGENT = "Android/1.0.0";

    protected static final String TAG = "Cole API";
    /**
     * 发送一个Get请求，将返回数据 data 
     * @param location       url
     * @return Object
     * @throws com.lanravex.exception.HttpException
     * @throws com.lanravex.exception.ServerException
     * @throws com.lanravex.exception.APIException
     */
	protected Object getRequest(final String location) throws HttpException, ServerException, APIException{
	    // Each call makes a fresh client, so no connection or cookie state is shared between
	    // requests.
	    HttpClient httpClient = new DefaultHttpClient();
        // location is a path on the service, which SERVICE_HOST names.
        HttpGet httpReq = new HttpGet(MyApplication.SERVICE_HOST + location);
        HttpResponse httpResp;

        Log.d(TAG, "do the getRequest,url=" + location);
        try {
        	httpReq.setHeader("User-Agent", Base.USER_AGENT);
	              httpResp = httpClient.execute(httpReq);
	          } catch (Exception e) {
	          	  // Any exception while executing aborts the request and is reported as
	          	  // HttpException, the same type used for a non-200 status.
	          	  Log.e(TAG, String.valueOf(e.getMessage()));
	              httpReq.abort();
	              throw new HttpException();
	          }

	          // Only exactly 200 passes; codes such as 201 or 304 fail before the body is read.
	          if(httpResp.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
	        	  throw new HttpException();
	          }

	          Object data = null;
	          // A failed read gives a partial or empty string; new JSONObject("") throws, so the
	          // caller then sees APIException.
	          String strResult = this.retrieveInputStream(httpResp.getEntity());
	          try{
                JSONObject jContext = new JSONObject(strResult);
                // The envelope must hold a boolean success, or getBoolean throws and the result is
                // APIException; on false, the errors string goes into ServerException.
                if(jContext.getBoolean("success") == false){
                    String errors = jContext.getString("errors");
                    throw new ServerException(errors);
                }
                // Without data the method returns null; otherwise it returns whatever JSON value
                // data holds, such as an object, array, string or number, and the caller casts it.
                if(jContext.has("data")){
                    data = jContext.get("data");
                }
            }catch(JSONException ex){
	          	  throw new APIException();
	          }
	          
	          return data;
	}

    /**
     * 向服务器发送一个post请求，将返回数据 data
     * @param location          url
     * @param jObject           请求参数
     * @return Object
     * @throws com.lanravex.exception.HttpException
     * @throws com.lanravex.exception.ServerException
     * @throws com.lanravex.exception.APIException
     * @throws JSONException
     */
    protected Object postRequest(final String location, JSONObject jObject) throws HttpException, ServerException, APIException, JSONException {
        // Same flow as getRequest, but with a JSON content type, an optional body and a different
        // way of reporting sending failures.
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpReq = new HttpPost(MyApplication.SERVICE_HOST + location);
        HttpResponse httpResp;

        Log.d(TAG, "do the postRequest,url=" + location);
        try {
              // 设置Header信息
              httpReq.setHeader("Content-Type", "application/json");
              httpReq.setHeader("User-Agent", Base.USER_AGENT);

              // 设置Content信息
              if (jObject != null) {
              	  // With a null jObject the POST is sent without a body.
              	  httpReq.setEntity(new StringEntity(jObject.toString(), "UTF-8"));
              }

              httpResp = httpClient.execute(httpReq);
          } catch (ClientProtocolException e) {
        	  throw new APIException();
          } catch (IOException e) {
        	  throw new APIException();
          }

          if(httpResp.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
        	  throw new HttpException();
          }

          Object data = null;
          String strResult = this.retrieveInputStream(httpResp.getEntity());
          try{
              JSONObject jContext = new JSONObject(strResult);
              if(jContext.getBoolean("success") == false){
                  String errors = jContext.getString("errors");
                  throw new ServerException(errors);
              }
              if(jContext.has("data")){
                  data = jContext.get("data");
              }
          }catch(JSONException ex){
        	  throw new APIException();
          }
          
          return data;
    }
    
    protected String uploadFile(final String location, File file, String serverPath) throws HttpException{
        return "pass";
    }
    
    /**
     * 从HttpEntity流中解析出response返回的数据内容
     * @param httpEntity
     * @return String.
     */
	protected String retrieveInputStream(HttpEntity httpEntity) {

		httpEntity.getContentLength();
		// Decodes the body as UTF-8 in chunks of up to 1023 characters until the end of the
		// stream. Encoding, state and I/O errors are logged, not thrown, so the result can be
		// partial or empty.
		StringBuffer stringBuffer = new StringBuffer();
		try {
			InputStreamReader inputStreamReader = new InputStreamReader(
					httpEntity.getContent(), "UTF-8");
			char[] buffer = new char[1024];
			int count;
			while ((count = inputStreamReader.read(buffer, 0, buffer.length - 1)) > 0) {
				stringBuffer.append(buffer, 0, count);
			}
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, e.getMessage());
		} catch (IllegalStateException e) {
			Log.e(TAG, e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}

		return stringBuffer.toString();

	}

}
