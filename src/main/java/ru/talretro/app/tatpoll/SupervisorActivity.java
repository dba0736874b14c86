/*
 * Shows the supervisor screen; creating the activity only inflates its layout.
 */
package ru.talretro.app.tatpoll;

import android.app.Activity;
import android.os.Bundle;

public class SupervisorActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supervisor);
    }
}
