/*
 * Exercises the video history, video details, shared-with-me list, share form, media player and
 * call log screens of MainActivity against the backend that AppHarness starts, after
 * AppHarness.signIn has signed a doctor in. Each test drives the UI by clicking views and setting
 * text, then polls through list, screen and loaded until the asynchronous replies are laid out,
 * and reads rows back with column. Player activities are built straight from the intents the app
 * starts, with ShadowVideoView giving the clip's length and the prepared callback. Every VideoView
 * made this way goes into players so that stop can move it to its end, and shares are checked both
 * on screen and in the backend's store, which is read under its own lock.
 */
package com.zalvalor.freestate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.activities.MediaPlayerActivity;
import com.zalvalor.freestate.fragments.AppFragment;
import com.zalvalor.freestate.fragments.CallLogFragment;
import com.zalvalor.freestate.fragments.ShareVideoFragment;
import com.zalvalor.freestate.fragments.SharedVideoListFragment;
import com.zalvalor.freestate.fragments.VideoDetailsFragment;
import com.zalvalor.freestate.fragments.VideoHistoryFragment;
import com.zalvalor.freestate.helpers.PrivateConstants;
import com.zalvalor.freestate.singleton.dataSingleton;

import backend.Store;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** Video library and call log (F5-F9), signed in as Alice Morgan. */
@RunWith(RobolectricTestRunner.class)
public class VideoLibraryTest {

    /**
     * Kept beside main so a test can recreate the activity; main must then be read again from it.
     */
    ActivityController<MainActivity> controller;
    MainActivity main;
    /** Players started here; a clip's watcher thread runs until the position reaches the end. */
    List<VideoView> players = new ArrayList<>();

    @Before
    public void launch() throws Exception {
        AppHarness.start();
        AppHarness.signIn("doctor@example.com");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Tests start only once the home fragment is shown and the timezones reply has filled a
        // non-empty list.
        AppHarness.waitUntil("home", () -> main.mFragment instanceof AppFragment
                && dataSingleton.getInstance().timezones.length() > 0);
    }

    @After
    public void stop() throws Exception {
        for (VideoView video : players) {
            // Seeking to the largest position lets each clip's watcher thread see the end and stop
            // before the backend is shut down.
            video.seekTo(Integer.MAX_VALUE);
        }
        // Clears the log Robolectric captured so it does not carry over into the next test.
        ShadowLog.clear();
        AppHarness.stop();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Opens a screen as the patient profile and a doctor's row do: cache emptied, then shown. */
    private View history(VideoHistoryFragment screen, int rows) throws Exception {
        // Emptied on every opening, so a second history in the same test does not start from what
        // the first one left.
        dataSingleton.getInstance().videosCache.clear();
        main.replaceFragmentAddBackstack(screen);
        return list(rows);
    }

    /** The current screen's list once it holds the given number of rows, all laid out. */
    private View list(int rows) throws Exception {
        // Rows count adapter items: in the video history item 0 is the search header, so 3 rows
        // mean two videos, and a search with no match leaves 1.
        AppHarness.waitUntil(rows + " rows", () -> {
            View screen = main.mFragment.getView();
            if (screen == null) {
                return false;
            }
            RecyclerView list = screen.findViewById(R.id.listView);
            // Also requires at least one child and no pending layout or adapter change, so the
            // children read afterwards hold the new rows; a list with zero items can never pass
            // this.
            return list.getAdapter() != null && list.getAdapter().getItemCount() == rows && list.getChildCount() > 0
                    && !list.isLayoutRequested() && !list.hasPendingAdapterUpdates();
        });
        return main.mFragment.getView().findViewById(R.id.listView);
    }

    private static List<String> column(View list, int id) {
        List<String> texts = new ArrayList<>();
        // Only attached children are read, so rows scrolled off screen are missed, and a child
        // without the view, such as the search header, adds nothing.
        for (int i = 0; i < ((ViewGroup) list).getChildCount(); i++) {
            View field = ((ViewGroup) list).getChildAt(i).findViewById(id);
            if (field != null) {
                texts.add(((TextView) field).getText().toString());
            }
        }
        return texts;
    }

    private void menu(int item, Class<?> screen) throws Exception {
        main.findViewById(item).performClick();
        AppHarness.idleFor(700);
        // Waits for both the fragment type and its view, since a fragment that has just been
        // swapped in may not have created its view yet.
        AppHarness.waitUntil(screen.getSimpleName(), () -> screen.isInstance(main.mFragment) && main.mFragment.getView() != null);
    }

    private View screen(Class<? extends Fragment> type) throws Exception {
        // A fragment can be current before its view exists, so both are polled before the view is
        // returned.
        AppHarness.waitUntil(type.getSimpleName(), () -> type.isInstance(main.mFragment) && main.mFragment.getView() != null);
        return main.mFragment.getView();
    }

    /** Waits for the screen's call to come back: the loading indicator is gone. */
    private static void loaded() throws Exception {
        // Passes when the latest dialog is not a ProgressDialog or is no longer showing, so it
        // also passes at once if no progress dialog was ever shown; callers wait for their screen
        // first.
        AppHarness.waitUntil("the reply", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return !(dialog instanceof ProgressDialog) || !dialog.isShowing();
        });
    }

    private View openDetailsOfTheFirstVisit() throws Exception {
        // Child 2 is the second video after the header; the history lists the newest first, so
        // this is the earlier visit.
        View list = history(new VideoHistoryFragment("1", "Evelyn Brooks"), 3);
        ((ViewGroup) list).getChildAt(2).performClick();
        View details = screen(VideoDetailsFragment.class);
        loaded();
        return details;
    }

    /** The player as Android starts it from the app's intent, prepared with the clip's length. */
    private MediaPlayerActivity play(Intent intent, int lengthMillis) {
        return play(intent, lengthMillis, false);
    }

    /** atEnd: positioned at the end, a clip's watcher checks the range once and stops. */
    private MediaPlayerActivity play(Intent intent, int lengthMillis, boolean atEnd) {
        // Built with the intent as the system would start it; Robolectric decodes no media, so the
        // length and the prepared event come from the shadow below.
        MediaPlayerActivity player = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
        VideoView video = player.findViewById(R.id.video);
        players.add(video);
        ShadowVideoView shadow = shadowOf(video);
        // Set before the prepared callback runs, so that callback and the watcher see this length.
        shadow.setDuration(lengthMillis);
        if (atEnd) {
            video.seekTo(lengthMillis);
        }
        // Calls the listener the activity registered on the VideoView by hand, with a null
        // MediaPlayer, as Robolectric never prepares the view itself.
        shadow.getOnPreparedListener().onPrepared(null);
        return player;
    }

    private static Intent clip(String url, String seek, String end) {
        // Extras are strings in seconds: seek 30 and end_time 90 mean a clip from 30000 to 90000
        // ms, as aSharedClipPlaysFromItsStartToItsEnd checks.
        Intent intent = new Intent().putExtra("url", url).putExtra("seek", seek);
        // A null end leaves the end_time extra out altogether instead of setting it.
        return end == null ? intent : intent.putExtra("end_time", end);
    }

    private void search(View list, String term) throws Exception {
        // The search field lives in the list's first child, the header, so this needs a laid-out
        // list.
        EditText field = ((ViewGroup) list).getChildAt(0).findViewById(R.id.searchfield);
        field.setText(term);
        // The search runs from the editor's search action, so the text is set first; callers then
        // wait for the new row count.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private JsonObject lastShare() {
        // Locked the same way as the other store access in this class, and the last record is
        // deep-copied so it can be read after the lock is released.
        synchronized (AppHarness.backend.store()) {
            List<JsonObject> shares = AppHarness.backend.store().records("video_shares");
            return shares.get(shares.size() - 1).deepCopy();
        }
    }

    @Test
    public void videoHistoryOfAPatientAndOfADoctor() throws Exception {
        // Three rows: the search header plus two videos, newest first.
        View list = history(new VideoHistoryFragment("1", "Evelyn Brooks"), 3);
        assertEquals("Search Videos for Evelyn Brooks", ((EditText) ((ViewGroup) list).getChildAt(0).findViewById(R.id.searchfield)).getHint());
        assertEquals(List.of("12/03/2025 11:30 AM EST", "12/01/2025 10:00 AM EST"), column(list, R.id.field1));
        // Each row lists its participants as bullet lines joined by newlines.
        assertEquals(List.of("\u2022 Brian Chen\n\u2022 Alice Morgan\n\u2022 Evelyn Brooks", "\u2022 Alice Morgan\n\u2022 Evelyn Brooks"),
                column(list, R.id.field2));

        // The three-argument form opens a doctor's history instead of a patient's; it shares the
        // newer visit with the patient's list but has a later one in place of the older.
        list = history(new VideoHistoryFragment("HCP", "2", "Brian Chen"), 3);
        assertEquals(List.of("12/09/2025 2:00 PM EST", "12/03/2025 11:30 AM EST"), column(list, R.id.field1));
    }

    @Test
    public void searchKeepsVideosWhoseNotesOrNamesHoldTheTerm() throws Exception {
        View list = history(new VideoHistoryFragment("1", "Evelyn Brooks"), 3);
        // An upper-case term still matches, so the filter ignores case; one video plus the header
        // gives 2 rows.
        search(list, "MEDICATION");
        list = list(2);
        assertEquals(List.of("12/03/2025 11:30 AM EST"), column(list, R.id.field1));
        search(list, "brian");
        list = list(2);
        assertEquals(List.of("12/03/2025 11:30 AM EST"), column(list, R.id.field1));
        search(list, "blood pressure");
        list = list(2);
        assertEquals(List.of("12/01/2025 10:00 AM EST"), column(list, R.id.field1));
        // No match leaves only the header, whose empty view is then shown; clearing the term
        // brings back all three rows and hides it.
        search(list, "x-ray");
        list = list(1);
        assertEquals(View.VISIBLE, ((ViewGroup) list).getChildAt(0).findViewById(R.id.empty).getVisibility());
        search(list, "");
        list = list(3);
        assertEquals(View.GONE, ((ViewGroup) list).getChildAt(0).findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void detailsPlayFromTheStartAndFromANote() throws Exception {
        View details = openDetailsOfTheFirstVisit();
        assertEquals("12/01/2025 10:00 AM EST", text(details, R.id.date));
        assertEquals("\u2022 Dr Alice Morgan (Me)", text(details, R.id.hcpname));
        assertEquals("Evelyn Brooks \u279e", text(details, R.id.patientname));
        ViewGroup notes = details.findViewById(R.id.notescontainer);
        // Note times are mm:ss, so 01:05 is the 65 seconds sent as seek when this note is tapped
        // below.
        assertEquals("01:05", text(notes.getChildAt(0), R.id.field1));
        assertEquals("Reviewed the blood pressure log", text(notes.getChildAt(0), R.id.field2));
        assertEquals("02:10", text(notes.getChildAt(1), R.id.field1));
        assertEquals("No note was added.", text(notes.getChildAt(1), R.id.field2));

        details.findViewById(R.id.thumbcontainer).performClick();
        Intent fromStart = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), fromStart.getComponent().getClassName());
        String url = fromStart.getStringExtra("url");
        // Only the prefix is compared, since the key query value is not fixed by the test.
        assertTrue(url, url.startsWith(PrivateConstants.apiUrl + "recordings/session-1.mp4?key="));
        VideoView video = play(fromStart, 300000).findViewById(R.id.video);
        assertEquals(url, shadowOf(video).getVideoPath());
        // Opened from the thumbnail, playback starts at position 0.
        assertEquals(0, video.getCurrentPosition());

        // Fetches the URL with a plain HTTP client to show the link works outside the app: a 200,
        // video/mp4, and "ftyp" at bytes 4 to 7, where an MP4 file's first box names its type.
        HttpResponse<byte[]> file = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, file.statusCode());
        assertEquals("video/mp4", file.headers().firstValue("Content-Type").get());
        assertEquals("ftyp", new String(file.body(), 4, 4));

        notes.getChildAt(0).performClick();
        Intent fromNote = shadowOf(main).getNextStartedActivity();
        assertEquals("65", fromNote.getStringExtra("seek"));
        // seek is in seconds: 65 becomes a start position of 65 * 1000 = 65000 ms.
        assertEquals(65000, ((VideoView) play(fromNote, 300000).findViewById(R.id.video)).getCurrentPosition());
    }

    @Test
    public void detailsRecreatedByTheSystemStillShowTheirVideo() throws Exception {
        openDetailsOfTheFirstVisit().findViewById(R.id.tvSharedVideo).performClick();
        screen(ShareVideoFragment.class);
        loaded();
        // Rotated on the share form; back then returns to the details the system recreated.
        controller.recreate();
        // The instance from before recreate has been destroyed, so main is read again before the
        // back press and the lookups that follow.
        main = controller.get();
        AppHarness.idleFor(1000);
        main.onBackPressed();
        AppHarness.waitUntil("the details", () -> {
            // Looked up in the container so the check does not depend on mFragment being set again
            // after recreation.
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.container);
            return shown instanceof VideoDetailsFragment && shown.getView() != null;
        });
        loaded();
        View details = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        assertEquals("12/01/2025 10:00 AM EST", text(details, R.id.date));
        assertEquals("Evelyn Brooks \u279e", text(details, R.id.patientname));
        details.findViewById(R.id.thumbcontainer).performClick();
        String url = shadowOf(main).getNextStartedActivity().getStringExtra("url");
        assertTrue(url, url.startsWith(PrivateConstants.apiUrl + "recordings/session-1.mp4?key="));
    }

    @Test
    public void aVideoThatCannotBeFetchedLeavesNoLoadingIndicator() throws Exception {
        View list = history(new VideoHistoryFragment("1", "Evelyn Brooks"), 3);
        // The recording is gone by the time the row is tapped: the server answers 404.
        synchronized (AppHarness.backend.store()) {
            // The store is edited under its lock; the row tapped next is the earlier visit, the
            // one whose URL names session-1.
            AppHarness.backend.store().find("video_sessions", "1").remove("archive");
        }
        ((ViewGroup) list).getChildAt(2).performClick();
        screen(VideoDetailsFragment.class);
        // The whole check: loaded must see the progress dialog gone even though the video could
        // not be fetched.
        loaded();
    }

    @Test
    public void sharedWithMeListsTheClipsSentToMe() throws Exception {
        menu(R.id.sharedVideo, SharedVideoListFragment.class);
        View list = list(1);
        // One shared clip, whose row shows when it was shared and who sent it.
        assertEquals(List.of("12/03/2025 2:40 PM EST"), column(list, R.id.field1));
        assertEquals(List.of("Shared by Brian Chen"), column(list, R.id.field2));
    }

    @Test
    public void aSharedClipPlaysFromItsStartToItsEnd() throws Exception {
        menu(R.id.sharedVideo, SharedVideoListFragment.class);
        ((ViewGroup) list(1)).getChildAt(0).performClick();
        View details = screen(VideoDetailsFragment.class);
        loaded();
        assertEquals("Brian Chen", text(details, R.id.hcpname));
        // The sender's note is shown, and the share link is hidden for a video that was shared
        // with me.
        assertEquals("Please look at the dose discussion", text(details, R.id.tvNoteLbl));
        assertEquals(View.GONE, details.findViewById(R.id.tvSharedVideo).getVisibility());

        details.findViewById(R.id.thumbcontainer).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertTrue(intent.getStringExtra("url").startsWith(PrivateConstants.apiUrl + "recordings/session-2.mp4?key="));
        assertEquals("30", intent.getStringExtra("seek"));
        assertEquals("90", intent.getStringExtra("end_time"));
        MediaPlayerActivity player = play(intent, 420000);
        VideoView video = player.findViewById(R.id.video);
        // Prepared at the clip's start: seek 30 s gives position 30000.
        assertEquals(30000, video.getCurrentPosition());
        // Reaching end_time, 90 s, closes the player; the position is then pushed to the end so
        // the watcher stops, and no range message may have appeared.
        video.seekTo(90000);
        AppHarness.waitUntil("the clip's end", player::isFinishing);
        video.seekTo(420000);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aClipIsKeptWithinItsStartAndEnd() throws Exception {
        String url = PrivateConstants.apiUrl + "recordings/session-2.mp4";
        // Before the 5 s lead-in the player jumps to the clip's start.
        MediaPlayerActivity player = play(clip(url, "30", "90"), 420000);
        VideoView video = player.findViewById(R.id.video);
        // 20000 ms is 10 s before the start, outside the 5 s lead-in, so the player moves back to
        // 30000 and stays open.
        video.seekTo(20000);
        AppHarness.waitUntil("the clip's start", () -> video.getCurrentPosition() == 30000);
        assertFalse(player.isFinishing());
        // Moved to the end so this clip's watcher thread stops.
        video.seekTo(420000);

        // An end of 0 is no end: the clip plays on.
        MediaPlayerActivity open = play(clip(url, "30", "0"), 420000);
        // The player must not finish during one second of waiting.
        assertFalse(AppHarness.within(1000, open::isFinishing));
        ((VideoView) open.findViewById(R.id.video)).seekTo(420000);

        String outOfRange = main.getString(R.string.invalid_time_video_share);
        // A start past the recording's length, and an end before the start, are told.
        for (String[] bad : new String[][] {{"90", "120", "60000"}, {"90", "30", "420000"}}) {
            // Reset so the wait can only see the toast from this case.
            ShadowToast.reset();
            // Prepared at the end so each refused clip's watcher checks once and stops.
            MediaPlayerActivity refused = play(clip(url, bad[0], bad[1]), Integer.parseInt(bad[2]), true);
            AppHarness.waitUntil("the message", () -> outOfRange.equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(refused.isFinishing());
        }
    }

    @Test
    public void shareAClipWithAColleague() throws Exception {
        openDetailsOfTheFirstVisit().findViewById(R.id.tvSharedVideo).performClick();
        View form = screen(ShareVideoFragment.class);
        loaded();
        View brian = pickColleague(form, "Brian Chen");
        // The colleague's row uses the circleonline drawable for its status circle.
        assertEquals(R.drawable.circleonline, shadowOf(brian.findViewById(R.id.circle).getBackground()).getCreatedFromResId());
        // Start 0:30 and end 1:15 are stored in seconds: 0 * 60 + 30 = 30 and 1 * 60 + 15 = 75, as
        // read back below.
        fill(form, "0", "30", "1", "15", "Blood pressure readings from 0:30");
        form.findViewById(R.id.btnSubmit).performClick();
        AppHarness.waitUntil("shared", () -> "Video shared successfully to Brian Chen".equals(AppHarness.dialogText()));

        JsonObject share = lastShare();
        // Id 2, because the store already holds a share with id 1, the one the backward-clip test
        // still reads as the last.
        assertEquals("2", Store.text(share, "id"));
        assertEquals("1", Store.text(share, "sender_hcp_id"));
        assertEquals("2", Store.text(share, "receiver_hcp_id"));
        assertEquals("1", Store.text(share, "video_session_id"));
        assertEquals("30", Store.text(share, "start_time"));
        assertEquals("75", Store.text(share, "end_time"));
        assertEquals("Blood pressure readings from 0:30", Store.text(share, "notes"));
    }

    /** Picks the colleague's row in the dialog; returns the row. */
    private View pickColleague(View form, String name) throws Exception {
        form.findViewById(R.id.tvHCP).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView names = dialog.findViewById(R.id.listView);
        View picked = null;
        // Starts at 1, so the first item is never picked; each row is built through the adapter
        // and a match is clicked with performItemClick, after which the dialog must be closed.
        for (int i = 1; i < names.getAdapter().getCount(); i++) {
            View row = names.getAdapter().getView(i, null, names);
            if (name.equals(text(row, R.id.title))) {
                names.performItemClick(row, i, i);
                picked = row;
            }
        }
        assertFalse(dialog.isShowing());
        return picked;
    }

    private static void fill(View form, String startMin, String startSec, String endMin, String endSec, String note) {
        ((EditText) form.findViewById(R.id.edtStartMin)).setText(startMin);
        ((EditText) form.findViewById(R.id.edtStartSec)).setText(startSec);
        ((EditText) form.findViewById(R.id.edtEndMin)).setText(endMin);
        ((EditText) form.findViewById(R.id.edtEndSec)).setText(endSec);
        ((EditText) form.findViewById(R.id.tvMessage)).setText(note);
    }

    @Test
    public void eachMissingFieldIsToldInOrderAndABackwardClipIsRefused() throws Exception {
        openDetailsOfTheFirstVisit().findViewById(R.id.tvSharedVideo).performClick();
        View form = screen(ShareVideoFragment.class);
        loaded();
        // Each submit with a field still empty shows one message, in form order; after it is
        // dismissed that field is filled, so the next submit reaches the following check.
        String[] messages = {"Please select HCP", "Please enter start time", "Please enter start secound",
                "Please enter end time", "Please enter end secound", "Please enter note"};
        int[] fields = {R.id.tvHCP, R.id.edtStartMin, R.id.edtStartSec, R.id.edtEndMin, R.id.edtEndSec};
        for (int i = 0; i < messages.length; i++) {
            form.findViewById(R.id.btnSubmit).performClick();
            String message = messages[i];
            AppHarness.waitUntil(message, () -> message.equals(AppHarness.dialogText()));
            ShadowDialog.getLatestDialog().dismiss();
            // Step 0 picks the colleague; steps 1 to 4 set start min and sec to 1 and end min and
            // sec to 0, giving start 1:01 = 61 s; step 5 fills nothing and only checks the note's
            // message.
            if (i == 0) {
                pickColleague(form, "Brian Chen");
            } else if (i < fields.length) {
                ((EditText) form.findViewById(fields[i])).setText(i < 3 ? "1" : "0");
            }
        }
        // End 0:30 before start 1:01: the server refuses and the screen stays.
        ((EditText) form.findViewById(R.id.edtEndSec)).setText("30");
        ((EditText) form.findViewById(R.id.tvMessage)).setText("Backwards");
        form.findViewById(R.id.btnSubmit).performClick();
        loaded();
        // The last share still has id 1, so nothing was stored for the 30 s end against the 61 s
        // start.
        assertEquals("1", Store.text(lastShare(), "id"));
        assertTrue(main.mFragment instanceof ShareVideoFragment);
        // The refusal shows no message dialog either.
        assertNull(AppHarness.dialogText());
    }

    @Test
    public void callLogForADateRange() throws Exception {
        menu(R.id.callHistory, CallLogFragment.class);
        // All my calls, oldest first; the list scrolls to the latest.
        View list = list(5);
        List<String> calls = column(list, R.id.field2);
        // The last attached row is the latest call, since the list scrolls to it.
        assertEquals("Alice Morgan to Brian Chen", calls.get(calls.size() - 1));
        assertEquals("12/09/2025 02:00 PM", column(list, R.id.field1).get(calls.size() - 1));
        assertEquals("Duration 4:00", column(list, R.id.field3).get(calls.size() - 1));

        View screen = main.mFragment.getView();
        // Months are zero-based, as in Calendar: 11 is December, which the label shows as 12.
        pickDate(screen, R.id.start, 2025, 11, 2);
        pickDate(screen, R.id.end, 2025, 11, 5);
        assertEquals("12/02/2025", text(screen, R.id.start));
        assertEquals("12/05/2025", text(screen, R.id.end));
        screen.findViewById(R.id.btnSubmit).performClick();
        list = list(2);
        // Two calls fall in the picked range, each row naming caller and callees, with durations
        // shown as minutes and seconds.
        assertEquals(List.of("Brian Chen to Alice Morgan, Evelyn Brooks", "Alice Morgan to Frank Ortiz"), column(list, R.id.field2));
        assertEquals(List.of("Duration 7:00", "Duration 3:05"), column(list, R.id.field3));
    }

    /** Picks a day in the label's date picker; the picker reports it once the click is handled. */
    private static DatePickerDialog pickDate(View screen, int label, int year, int month, int day) throws Exception {
        screen.findViewById(label).performClick();
        // The picker opened by the label click is the latest dialog; updateDate and the positive
        // button report the day as a user's pick would.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The label is only set once the click is handled, so callers read it after the dialog
        // closes.
        AppHarness.waitUntil("the picked day", () -> !dialog.isShowing());
        return dialog;
    }

    @Test
    public void theRangeNeedsBothDatesAndEndsAfterItsStart() throws Exception {
        menu(R.id.callHistory, CallLogFragment.class);
        list(5);
        View screen = main.mFragment.getView();
        // Picking a start clears the end until it is picked again.
        pickDate(screen, R.id.start, 2025, 11, 3);
        // An empty end fails the check on submit, shown as a dialog.
        assertEquals("", text(screen, R.id.end));
        screen.findViewById(R.id.btnSubmit).performClick();
        AppHarness.waitUntil("told", () -> "Select valid dates".equals(AppHarness.dialogText()));
        ShadowDialog.getLatestDialog().dismiss();

        // The end cannot be before the start; one day holds that day's calls in my time zone.
        DatePickerDialog end = pickDate(screen, R.id.end, 2025, 11, 1);
        // The end asked for the 1st but comes back as the 3rd, the start, because the end picker
        // cannot go below the start.
        assertEquals(3, end.getDatePicker().getDayOfMonth());
        assertEquals("12/03/2025", text(screen, R.id.end));
        screen.findViewById(R.id.btnSubmit).performClick();
        View list = list(1);
        assertEquals(List.of("Brian Chen to Alice Morgan, Evelyn Brooks"), column(list, R.id.field2));

        // A range without calls shows none.
        pickDate(screen, R.id.start, 2025, 10, 1);
        pickDate(screen, R.id.end, 2025, 10, 2);
        screen.findViewById(R.id.btnSubmit).performClick();
        // loaded is used here instead of list, because an empty result lays out no children and
        // list waits for at least one.
        loaded();
        assertEquals(0, ((RecyclerView) list).getAdapter().getItemCount());
    }
}
