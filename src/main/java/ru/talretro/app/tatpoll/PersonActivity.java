/*
 * Shows a profile form, fills it from a GET reply when the screen opens, and posts the edited
 * values back as JSON when the enter button is pressed. onCreate starts ParseTask at once, and its
 * onPostExecute writes the reply's ten fields into the EditTexts on the UI thread. Six of the
 * fields don't take typed input by way of their click handler; tapping one opens a dialog that
 * writes the chosen label into it. Both tasks send the cookie found in MainActivity.intent under
 * "CookieKey", so that intent must be set before this screen starts.
 */
package ru.talretro.app.tatpoll;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

public class PersonActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Log tag for the posting task's reply and for its stream-close errors.
     */
    private static final String TAG = "success";
    EditText Fam;
    EditText Name;
    EditText Pol;
    EditText Nat;
    EditText Age;
    EditText Edu;
    EditText Job;
    EditText Rich;
    EditText City;
    EditText Phone;
    private Button Enter;
    public static Intent intent = null;
    public static Intent sup = null;
    /**
     * Log tag used by ParseTask to log the raw reply body, even when it is empty.
     */
    public static  String LOG_TAG = "my_log";
    /**
     * These hold the values read at the last press of the enter button and are used only to build
     * that press's JSON.
     */
    String fam;
    String name;
    String pol;
    String nat;
    String age;
    String edu;
    String job;
    String rich;
    String city;
    String phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person);
        Fam = findViewById(R.id.etFam);
        Name = findViewById(R.id.etName);
        Pol = findViewById(R.id.etPol);
        // Only the six fields below with a click listener open a pick list; Fam, Name, City and
        // Phone are typed freely.
        Pol.setOnClickListener(this);
        Nat = findViewById(R.id.etNat);
        Nat.setOnClickListener(this);
        Age = findViewById(R.id.etAge);
        Age.setOnClickListener(this);
        Edu = findViewById(R.id.etEdu);
        Edu.setOnClickListener(this);
        Job = findViewById(R.id.etJob);
        Job.setOnClickListener(this);
        Rich = findViewById(R.id.etRich);
        Rich.setOnClickListener(this);
        City = findViewById(R.id.etCity);
        Phone = findViewById(R.id.etPhone);
        Enter = findViewById(R.id.btnEnter);
        Enter.setOnClickListener(this);
        // The load starts before the toolbar is set, but its result reaches the views only later,
        // on the UI thread, so the order here does not matter to the form.
        new ParseTask().execute();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnEnter:
                // getText().toString() gives an empty string for a blank field, never null, so
                // every key below is put with a value.
                fam = Fam.getText().toString();
                name = Name.getText().toString();
                pol = Pol.getText().toString();
                nat = Nat.getText().toString();
                age = Age.getText().toString();
                edu = Edu.getText().toString();
                job = Job.getText().toString();
                rich = Rich.getText().toString();
                city = City.getText().toString();
                phone = Phone.getText().toString();
                JSONObject post_dict = new JSONObject();
                try {
                    // With non-null values and literal keys each put adds one key, so the object
                    // normally ends with ten; the server's GET reply is read with these same keys.
                    post_dict.put("secondName", fam);
                    post_dict.put("firstName", name);
                    post_dict.put("gender", pol);
                    post_dict.put("nationality", nat);
                    post_dict.put("age", age);
                    post_dict.put("education", edu);
                    post_dict.put("occupation", job);
                    post_dict.put("income", rich);
                    post_dict.put("city", city);
                    post_dict.put("phone", phone);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                // The length is zero only if the very first put throws; in that case nothing is
                // sent.
                if (post_dict.length() > 0) {
                    // The post runs in the background; its onPostExecute tells how the save went.
                    new SendJsonDataToServer().execute(String.valueOf(post_dict));
                }
                break;
            case R.id.etPol:
                // The array is final so the anonymous listener can read it; the listener gets the
                // tapped row's index, and the label at that index becomes the field text, so the
                // label itself is what gets posted.
                final String o1[] = {"Мужской", "Женский"};
                AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                builder1.setTitle("Выберите пол");
                builder1.setItems(o1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        Pol.setText(o1[item]);
                    }
                });
                builder1.create().show();
                break;
            case R.id.etNat:
                // Same pattern as above: the picked row index selects the label written into Nat.
                final String o2[] = {"Татарин/татарка", "Русский/русская", "Другое"};
                AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                builder2.setTitle("Выберите национальность");
                builder2.setItems(o2, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        Nat.setText(o2[item]);
                    }
                });
                builder2.create().show();
                break;
            case R.id.etAge:
                // Age is stored as one of these range labels, not as a number; tapping row 2
                // writes "50-59".
                final String o3[] = {"18-29", "30-49", "50-59", "60 и старше"};
                AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
                builder3.setTitle("Выберите возраст");
                builder3.setItems(o3, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        Age.setText(o3[item]);
                    }
                });
                builder3.create().show();
                break;
            case R.id.etEdu:
                // Six labels; the tapped index picks the text written into Edu.
                final String o4[] = {"Неполное среднее (общее)", "Среднее (общее)", "Среднее специальное", "Незаконченное высшее", "Высшее", "Имею ученую степень"};
                AlertDialog.Builder builder4 = new AlertDialog.Builder(this);
                builder4.setTitle("Выберите образование");
                builder4.setItems(o4, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        Edu.setText(o4[item]);
                    }
                });
                builder4.create().show();
                break;
            case R.id.etJob:
                // Eighteen labels, one per row of the dialog; the tapped index picks the one
                // written into Job.
                final String o5[] = {"Предприниматель, бизнесмен", "Руководитель высшего звена, управленческий работник (президент компании, директор учреждения и др.)",
                        "руководитель среднего звена (мастер, бригадир, начальник отдела и др.)",
                        "учитель, воспитатель", "Сотрудник государственного и муниципального управления", "Врач, работник здравоохранения",
                        "Творческая интеллигенция (актер, музыкант, художник и др.)", "Преподаватель вуза, научный работник",
                        "Служащий, специалист предприятия, организации", "Работник правоохранительной и судебной системы, силовых структур",
                        "Рабочий", "Работник сельского хозяйства, крестьянин", "Студент", "Домохозяйка", "Безработный",
                        "Пенсионер","Мигрант, вынужденный переселенец", "Другое"};
                AlertDialog.Builder builder5 = new AlertDialog.Builder(this);
                builder5.setTitle("Выберите род занятий");
                builder5.setItems(o5, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        Job.setText(o5[item]);
                    }
                });
                builder5.create().show();
                break;
            case R.id.etRich:
                // Five labels; the tapped index picks the text written into Rich.
                final String o6[] = {"Денег сейчас не хватает даже на покупку продуктов питания", "Денег хватает только на приобретение продуктов питания",
                        "Денег хватает только для приобретения необходимых продуктов и одежды, но покупка товаров длительного пользования вызывает затруднение",
                        "Покупка товаров длительного пользования (телевизор, холодильник) не вызывает затруднений, но на дачу, машину и пр. придется копить",
                        "Можем себе позволить купить товары длительного пользования, такие как машина, дача"};
                AlertDialog.Builder builder6 = new AlertDialog.Builder(this);
                builder6.setTitle("Выберите материальное положение");
                builder6.setItems(o6, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        Rich.setText(o6[item]);
                    }
                });
                builder6.create().show();
                break;
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // MainActivity.sup must be non-null here, or this call throws; when the test on its "sup"
        // extra passes, the supervisor menu is used, otherwise the main menu.
        if (MainActivity.sup.getStringExtra("sup")=="true")
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.supervisor, menu);
        } else {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.main, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks the item as handled; any other id goes to the superclass.
        switch (item.getItemId()) {
            case R.id.item1:
                Intent i1 = new Intent(this, OprosActivity.class);
                startActivity(i1);
                return true;
            case R.id.item4:
                Intent i4 = new Intent(this, AboutActivity.class);
                startActivity(i4);
                return true;
            case R.id.item2:
                Intent i2 = new Intent(this, SupervisorActivity.class);
                startActivity(i2);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Loads the user's profile from the server and fills in the form.
    private class ParseTask extends AsyncTask<Void, Void, String> {
        /**
         * The connection and reader live on the task instance so the finally block can reach the
         * connection; each ParseTask is executed once.
         */
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        /**
         * Starts empty, so if the request fails this empty string is what reaches onPostExecute.
         */
        String resultJson = "";

        @Override
        protected String doInBackground(Void... params) {
            try {
                URL url = new URL("https://survey.example/api/userinfo");
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                // The session cookie comes from MainActivity's static intent; the request carries
                // whatever string is stored there under "CookieKey".
                urlConnection.setRequestProperty("Cookie", MainActivity.intent.getStringExtra("CookieKey"));
                urlConnection.connect();
                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                // Lines are joined with no separator, which is harmless for JSON but drops line
                // breaks inside the body.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                resultJson = buffer.toString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    // Runs on success and failure alike, so the connection is released before the
                    // result is returned.
                    urlConnection.disconnect();
                }
            }
            return resultJson;
        }

        @Override
        protected void onPostExecute(String strJson) {
            Log.d(LOG_TAG, strJson);
            try {
                // An empty or malformed body throws here and the form is left as it was.
                JSONObject json = new JSONObject(strJson);
                // getString throws on the first missing key, so fields are filled in order up to
                // it; if "age" were missing, Fam, Name, Pol and Nat would be set and the rest left
                // unchanged.
                Fam.setText(json.getString("secondName"));
                Name.setText(json.getString("firstName"));
                Pol.setText(json.getString("gender"));
                Nat.setText(json.getString("nationality"));
                Age.setText(json.getString("age"));
                Edu.setText(json.getString("education"));
                Job.setText(json.getString("occupation"));
                Rich.setText(json.getString("income"));
                City.setText(json.getString("city"));
                Phone.setText(json.getString("phone"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // Posts the edited profile as JSON and returns the server's reply, or null.
    class SendJsonDataToServer extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            String JsonResponse = null;
            // The caller passes the serialized JSON as the single parameter.
            String JsonDATA = params[0];
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            try {
                URL url = new URL("https://survey.example/api/userinfo");
                urlConnection = (HttpURLConnection) url.openConnection();
                // Output must be enabled before getOutputStream, or the body cannot be written.
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("Cookie", MainActivity.intent.getStringExtra("CookieKey"));

                // The body is encoded as UTF-8 to match the Content-Type header, which matters for
                // the Cyrillic labels.
                Writer wr = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
                wr.write(JsonDATA);
                // Closing the writer flushes the body so the request is complete before the reply
                // is read.
                wr.close();

                // For an error status this throws IOException, which leaves JsonResponse null and
                // leads to the failure toast.
                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();
                if (inputStream == null) {
                    return null;
                }
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String inputLine;
                // Each line is kept with a trailing newline, so a one-line reply gains one newline
                // at the end.
                while ((inputLine = reader.readLine()) != null)
                    buffer.append(inputLine + "\n");
                // An empty reply counts as failure even when the request succeeded; the finally
                // block still runs on this return.
                if (buffer.length() == 0) {
                    return null;
                }
                JsonResponse = buffer.toString();
                Log.i(TAG, JsonResponse);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                // The reader is closed after the connection is released; a close error is only
                // logged and does not change the result.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                        Log.e(TAG, "Error closing stream", e);
                    }
                }
            }
            return JsonResponse;
        }

        @Override
        protected void onPostExecute(String JsonResponse) {
            // Runs on the UI thread; any non-null reply, whatever it holds, gives the success
            // toast, and null gives the failure toast.
            if (JsonResponse != null) {
                Toast.makeText(getBaseContext(), "Изменения внесены!", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getBaseContext(), "Не удалось внести изменения", Toast.LENGTH_LONG).show();
            }
        }
    }
}
