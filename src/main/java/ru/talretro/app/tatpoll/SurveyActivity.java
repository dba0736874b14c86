/*
 * Runs a survey one item at a time, with two questions per item, and posts all collected answers
 * to a server at the end. onCreate wires the ten radio buttons and the enter button to onClick and
 * starts the first ParseTask load. Each ParseTask result fills the screen from question i of block
 * j, prepares post_dict and moves i and j on. Each enter tap adds post_dict, with the two picked
 * values, to questionBlocks and starts the next load. When the end condition holds, a dialog
 * builds the final JSON from questionBlocks and the survey fields held in static members, and
 * SendJsonDataToServer posts it.
 */
package ru.talretro.app.tatpoll;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "success";
    private Button Enter;
    /**
     * The first row sets value1 and the second row sets value2, in onClick; the letter or digit
     * after R picks the stored code.
     */
    RadioButton R11, R12, R13, R1H, R10;
    RadioButton R21, R22, R23, R2H, R20;
    TextView tv1, tv2, tvGroup;
    public static Intent intent = null;
    /**
     * i is the index of the question inside block j; ParseTask reads both and moves them on after
     * it shows a question.
     */
    public int i = 0;
    public int j = 0;
    public static String LOG_TAG = "my_log";
    /**
     * The codes picked for the two questions of the item on screen, one of "1", "2", "3", "H" or
     * "0".
     */
    public String value1, value2;
    /**
     * Answered entries in the order they were confirmed; this array is sent as questionBlocks in
     * the final post.
     */
    JSONArray questionBlocks = new JSONArray();
    /**
     * Holds the entry for the question on screen; it is set when a load finishes and set to null
     * once onClick stores it.
     */
    JSONObject post_dict;
    AlertDialog alert;
    /**
     * Survey fields copied from the definition on every load; they are static so the final post
     * can read them from inside the dialog listener.
     */
    public static String options, tags, idd, title, dueDate;
    public static int questionCount, estimatedPassingTimeMinutes, maxUserCount;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey);

        tv1 = findViewById(R.id.tv1);
        tv2 = findViewById(R.id.tv2);
        tvGroup = findViewById(R.id.tvGroup);
        Enter = findViewById(R.id.btnEnter);
        Enter.setOnClickListener(this);

        R11 = findViewById(R.id.r11);
        R11.setOnClickListener(this);
        R12 = findViewById(R.id.r12);
        R12.setOnClickListener(this);
        R13 = findViewById(R.id.r13);
        R13.setOnClickListener(this);
        R1H = findViewById(R.id.r1H);
        R1H.setOnClickListener(this);
        R10 = findViewById(R.id.r10);
        R10.setOnClickListener(this);
        R21 = findViewById(R.id.r21);
        R21.setOnClickListener(this);
        R22 = findViewById(R.id.r22);
        R22.setOnClickListener(this);
        R23 = findViewById(R.id.r23);
        R23.setOnClickListener(this);
        R2H = findViewById(R.id.r2H);
        R2H.setOnClickListener(this);
        R20 = findViewById(R.id.r20);
        R20.setOnClickListener(this);

        // Loads the first question; until it finishes, post_dict is null and an enter tap stores
        // nothing.
        new ParseTask().execute();
    }

    public void onClick(View v){
        switch (v.getId()){
            case R.id.btnEnter:if (post_dict != null) try {
                        // The entry of the question on screen takes the answers picked for it.
                        post_dict.put("value1", value1);
                        post_dict.put("value2", value2);
                        questionBlocks.put(post_dict);
                        // Clearing it keeps a second tap, made before the next load finishes, from
                        // adding the same entry again.
                        post_dict = null;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Each tap starts a fresh download of the whole survey; the next question is
                    // picked by i and j, not from cached data.
                    if (i < 28){i++; new ParseTask().execute();}
                    // This check runs right after i++, while the new load is still running, so j
                    // reflects the blocks finished by the previous load. For example, j of 3 with
                    // i moved from 3 to 4 shows the dialog.
                    if (j==3 && i==4) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        // The dialog cannot be cancelled and offers only the negative button, so
                        // sending is the only way out.
                        builder.setTitle("Конец опроса").
                            setMessage("Спасибо, Вы ответили на все вопросы! Для завершения опроса нажмите 'Завершить'").setCancelable(false).setNegativeButton("Завершить", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The dialog is closed before sending;
                                        // SendJsonDataToServer shows it again if the post fails.
                                        dialog.cancel();
                                        ///передача данных на сервер
                                        JSONObject post_dict = new JSONObject();
                                        try {
                                            post_dict.put("questionBlocks", questionBlocks);
                                            post_dict.put("options", options);
                                            post_dict.put("id", idd);
                                            post_dict.put("title", title);
                                            post_dict.put("dueDate", dueDate);
                                            post_dict.put("tags", tags);
                                            post_dict.put("questionCount", questionCount);
                                            post_dict.put("estimatedPassingTimeMinutes", estimatedPassingTimeMinutes);
                                            post_dict.put("maxUserCount", maxUserCount);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        Log.d(LOG_TAG, post_dict.toString());

                                        // The object is empty only if the first put threw; any
                                        // later failure still sends the fields added before it.
                                        if (post_dict.length()>0)
                                            new SendJsonDataToServer().execute(String.valueOf(post_dict));
                                    }
                            });
                        alert = builder.create();
                        alert.show();
                    }
                break;

            case R.id.r11:value1 = "1"; break;
            case R.id.r12:value1 = "2"; break;
            case R.id.r13:value1 = "3"; break;
            case R.id.r1H:value1 = "H"; break;
            case R.id.r10:value1 = "0"; break;
            case R.id.r21:value2 = "1"; break;
            case R.id.r22:value2 = "2"; break;
            case R.id.r23:value2 = "3"; break;
            case R.id.r2H:value2 = "H"; break;
            case R.id.r20:value2 = "0"; break;

        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.survey, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here and does nothing else.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private class ParseTask extends AsyncTask<Void, Void, String> {

        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        /**
         * Stays empty if the request fails, so onPostExecute gets "" and its JSON parsing throws.
         */
        String resultJson = "";

        protected String doInBackground(Void... params) {
            try {
                URL url = new URL("https://survey-api.example/api/survey");
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                // Sends the cookie string stored under CookieKey in MainActivity.intent's extras.
                urlConnection.setRequestProperty("Cookie",MainActivity.intent.getStringExtra("CookieKey"));
                urlConnection.connect();
                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                // Lines are joined without separators, which leaves the JSON content unchanged.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                resultJson = buffer.toString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return resultJson;
        }
        protected void onPostExecute(String strJson) {
            try {
                // An empty or non-array body throws JSONException here and ends in the toast
                // below, so no new entry is prepared.
                JSONArray json = new JSONArray(strJson);
                // surveyDefinition is read from the second element as a string holding JSON, so it
                // is parsed again; questionBlocks and questions are nested the same way.
                JSONObject sdef = new JSONObject(json.getJSONObject(1).getString("surveyDefinition"));
                JSONArray qBlocks = new JSONArray(sdef.getString("questionBlocks"));
                JSONArray qs = new JSONArray(qBlocks.getJSONObject(j).getString("questions"));
                tvGroup.setText(qBlocks.getJSONObject(j).getString("title"));
                // Both prompts take the item number, with .1 and .2 added, and the item name from
                // question i.
                tv1.setText(qs.getJSONObject(i).getString("number")+".1 По Вашему мнению, изменились за последний год цены на "+ qs.getJSONObject(i).getString("title")+"?");
                tv2.setText(qs.getJSONObject(i).getString("number")+".2 Изменился ли или нет за последний год объем потребления Вами (Вашей семьей) "+qs.getJSONObject(i).getString("titleGenetive")+"?");

                post_dict = new JSONObject();
                post_dict.put("number", qs.getJSONObject(i).getString("number"));
                post_dict.put("title", qs.getJSONObject(i).getString("title"));
                post_dict.put("titleGenetive", qs.getJSONObject(i).getString("titleGenetive"));
                // q_index records i before it is reset below, so the last question of a block
                // keeps its real index.
                post_dict.put("q_index", i);
                post_dict.put("hasNoValue1", "false");
                post_dict.put("hasNoValue2", "false");

                // After the last question of a block, i becomes -1 so the next tap's i++ gives 0.
                // With 5 questions, showing index 4 sets i to -1 and j to j+1.
                if (i == qs.length()-1) {i = -1; j++;}

                // These reads come after i and j have moved, so a missing field shows the toast
                // while the question stays displayed.
                options = sdef.getString("options");
                tags = sdef.getString("tags");
                idd = sdef.getString("id");
                title = sdef.getString("title");
                dueDate = sdef.getString("dueDate");
                questionCount = sdef.getInt("questionCount");
                estimatedPassingTimeMinutes = sdef.getInt("estimatedPassingTimeMinutes");
                maxUserCount = sdef.getInt("maxUserCount");
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getBaseContext(), "Не удалось загрузить опрос", Toast.LENGTH_LONG).show();
            }
        }
    }

    class SendJsonDataToServer extends AsyncTask<String, String, String>{
        @Override
        protected String doInBackground(String... params) {

            // The single argument is the survey JSON already turned into a string by the dialog
            // listener.
            String JsonDATA = params[0];
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            try {
                URL url = new URL("https://survey-api.example/api/survey/commit");
                urlConnection = (HttpURLConnection) url.openConnection();

                // Output must be turned on before getOutputStream, or no request body can be
                // written.
                urlConnection.setDoOutput(true);

                urlConnection.setRequestMethod("POST");

                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("Cookie",MainActivity.intent.getStringExtra("CookieKey"));

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
                writer.write(JsonDATA);
                // Closing the writer flushes the body; the response is read only after that.
                writer.close();
                // For an error status, HttpURLConnection throws IOException here, so the catch
                // below returns null.
                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();

                if (inputStream == null) {
                    return null;
                }
                reader = new BufferedReader(new InputStreamReader(inputStream));

                String inputLine;
                while ((inputLine = reader.readLine()) != null)
                    buffer.append(inputLine + "\n");
                // An empty body is treated as a failure, the same as an error.
                if (buffer.length() == 0) {
                    return null;
                }
                String jsonResponse = buffer.toString();

                Log.i(TAG, jsonResponse);

                return jsonResponse;

            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                // Runs on every path, including the early returns, so the connection is dropped
                // and the reader is closed.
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
        }

        @Override
        protected void onPostExecute(String jsonResponse) {
            // Only a stored survey moves on; else the end dialog stays up to send it again.
            if (jsonResponse != null) {
                // Starts OprosActivity without finishing this activity.
                Intent i1 = new Intent(getApplicationContext(), OprosActivity.class);
                startActivity(i1);
            } else {
                Toast.makeText(getBaseContext(), "Не удалось отправить ответы", Toast.LENGTH_LONG).show();
                // Shows the end dialog again, so its button builds and posts the survey once more.
                alert.show();
            }
        }
    }
}
