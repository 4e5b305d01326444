/*
 * Signs a user in against the service: auth posts the username and password as a JSON body through
 * Base.postRequest and builds a UserInfo from the returned data, turning failures into
 * account-level exceptions.
 */
package com.lanravex.api;

import com.lanravex.entity.UserInfo;
import com.lanravex.exception.APIException;
import com.lanravex.exception.AuthFailureException;
import com.lanravex.exception.HttpException;
import com.lanravex.exception.ParseDataException;
import com.lanravex.exception.ServerException;

import org.json.JSONException;
import org.json.JSONObject;

public class Account extends Base{
    /**
     * 接口返回以下数据
     * {
     *  "user": 2
     * }
     * @param username
     * @param password
     * @return UserInfo
     * @throws com.lanravex.exception.AuthFailureException
     * @throws com.lanravex.exception.APIException
     * @throws com.lanravex.exception.HttpException
     * @throws com.lanravex.exception.ParseDataException
     */
    public UserInfo auth(final String username, final String password) throws AuthFailureException, APIException, HttpException, ParseDataException {
        String url = "/account/auth/";
        JSONObject params = new JSONObject();
        try{
            params.put("username", username);
            params.put("password", password);
        }catch(JSONException ex){
            throw new ParseDataException();
        }
        try{
            // The data must be a JSON object whose user field holds the id; the name comes from
            // the argument, because the reply does not carry it.
            JSONObject json = (JSONObject)this.postRequest(url, params);
            UserInfo user = new UserInfo();
            user.setId(json.getInt("user"));
            user.setUsername(username);

            return user;
        }catch(ServerException ex){
            throw new AuthFailureException();
        }catch(JSONException ex){
            throw new APIException();
        }
    }
}
