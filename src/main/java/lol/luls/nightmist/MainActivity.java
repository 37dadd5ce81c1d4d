/*
 * The main screen, built in code as RoomMapView builds itself: the login with Remember and Forget,
 * Run, Adventure, Stop and Disconnect, the phase and progression, the discovered map with its
 * buttons, one form per tab of Options.FIELDS, and the log. It attaches to BotService as its
 * screen listener and sends the service its RUN, STOP and DISCONNECT intents.
 */
package lol.luls.nightmist;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** Settings, login, controls, status, map and log of the autoplay service. */
public final class MainActivity extends Activity implements Session.Listener {
    /** The control of each settings field, by key. */
    final Map<String, View> controls = new LinkedHashMap<>();
    /**
     * The tab forms keyed by tab name, in the order each tab first appears in Options.FIELDS. The
     * first form added is the only one visible at start, and the tab buttons toggle visibility
     * across this map.
     */
    final Map<String, LinearLayout> tabs = new LinkedHashMap<>();
    EditText username, password;
    CheckBox remember;
    Button run, adventure, stop, disconnect, forget, zoomIn, zoomOut, center, setHome, wayfind;
    TextView phase, summary, message, selected, log;
    RoomMapView map;
    /**
     * Main-thread handler. attach retries and every listener update go through its queue, and
     * onDestroy empties it so nothing queued runs after the screen is gone.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The screen's own copy of the service log, capped at 400 lines by log().
     */
    private final List<String> lines = new ArrayList<>();
    private SharedPreferences prefs;
    private BotService service;
    /**
     * The last state passed to show. setHome reads its room. It starts empty, so Set Home before
     * any state arrives reports that there is no current room.
     */
    private JSONObject state = Json.obj();
    /**
     * Read in onCreate before the first dp call, because dp multiplies by it.
     */
    private float density;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Must come before dp(12) below; until it is set, density is 0 and every dp value would
        // round to 0.
        density = getResources().getDisplayMetrics().density;
        // The "settings" preferences hold the form values as one JSON string under "values",
        // written by keep and read by saved.
        prefs = getSharedPreferences("settings", MODE_PRIVATE);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(12);
        page.setPadding(pad, pad, pad, pad);

        username = field(page, "Username", InputType.TYPE_CLASS_TEXT);
        password = field(page, "Password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        remember = new CheckBox(this);
        remember.setText("Remember login");
        forget = button("Forget login", v -> forgetLogin());
        page.addView(row(remember, forget));
        // Run validates the form through Options.clean and Adventure through Options.adventure;
        // both go on to sign in and send RUN.
        run = button("Run", v -> run(false));
        adventure = button("Adventure", v -> run(true));
        // Stop and Disconnect only send intents to the service; they neither validate nor keep the
        // form.
        stop = button("Stop", v -> send("STOP"));
        disconnect = button("Disconnect", v -> send("DISCONNECT"));
        page.addView(row(run, adventure, stop, disconnect));
        phase = text(page, "Stopped", 16);
        phase.setTypeface(Typeface.DEFAULT_BOLD);
        summary = text(page, Progression.summary(Json.obj()), 14);
        message = text(page, "", 14);
        message.setTextColor(0xffc0392b);

        // A tap on the map hands the chosen room, or null, to select, which rewrites the
        // "selected" line.
        map = new RoomMapView(this, this::select);
        // Fixed height: inside a vertical ScrollView, a height that matches the parent would not
        // give the map any space of its own.
        page.addView(map, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(320)));
        // The factors are reciprocals, 1.25 × 0.8 = 1, so Zoom in followed by Zoom out returns to
        // the earlier scale.
        zoomIn = button("Zoom in", v -> map.zoom(1.25f));
        zoomOut = button("Zoom out", v -> map.zoom(.8f));
        center = button("Center", v -> map.center());
        page.addView(row(zoomIn, zoomOut, center));
        setHome = button("Set Home", v -> setHome());
        wayfind = button("Wayfind", v -> wayfind());
        page.addView(row(setHome, wayfind));
        selected = text(page, "No room selected", 14);

        // Runs after prefs is set, because forms reads the kept values through saved().
        forms(page);
        text(page, "Log", 16).setTypeface(Typeface.DEFAULT_BOLD);
        log = text(page, "", 12);
        log.setTypeface(Typeface.MONOSPACE);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        setContentView(scroll);

        // The service is brought up with no action, which changes nothing, so the screen can attach.
        startService(new Intent(this, BotService.class));
        // Runs last, after the log view and the map exist, because attach writes into both.
        attach();
    }

    /**
     * Converts density-independent units to pixels, rounding to the nearest pixel: at density 1.5,
     * dp(12) is 18 and dp(320) is 480.
     */
    private int dp(int value) { return Math.round(value * density); }

    private TextView text(LinearLayout parent, String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        parent.addView(view);
        return view;
    }

    private EditText field(LinearLayout parent, String hint, int type) {
        EditText view = new EditText(this);
        view.setHint(hint);
        // Single line first: it would replace the password mask that the input type sets.
        view.setSingleLine(true);
        view.setInputType(type);
        parent.addView(view);
        return view;
    }

    private Button button(String label, View.OnClickListener action) {
        Button view = new Button(this);
        view.setText(label);
        view.setAllCaps(false);
        view.setOnClickListener(action);
        return view;
    }

    /**
     * Each view gets width 0 and weight 1, so the row divides its width equally; four buttons get
     * a quarter each.
     */
    private View row(View... views) {
        LinearLayout row = new LinearLayout(this);
        for (View view : views) row.addView(view, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    /** One form per tab of Options.FIELDS: label, a control by the field's type, and its help. */
    private void forms(LinearLayout page) {
        // Every field starts from its kept value, or from its default when nothing was kept.
        JSONObject values = saved();
        LinearLayout buttons = new LinearLayout(this);
        // The tab buttons sit in a horizontal scroller so that any number of tabs fits on one
        // line.
        HorizontalScrollView strip = new HorizontalScrollView(this);
        strip.addView(buttons);
        page.addView(strip);
        for (Options.Field field : Options.FIELDS) {
            LinearLayout form = tabs.get(field.tab);
            if (form == null) {
                form = new LinearLayout(this);
                form.setOrientation(LinearLayout.VERTICAL);
                // Only the first tab created is visible; every later form starts hidden.
                form.setVisibility(tabs.isEmpty() ? View.VISIBLE : View.GONE);
                tabs.put(field.tab, form);
                page.addView(form);
                String tab = field.tab;
                // Shows the form whose key equals this button's tab and hides every other one, so
                // exactly one form is visible after a tap.
                Button button = button(tab, v -> { for (Map.Entry<String, LinearLayout> each : tabs.entrySet()) each.getValue().setVisibility(each.getKey().equals(tab) ? View.VISIBLE : View.GONE); });
                buttons.addView(button);
            }
            Object value = values.opt(field.key);
            View control;
            // The type of the field's default picks the control: a Boolean gets a Switch that
            // carries its own label, fields with choices get a Spinner, and the rest get an
            // EditText that takes numbers when the default is an Integer.
            if (field.initial instanceof Boolean) {
                Switch toggle = new Switch(this);
                toggle.setText(field.label);
                // Unchecked unless the kept value is exactly Boolean true, so a kept value of
                // another type reads as off.
                toggle.setChecked(Boolean.TRUE.equals(value));
                control = toggle;
            } else {
                text(form, field.label, 14);
                if (field.choices.length > 0) {
                    Spinner choice = new Spinner(this);
                    choice.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, field.choices));
                    // indexOf gives -1 when the kept value is not one of the choices, and Math.max
                    // turns that into 0, the first choice.
                    choice.setSelection(Math.max(0, Arrays.asList(field.choices).indexOf(String.valueOf(value))));
                    control = choice;
                } else {
                    EditText edit = new EditText(this);
                    edit.setInputType(field.initial instanceof Integer ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
                    edit.setText(String.valueOf(value));
                    control = edit;
                }
            }
            form.addView(control);
            TextView help = text(form, field.help, 12);
            help.setTextColor(0xff6b7a88);
            // values() reads the fields back by this key, and setHome and wayfind look up their
            // "home", "travel" and "destination" controls by key as well.
            controls.put(field.key, control);
        }
    }

    /** The values kept from the last Run, over the defaults. */
    private JSONObject saved() {
        // Falls back to "{}" when nothing has been kept yet.
        JSONObject kept = Json.parse(prefs.getString("values", "{}"));
        Map<String, Object> values = new LinkedHashMap<>();
        // Only keys listed in Options.FIELDS are taken, so any other kept key is dropped, while a
        // kept key overrides the default even when its value differs in type.
        for (Options.Field field : Options.FIELDS) values.put(field.key, kept.has(field.key) ? kept.opt(field.key) : field.initial);
        return new JSONObject(values);
    }

    /** The form's values as typed; a number that does not parse is left out, so clean keeps its default. */
    JSONObject values() {
        // Reads each control by the same type test that forms used to build it, so the control
        // types must stay in step with forms.
        Map<String, Object> values = new LinkedHashMap<>();
        for (Options.Field field : Options.FIELDS) {
            View control = controls.get(field.key);
            Object value;
            if (control instanceof Switch) value = ((Switch) control).isChecked();
            else if (control instanceof Spinner) value = String.valueOf(((Spinner) control).getSelectedItem());
            else if (field.initial instanceof Integer) {
                // The number is trimmed first, so " 12 " gives 12, while "" or "abc" leave the key
                // out.
                try { value = Integer.parseInt(((EditText) control).getText().toString().trim()); } catch (NumberFormatException blank) { continue; }
            } else value = ((EditText) control).getText().toString();
            // Text fields are stored untrimmed; only numbers are trimmed.
            values.put(field.key, value);
        }
        return new JSONObject(values);
    }

    private void attach() {
        // BotService.instance stays null until the service has started, which is why attach
        // retries every 100 ms.
        BotService live = BotService.instance;
        // The service comes up after this screen; try again shortly.
        if (live == null) { handler.postDelayed(this::attach, 100); return; }
        service = live;
        // Copies the history while holding its lock, so the service cannot append to it in the
        // middle of the copy.
        synchronized (live.history) { lines.clear(); lines.addAll(live.history); }
        log.setText(String.join("\n", lines));
        // Shows the service's current state before this screen becomes its listener.
        show(live.state);
        live.screen = this;
        // The restore callback is wrapped in runOnUiThread, so the fields are filled on the main
        // thread whichever thread delivers the login. A restored login also checks Remember.
        live.savedLogin.restore(login -> runOnUiThread(() -> {
            username.setText(login.optString("username"));
            password.setText(login.optString("password"));
            remember.setChecked(true);
        }));
    }

    // Both go through the handler's queue, even from the main thread, so the screen shows them in the
    // order the session published them; runOnUiThread would run a main-thread one ahead of the queue.
    @Override public void changed(JSONObject value) { handler.post(() -> show(value)); }

    @Override public void log(String line) {
        handler.post(() -> {
            lines.add(line);
            // The 401st line drops the oldest one, so the view never shows more than 400 lines.
            if (lines.size() > 400) lines.remove(0);
            // The whole text is rebuilt from the list on every line.
            log.setText(String.join("\n", lines));
        });
    }

    private void show(JSONObject value) {
        // Kept for setHome, which needs the current room id.
        state = value;
        phase.setText(value.optString("phase", "Stopped"));
        JSONObject character = value.optJSONObject("character");
        // A state without a character shows the same summary as at start, built from an empty
        // object.
        summary.setText(Progression.summary(character == null ? Json.obj() : character));
        map.update(value);
    }

    private void select(JSONObject room) {
        selected.setText(room == null ? "No room selected"
                : "Selected: " + room.optString("name") + " · " + room.optString("id") + " · " + room.optString("zoneName"));
    }

    private void run(boolean adventure) {
        // service is null until attach has found the running instance.
        if (service == null) { message.setText("The service is starting; try again."); return; }
        JSONObject values = values();
        JSONObject settings;
        try {
            // Options.clean or Options.adventure may reject the form with an
            // IllegalArgumentException. Its message is shown, and nothing is kept, sent or signed
            // in.
            settings = adventure ? Options.adventure(values) : Options.clean(values);
        } catch (IllegalArgumentException bad) {
            message.setText(bad.getMessage());
            return;
        }
        message.setText("");
        // Values are kept only after they pass validation.
        keep();
        // The username is trimmed but the password is not, so spaces that belong to a password are
        // preserved.
        String user = username.getText().toString().trim(), secret = password.getText().toString();
        // Settings and login reach the session before the RUN intent, so a session that starts on
        // RUN already has them; Session.start logs a prompt instead when either field is empty.
        service.session.settings(settings);
        // The session holds this runnable and runs it once, right after the server accepts the
        // next sign-in.
        service.session.login(user, secret, service.savedLogin.afterAuthentication(user, secret, remember.isChecked()));
        send("RUN");
    }

    /**
     * Each action reaches the service as a startService intent that carries the action name.
     */
    private void send(String action) { startService(new Intent(this, BotService.class).setAction(action)); }

    private void forgetLogin() {
        // Clears the fields even when no service is attached yet.
        if (service != null) service.savedLogin.forget();
        username.setText("");
        password.setText("");
        remember.setChecked(false);
    }

    private void setHome() {
        JSONObject room = state.optJSONObject("room");
        String id = room == null ? "" : room.optString("id");
        // The id is empty before the server has reported a room.
        if (id.isEmpty()) { message.setText("Connect first: there is no current room."); return; }
        ((EditText) controls.get("home")).setText(id);
        // Keeps at once, so the new home survives even if Run is never pressed.
        keep();
    }

    /** Travels to the selected room as the Known destination. */
    private void wayfind() {
        // map.selected() gives the selected room id, or an empty string when none is selected.
        if (map.selected().isEmpty()) { message.setText("Select a room on the map first."); return; }
        Spinner travel = (Spinner) controls.get("travel");
        // Every item is checked and a matching one is selected; when no item matches, the travel
        // choice stays as it was.
        for (int i = 0; i < travel.getCount(); i++) if ("Known destination".equals(travel.getItemAtPosition(i))) travel.setSelection(i);
        ((EditText) controls.get("destination")).setText(map.selected());
        // run(false) validates with Options.clean, and with Known destination set, the session
        // walks toward the selected room by learned routes.
        run(false);
    }

    /** Keeps the form's values for the next start. */
    private void keep() { prefs.edit().putString("values", values().toString()).apply(); }

    @Override protected void onPause() {
        // Keeping on pause saves values that were typed but never run.
        keep();
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Removes pending attach retries and posted updates so that none of them touch this
        // screen's views after it is destroyed.
        handler.removeCallbacksAndMessages(null);
        // Detaches only if the service still points at this screen, so a newer screen that has
        // already attached keeps receiving updates.
        if (service != null && service.screen == this) service.screen = null;
        super.onDestroy();
    }
}
