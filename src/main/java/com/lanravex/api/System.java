/*
 * Wraps two service calls: submitFeedback posts a feedback record and ignores the returned data,
 * relying only on the absence of exceptions, and fetchLastVersion reads the latest release
 * description with a GET. Both turn JSON errors into APIException, while HTTP and server-side
 * failures pass through from Base.
 */
package com.lanravex.api;

import com.lanravex.entity.FeedbackInfo;
import com.lanravex.entity.VersionInfo;
import com.lanravex.exception.APIException;
import com.lanravex.exception.AuthFailureException;
import com.lanravex.exception.HttpException;
import com.lanravex.exception.ServerException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Within com.lanravex.api an unqualified System means this class, not java.lang.System.
 */
public class System extends Base{

    public void submitFeedback(FeedbackInfo info) throws APIException, HttpException, ServerException{
        String url = "/system/feedback/";
        try {
            JSONObject parms = new JSONObject();
            parms.put("type", info.getType());
            parms.put("content", info.getContent());
            parms.put("user_id", info.getUser_id());

            this.postRequest(url, parms);            
        } catch (JSONException e) {
            throw new APIException();
        }
    }
    
    public VersionInfo fetchLastVersion() throws APIException, HttpException, ServerException, AuthFailureException{
        String url = "/system/version/";
        try {
            VersionInfo info = new VersionInfo();

            // The data must be an object with last_version, content, title and a boolean must; any
            // missing or mistyped field throws JSONException and ends as APIException.
            JSONObject tmp = (JSONObject)this.getRequest(url);
            info.setVersion(tmp.getString("last_version"));
            info.setContent(tmp.getString("content"));
            info.setTitle(tmp.getString("title"));
            info.setIsForce(tmp.getBoolean("must"));

            return info;
        } catch (JSONException e) {
            throw new APIException();
        }
    }
}
