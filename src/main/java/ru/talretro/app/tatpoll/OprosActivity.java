/*
 * Opens the survey: its layout's start button starts a new SurveyActivity on each click, with no
 * extras, so the survey takes its session from MainActivity.intent (a refused cookie there makes
 * the survey fail to load in AppTest).
 */
package ru.talretro.app.tatpoll;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

// The survey screen: its button starts the survey from its first question.
public class OprosActivity extends Activity implements View.OnClickListener {
    private Button Start;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opros);
        Start = findViewById(R.id.btnStart);
        Start.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        startActivity(new Intent(this, SurveyActivity.class));
    }
}
