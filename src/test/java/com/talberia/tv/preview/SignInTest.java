/*
 * Drives sign-in against the local server that Stand starts with fresh data, reading the code off
 * the screen and approving it with a POST to /activate, just as a phone would. The Robolectric
 * clock is advanced so that the poll, scheduled every 5 seconds, fires; because requests run on a
 * worker thread, Stand.until then keeps idling the main looper until their answers arrive. A
 * restart of the server through down() and up() forgets every code and token, which is how the
 * tests produce expired codes and revoked sessions.
 */
package com.talberia.tv.preview;

import static android.os.Looper.getMainLooper;
import static com.talberia.tv.preview.Stand.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sign-in, a saved session and sign-out against the stand-in server, then the sign-in's error paths. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Before public void server() throws Exception {
        Stand.up();
        Stand.serve(null);
    }

    /** The code on the sign-in screen, once it differs from the one given. */
    private static String code(Activity activity, String old) {
        // Six letters or digits 2 to 9 match a code, while the "······" placeholder does not.
        Predicate<View> code = view -> view instanceof TextView && ((TextView) view).getText().toString().matches("[A-Z2-9]{6}");
        // Passing the old code waits for a replacement, as after a 404; null accepts any code.
        Stand.until(() -> Stand.find(activity, code) != null && !((TextView) Stand.find(activity, code)).getText().toString().equals(old));
        return ((TextView) Stand.find(activity, code)).getText().toString();
    }

    private static void approve(Activity activity, String code) throws Exception {
        assertNotNull(Stand.post("/activate", "code=" + code + "&name=Asha"));
        // Five seconds moves past the poll delay, so the pending tick sends its token request.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        Stand.until(() -> text(activity, "Namaste, Asha.") != null);
    }

    @Test public void signInWithTheShownCode() throws Exception {
        MainActivity activity = Stand.start();
        // The origin comes from the system property that Stand.up sets, with the same port after
        // every restart.
        assertNotNull(text(activity, "On your phone, go to " + System.getProperty("tv.origin") + "/activate"));
        approve(activity, code(activity, null));
        Stand.until(() -> text(activity, "Catalogue up to date") != null);
    }

    @Test public void savedSessionOpensAtOnceUntilTheServerForgetsIt() throws Exception {
        Stand.signedIn(true);
        MainActivity activity = Stand.start();
        assertNotNull(text(activity, "Namaste, Asha."));
        // The restart drops the token, so the next session check gets a 401, and only that ends
        // the session.
        Stand.down();
        Stand.up();
        // Sixty seconds lets whatever the activity has scheduled run; the test then expects a new
        // code and no greeting.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
        code(activity, null);
        assertNull(text(activity, "Namaste"));
    }

    @Test public void signOutShowsNewCodeAndStaysSignedOut() throws Exception {
        Stand.signedIn(true);
        MainActivity activity = Stand.start();
        text(activity, "Sign out").performClick();
        code(activity, null);
        // On the sign-in screen, back offers exit instead of returning to the catalogue.
        activity.onBackPressed();
        assertEquals("Exit Kelvora TV?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Sign-out cleared the saved session, so a new activity also opens on a code.
        code(Stand.start(), null);
    }

    @Test public void failedPollRetriesExpiredCodeIsReplacedAndOfflineVerifyKeepsSession() throws Exception {
        MainActivity activity = Stand.start();
        String first = code(activity, null);
        Stand.down();
        // The poll's request fails, giving reply 0, which shows the "no answer" message and
        // retries.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        Stand.until(() -> text(activity, "Could not reach the server") != null);
        Stand.up(); // the restarted server no longer knows the device: 404, then a new code
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The new code must differ from first, showing that the 404 path asked again at once.
        approve(activity, code(activity, first));
        Stand.down();
        // With the server stopped, the session check fails without a 401, so the test expects the
        // greeting to remain beside "Offline preview".
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
        Stand.until(() -> text(activity, "Offline preview") != null);
        assertNotNull(text(activity, "Namaste, Asha."));
    }
}
