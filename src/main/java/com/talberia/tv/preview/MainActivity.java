/*
 * Shows a browse-only TV channel catalogue once the user is signed in. After tvAuth reports
 * success, openCatalogue builds the whole view tree in code, shows a saved or bundled catalogue
 * JSON, and then fetches a fresh copy on a background thread. render rebuilds the hero text and
 * the language buttons, then calls renderGroups, which sorts matching channels by language into
 * grids of tiles. The search text, language and category live in fields that every renderer reads.
 * Network results return through the main-thread Handler, which also runs a refresh once a minute
 * between onStart and onStop.
 */
package com.talberia.tv.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Base for every request that connect builds; it is also passed to the sign-in helper. The
     * system property tv.origin replaces it, for a server on this machine.
     */
    private static final String ORIGIN = System.getProperty("tv.origin", "https://www.kelvora.example");
    /**
     * Shown on every tile, in each tile's content description, and in the dialog a tile opens.
     */
    private static final String NOTICE = "We are in the process of obtaining legal licences to broadcast.";
    static final int CREAM = Color.rgb(247, 245, 239);
    static final int MUTED = Color.rgb(172, 196, 183);
    static final int DARK = Color.rgb(16, 31, 27);
    private static final int GREEN = Color.rgb(30, 85, 74);
    static final int ORANGE = Color.rgb(234, 147, 90);

    /**
     * Shared by load and image, so at most three downloads run at once; onDestroy shuts it down.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Workers post their UI updates here, because views may only be touched on the main thread;
     * the timer is scheduled here too.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Bitmap cache keeping the 32 most recently used images.
    private final Map<String, Bitmap> images = new LinkedHashMap<String, Bitmap>(32, .75F, true) {
        // The map is built in access order, so each get moves a path to the end and putting a 33rd
        // path evicts the one used longest ago. Worker threads and the main thread both lock on
        // the map, because LinkedHashMap does no locking of its own.
        @Override protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) { return size() > 32; }
    };

    /**
     * These are assigned in build and stay null until openCatalogue runs, which is why
     * renderGroups checks groups first.
     */
    private LinearLayout root, groups, filters;
    private ImageView hero;
    private TextView heroTitle, heroSubtitle, heroEyebrow, count, network;
    private EditText search;
    private Button refresh;
    /**
     * Stays null until openCatalogue sets it; channels() and renderGroups allow null, but render
     * reads it directly.
     */
    private JSONObject catalogue;
    private TvSignIn tvAuth;
    /**
     * "All" means no filter for language or category; query holds the raw search text and is
     * lower-cased where it is used.
     */
    private String category = "All", language = "All", query = "";
    /**
     * loading stops a second fetch from starting while one is running; started follows onStart and
     * onStop so the timer stops rescheduling itself.
     */
    private boolean loading = false, started = false;

    /**
     * Runs on the main thread, first straight from onStart and then every 60 seconds; while signed
     * in it calls verify and load, and load does nothing if a fetch is already running.
     */
    private final Runnable timer = new Runnable() {
        @Override public void run() {
            if (started) {
                if (tvAuth != null && tvAuth.isSignedIn()) {
                    tvAuth.verify();
                    load();
                }
                // It reschedules only while started; onStop also removes any run still pending.
                handler.postDelayed(this, 60_000L);
            }
        }
    };

    /**
     * Turns dp into pixels; for example, 12 at a density of 2.0 gives 24.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * A colour value of 0 for stroke means no border, so only a non-zero colour gets the 2dp
     * outline.
     */
    private GradientDrawable bg(int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(12));
        if (stroke != 0) drawable.setStroke(dp(2), stroke);
        return drawable;
    }

    /**
     * Gives a view the focus highlight used for D-pad navigation: a 2dp border (cream on an orange
     * base, orange otherwise) and 6dp of elevation while focused, and the plain fill when it is
     * not. Calling it again replaces both the background and the listener; render relies on this
     * to restyle the selected language.
     */
    private void focus(View view, int normal) {
        view.setFocusable(true);
        view.setBackground(bg(normal, 0));
        view.setOnFocusChangeListener((v, has) -> {
            v.setBackground(bg(normal, has ? (normal == ORANGE ? CREAM : ORANGE) : 0));
            v.setElevation(has ? dp(6) : 0);
        });
    }

    /**
     * Every button gets the green focusable style and runs action on click.
     */
    private Button button(String value, Runnable action) {
        Button button = new Button(this);
        button.setText(value);
        button.setAllCaps(false);
        button.setTextColor(CREAM);
        button.setTextSize(13);
        button.setMinHeight(dp(44));
        button.setPadding(dp(16), dp(6), dp(16), dp(6));
        focus(button, GREEN);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    private LinearLayout vertical() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Adds an invisible spacer 1px wide and the given height in dp.
     */
    private void gap(LinearLayout parent, int height) {
        View view = new View(this);
        parent.addView(view, new LinearLayout.LayoutParams(1, dp(height)));
    }

    /**
     * Only sets up full-screen sticky immersive mode and shows sign-in; the catalogue views are
     * not built until tvAuth calls openCatalogue back. tvAuth is assigned before show(), so the
     * lifecycle methods that null-check it can already reach it.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(DARK);
        getWindow().setNavigationBarColor(DARK);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        tvAuth = new TvSignIn(this, ORIGIN, this::openCatalogue);
        tvAuth.show();
    }

    /**
     * Resets the filters, because build creates a new empty search box, then picks the first
     * catalogue that parses: the saved file, then the bundled asset, then an empty object. render
     * therefore always gets a non-null catalogue before load asks the server for a newer one.
     */
    private void openCatalogue() {
        category = "All"; language = "All"; query = "";
        build();
        try {
            // The saved copy is read first because load writes each accepted server response to
            // this file; read caps both sources at 2,500,000 bytes.
            catalogue = new JSONObject(read(new FileInputStream(new File(getFilesDir(), "catalogue.json")), 2_500_000));
        } catch (Exception ignored) {
            try { catalogue = new JSONObject(read(getAssets().open("catalogue.json"), 2_500_000)); }
            catch (Exception fallback) { catalogue = new JSONObject(); }
        }
        render();
        network.setText("Signed in · Connecting for updates…");
        load();
    }

    /**
     * Replaces the whole content view and reassigns every view field, top to bottom: top bar,
     * greeting, hero, search row, language strip, count, network status, groups and footer.
     */
    private void build() {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(DARK);
        root = vertical();
        root.setPadding(dp(32), dp(24), dp(32), dp(30));
        scroll.addView(root);
        setContentView(scroll);

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.tv_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription("Kelvora TV");
        logo.setBackground(bg(CREAM, 0));
        top.addView(logo, new LinearLayout.LayoutParams(dp(190), dp(56)));
        TextView sub = text("INDIAN TELEVISION · COMING SOON", 12, MUTED, true);
        sub.setPadding(dp(24), 0, 0, 0);
        top.addView(sub, new LinearLayout.LayoutParams(0, dp(48), 1));
        refresh = button("Refresh", () -> load());
        top.addView(refresh);
        Button out = button("Sign out", () -> tvAuth.logout());
        LinearLayout.LayoutParams outParams = new LinearLayout.LayoutParams(-2, dp(48));
        outParams.leftMargin = dp(12);
        top.addView(out, outParams);
        root.addView(top);
        // tvAuth.name() is read only here, so the greeting is fixed until build runs again.
        root.addView(text("Namaste, " + tvAuth.name() + ".", 12, MUTED, false));
        gap(root, 20);

        FrameLayout hero = new FrameLayout(this);
        this.hero = new ImageView(this);
        this.hero.setImageResource(R.drawable.tv_hero);
        this.hero.setScaleType(ImageView.ScaleType.CENTER_CROP);
        hero.addView(this.hero, new FrameLayout.LayoutParams(-1, -1));
        View scrim = new View(this);
        // The scrim fades from almost opaque on the left to mostly clear on the right, so the hero
        // text on the left stays readable over the image.
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{Color.argb(250, 18, 51, 44), Color.argb(225, 18, 51, 44), Color.argb(45, 18, 51, 44)}));
        hero.addView(scrim, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout heroBody = vertical();
        heroBody.setPadding(dp(26), dp(24), dp(26), dp(16));
        heroEyebrow = text("Namaste · Kelvora TV", 12, ORANGE, true);
        heroTitle = text("Your languages. Your stories.", 29, CREAM, true);
        heroTitle.setMaxLines(2);
        heroSubtitle = text("Indian television, together in one place.", 14, CREAM, false);
        heroSubtitle.setMaxLines(3);
        heroBody.addView(heroEyebrow); gap(heroBody, 10); heroBody.addView(heroTitle); gap(heroBody, 8); heroBody.addView(heroSubtitle);
        // heroBody is fixed at 540dp wide, which keeps the text over the darker left side of the
        // scrim.
        hero.addView(heroBody, new FrameLayout.LayoutParams(dp(540), -1));
        root.addView(hero, new LinearLayout.LayoutParams(-1, dp(225)));
        gap(root, 14);

        LinearLayout searchRow = new LinearLayout(this);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        search = new EditText(this);
        search.setSingleLine(true);
        search.setHint("Search channels or language");
        search.setHintTextColor(MUTED);
        search.setTextColor(CREAM);
        search.setTextSize(14);
        search.setPadding(dp(16), 0, dp(16), 0);
        search.setBackground(bg(Color.rgb(27, 48, 40), 0));
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchRow.addView(search, new LinearLayout.LayoutParams(0, dp(48), 1));
        Button categories = button("Categories", () -> categories());
        LinearLayout.LayoutParams categoryParams = new LinearLayout.LayoutParams(dp(145), dp(48));
        categoryParams.leftMargin = dp(12);
        searchRow.addView(categories, categoryParams);
        root.addView(searchRow); gap(root, 12);
        // The search key only hides the keyboard and moves focus to the channel grid, because the
        // text watcher has already filtered the list on each keystroke.
        search.setOnEditorActionListener((v, id, event) -> {
            if (id == EditorInfo.IME_ACTION_SEARCH) {
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(search.getWindowToken(), 0);
                groups.requestFocus(); return true;
            }
            return false;
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            // Each edit re-runs renderGroups alone; the language buttons and the hero are not
            // rebuilt.
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { query = s.toString(); renderGroups(); }
            @Override public void afterTextChanged(Editable s) {}
        });

        // The language strip scrolls sideways; render fills filters.
        HorizontalScrollView languageScroll = new HorizontalScrollView(this);
        languageScroll.setHorizontalScrollBarEnabled(false);
        filters = new LinearLayout(this);
        languageScroll.addView(filters);
        root.addView(languageScroll); gap(root, 12);
        count = text("", 13, MUTED, false);
        root.addView(count);
        network = text("", 11, MUTED, false);
        root.addView(network);
        gap(root, 18);
        groups = vertical();
        root.addView(groups);
        gap(root, 12);
        root.addView(text("No live streams are available in this preview. Channel launches depend on broadcaster agreements and location.", 11, MUTED, false));
        // Focus starts on Refresh so that D-pad navigation begins in the top bar.
        refresh.requestFocus();
    }

    /**
     * Returns an empty array when the catalogue is null or "channels" is missing or not an array,
     * so callers can loop without null checks.
     */
    private JSONArray channels() {
        return catalogue == null ? new JSONArray() : catalogue.optJSONArray("channels") == null ? new JSONArray() : catalogue.optJSONArray("channels");
    }

    private void render() {
        // Settings are optional. When present, each missing key falls back to the text build set,
        // and a banner is loaded only from the image endpoint; otherwise the built-in drawable is
        // used. When settings are absent, the hero keeps whatever it showed before.
        JSONObject cms = catalogue.optJSONObject("settings");
        if (cms != null) {
            heroTitle.setText(cms.optString("title", "Your languages. Your stories."));
            heroSubtitle.setText(cms.optString("subtitle", "Indian television, together in one place."));
            heroEyebrow.setText(cms.optString("eyebrow", "Namaste · Kelvora TV"));
            String path = cms.optString("banner_image", "");
            if (path.startsWith("/api/tv/image/")) image(hero, path); else hero.setImageResource(R.drawable.tv_hero);
        }
        // TreeSet sorts the languages and drops duplicates; a channel without a language counts as
        // "Other", the same default renderGroups uses.
        TreeSet<String> langs = new TreeSet<>();
        JSONArray channels = channels();
        for (int i = 0; i < channels.length(); i++) {
            JSONObject c = channels.optJSONObject(i);
            if (c != null) langs.add(c.optString("language", "Other"));
        }
        // If the chosen language disappears after a refresh, the filter falls back to All instead
        // of hiding every channel.
        if (!language.equals("All") && !langs.contains(language)) language = "All";
        filters.removeAllViews();
        ArrayList<String> options = new ArrayList<>();
        options.add("All"); options.addAll(langs);
        for (String value : options) {
            // A click re-runs render, which destroys and recreates every language button,
            // including the one clicked, so focus is then given to the new button with the same
            // label.
            Button b = button(value, () -> {
                language = value;
                render();
                for (int i = 0; i < filters.getChildCount(); i++) {
                    Button option = (Button) filters.getChildAt(i);
                    if (option.getText().toString().equals(value)) { option.requestFocus(); break; }
                }
            });
            // The selected language gets dark text on an orange base; calling focus again makes
            // its focus border cream.
            if (value.equals(language)) { b.setTextColor(DARK); focus(b, ORANGE); }
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, dp(44));
            p.rightMargin = dp(8);
            filters.addView(b, p);
        }
        renderGroups();
    }

    /**
     * Returns early until build has run and a catalogue exists, then rebuilds all groups from
     * scratch.
     */
    private void renderGroups() {
        if (groups == null || catalogue == null) return;
        groups.removeAllViews();
        // TreeMap keeps the sections sorted by language name; within a section, tiles keep
        // catalogue order.
        TreeMap<String, ArrayList<JSONObject>> sections = new TreeMap<>();
        JSONArray channels = channels();
        // The query is trimmed and lower-cased with Locale.ROOT, and a channel matches if its
        // name, language and genre joined together contain it; for example, " Tamil " becomes
        // "tamil" and matches a channel whose language is Tamil.
        String q = query.toLowerCase(Locale.ROOT).trim();
        int shown = 0;
        for (int i = 0; i < channels.length(); i++) {
            JSONObject c = channels.optJSONObject(i);
            if (c == null) continue;
            String lang = c.optString("language", "Other");
            if (!(language.equals("All") || language.equals(lang))) continue;
            // A channel with no genre counts as "Other", the same default categories lists.
            if (!(category.equals("All") || category.equals(c.optString("genre", "Other")))) continue;
            String haystack = (c.optString("name") + " " + lang + " " + c.optString("genre")).toLowerCase(Locale.ROOT);
            if (!q.isEmpty() && !haystack.contains(q)) continue;
            if (!sections.containsKey(lang)) sections.put(lang, new ArrayList<>());
            sections.get(lang).add(c); shown++;
        }
        count.setText(shown + " channels · " + (category.equals("All") ? "All categories" : category) + " · Coming soon");
        // Example: 1920 pixels at density 2 gives 960dp, minus 64 (the 32dp padding on each side)
        // is 896; 896 / 205 gives 4 columns, and each card is 224dp, a 214dp tile plus a 10dp
        // margin. Columns are clamped to between 2 and 6.
        int width = (int) (getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density) - 64;
        int columns = Math.max(2, Math.min(6, width / 205));
        int card = width / columns;
        for (Map.Entry<String, ArrayList<JSONObject>> entry : sections.entrySet()) {
            TextView heading = text(entry.getKey() + "  ·  " + entry.getValue().size() + " channels", 19, CREAM, true);
            groups.addView(heading); gap(groups, 10);
            GridLayout grid = new GridLayout(this); grid.setColumnCount(columns);
            for (JSONObject c : entry.getValue()) {
                LinearLayout tile = vertical();
                tile.setPadding(dp(12), dp(12), dp(12), dp(12));
                focus(tile, Color.rgb(27, 48, 40));
                tile.setClickable(true);
                String name = c.optString("name", "Channel");
                // This description is also the key load uses to find the same tile after a
                // rebuild; two channels with the same name and language share it, so the first one
                // gets focus.
                tile.setContentDescription(name + ". " + entry.getKey() + ". Coming soon. " + NOTICE);
                String logo = c.optString("logo_url", "");
                // Only logos under the image endpoint are fetched; any other value shows the
                // channel name on a cream block instead.
                if (logo.startsWith("/api/tv/image/")) {
                    ImageView image = new ImageView(this);
                    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    image.setBackground(bg(CREAM, 0));
                    tile.addView(image, new LinearLayout.LayoutParams(-1, dp(68)));
                    image(image, logo);
                } else {
                    TextView mark = text(name, 18, Color.rgb(18, 51, 44), true);
                    mark.setMaxLines(2); mark.setGravity(Gravity.CENTER); mark.setBackground(bg(CREAM, 0));
                    tile.addView(mark, new LinearLayout.LayoutParams(-1, dp(68)));
                }
                gap(tile, 10);
                TextView title = text(name, 14, CREAM, true); title.setMaxLines(1); title.setEllipsize(TextUtils.TruncateAt.END);
                tile.addView(title);
                TextView genre = text(c.optString("genre"), 11, MUTED, false); genre.setMaxLines(1);
                tile.addView(genre);
                gap(tile, 6);
                tile.addView(text("Coming soon", 12, ORANGE, true));
                TextView notice = text(NOTICE, 10, MUTED, false); notice.setMaxLines(3);
                tile.addView(notice);
                // A tile only opens this information dialog; nothing here starts playback.
                tile.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle(name + " · Coming soon")
                        .setMessage(NOTICE + "\n\nNo live stream is available yet.")
                        .setPositiveButton("Got it", null).show());
                GridLayout.LayoutParams p = new GridLayout.LayoutParams();
                // card is already in dp, so it goes through dp(); the tile height is fixed at
                // 218dp.
                p.width = dp(card - 10); p.height = dp(218); p.setMargins(0, 0, dp(10), dp(10));
                grid.addView(tile, p);
            }
            groups.addView(grid); gap(groups, 16);
        }
        // When nothing matches, a button clears all three filters. setText("") fires the text
        // watcher, which renders the groups once, and render then rebuilds everything.
        if (shown == 0) {
            groups.addView(text("No channels match these filters. Try another search or language.", 16, CREAM, false));
            Button reset = button("Clear filters", () -> { language = "All"; category = "All"; search.setText(""); render(); });
            groups.addView(reset);
        }
    }

    /**
     * Searches depth first and focuses the first view whose content description equals the text,
     * returning true to stop the search; the root parameter hides the field of the same name.
     */
    private boolean restoreFocus(View root, String description) {
        if (description.equals(root.getContentDescription())) { root.requestFocus(); return true; }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) if (restoreFocus(group.getChildAt(i), description)) return true;
        }
        return false;
    }

    /**
     * Genres are gathered from all channels, whatever the current language or search. They are
     * sorted, with "All" placed first.
     */
    private void categories() {
        TreeSet<String> values = new TreeSet<>();
        JSONArray channels = channels();
        for (int i = 0; i < channels.length(); i++) {
            JSONObject c = channels.optJSONObject(i);
            if (c != null) values.add(c.optString("genre", "Other"));
        }
        ArrayList<String> list = new ArrayList<>(); list.add("All"); list.addAll(values);
        String[] options = list.toArray(new String[0]);
        // If the current category is not in the list, indexOf gives -1 and the dialog shows no
        // item checked; choosing an item re-renders only the groups.
        new AlertDialog.Builder(this).setTitle("Choose a category")
                .setSingleChoiceItems(options, list.indexOf(category), (d, i) -> { category = options[i]; renderGroups(); d.dismiss(); })
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * Reads the whole stream into memory 8 KB at a time and throws before writing any chunk that
     * would push the total past limit, then decodes the bytes as UTF-8. try-with-resources closes
     * the input either way.
     */
    static String read(InputStream input, int limit) throws IOException {
        try (InputStream in = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int read;
            while ((read = in.read(buffer)) != -1) {
                if (out.size() + read > limit) throw new IOException("Response too large");
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        }
    }

    /**
     * Only paths under /api/tv/ are accepted, so every request goes to ORIGIN. Redirects are not
     * followed, so a 3xx reply is a non-200 code, which callers treat as failure. Connect and read
     * each time out after 12 seconds.
     */
    static HttpURLConnection connect(String path) throws IOException {
        if (!path.startsWith("/api/tv/")) throw new IOException("Invalid endpoint");
        HttpURLConnection connection = (HttpURLConnection) new URL(ORIGIN + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(12000); connection.setReadTimeout(12000);
        connection.setRequestProperty("User-Agent", "KelvoraTV/0.2 Android");
        return connection;
    }

    /**
     * Called on the main thread. It returns if the user is not signed in or a fetch is running,
     * and otherwise sets loading and disables Refresh until one of the two posted callbacks clears
     * them.
     */
    private void load() {
        if (tvAuth == null || !tvAuth.isSignedIn() || loading) return;
        loading = true; refresh.setEnabled(false); network.setText("Checking for channel updates…");
        executor.execute(() -> {
            HttpURLConnection c = null;
            try {
                c = connect("/api/tv/catalogue");
                if (c.getResponseCode() != 200) throw new IOException("Unavailable");
                String response = read(c.getInputStream(), 2_500_000);
                JSONObject next = new JSONObject(response);
                // Rejects catalogues with more than 1000 channels or with playback_enabled true.
                // getJSONArray throws when channels is missing, which also counts as failure. The
                // file is written only after these checks pass, so the saved copy always holds an
                // accepted response.
                if (next.getJSONArray("channels").length() > 1000 || next.optBoolean("playback_enabled", false)) throw new IOException("Unsupported catalogue");
                try (FileOutputStream out = openFileOutput("catalogue.json", MODE_PRIVATE)) { out.write(response.getBytes("UTF-8")); }
                handler.post(() -> {
                    // Skips all UI work if the activity has been destroyed while the download ran.
                    if (isDestroyed()) return;
                    // Remember what had focus so it can be restored after the views are rebuilt.
                    View focused = getCurrentFocus();
                    // render replaces the tiles and language buttons, so focus is remembered three
                    // ways. The search box is the same object throughout, tiles are found by
                    // content description, and language buttons, which have no description, are
                    // found by label.
                    CharSequence focusedDescription = focused == null ? null : focused.getContentDescription();
                    String focusedText = focused instanceof Button ? ((Button) focused).getText().toString() : "";
                    boolean searching = focused == search;
                    // The catalogue is swapped and rendered only on the main thread, so the
                    // renderers never see it changing partway through.
                    catalogue = next; render();
                    if (searching) search.requestFocus();
                    else if (focusedDescription != null) restoreFocus(groups, focusedDescription.toString());
                    else if (!focusedText.isEmpty()) for (int i = 0; i < filters.getChildCount(); i++) {
                        Button option = (Button) filters.getChildAt(i);
                        if (option.getText().toString().equals(focusedText)) { option.requestFocus(); break; }
                    }
                    network.setText("Catalogue up to date · All channels coming soon");
                    refresh.setEnabled(true); loading = false;
                });
            } catch (Exception e) {
                // On any failure the current catalogue stays on screen, and Refresh and loading
                // are reset so a later press or timer tick can try again.
                handler.post(() -> { if (!isDestroyed()) { network.setText("Offline preview · Saved catalogue shown. Select Refresh to try again."); refresh.setEnabled(true); loading = false; } });
            } finally { if (c != null) c.disconnect(); }
        });
    }

    /**
     * Tagging the view with the path lets a late download see that the view has moved on to
     * another image, and then drop its result. A cache hit sets the bitmap at once; every miss
     * starts its own download, even if the same path is already being fetched.
     */
    private void image(ImageView target, String path) {
        if (!path.startsWith("/api/tv/image/")) return;
        target.setTag(path);
        synchronized (images) { Bitmap cached = images.get(path); if (cached != null) { target.setImageBitmap(cached); return; } }
        executor.execute(() -> {
            HttpURLConnection c = null;
            try {
                c = connect(path);
                if (c.getResponseCode() != 200) return;
                try (InputStream input = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] chunk = new byte[8192]; int r;
                    // Images are capped at 1,600,000 bytes, checked before each chunk is written.
                    while ((r = input.read(chunk)) != -1) { if (out.size() + r > 1_600_000) throw new IOException("Image too large"); out.write(chunk, 0, r); }
                    byte[] data = out.toByteArray();
                    BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                    // The hero decodes for 1280×720 and tiles for 400×225.
                    int targetW = target == hero ? 1280 : 400;
                    int targetH = target == hero ? 720 : 225;
                    // Halve the decoded size until it fits within the target dimensions.
                    int sample = 1;
                    while (bounds.outWidth / sample > targetW || bounds.outHeight / sample > targetH) sample *= 2;
                    // Example: a 3000×2000 banner with a 1280×720 target tries 1 (3000 is too
                    // wide), then 2 (1500 is still too wide), then 4 (750×500 fits), so it decodes
                    // at a quarter of its size.
                    BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = sample;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    if (bitmap != null) {
                        // The bitmap is cached even if the view no longer wants it, so a later
                        // request for this path is a hit.
                        synchronized (images) { images.put(path, bitmap); }
                        handler.post(() -> { if (!isDestroyed() && path.equals(target.getTag())) target.setImageBitmap(bitmap); });
                    }
                }
            } catch (Exception ignored) { } finally { if (c != null) c.disconnect(); }
        });
    }

    /**
     * Posts the timer at once, so each return to the foreground runs verify and load when signed
     * in.
     */
    @Override protected void onStart() { super.onStart(); started = true; if (tvAuth != null) tvAuth.resume(); handler.post(timer); }
    /**
     * Clears started and removes the pending timer, so no refresh runs while the activity is
     * stopped.
     */
    @Override protected void onStop() { started = false; if (tvAuth != null) tvAuth.pause(); handler.removeCallbacks(timer); super.onStop(); }
    /**
     * Removes every pending post, including worker results already queued, before shutting down
     * the thread pool.
     */
    @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); if (tvAuth != null) tvAuth.destroy(); executor.shutdownNow(); super.onDestroy(); }
    /**
     * Before sign-in, Back offers to exit. After sign-in, if any filter is set, the first Back
     * clears all of them and focuses Refresh; otherwise it offers to exit.
     */
    @Override public void onBackPressed() {
        if (tvAuth != null && !tvAuth.isSignedIn()) {
            new AlertDialog.Builder(this).setTitle("Exit Kelvora TV?")
                    .setPositiveButton("Exit", (d, w) -> finish()).setNegativeButton("Stay", null).show();
            return;
        }
        if (!query.isEmpty() || !language.equals("All") || !category.equals("All")) {
            language = "All"; category = "All"; search.setText(""); render(); refresh.requestFocus();
        } else new AlertDialog.Builder(this).setTitle("Exit Kelvora TV?")
                .setPositiveButton("Exit", (d, w) -> finish()).setNegativeButton("Stay", null).show();
    }
}
