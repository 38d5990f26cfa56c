package com.talberia.tv.preview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helpers. One stand-in server (stubs/TvServer.java) serves every test class, because ORIGIN
 * is read once per Robolectric sandbox and the classes share it; down() stops it and up() starts it
 * again on the same port, with its sign-in memory gone.
 */
final class Stand {
    static Path data;
    private static HttpServer server;
    private static int port;

    static synchronized void up() throws Exception {
        if (data == null) data = Files.createTempDirectory("tv");
        if (server != null) return;
        // TvServer lies in the default package, so only reflection reaches it from here.
        server = (HttpServer) Class.forName("TvServer").getMethod("start", int.class, Path.class).invoke(null, port, data);
        port = server.getAddress().getPort();
        System.setProperty("tv.origin", "http://127.0.0.1:" + port);
    }

    static synchronized void down() throws Exception {
        up();
        server.stop(0);
        server = null;
    }

    /** Puts the stand-in's data (stubs/data) in place, or only the given catalogue.json when json is set. */
    static void serve(String json) throws Exception {
        for (Path file : Files.newDirectoryStream(Paths.get("stubs/data"))) Files.copy(file, data.resolve(file.getFileName()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        if (json != null) Files.write(data.resolve("catalogue.json"), json.getBytes(StandardCharsets.UTF_8));
    }

    static String post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("tv.origin") + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) { out.write(form.getBytes(StandardCharsets.UTF_8)); }
        if (c.getResponseCode() != 200) return null;
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Saves a session as TvSignIn does; with the server up, it is one the server knows. */
    static void signedIn(boolean known) throws Exception {
        String token = "forgotten";
        if (known) {
            JSONObject code = new JSONObject(post("/api/tv/auth/code", ""));
            post("/activate", "code=" + code.getString("code") + "&name=Asha");
            token = new JSONObject(post("/api/tv/auth/token", "device=" + code.getString("device"))).getString("token");
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("tv_session", 0).edit().putString("token", token).putString("name", "Asha").commit();
    }

    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> text(activity, "Checking") == null && text(activity, "Signed in") == null);
        return activity;
    }

    /** Runs what the main looper has due until the condition holds, for at most ten seconds. */
    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all.addAll(views(((ViewGroup) root).getChildAt(i)));
        return all;
    }

    /** The first shown view that passes the test, or null. */
    static View find(Activity activity, Predicate<View> test) {
        for (View view : views(activity.getWindow().getDecorView())) if (view.isShown() && test.test(view)) return view;
        return null;
    }

    /** The first TextView (or Button) whose text starts with the prefix. */
    static TextView text(Activity activity, String prefix) {
        return (TextView) find(activity, view -> view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix));
    }

    /** The count line above the grid. */
    static String count(Activity activity) {
        TextView line = (TextView) find(activity, view -> view instanceof TextView && ((TextView) view).getText().toString().endsWith(" · Coming soon"));
        return line == null ? null : line.getText().toString();
    }

    static EditText search(Activity activity) { return (EditText) find(activity, view -> view instanceof EditText); }

    /** The tile whose content description starts with the channel name. */
    static View tile(Activity activity, String name) {
        return find(activity, view -> view.getContentDescription() != null && view.getContentDescription().toString().startsWith(name + ". "));
    }
}
