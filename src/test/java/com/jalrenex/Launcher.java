/*
 * Runs the app interactively on a 360x640 dp screen with native graphics, so each step's screen
 * can be inspected as text and as an image. It starts the server and the app, records the screen
 * before and after the first settle, and then applies each step in turn through the App helpers,
 * recording the screen again after it.
 */
package com.jalrenex;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Locale;

/**
 * The start command: the web service replacement on 127.0.0.1, then the app from its launcher
 * activity, then the steps of -Dsteps (tap:id type:id=text item:id:pos menu:id back pick drawer; tap and type
 * also take list:pos:id for a view in a row or page), separated by spaces or newlines. Prints the screen after
 * each and writes target/screens/NN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launcher {
    @Test
    public void start() throws Exception {
        App.server();
        App.launch(false);
        show(0, "start");
        App.settle();
        show(0, "settled");
        String steps = System.getProperty("steps", "").trim();
        int n = 0;
        // Splits only at whitespace followed by a step keyword, so typed text may contain spaces;
        // "type:edt=hello world tap:btn" gives "type:edt=hello world" and "tap:btn".
        for (String step : steps.isEmpty() ? new String[0] : steps.split("\\s+(?=(tap|type|item|menu):|(back|pick|drawer)(\\s|$))")) {
            step = step.trim();
            // The limit of 2 keeps every later colon in the argument, which list:pos:id targets
            // and item steps need.
            String[] p = step.split(":", 2);
            switch (p[0]) {
                case "tap": App.tap(target(p[1])); break;
                // The text starts after the first '=', so it may itself contain '=';
                // "type:edt=a=b" types "a=b" into edt.
                case "type": App.type(target(p[1].substring(0, p[1].indexOf('='))), p[1].substring(p[1].indexOf('=') + 1)); break;
                // The position follows the last colon, so "item:lst_message:3" selects position 3
                // of lst_message.
                case "item": App.item(p[1].substring(0, p[1].lastIndexOf(':')), Integer.parseInt(p[1].substring(p[1].lastIndexOf(':') + 1))); break;
                case "menu": App.menu(p[1]); break;
                case "back": App.back(); break;
                case "pick": App.pick(); break;
                case "drawer": App.drawer(); break;
                default: throw new IllegalArgumentException("unknown step " + step);
            }
            // Steps are numbered from 1; the two snapshots before any step both use 0.
            show(++n, step);
        }
    }

    /** A view id, or list:position:id for the view with that id in that row or page. */
    private static View target(String spec) {
        String[] p = spec.split(":");
        // Only exactly three parts are read as list:position:id; any other spec, colons and all,
        // is looked up as a plain view id.
        return p.length == 3 ? App.view(p[0], Integer.parseInt(p[1]), p[2]) : App.view(spec);
    }

    private static void show(int n, String step) throws Exception {
        // The name pairs the two-digit step number with the current activity, for example
        // "03-Activity_Home".
        String name = String.format(Locale.ROOT, "%02d-%s", n, App.current().getClass().getSimpleName());
        System.out.println("[" + name + "] " + step + " -> " + App.describe());
        App.screen(name);
    }
}
