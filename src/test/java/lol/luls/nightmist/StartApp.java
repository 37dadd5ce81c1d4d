/*
 * Drives MainActivity headlessly under Robolectric, while Host.install() runs before the activity
 * is built and Host.stopService() runs at the very end. Host.pump() is called after setup, on
 * every 100 ms poll, and after Stop.
 */
package lol.luls.nightmist;

import static org.junit.Assert.assertNotNull;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric: opens MainActivity, fills the screen from the command line
 * (-Dsettings=FILE -Dusername=NAME -Dpassword=PW -Dseconds=N), presses Run with Remember login,
 * prints the phase and each log line as they come, then presses Stop. Not a test: the README's
 * start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() throws Exception {
        Host.install();
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.pump();
        // The run fails here if building the activity left BotService.instance null.
        assertNotNull("BotService did not start", BotService.instance);
        // Each key in the settings file is looked up in screen.controls. Keys with no control
        // match none of the instanceof branches and are skipped.
        JSONObject values = Json.parse(new String(Files.readAllBytes(Paths.get(System.getProperty("settings", "stubs/settings.json"))), StandardCharsets.UTF_8));
        for (String key : values.keySet()) {
            Object control = screen.controls.get(key);
            if (control instanceof Switch) ((Switch) control).setChecked(values.optBoolean(key));
            else if (control instanceof Spinner) {
                Spinner choice = (Spinner) control;
                // The spinner item whose value equals the setting string is selected; if none
                // matches, the selection is left as it was.
                for (int i = 0; i < choice.getCount(); i++) if (values.optString(key).equals(choice.getItemAtPosition(i))) choice.setSelection(i);
            } else if (control instanceof EditText) ((EditText) control).setText(values.optString(key));
        }
        screen.username.setText(System.getProperty("username", "hero"));
        screen.password.setText(System.getProperty("password", "secret"));
        // Remember login is ticked before the click; with -Dadventure=true the next click goes to
        // the adventure button instead of Run.
        screen.remember.setChecked(true);
        (Boolean.getBoolean("adventure") ? screen.adventure : screen.run).performClick();
        int printed = 0;
        String phase = "";
        // The multiplication is done in long, so the default 20 seconds becomes 20000 ms.
        long end = System.currentTimeMillis() + Integer.getInteger("seconds", 20) * 1000L;
        while (System.currentTimeMillis() < end) {
            Host.pump();
            if (!screen.phase.getText().toString().equals(phase)) System.out.println("[phase] " + (phase = screen.phase.getText().toString()));
            String[] lines = screen.log.getText().toString().split("\n");
            // printed carries over between polls, so only log lines past those already shown are
            // printed. Blank lines are skipped but still counted.
            for (; printed < lines.length; printed++) if (!lines[printed].isEmpty()) System.out.println("[log] " + lines[printed]);
            Thread.sleep(100);
        }
        screen.stop.performClick();
        Host.pump();
        // After Stop, a short sleep and another pump come before the final phase and summary are
        // read.
        Thread.sleep(300);
        Host.pump();
        System.out.println("[phase] " + screen.phase.getText() + " · " + screen.summary.getText());
        Host.stopService();
    }
}
