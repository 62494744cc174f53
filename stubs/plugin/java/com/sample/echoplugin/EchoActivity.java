// Stand-in for the plugin app (com.sample.echoplugin), an outside program that the launcher
// installs and runs inside its stub components. Not part of the app.
package com.sample.echoplugin;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** Launcher activity: shows the text it was started with, and how often it was started. */
public class EchoActivity extends Activity {
    TextView view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String text = getIntent().getStringExtra("text");
        Echo.record("activity", text);
        view = new TextView(this);
        view.setText(getString(R.string.echo_fmt, text, Echo.count("activity")));
        setContentView(view);
    }

    public CharSequence shown() {
        return view.getText();
    }
}
