/*
 * Runs the app's screens under Robolectric against BackendStub, an HTTPS server started once per
 * JVM that serves the logins, profiles and surveys the app calls. Each test logs in through
 * MainActivity, then builds PersonActivity or SurveyActivity from the static intent that login
 * leaves. Server state lives in memory for the whole run, so a saved profile or committed survey
 * stays for later tests. After every click that starts a request, await must run before the screen
 * is checked. Putting an unknown session in the CookieKey extra makes the server answer 401, which
 * exercises the failure paths.
 */
package ru.talretro.app.tatpoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.Window;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    static BackendStub backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = BackendStub.start();
    }

    // Runs the clicks still queued on the main thread, waits for the AsyncTasks queued so far,
    // then delivers their results on the main thread.
    static void await() throws InterruptedException {
        // Idling first runs pending click handlers, so the tasks they execute are already on the
        // executor before the marker below is added.
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in order, so this marker counts down only
        // after every earlier doInBackground has returned.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // The wait is bounded, so a hung request fails the test instead of blocking it.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // onPostExecute is posted to the main looper, which runs only when the test idles it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String started(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so consecutive calls see
        // consecutive starts, and null means nothing new was started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    static MainActivity login(String login, String password) throws InterruptedException {
        // A fresh activity per call; after await, a successful login has replaced
        // MainActivity.intent and sup, while a refused one leaves them as they were.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(main, R.id.etLogin, login);
        type(main, R.id.etPassword, password);
        main.findViewById(R.id.btnEnter).performClick();
        await();
        return main;
    }

    static PersonActivity person() throws InterruptedException {
        // Uses the intent of the latest successful login, so the profile shown is that user's;
        // await lets the profile load finish.
        PersonActivity person = Robolectric.buildActivity(PersonActivity.class, MainActivity.intent).setup().get();
        await();
        return person;
    }

    static Menu menu(PersonActivity person) {
        return ((Toolbar) person.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void loginStartsPersonWithCookieOrRefuses() throws Exception {
        MainActivity main = login("ivanov", "qwerty");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PersonActivity.class.getName(), next.getComponent().getClassName());
        // The server makes cookies as session= followed by a random UUID, so only the prefix is
        // checked.
        assertTrue(next.getStringExtra("CookieKey").startsWith("session="));
        assertEquals("false", MainActivity.sup.getStringExtra("sup"));

        // A wrong password makes the server answer 401, getInputStream throws, the result stays
        // empty, and parsing it fails into the toast.
        main = login("ivanov", "wrong");
        assertNull(started(main));
        assertEquals("Неверный логин или пароль", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void choiceFieldsWriteThePickedLabel() throws Exception {
        login("ivanov", "qwerty");
        PersonActivity person = person();
        person.findViewById(R.id.etPol).performClick();
        // Items are counted from 0, so 1 picks the second entry.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        person.findViewById(R.id.etAge).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals("Женский", text(person, R.id.etPol));
        assertEquals("60 и старше", text(person, R.id.etAge));
    }

    @Test
    public void menuFollowsTheRoleAndOpensItsScreens() throws Exception {
        login("ivanov", "qwerty");
        Menu menu = menu(person());
        assertEquals(2, menu.size());
        // This role gets two items and no item2, the entry that opens SupervisorActivity.
        assertNull(menu.findItem(R.id.item2));

        login("petrova", "secret");
        PersonActivity person = person();
        menu = menu(person);
        assertEquals(3, menu.size());
        // Each action starts one activity and started pops it, so each check sees only the start
        // just made.
        menu.performIdentifierAction(R.id.item1, 0);
        assertEquals(OprosActivity.class.getName(), started(person));
        menu.performIdentifierAction(R.id.item2, 0);
        assertEquals(SupervisorActivity.class.getName(), started(person));
        menu.performIdentifierAction(R.id.item4, 0);
        assertEquals(AboutActivity.class.getName(), started(person));
    }

    @Test
    public void profileLoadsFromTheServer() throws Exception {
        login("ivanov", "qwerty");
        PersonActivity person = person();
        int[] fields = {R.id.etFam, R.id.etName, R.id.etPol, R.id.etNat, R.id.etAge, R.id.etEdu, R.id.etJob,
                R.id.etRich, R.id.etCity, R.id.etPhone};
        String[] keys = {"secondName", "firstName", "gender", "nationality", "age", "education", "occupation",
                "income", "city", "phone"};
        // fields and keys are parallel arrays: the k-th view must show the k-th key of the profile
        // the server holds for ivanov, e.g. etPol with gender.
        for (int k = 0; k < fields.length; k++) {
            assertEquals(backend.profiles.get("ivanov").getString(keys[k]), text(person, fields[k]));
        }
        assertEquals("Иванов", text(person, R.id.etFam));
    }

    @Test
    public void savedProfileComesBackIntoTheSameFields() throws Exception {
        login("petrova", "secret");
        PersonActivity person = person();
        type(person, R.id.etFam, "Сафина");
        type(person, R.id.etName, "Гульнара");
        type(person, R.id.etCity, "Елабуга");
        // The server replaces its stored profile with the posted body, and that profile persists
        // for later tests in this run.
        person.findViewById(R.id.btnEnter).performClick();
        await();
        assertEquals("Изменения внесены!", ShadowToast.getTextOfLatestToast());

        person = person();
        assertEquals("Сафина", text(person, R.id.etFam));
        assertEquals("Гульнара", text(person, R.id.etName));
        assertEquals("Елабуга", text(person, R.id.etCity));
        // etPol was never typed, so this passes only if the save posted the loaded value along
        // with the edited fields.
        assertEquals("Женский", text(person, R.id.etPol));
    }

    @Test
    public void refusedProfileLeavesTheFormAsItWas() throws Exception {
        login("ivanov", "qwerty");
        // No session matches this cookie, so every later request that sends it gets 401.
        MainActivity.intent.putExtra("CookieKey", "session=expired");
        CountDownLatch hold = new CountDownLatch(1);
        // Occupies the serial executor so the profile load queued by setup cannot run yet, letting
        // the test type into the form before the refused load completes.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        PersonActivity person = Robolectric.buildActivity(PersonActivity.class, MainActivity.intent).setup().get();
        type(person, R.id.etFam, "Сафин");
        hold.countDown();
        await();
        assertEquals("Сафин", text(person, R.id.etFam));
        // The refused load changes nothing: the typed surname survives and untouched fields stay
        // empty.
        assertEquals("", text(person, R.id.etName));

        person.findViewById(R.id.btnEnter).performClick();
        await();
        assertEquals("Не удалось внести изменения", ShadowToast.getTextOfLatestToast());
    }

    static SurveyActivity startSurvey() throws InterruptedException {
        OprosActivity opros = Robolectric.buildActivity(OprosActivity.class).setup().get();
        opros.findViewById(R.id.btnStart).performClick();
        Intent next = shadowOf(opros).getNextStartedActivity();
        // Built from the intent that OprosActivity started; await lets the first question block
        // load.
        SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class, next).setup().get();
        await();
        return survey;
    }

    @Test
    public void surveyMovesThroughQuestionsAndBlocks() throws Exception {
        login("ivanov", "qwerty");
        SurveyActivity survey = startSurvey();
        assertTrue(survey.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.action_settings, 0));
        assertEquals("Пшеничный хлеб", text(survey, R.id.tvGroup));
        assertEquals("1.1 По Вашему мнению, изменились за последний год цены на белый хлеб?", text(survey, R.id.tv1));
        assertEquals("1.2 Изменился ли или нет за последний год объем потребления Вами (Вашей семьей) белого хлеба?",
                text(survey, R.id.tv2));

        // Each Enter click moves on by one block, whose number leads both question texts.
        survey.findViewById(R.id.btnEnter).performClick();
        await();
        assertTrue(text(survey, R.id.tv1).startsWith("2.1 ") && text(survey, R.id.tv1).endsWith("батоны?"));
        survey.findViewById(R.id.btnEnter).performClick();
        await();
        assertEquals("Ржаной хлеб", text(survey, R.id.tvGroup));
        assertTrue(text(survey, R.id.tv2).startsWith("3.2 ") && text(survey, R.id.tv2).endsWith("черного хлеба?"));

        // Another survey starts from the first question, with none of this one's answers.
        survey.findViewById(R.id.r11).performClick();
        survey = startSurvey();
        assertEquals("Пшеничный хлеб", text(survey, R.id.tvGroup));
        assertTrue(text(survey, R.id.tv1).startsWith("1.1 "));
        survey.findViewById(R.id.btnEnter).performClick();
        // Read right after the click, before await: the new survey's first block has no value1,
        // although r11 was picked in the old one.
        assertTrue(survey.questionBlocks.getJSONObject(0).isNull("value1"));
        await();

        // With the session refused, the next block fails to load, so the toast shows and the
        // screen keeps block 2.
        MainActivity.intent.putExtra("CookieKey", "session=expired");
        survey.findViewById(R.id.btnEnter).performClick();
        await();
        assertEquals("Не удалось загрузить опрос", ShadowToast.getTextOfLatestToast());
        assertTrue(text(survey, R.id.tv1).startsWith("2.1 "));
    }

    @Test
    public void finishedSurveyReachesTheServerWithEveryAnswer() throws Exception {
        login("ivanov", "qwerty");
        SurveyActivity survey = startSurvey();
        int[] first = {R.id.r11, R.id.r12, R.id.r13, R.id.r1H, R.id.r10};
        int[] second = {R.id.r21, R.id.r22, R.id.r23, R.id.r2H, R.id.r20};
        String[] values = {"1", "2", "3", "H", "0"};
        for (int k = 0; k < 10; k++) {
            // The two answers differ on every block; e.g. k = 0 picks r11 and r23, so block 1
            // should carry value1 "1" and value2 "3".
            survey.findViewById(first[k % 5]).performClick();
            survey.findViewById(second[(k + 2) % 5]).performClick();
            survey.findViewById(R.id.btnEnter).performClick();
            await();
        }
        AlertDialog end = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Конец опроса", shadowOf(end).getTitle().toString());
        String cookie = MainActivity.intent.getStringExtra("CookieKey");
        MainActivity.intent.putExtra("CookieKey", "session=expired");
        // The negative button sends the answers; with the refused session the send fails, the
        // dialog stays open and no OprosActivity is started.
        end.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await();
        assertEquals("Не удалось отправить ответы", ShadowToast.getTextOfLatestToast());
        assertNotEquals(OprosActivity.class.getName(), started(survey));
        assertTrue(end.isShowing());

        MainActivity.intent.putExtra("CookieKey", cookie);
        // Same dialog, with the real cookie restored: the send now succeeds and returns to
        // OprosActivity.
        end.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        await();
        assertEquals(OprosActivity.class.getName(), started(survey));

        // The commit route stores the posted body as it is, under the logged-in user's login.
        JSONObject result = backend.results.get("ivanov");
        assertEquals("2", result.getString("id"));
        JSONArray entries = result.getJSONArray("questionBlocks");
        assertEquals(10, entries.length());
        int[] qIndex = {0, 1, 0, 1, 0, 1, 0, 1, 2, 3};
        // Traced for k = 2: number "3", q_index 0, value1 values[2] = "3" and value2 values[4] =
        // "0", matching the r13 and r20 clicked for that block.
        for (int k = 0; k < 10; k++) {
            JSONObject entry = entries.getJSONObject(k);
            assertEquals(String.valueOf(k + 1), entry.getString("number"));
            assertEquals(qIndex[k], entry.getInt("q_index"));
            assertEquals(values[k % 5], entry.getString("value1"));
            assertEquals(values[(k + 2) % 5], entry.getString("value2"));
        }
    }
}
