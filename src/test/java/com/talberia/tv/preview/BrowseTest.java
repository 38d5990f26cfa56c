/*
 * Exercises browsing with the server stopped and a session saved under the token "forgotten", so
 * no request can succeed and the tests expect the catalogue rather than the sign-in screen. Each
 * test gets a fresh activity from Stand.start, which waits until the "Checking" and "Signed in"
 * texts are gone. Views are found by text prefix, by a tile's content description or by the count
 * line, always in tree order and only among shown views. Writing catalogue.json into the files dir
 * and starting again checks that a saved copy replaces the bundled list.
 */
package com.talberia.tv.preview;

import static com.talberia.tv.preview.Stand.text;
import static com.talberia.tv.preview.Stand.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Browsing, signed in with no server reachable: the bundled catalogue has 5 channels. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    private MainActivity activity;

    /**
     * down() calls up() first, so the temp data dir and port exist before the server is stopped;
     * signedIn(false) makes no request, so the stopped server does not matter.
     */
    @Before public void offline() throws Exception {
        Stand.down();
        Stand.signedIn(false);
        activity = Stand.start();
    }

    @Test public void bundledCatalogueThenSavedCopy() throws Exception {
        assertEquals("5 channels · All categories · Coming soon", Stand.count(activity));
        assertNotNull(text(activity, "Offline preview"));
        // The file goes where the activity keeps its saved copy, and a new activity must be
        // started to read it; the old one still shows 5.
        Files.write(new File(activity.getFilesDir(), "catalogue.json").toPath(),
                "{\"channels\": [{\"name\": \"Saved One\", \"language\": \"Urdu\", \"genre\": \"News\"}]}".getBytes(StandardCharsets.UTF_8));
        activity = Stand.start();
        assertEquals("1 channels · All categories · Coming soon", Stand.count(activity));
        assertNotNull(tile(activity, "Saved One"));
    }

    @Test public void gridSectionsPerLanguageWithNameBlocks() {
        List<View> views = Stand.views(activity.getWindow().getDecorView());
        // Stand.views lists the tree depth-first in child order, so index order is screen order; 0
        // < bengali also fails when a header is missing, because indexOf(null) gives -1.
        int bengali = views.indexOf(text(activity, "Bengali  ·  1 channels")), hindi = views.indexOf(text(activity, "Hindi  ·  2 channels"));
        assertTrue(0 < bengali && bengali < hindi && hindi < views.indexOf(text(activity, "Tamil  ·  2 channels")));
        // With no logo path, the name stands on a cream block above the tile's title.
        assertEquals(2, Stand.views(tile(activity, "Sandesh News")).stream().filter(v -> v instanceof TextView && ((TextView) v).getText().toString().equals("Sandesh News")).count());
    }

    @Test public void languageStripFiltersAndMarks() {
        // text() takes the first shown view starting with "Tamil", which here must be the strip
        // entry and not the later "Tamil  ·  2 channels" header.
        text(activity, "Tamil").performClick();
        assertEquals("2 channels · All categories · Coming soon", Stand.count(activity));
        assertNull(tile(activity, "Sandesh News"));
        assertEquals(MainActivity.DARK, text(activity, "Tamil").getCurrentTextColor());
        assertEquals(MainActivity.CREAM, text(activity, "All").getCurrentTextColor());
    }

    @Test public void searchFiltersAndSearchKeyMovesToGrid() {
        EditText search = Stand.search(activity);
        // The leading space and capitals still match 2 channels, so the search is expected to trim
        // its text and ignore case.
        search.setText(" MOVIES");
        assertEquals("2 channels · All categories · Coming soon", Stand.count(activity));
        // "tamil" is a language, not a name, and still gives 2 channels, Kaveri Music among them,
        // so the search is expected to cover the language field.
        search.setText("tamil");
        assertNotNull(tile(activity, "Kaveri Music"));
        assertEquals("2 channels · All categories · Coming soon", Stand.count(activity));
        // The field must hold focus before the search action, which is expected to move focus to
        // the first tile.
        search.requestFocus();
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(activity.getWindow().getDecorView().findFocus().getContentDescription().toString().startsWith("Kaveri Music. "));
    }

    @Test public void categoriesDialogFilters() throws Exception {
        text(activity, "Categories").performClick();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("[All, Kids, Movies, Music, News]", java.util.Arrays.toString(dialog.getItems()));
        // Items are sorted with All first, so index 2 is Movies in [All, Kids, Movies, Music,
        // News].
        dialog.clickOnItem(2);
        assertEquals("2 channels · Movies · Coming soon", Stand.count(activity));
        // A channel with no genre is listed under Other, and choosing Other shows it.
        Files.write(new File(activity.getFilesDir(), "catalogue.json").toPath(),
                "{\"channels\": [{\"name\": \"No Genre\", \"language\": \"Urdu\"}]}".getBytes(StandardCharsets.UTF_8));
        activity = Stand.start();
        text(activity, "Categories").performClick();
        dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // With the single genreless channel the list is [All, Other], so index 1 is Other.
        dialog.clickOnItem(1);
        assertEquals("1 channels · Other · Coming soon", Stand.count(activity));
    }

    @Test public void nothingMatchesThenClearFilters() {
        text(activity, "Tamil").performClick();
        EditText search = Stand.search(activity);
        // Tamil plus "news" leaves nothing, which brings up the empty message and its Clear
        // filters button.
        search.setText("news");
        assertNotNull(text(activity, "No channels match these filters."));
        text(activity, "Clear filters").performClick();
        assertEquals("5 channels · All categories · Coming soon", Stand.count(activity));
        // Clearing resets the search text as well as the language, back to all 5 channels.
        assertEquals("", search.getText().toString());
    }

    @Test public void tileOpensComingSoonDialog() {
        tile(activity, "Rang Cinema").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rang Cinema · Coming soon", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("No live stream is available yet."));
    }

    @Test public void backClearsFiltersThenOffersExit() {
        text(activity, "Hindi").performClick();
        // The first back press only drops the Hindi filter, and All takes the DARK selected colour
        // again.
        activity.onBackPressed();
        assertEquals("5 channels · All categories · Coming soon", Stand.count(activity));
        assertEquals(MainActivity.DARK, text(activity, "All").getCurrentTextColor());
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit Kelvora TV?", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Finishing may be posted, so the looper is run until isFinishing turns true.
        Stand.until(activity::isFinishing);
    }
}
