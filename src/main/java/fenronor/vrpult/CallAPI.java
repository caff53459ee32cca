/*
 * Runs one HTTP request off the main thread and dispatches the answer by the tag given at
 * construction. CHECKLIC answers go to StartActivity.CheckResult and ACTIVATE_LICENSE answers to
 * ActivationActivity.ActivationResult. The activity passed in must be of the class matching the
 * tag, because onPostExecute casts it.
 */
package fenronor.vrpult;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a JSON body to the licence server and hands its trimmed answer to the activity that made
 * the request. Parameters: URL, body, two unused values, method. Without a connection the answer
 * is empty.
 */
public class CallAPI extends AsyncTask<String, Void, String> {

    private Activity activity;
    private RequsetName requsetName;

    CallAPI(Activity activity, RequsetName requsetName) {
        this.activity = activity;
        this.requsetName = requsetName;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
            // params[4] is the method. Because setDoOutput is on, the body in params[1] is written
            // whatever the method is.
            connection.setRequestMethod(params[4]);
            // Ten seconds to connect and ten for each read; a timeout in either lands in the catch
            // and yields an empty answer.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(params[1].getBytes("UTF-8"));
            out.close();
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder answer = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                // Lines are joined with no separator, so a multi-line reply arrives as one run of
                // text.
                answer.append(line);
            }
            in.close();
            connection.disconnect();
            return answer.toString().trim();
        } catch (Exception e) {
            e.printStackTrace();
            // Every failure becomes "" rather than null: a bad URL, a refused connection, or an
            // error status that makes getInputStream throw. Callers can therefore compare the
            // result without a null check.
            return "";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // onPostExecute runs on the main thread, so the callbacks may touch views directly.
        switch (requsetName) {
            case CHECKLIC:
                ((StartActivity) activity).CheckResult(result);
                break;
            case ACTIVATE_LICENSE:
                ((ActivationActivity) activity).ActivationResult(result);
                break;
        }
    }
}
