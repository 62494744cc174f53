// Stand-in for the plugin app (com.sample.echoplugin), an outside program that the launcher
// installs and runs inside its stub components. Not part of the app.
package com.sample.echoplugin;

/** EchoActivity under a dialog theme (its manifest entry). */
public class EchoDialogActivity extends EchoActivity {
}
