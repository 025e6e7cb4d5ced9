/*
 * Drives the feedback features against the test server: the list opened from the menu header, the
 * form that creates an item, and the live socket that delivers replies. It also checks
 * FeedbackReplyDiff and FeedbackState directly. The device id is set before each test, because the
 * server's feedback is sorted by device and a created item records it. FeedbackRoutes changes the
 * server's data to push replies and to drop sockets.
 */
package com.renvotro.tsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.renvotro.tsd.net.FeedbackItemDto;
import com.renvotro.tsd.net.FeedbackReplyDiff;
import com.renvotro.tsd.net.FeedbackSeen;
import com.renvotro.tsd.net.FeedbackState;
import com.renvotro.tsd.net.ReplyAction;
import com.renvotro.tsd.stub.FeedbackRoutes;
import com.renvotro.tsd.stub.WarehouseServer;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import pl.droidsonroids.gif.GifDrawable;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Feedback of this terminal (tsd-terminal-1 of stubs/server-data.json): its list, a new item, the live socket. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest extends ServerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws IOException {
        // Set in @Before, before the app starts, so the app reads this id from its very first
        // request.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "tsd-terminal-1");
    }

    /** From the app's start to the menu, whose header's status view opens the feedback list on a triple tap. */
    private Activity openList() {
        Activity menu = AppFlow.toMenu(server);
        View status = menu.findViewById(R.id.connection_status);
        // Three clicks in a row on the connection status view open the list; each click is handled
        // synchronously.
        for (int i = 0; i < 3; i++) status.performClick();
        Activity list = AppFlow.next(menu);
        // Waiting for a reply's text shows that the list has loaded and drawn its items, not just
        // started.
        AppFlow.until(() -> AppStart.texts(list).contains("Ответ: Исправлено в 2.0"));
        return list;
    }

    @Test
    public void listShowsThisTerminalsFeedbackAndMarksRepliesSeen() {
        Activity list = openList();
        List<String> texts = AppStart.texts(list);
        assertTrue(texts.toString(), texts.containsAll(List.of("Не печатается этикетка", "Решено", "Сортировать ячейки по адресу", "Новое")));
        // Feedback from another device must not be listed.
        assertFalse(texts.contains("Другой терминал"));
        // A reply that comes while the list is open shows there and is not left pending.
        FeedbackRoutes.reply(server, "fb-2", "in_progress", "Берём в работу");
        AppFlow.until(() -> AppStart.texts(list).containsAll(List.of("Ответ: Берём в работу", "В работе")));
        assertFalse(FeedbackState.INSTANCE.getPendingReply());
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    private static CharSequence error(Activity screen, int id) {
        return ((TextInputLayout) screen.findViewById(id)).getError();
    }

    @Test
    public void createsFeedbackOnceItsFieldsPassTheirChecks() {
        Activity list = openList();
        list.findViewById(R.id.submitButton).performClick();
        Activity form = AppFlow.next(list);
        // A partial number is formatted as it is typed: the leading 8 becomes +7, giving +7 (916)
        // 123.
        type(form, R.id.phoneInput, "8916123");
        // No separator after the last digit, so that backspace takes digits off.
        assertEquals("+7 (916) 123", ((TextView) form.findViewById(R.id.phoneInput)).getText().toString());
        type(form, R.id.emailInput, "Ivanov@Mail");
        // One submit with empty text, a short phone and an email the form rejects shows all three
        // field errors at once.
        form.findViewById(R.id.submitButton).performClick();
        assertEquals(form.getString(R.string.feedback_error_required), error(form, R.id.textLayout));
        assertEquals(form.getString(R.string.feedback_error_phone), error(form, R.id.phoneLayout));
        assertEquals(form.getString(R.string.feedback_error_email), error(form, R.id.emailLayout));

        // The second try fixes every field. The improvement type is chosen, and the full eleven
        // digits show as +7 (916) 123-45-67.
        form.findViewById(R.id.typeImprovement).performClick();
        type(form, R.id.textInput, "Печать по кнопке");
        type(form, R.id.phoneInput, "89161234567");
        type(form, R.id.emailInput, "Ivanov@Mail.ru");
        assertEquals("+7 (916) 123-45-67", ((TextView) form.findViewById(R.id.phoneInput)).getText().toString());
        form.findViewById(R.id.submitButton).performClick();
        // The form finishes only after the send completes, so the wait also covers the server's
        // answer.
        AppFlow.until(form::isFinishing);
        assertNull(error(form, R.id.textLayout));
        assertEquals(form.getString(R.string.feedback_sent), ShadowToast.getTextOfLatestToast());
        // The created item is read at index 3 of the server's feedback list. expected holds key
        // and value pairs. The phone is sent as +7 followed by digits only, and the email in lower
        // case, unlike how the form shows them.
        JsonObject sent = server.state().seed.feedback.get(3);
        String[] expected = {"type", "improvement", "text", "Печать по кнопке", "contact_phone", "+79161234567",
                "contact_email", "ivanov@mail.ru", "device_id", "tsd-terminal-1", "user_name", "Иванов Сергей"};
        for (int i = 0; i < expected.length; i += 2) assertEquals(expected[i + 1], sent.get(expected[i]).getAsString());
    }

    @Test
    public void theSocketBringsRepliesAndReconnects() {
        Activity menu = AppFlow.toMenu(server);
        // The menu alone opens one feedback socket; its device_id query parameter must match the
        // id set in start.
        AppFlow.until(() -> server.sockets().open("/feedback").size() == 1);
        assertEquals("tsd-terminal-1", server.sockets().open("/feedback").get(0).param("device_id"));
        assertFalse(FeedbackState.INSTANCE.getPendingReply());
        FeedbackRoutes.reply(server, "fb-2", "rejected", "Не планируется");
        // A reply pushed over the socket while no list is open sets the pending flag.
        AppFlow.until(FeedbackState.INSTANCE::getPendingReply);
        // The header's feedback logo animates while a reply waits.
        AppFlow.until(() -> ((ImageView) menu.findViewById(R.id.btnFeedback)).getDrawable() instanceof GifDrawable);

        // The proxy drops the socket: the app connects again after its reconnect delay.
        FeedbackRoutes.dropSockets(server);
        // The wait for the close comes first, so the count of one below can only be a new
        // connection.
        AppFlow.until(() -> server.sockets().open("/feedback").isEmpty());
        AppFlow.until(() -> {
            // Each poll advances the main looper's clock by 500 ms, so the app's delayed reconnect
            // comes due. until's wall clock still bounds the whole wait.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            return server.sockets().open("/feedback").size() == 1;
        });
    }

    /**
     * Only id, status and comment vary; every other field is left empty or zero.
     */
    private static FeedbackItemDto item(String id, String status, String comment) {
        return new FeedbackItemDto(id, "bug", "", "", "", "", "", "", "", status, comment, 0, 0);
    }

    @Test
    public void aReplyIsANewStatusOrCommentOfAnAnsweredItem() {
        FeedbackReplyDiff diff = FeedbackReplyDiff.INSTANCE;
        List<FeedbackItemDto> items = List.of(item("a", "new", ""), item("b", "resolved", "ok"));
        // Round trip: a snapshot encoded to text and decoded back must equal the snapshot.
        Map<String, FeedbackSeen> seen = diff.decode(diff.encode(diff.snapshot(items)));
        assertEquals(diff.snapshot(items), seen);
        // With no stored snapshot the decision is SEED; the same items against their own snapshot
        // are QUIET.
        assertEquals(ReplyAction.SEED, diff.decide(null, items));
        assertEquals(ReplyAction.QUIET, diff.decide(seen, items));
        // An unanswered new item is no reply; a comment, another status or an answered unseen item is.
        assertEquals(ReplyAction.QUIET, diff.decide(seen, List.of(item("c", "new", ""))));
        assertEquals(ReplyAction.PENDING, diff.decide(seen, List.of(item("a", "new", "см. ответ"))));
        assertEquals(ReplyAction.PENDING, diff.decide(seen, List.of(item("b", "rejected", "ok"))));
        assertEquals(ReplyAction.PENDING, diff.decide(seen, List.of(item("b", "resolved", "другой"))));
        assertEquals(ReplyAction.PENDING, diff.decide(seen, List.of(item("c", "in_progress", ""))));
        // Malformed text decodes to an empty map instead of throwing.
        assertTrue(diff.decode("bad line\n\tnew\t").isEmpty());
        // A forced check always runs; otherwise once a minute.
        assertTrue(FeedbackState.INSTANCE.shouldCheck(1_000, 1_500, true));
        // With the first two arguments 59 999 ms apart the check is not due; at 60 000 ms apart it
        // is, so the boundary is inclusive.
        assertFalse(FeedbackState.INSTANCE.shouldCheck(1_000, 60_999, false));
        assertTrue(FeedbackState.INSTANCE.shouldCheck(1_000, 61_000, false));
    }
}
