/*
 * Checks catalogue updates, the hero, tile logos and focus across refreshes, with the server
 * serving stubs/data and a session the server knows, made by signedIn(true) through the code,
 * activate and token requests. Stand.serve rewrites the catalogue the server reads, so a test can
 * change what the next refresh gets without restarting. Images load on their own schedule, so
 * checks on bitmaps wait with Stand.until instead of asserting at once.
 */
package com.talberia.tv.preview;

import static com.talberia.tv.preview.Stand.text;
import static com.talberia.tv.preview.Stand.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Updates, the hero, tile logos and focus after a refresh, against the stand-in server, which serves stubs/data (4 channels). */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    private MainActivity activity;

    @Before public void served() throws Exception {
        Stand.up();
        Stand.serve(null);
        Stand.signedIn(true);
        activity = Stand.start();
    }

    /**
     * The button must be disabled straight after the click and enabled again once the expected
     * status appears, so the helper checks both states around the wait.
     */
    private void refresh(String expected) {
        Button refresh = (Button) text(activity, "Refresh");
        refresh.performClick();
        assertFalse(refresh.isEnabled());
        Stand.until(() -> text(activity, expected) != null);
        assertTrue(refresh.isEnabled());
    }

    /** The width of the bitmap an ImageView of the view shows, or 0 while it has none. */
    private static int bitmapWidth(View view, ImageView.ScaleType type) {
        // The scale type tells the hero image (CENTER_CROP) from tile logos (FIT_CENTER);
        // returning 0 keeps Stand.until polling while the bitmap loads.
        for (View image : Stand.views(view))
            if (image instanceof ImageView && ((ImageView) image).getScaleType() == type && ((ImageView) image).getDrawable() instanceof BitmapDrawable)
                return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap().getWidth();
        return 0;
    }

    @Test public void freshCatalogueIsSavedAndShown() throws Exception {
        assertNotNull(text(activity, "Catalogue up to date"));
        assertEquals("4 channels · All categories · Coming soon", Stand.count(activity));
        // The saved copy is expected to be byte for byte what the server sent.
        assertEquals(new String(Files.readAllBytes(Paths.get("stubs/data/catalogue.json"))),
                new String(Files.readAllBytes(new File(activity.getFilesDir(), "catalogue.json").toPath())));
        refresh("Catalogue up to date");
    }

    @Test public void heroFromSettings() {
        // These hero texts come from the settings in the served catalogue, not from the bundled
        // one.
        assertNotNull(text(activity, "Festival season is coming."));
        assertNotNull(text(activity, "New regional channels join the preview."));
        assertNotNull(text(activity, "Preview · Stand-in server"));
        // The hero is expected to show a 640-pixel-wide bitmap once it has loaded.
        Stand.until(() -> bitmapWidth(activity.getWindow().getDecorView(), ImageView.ScaleType.CENTER_CROP) == 640);
    }

    @Test public void tileLogosAreFetched() {
        Stand.until(() -> bitmapWidth(tile(activity, "Lahar 24"), ImageView.ScaleType.FIT_CENTER) == 200);
    }

    @Test public void focusStaysAfterRefresh() {
        // Robolectric's activity reports the focus it is told of, as the window does on a device.
        View search = Stand.search(activity);
        search.requestFocus();
        shadowOf(activity).setCurrentFocus(search);
        // The focus is checked on three kinds of view in turn: the search field, a tile and a
        // language strip entry.
        refresh("Catalogue up to date");
        assertTrue(search.isFocused());
        tile(activity, "Pavan Cinema").requestFocus();
        shadowOf(activity).setCurrentFocus(tile(activity, "Pavan Cinema"));
        refresh("Catalogue up to date");
        assertTrue(tile(activity, "Pavan Cinema").isFocused());
        text(activity, "Telugu").requestFocus();
        shadowOf(activity).setCurrentFocus(text(activity, "Telugu"));
        refresh("Catalogue up to date");
        assertTrue(text(activity, "Telugu").isFocused());
    }

    @Test public void rejectedCatalogueOrNoServerKeepsWhatIsShown() throws Exception {
        String saved = new String(Files.readAllBytes(new File(activity.getFilesDir(), "catalogue.json").toPath()));
        // 1001 channels, each named X, make a list the activity is expected to refuse.
        String many = "{\"channels\": [" + String.join(",", Collections.nCopies(1001, "{\"name\": \"X\"}")) + "]}";
        // The cases are playback enabled with no channels, the long list, settings with no
        // channels, and the server stopped last, since down() would make the later serve() calls
        // unreachable.
        for (String json : new String[]{"{\"playback_enabled\": true, \"channels\": []}", many, "{\"settings\": {}}", null}) {
            if (json == null) Stand.down(); else Stand.serve(json);
            refresh("Offline preview");
            assertEquals("4 channels · All categories · Coming soon", Stand.count(activity));
            // A refused update must leave the saved file as well as the shown 4 channels
            // untouched.
            assertEquals(saved, new String(Files.readAllBytes(new File(activity.getFilesDir(), "catalogue.json").toPath())));
        }
    }
}
