/*
 * Logs a user in over HTTPS: a click packs both fields into JSON, an AsyncTask posts it off the
 * main thread, and onPostExecute parses the reply back on the main thread. A reply that parses and
 * carries supervisor fills the static intent and sup and starts PersonActivity. Any other reply,
 * including the empty string left by a failed request, shows a toast. Because both fields are
 * static, each successful login replaces the previous one's session for every later screen.
 */
package ru.talretro.app.tatpoll;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

// The login screen. On success it keeps the session cookie in intent and the user's role in sup,
// which PersonActivity and SurveyActivity read, and opens PersonActivity.
public class MainActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "success";
    EditText Login;
    EditText Password;
    private Button Enter;
    /**
     * Static so that later activities can still read it after this one is gone; the tests also
     * start PersonActivity directly from it.
     */
    public static Intent intent = null;
    public static Intent sup = null;
    public static String LOG_TAG = "my_log";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Login = findViewById(R.id.etLogin);
        Password = findViewById(R.id.etPassword);
        Enter = findViewById(R.id.btnEnter);
        Enter.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        JSONObject post_dict = new JSONObject();
        try {
            post_dict.put("login", Login.getText().toString());
            post_dict.put("password", Password.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // execute queues the task on AsyncTask's serial executor, which runs one task at a time in
        // order; AppTest.await relies on that.
        new SendJsonDataToServer().execute(String.valueOf(post_dict));
    }

    // Posts the login and password. A refused login or no reply leaves the result empty.
    class SendJsonDataToServer extends AsyncTask<String, String, String> {
        String cookie;
        /**
         * Starts empty, so any failed request returns "", which onPostExecute cannot parse and
         * turns into the refusal toast.
         */
        String resultJson = "";

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            try {
                URL url = new URL("https://survey.example/api/login");
                urlConnection = (HttpURLConnection) url.openConnection();
                // Required before getOutputStream, which otherwise refuses to send a request body.
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");

                Writer wr = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
                wr.write(params[0]);
                // Closing flushes the body, which must be fully sent before getInputStream reads
                // the reply.
                wr.close();

                // For an HTTP error status, such as a refused login, this throws IOException.
                InputStream inputStream = urlConnection.getInputStream();
                // Only reached on a success status; getHeaderField returns the last Set-Cookie
                // value, such as session= and a UUID from the test server, or null if there is
                // none.
                cookie = urlConnection.getHeaderField("Set-Cookie");
                StringBuffer buffer = new StringBuffer();
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                // readLine drops the line breaks, which JSON parsing does not need.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                resultJson = buffer.toString();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                        Log.e(TAG, "Error closing stream", e);
                    }
                }
            }
            return resultJson;
        }

        @Override
        protected void onPostExecute(String strJson) {
            Log.d(LOG_TAG, strJson);
            try {
                // An empty or non-JSON reply throws here, before intent or sup change; a JSON
                // reply without supervisor throws at getBoolean, after both have already been
                // replaced.
                JSONObject json = new JSONObject(strJson);
                intent = new Intent(MainActivity.this, PersonActivity.class);
                intent.putExtra("CookieKey", cookie);
                // PersonActivity compares this extra with the literal "true" by reference.
                sup = new Intent();
                sup.putExtra("sup", json.getBoolean("supervisor") ? "true" : "false");
                startActivity(intent);
            } catch (JSONException e) {
                Toast.makeText(getBaseContext(), "Неверный логин или пароль", Toast.LENGTH_LONG).show();
            }
        }
    }
}
