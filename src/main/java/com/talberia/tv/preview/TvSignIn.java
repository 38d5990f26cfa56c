/*
 * The TV sign-in that gates the catalogue. show() runs the callback at once when a session is
 * saved; otherwise it puts up a screen with a short code, which the person approves on a phone at
 * {origin}/activate, while a poll asks the server every few seconds whether that has happened.
 * Requests run on one worker thread and their answers return through the main-thread Handler, so
 * the fields below are only touched on the main thread.
 */
package com.talberia.tv.preview;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class TvSignIn {
    private final Activity activity;
    private final String origin;
    private final Runnable onSignedIn;
    private final SharedPreferences session;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView code, status;
    /**
     * device is null until the server hands out a code; waiting is true while the sign-in screen
     * is up, resumed between resume and pause, and busy while a poll request is on the worker.
     */
    private String device;
    private int interval = 5;
    private boolean waiting = false, resumed = false, busy = false;

    /**
     * One step of the poll: asks for a code while there is none, and otherwise whether the code
     * has been approved. answer schedules the next step.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!waiting || !resumed || busy) return;
            busy = true;
            String asked = device;
            worker.execute(() -> {
                int reply = 0; JSONObject body = null;
                HttpURLConnection c = null;
                try {
                    c = asked == null ? connect("/api/tv/auth/code", "") : connect("/api/tv/auth/token", "device=" + URLEncoder.encode(asked, "UTF-8"));
                    reply = c.getResponseCode();
                    if (reply == 200) body = new JSONObject(MainActivity.read(c.getInputStream(), 65_536));
                } catch (Exception e) { reply = 0; } finally { if (c != null) c.disconnect(); }
                int code = reply; JSONObject result = body;
                handler.post(() -> answer(asked, code, result));
            });
        }
    };

    TvSignIn(Activity activity, String origin, Runnable onSignedIn) {
        this.activity = activity;
        this.origin = origin;
        this.onSignedIn = onSignedIn;
        session = activity.getSharedPreferences("tv_session", Activity.MODE_PRIVATE);
    }

    void show() {
        if (isSignedIn()) onSignedIn.run(); else screen();
    }

    boolean isSignedIn() { return session.contains("token"); }

    String name() { return session.getString("name", ""); }

    void logout() {
        session.edit().clear().apply();
        screen();
    }

    void resume() { resumed = true; schedule(0); }

    void pause() { resumed = false; handler.removeCallbacks(tick); }

    void destroy() {
        waiting = false;
        handler.removeCallbacksAndMessages(null);
        worker.shutdownNow();
    }

    /**
     * Asks the server whether the saved session still stands. Only a 401 ends it; an unreachable
     * server leaves everything as it is.
     */
    void verify() {
        String token = session.getString("token", null);
        if (token == null) return;
        worker.execute(() -> {
            HttpURLConnection c = null;
            try {
                c = connect("/api/tv/auth/session", null);
                c.setRequestProperty("Authorization", "Bearer " + token);
                if (c.getResponseCode() == 401) handler.post(() -> { if (token.equals(session.getString("token", null))) logout(); });
            } catch (IOException ignored) { } finally { if (c != null) c.disconnect(); }
        });
    }

    /**
     * Opens a request through MainActivity's connect; a form body makes it a POST, null leaves it
     * a GET.
     */
    private HttpURLConnection connect(String path, String form) throws IOException {
        HttpURLConnection connection = MainActivity.connect(path);
        if (form == null) return connection;
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) { out.write(form.getBytes("UTF-8")); }
        return connection;
    }

    /**
     * Replaces the content view with the sign-in screen and starts over with a new code.
     */
    private void screen() {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(MainActivity.DARK);
        root.addView(text("Sign in to Kelvora TV", 29, MainActivity.CREAM));
        root.addView(text("On your phone, go to " + origin + "/activate and enter this code:", 14, MainActivity.MUTED));
        code = text("······", 48, MainActivity.ORANGE);
        root.addView(code);
        status = text("Getting a code…", 13, MainActivity.MUTED);
        root.addView(status);
        activity.setContentView(root);
        device = null;
        waiting = true;
        schedule(0);
    }

    private TextView text(String value, int sp, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, 12, 0, 12);
        return view;
    }

    /**
     * Keeps at most one step pending, and none unless the screen is up between resume and pause.
     */
    private void schedule(long seconds) {
        handler.removeCallbacks(tick);
        if (waiting && resumed) handler.postDelayed(tick, seconds * 1000);
    }

    /**
     * Runs on the main thread with the status code of a poll (0 when it failed) and its JSON body
     * on a 200. An answer for a code the screen no longer shows is dropped.
     */
    private void answer(String asked, int reply, JSONObject body) {
        busy = false;
        if (!waiting || !TextUtils.equals(asked, device)) { schedule(0); return; }
        long delay = interval;
        if (body != null && asked == null) {
            device = body.optString("device");
            interval = body.optInt("interval", 5);
            delay = interval;
            code.setText(body.optString("code"));
            status.setText("Waiting for approval…");
        } else if (body != null) {
            session.edit().putString("token", body.optString("token")).putString("name", body.optString("name")).apply();
            waiting = false;
            onSignedIn.run();
            return;
        } else if (reply == 428) {
            status.setText("Waiting for approval…");
        } else if (reply == 404) {
            device = null; delay = 0;
            status.setText("That code has expired. Getting a new one…");
        } else {
            status.setText("Could not reach the server (" + (reply == 0 ? "no answer" : "error " + reply) + "). Trying again…");
        }
        schedule(delay);
    }
}
