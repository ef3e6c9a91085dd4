/*
 * Posts one MfpAction as JSON on an AsyncTask worker thread. It writes the request body, the
 * response's reason phrase and every response line to the remote log. Nothing is returned to the
 * caller.
 */
package com.taltarex.companion;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.taltarex.companion.mfp.MfpAction;
import com.taltarex.companion.server.ServerConfig;
import com.taltarex.util.RemoteLogger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

final class MfpPostTask extends AsyncTask<Void, Void, Void> {
    final MfpAction action;

    MfpPostTask(MfpAction act) {
        this.action = act;
    }

    protected Void send(Void... params) {
        // The endpoint string goes through ServerConfig.url before the request is built.
        HttpPost request = new HttpPost(ServerConfig.url("https://api.myfitnesspal.com/client_api/json/1.0.0?client_id=YOUR_CLIENT_ID"));

        // Build body.
        Gson gson = new Gson();
        // Gson serialises the action's fields by reflection, so renaming a field in MfpAction
        // changes the JSON key sent.
        String json = gson.toJson(action);
        RemoteLogger.log("MFP", json);
        BasicHttpEntity body = new BasicHttpEntity();
        body.setContentType("application/json");
        // getBytes with no argument encodes with the platform default charset.
        body.setContent(new ByteArrayInputStream(json.getBytes()));
        request.setEntity(body);

        try {
            HttpResponse response = new DefaultHttpClient().execute(request);
            RemoteLogger.log("MFP", response.getStatusLine().getReasonPhrase());

            // The response body is read line by line only for logging; closing the BufferedReader
            // also closes the entity's stream.
            InputStream inputStream = response.getEntity().getContent();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                RemoteLogger.log("MFP", line);
            }
            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected Void doInBackground(Void[] params) {
        // doInBackground runs off the main thread, so send must not touch views.
        return send(params);
    }
}
