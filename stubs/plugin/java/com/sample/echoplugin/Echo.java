// Stand-in for the plugin app (com.sample.echoplugin), an outside program that the launcher
// installs and runs inside its stub components. Not part of the app.
package com.sample.echoplugin;

import java.util.ArrayList;
import java.util.List;

/** What the plugin's components were sent, in order, as "who:what#n" (n counts per who). */
public class Echo {
    public static final List<String> LOG = new ArrayList<>();

    public static synchronized String record(String who, String what) {
        int n = 1;
        for (String line : LOG) {
            if (line.startsWith(who + ":")) n++;
        }
        String line = who + ":" + what + "#" + n;
        LOG.add(line);
        return line;
    }

    public static synchronized int count(String who) {
        int n = 0;
        for (String line : LOG) {
            if (line.startsWith(who + ":")) n++;
        }
        return n;
    }
}
