/*
 * An AsyncTask that posts a URL-encoded form on a background thread and returns the trimmed
 * response body. Callers must pass six strings in order: target URL, email, phone, MAC address,
 * reg_id and action url. Any failure is printed and yields null. onPostExecute parses the body
 * into a JSONObject inside a try block that prints any error.
 */
package com.plugin.lib;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpServiceTask extends AsyncTask<String, Void, String> {

    /**
     * An AsyncTask instance runs once, so this field starts as null and stays null if the request
     * fails.
     */
    private String result;

    protected void onPreExecute() {

        super.onPreExecute();
    }

    protected String doInBackground(String... params) {
        HttpClient client = new DefaultHttpClient();

        try {
            HttpPost post = new HttpPost(params[0]);
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();

            //파라메터명 (전달할 값)
            parameters.add(new BasicNameValuePair("email",params[1]));                // 이메일
			parameters.add(new BasicNameValuePair("phone",params[2]));                // 자신의 전화번호
			parameters.add(new BasicNameValuePair("macaddr",params[3]));            // 자신의 맥어드레스
			parameters.add(new BasicNameValuePair("reg_id", params[4]));            // 타겟의 reg_id

            parameters.add(new BasicNameValuePair("url",params[5]));            // 액션할 url

            // Values are percent-encoded from their ISO-8859-1 bytes, so the server must decode
            // the form with that charset.
            post.setEntity(new UrlEncodedFormEntity(parameters,"ISO-8859-1"));


            HttpResponse response = client.execute(post);
            HttpEntity entity = response.getEntity();

            // Leading and trailing whitespace is removed before the body is returned and handed to
            // onPostExecute.
            result = EntityUtils.toString(entity).trim();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;


    }

    @Override
    protected void onPostExecute(String result) {

        try {

            // A null result, from a failed request, makes this constructor throw, and the catch
            // below prints it.
            JSONObject obj = new JSONObject(result);

        } catch (Exception e) {
            e.printStackTrace();
        }


    }
}
