package com.welradex.app;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here: `mvn -B test -Dtest=AppConsole -Dcalls=FILE`. It starts the app as Android
 * does and reads FILE a line at a time, playing the pages' part:
 * `ACTION JSON` (from the edge page), `@APPID ACTION JSON` (from that simple app's page),
 * `link URI` (a VIEW intent reaching MainActivity), `back` or `@APPID back` (the back key),
 * `shortcut APPID` (the launcher opens that app's pinned shortcut).
 * `${fileDir}` in a line stands for the app's files folder, as getEnv gives it to a page.
 * After each line it prints what the app did: every script a WebView evaluated, with its screen,
 * and every intent it started outside this app.
 */
@RunWith(RobolectricTestRunner.class)
public class AppConsole {

    @Test
    public void run() throws Exception {
        AppDriver app = new AppDriver();
        int printed = print(app, 0);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            line = line.trim().replace("${fileDir}", app.main.get().getFilesDir().getPath());
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String appId = null;
            if (line.startsWith("@")) {
                appId = line.substring(1, line.indexOf(' '));
                line = line.substring(line.indexOf(' ') + 1).trim();
            }
            String[] words = line.split("\\s+", 2);
            if (words[0].equals("back")) {
                app.back(appId);
            } else if (words[0].equals("link") && appId == null) {
                app.link(words[1]);
            } else if (words[0].equals("shortcut") && appId == null) {
                app.shortcut(words[1]);
            } else {
                app.post(appId, words[0], words.length > 1 ? words[1] : "{}");
            }
            printed = print(app, printed);
        }
    }

    private static int print(AppDriver app, int from) {
        for (String line : app.output.subList(from, app.output.size())) {
            System.out.println("  " + line);
        }
        return app.output.size();
    }
}
