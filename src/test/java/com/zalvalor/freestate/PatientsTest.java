/*
 * Robolectric tests, using native graphics, that sign in as a doctor through home(), walk
 * MainActivity to patient lists, a patient's profile, the vitals tabs, filters, thresholds and the
 * waiting room, and check rendered text, started intents and records in the AppHarness backend's
 * Store. The tests seed data by inserting blood pressure readings straight into the Store with
 * reading(), then open screens through profile() and openVitals(), which always start from a fresh
 * sign-in. Screens are read by walking the view tree, because list rows repeat ids: shown()
 * collects all visible texts, find() takes the first visible match, and row() climbs from a text
 * to its row. page() reaches the vitals and alert pages inside the PatientVitalsFragment tabs, and
 * the waiting-room tests connect extra Ably realtime clients that enter presence as patient
 * devices.
 */
package com.zalvalor.freestate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bogdwellers.pinchtozoom.ImageMatrixTouchHandler;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalvalor.freestate.activities.AdjustThresholdsActivity;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.activities.PdfActivity;
import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.fragments.AppFragment;
import com.zalvalor.freestate.fragments.CustomizeFilterFragment;
import com.zalvalor.freestate.fragments.DateFilterFragment;
import com.zalvalor.freestate.fragments.MonthFilterFragmentFragment;
import com.zalvalor.freestate.fragments.MyPatients;
import com.zalvalor.freestate.fragments.NewReadingFragment;
import com.zalvalor.freestate.fragments.PatientProfileFragment;
import com.zalvalor.freestate.fragments.PatientVitalsFragment;
import com.zalvalor.freestate.fragments.ThreshholdsFragment;
import com.zalvalor.freestate.fragments.VitalsFragment;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.singleton.dataSingleton;

import backend.Realtime;
import backend.Store;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import io.ably.lib.realtime.AblyRealtime;
import io.ably.lib.realtime.Channel;
import io.ably.lib.realtime.ChannelBase;
import io.ably.lib.realtime.ConnectionState;
import io.ably.lib.realtime.Presence;
import io.ably.lib.types.ClientOptions;
import io.ably.lib.types.PresenceMessage;
import io.ably.lib.util.Multicaster;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Patients (jobs C1-C11): list, profile, notes, uploads, readings, filters, thresholds, alerts, waiting room. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1600dp")
public class PatientsTest {

    /**
     * reading() turns a day and hour into epoch seconds in this zone, and days are counted back
     * from today in the same zone; the tests expect the same hour back on screen, so hour 9 shows
     * as "09:00".
     */
    static final ZoneId NY = ZoneId.of("America/New_York");

    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void begin() throws Exception {
        // No one is signed in here; each test signs in through home() or profile() with the
        // account it needs.
        AppHarness.start();
    }

    @After
    public void end() throws Exception {
        AppHarness.stop();
    }

    // ---- C1

    @Test
    public void myPatientsAllPatientsAndSearch() throws Exception {
        // The tab bar is offered only to a practice whose name holds "FreeState Healthcare", as Brian's does.
        home("brian.chen@example.com");
        main.findViewById(R.id.patients).performClick();
        // The menu entry triggers a fragment transaction and a request, so time is idled before
        // polling for the list.
        AppHarness.idleFor(700);
        AppHarness.waitUntil("my patients", () -> shown().contains("Evelyn Brooks"));
        // My Patients holds only this doctor's own patients, so a patient of another doctor is
        // absent until the second tab is chosen.
        assertFalse(shown().contains("Frank Ortiz"));

        MyPatients list = (MyPatients) current();
        assertEquals(View.VISIBLE, list.getView().findViewById(R.id.tabBar).getVisibility());
        ((TabLayout) list.getView().findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        AppHarness.waitUntil("all patients", () -> shown().contains("Frank Ortiz"));
        assertTrue(shown().contains("Evelyn Brooks"));

        ((EditText) find(list.getView(), R.id.searchfield)).setText("ort");
        find(list.getView(), R.id.search).performClick();
        AppHarness.waitUntil("search result", () -> !shown().contains("Evelyn Brooks"));
        assertTrue(shown().contains("Frank Ortiz"));
    }

    // ---- C2, C5

    @Test
    public void profileShowsTheRecordDoctorsInsuranceNotesAndDials() throws Exception {
        View profile = profile("Evelyn Brooks");
        assertEquals("+1 410 555 0201", text(profile, R.id.phonenumber));
        assertEquals("12 Mulberry Street\nBaltimore\n21201", text(profile, R.id.address));
        assertEquals("Alice Morgan", text(profile, R.id.pcp));
        assertEquals("Brian Chen", text(profile, R.id.otherpcp));
        // The insurance line loads separately from the profile, so the test waits for its bullet
        // before comparing the whole text.
        AppHarness.waitUntil("insurance", () -> text(profile, R.id.hipolicy).startsWith("•"));
        assertEquals("• Evelyn Brooks, MBX-448-210-77, Chesapeake Mutual Health", text(profile, R.id.hipolicy));
        // Notes are listed with a bullet, and each carries its date, time zone and author.
        AppHarness.waitUntil("notes", () -> shown().contains("• Started home readings twice a day."));
        assertTrue(shown().contains("Tuesday, January 16, 2024 - 11:00AM EST with Brian Chen"));
        assertEquals("Disabled", text(profile, R.id.prescription));
        // The appointment list is served by the appointments' calls; this section may stay empty.

        dataSingleton app = dataSingleton.getInstance();
        // Opening a profile fills the singleton: currentPatient, and primaryHCP with its
        // specialties in stored order, where index 1 is the second one.
        assertEquals("1", app.currentPatient.getId());
        assertEquals("Alice Morgan", app.primaryHCP.name);
        assertEquals("Cardiology", app.primaryHCP.getSpecialties().get(1).getName());

        profile.findViewById(R.id.phonenumber).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial intent uses the shown number with its spaces removed: "+1 410 555 0201" becomes
        // "tel:+14105550201".
        assertEquals("tel:+14105550201", dial.getDataString());
    }

    @Test
    public void leavingTheProfileBeforeItsAnswersComeKeepsTheAppRunning() throws Exception {
        home("doctor@example.com");
        main.findViewById(R.id.patients).performClick();
        AppHarness.idleFor(700);
        AppHarness.waitUntil("my patients", () -> shown().contains("Evelyn Brooks"));
        // Back at once: the profile's answers, her scheduled appointment among them, come after it left.
        row(current().getView(), "Evelyn Brooks", R.id.back).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        current().getView().findViewById(R.id.head_back).performClick();
        // The late replies must not crash the app; returning to My Patients shows that it still
        // runs.
        AppHarness.waitUntil("my patients again", () -> current() instanceof MyPatients && current().getView() != null);

        row(current().getView(), "Evelyn Brooks", R.id.back).performClick();
        // On a second opening the profile waits for its answers, and the one scheduled appointment
        // fills appointmentscontainer.
        AppHarness.waitUntil("the appointment", () -> current() instanceof PatientProfileFragment && current().getView() != null
                && ((ViewGroup) current().getView().findViewById(R.id.appointmentscontainer)).getChildCount() == 1);
    }

    // ---- C3

    @Test
    public void noteIsSavedAndListed() throws Exception {
        View profile = profile("Evelyn Brooks");
        profile.findViewById(R.id.addnote).performClick();
        // An empty note is refused before any request is made, so the message is read at once,
        // without a wait.
        assertEquals("Please enter a note", AppHarness.dialogText());

        ((EditText) profile.findViewById(R.id.notefield)).setText("Repeat readings on Friday.");
        profile.findViewById(R.id.addnote).performClick();
        AppHarness.waitUntil("the new note", () -> shown().contains("• Repeat readings on Friday."));
        // After a save the note field is emptied.
        assertEquals("", text(profile, R.id.notefield));
        synchronized (store()) {
            // The note is stored linked to the signed-in doctor (hcp 1) and the patient (patient
            // 1).
            JsonObject note = store().findBy("patient_notes", "note", "Repeat readings on Friday.");
            assertEquals("1", Store.text(note, "hcp_id"));
            assertEquals("1", Store.text(note, "patient_id"));
        }
    }

    // ---- C4

    @Test
    public void pickedPictureIsUploadedAndOpensZoomable() throws Exception {
        View profile = profile("Evelyn Brooks");
        profile.findViewById(R.id.addfile).performClick();
        // addfile starts a picker for a result, so the intent is read from the for-result queue,
        // not from the started-activity queue.
        AppHarness.waitUntil("the picker", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());

        // A 40×30 blue PNG is written to the cache directory and returned to the activity as the
        // picker's file Uri.
        File picture = new File(main.getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        AppHarness.waitUntil("the upload row", () -> ((ViewGroup) profile.findViewById(R.id.filescontainer)).getChildCount() == 1);
        View row = ((ViewGroup) profile.findViewById(R.id.filescontainer)).getChildAt(0);
        // The upload is named "profile" plus six digits with a .jpg extension, even though the
        // picked file is a PNG.
        assertTrue(text(row, R.id.filename).matches("profile\\d{6}\\.jpg"));
        synchronized (store()) {
            assertEquals(1, store().records("patient_uploads").size());
        }

        row.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PdfActivity.class.getName(), open.getComponent().getClassName());
        // PdfActivity is built from the captured intent, so it opens the upload that row refers
        // to.
        PdfActivity viewer = Robolectric.buildActivity(PdfActivity.class, open).setup().get();
        ImageView image = viewer.findViewById(R.id.pdfView);
        AppHarness.waitUntil("the picture", () -> image.getDrawable() != null);
        // The picture view gets an ImageMatrixTouchHandler as its touch listener, which is what
        // makes it zoomable.
        assertTrue(shadowOf(image).getOnTouchListener() instanceof ImageMatrixTouchHandler);

        // Once the file is gone from the server, opening it stops loading and says so.
        synchronized (store()) {
            // The file record is removed through the upload's file_id, while the upload row itself
            // stays in place.
            store().remove("files", store().find("files", Store.text(store().records("patient_uploads").get(0), "file_id")));
        }
        row.performClick();
        Robolectric.buildActivity(PdfActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        AppHarness.waitUntil("the message", () -> "No such file.".equals(AppHarness.dialogText()));
        // After the failure message, no progress dialog may still be showing.
        assertFalse(progressShowing());
    }

    // ---- C6, C8

    @Test
    public void readingsPageZoomAndOpenInFull() throws Exception {
        LocalDate today = LocalDate.now(NY);
        // 23 readings, one per day starting yesterday, with systolic 120 + i, so the newest is 120
        // and the oldest 142; only the newest comes from "app", the rest from "googlefit".
        for (int i = 0; i < 23; i++) {
            reading(today.minusDays(i + 1), 9, 120 + i, 80, 70, i == 0 ? "app" : "googlefit");
        }
        VitalsFragment vitals = vitals();
        View screen = vitals.getView();
        AppHarness.waitUntil("page 1", () -> "Page 1 of 3".equals(text(screen, R.id.currentPage)));
        // Ten rows per page, so 23 readings make 3 pages, the last holding 23 − 20 = 3.
        assertEquals(10, rows(screen));
        assertTrue(shown().contains("Google Fit"));

        find(screen, R.id.leftarrow).performClick();
        // The left arrow on the first page changes nothing, so the check runs at once.
        assertEquals("Page 1 of 3", text(screen, R.id.currentPage));
        find(screen, R.id.rightarrow).performClick();
        find(screen, R.id.rightarrow).performClick();
        AppHarness.waitUntil("page 3", () -> "Page 3 of 3".equals(text(screen, R.id.currentPage)));
        assertEquals(3, rows(screen));
        // The right arrow on the last page is likewise a no-op.
        find(screen, R.id.rightarrow).performClick();
        assertEquals("Page 3 of 3", text(screen, R.id.currentPage));
        find(screen, R.id.leftarrow).performClick();
        find(screen, R.id.leftarrow).performClick();
        AppHarness.waitUntil("page 1 again", () -> "Page 1 of 3".equals(text(screen, R.id.currentPage)));

        // The newest reading first; in full, the app's own source reads as manual.
        row(screen, "120", R.id.listitem).performClick();
        AppHarness.waitUntil("the reading", () -> current() instanceof NewReadingFragment && current().getView() != null);
        View full = current().getView();
        assertEquals("120", text(full, R.id.tvSysValue));
        // The "app" source reads as manual in the full view, and the label keeps its trailing
        // space.
        assertEquals("Manual (App) ", text(full, R.id.tvReadingName));
        assertEquals("09:00", text(full, R.id.tvTime));
        // Popping the back stack recreates the tab pages' views, so the vitals page is fetched
        // anew through vitals(current()).
        main.getSupportFragmentManager().popBackStack();
        AppHarness.waitUntil("back to the readings", () -> current() instanceof PatientVitalsFragment);

        VitalsFragment again = vitals(current());
        View chartScreen = again.getView();
        AppHarness.waitUntil("readings again", () -> "Page 1 of 3".equals(text(chartScreen, R.id.currentPage)));
        // The graph button shows the chart, and the test waits until that view is actually shown.
        find(chartScreen, R.id.graph).performClick();
        AppHarness.waitUntil("the chart", () -> find(chartScreen, R.id.chart).isShown());
        LineChart chart = (LineChart) find(chartScreen, R.id.chart);
        List<LineDataSet> sets = chart.getData().getDataSets();
        assertEquals(3, sets.size());
        assertEquals(23, sets.get(0).getEntries().size());
        // The first data set has one entry per reading, oldest first: its first entry is the 23rd
        // reading, 120 + 22 = 142.
        assertEquals(142f, sets.get(0).getEntries().get(0).getY(), 0f);
        find(chartScreen, R.id.tvZoomIn).performClick();
        assertTrue(chart.getZoom() > 1f);
        find(chartScreen, R.id.tvZoomOut).performClick();
        // Zooming out after one zoom-in returns to a scale of exactly 1.
        assertEquals(1f, chart.getZoom(), 0f);
    }

    @Test
    public void otherSourcesAreLabelledBluetoothInFull() throws Exception {
        // Any source other than "app" here, "app_ble", is labelled Bluetooth in both the list and
        // the full view.
        reading(LocalDate.now(NY).minusDays(1), 7, 131, 85, 66, "app_ble");
        View screen = vitals().getView();
        AppHarness.waitUntil("the reading", () -> shown().contains("Bluetooth (App)"));
        row(screen, "131", R.id.listitem).performClick();
        AppHarness.waitUntil("in full", () -> current() instanceof NewReadingFragment && current().getView() != null);
        assertEquals("Bluetooth (App) ", text(current().getView(), R.id.tvReadingName));
        // A reading stored with empty tags shows "None" as its tag.
        assertEquals("None", text(current().getView(), R.id.tvTag));
    }

    @Test
    public void aReadingSwipedLeftIsRemovedOnceConfirmed() throws Exception {
        JsonObject swiped = reading(LocalDate.now(NY).minusDays(1), 7, 131, 85, 66, "app");
        View screen = vitals().getView();
        AppHarness.waitUntil("the reading", () -> rows(screen) == 1);
        RecyclerView list = screen.findViewById(R.id.listView);
        // Child 0 of the RecyclerView is the header, so child 1 is the reading's row.
        View row = list.getChildAt(1);
        float y = row.getTop() + row.getHeight() / 2f;
        // The swipe starts at 90% of the width, moves left by 8% per step over ten 20 ms steps,
        // and lifts at 10%, a 220 ms swipe of 80% of the width.
        float x = list.getWidth() * 0.9f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x - i * list.getWidth() * 0.08f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x - list.getWidth() * 0.8f, y, 0));
        // The swipe animation and the dialog it opens need idle time before the dialog is read.
        AppHarness.idleFor(1000);
        Dialog question = ShadowDialog.getLatestDialog();
        assertTrue(question != null && question.isShowing());
        assertEquals("ARE YOU SURE YOU WANT TO REMOVE THIS READING?", text(question.getWindow().getDecorView(), R.id.txt_dia));
        question.findViewById(R.id.btn_yes).performClick();
        // After a yes, the row leaves the list and the reading leaves the backend.
        AppHarness.waitUntil("the reading removed", () -> rows(screen) == 0);
        synchronized (store()) {
            assertNull(store().find("blood_pressure_readings", Store.text(swiped, "id")));
        }
    }

    /** Rotation or a process restore recreates the screens through the arguments they were given. */
    @Test
    public void recreatedScreensKeepTheirPatient() throws Exception {
        reading(LocalDate.now(NY).minusDays(1), 9, 150, 80, 70, "app");
        VitalsFragment vitals = vitals();
        AppHarness.waitUntil("the reading", () -> rows(vitals.getView()) == 1);
        row(vitals.getView(), "150", R.id.listitem).performClick();
        AppHarness.waitUntil("in full", () -> current() instanceof NewReadingFragment && current().getView() != null);

        // recreate() rebuilds the activity from saved state; the reading's full view, the vitals
        // tabs and the profile are all restored from the arguments they were created with.
        controller.recreate();
        main = controller.get();
        main.getSupportFragmentManager().popBackStack();
        // Popping back from the full view must show the vitals tab for the same patient, with its
        // single reading.
        AppHarness.waitUntil("the readings", () -> current() instanceof PatientVitalsFragment && vitals(current()) != null
                && rows(vitals(current()).getView()) == 1);
        Fragment tabs = current();
        assertEquals("Evelyn Brooks's Vitals", text(vitals(tabs).getView(), R.id.title));
        // Its alert and the 9 seeded ones.
        AppHarness.waitUntil("the alerts", () -> alerts(tabs) != null
                && ((RecyclerView) alerts(tabs).getView().findViewById(R.id.listView)).getAdapter().getItemCount() - 1 == 10);

        main.getSupportFragmentManager().popBackStack();
        AppHarness.waitUntil("the profile", () -> current() instanceof PatientProfileFragment && current().getView() != null
                && "Evelyn Brooks".equals(text(current().getView(), R.id.name)));
        View profile = current().getView();
        ((PatientProfileFragment) current()).uploadImage(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        AppHarness.waitUntil("the upload row", () -> ((ViewGroup) profile.findViewById(R.id.filescontainer)).getChildCount() == 1);
    }

    // ---- C7

    @Test
    public void customFilterByWeekdayDateMonthAndTimeOfDay() throws Exception {
        LocalDate day = LocalDate.now(NY).minusDays(3);
        // Three readings: two on one day at 08:00 and 19:00, and one at 19:00 on the day before.
        reading(day, 8, 121, 81, 61, "app");
        reading(day, 19, 122, 82, 62, "app");
        reading(day.minusDays(1), 19, 123, 83, 63, "app");
        View screen = vitals().getView();
        AppHarness.waitUntil("readings", () -> rows(screen) == 3);

        // Day: none of the times of day is refused; then evenings on that weekday of that week. A
        // day picked for the refused apply and cleared again is not sent with the next one.
        View filter = openFilter(screen, 0);
        // Each time-of-day toggle is tapped once, turning all four off, so the apply below has no
        // time of day left and is refused.
        for (int id : new int[] {R.id.llMorning, R.id.llAfternoon, R.id.llEvening, R.id.llNight}) {
            filter.findViewById(id).performClick();
        }
        dayBox(filter, day.minusDays(1)).setChecked(true);
        filter.findViewById(R.id.apply).performClick();
        assertEquals(main.getString(R.string.vital_filter_time_required), AppHarness.dialogText());
        // The earlier day's box, checked only for the refused apply, is cleared; only the evening
        // toggle and the reading day's box are turned on for the next apply.
        dayBox(filter, day.minusDays(1)).setChecked(false);
        filter.findViewById(R.id.llEvening).performClick();
        dayBox(filter, day).setChecked(true);
        filter.findViewById(R.id.apply).performClick();
        // That apply leaves only the evening reading on the chosen day, since the 08:00 one is on
        // the same day but in the morning.
        filtered(1);
        AppHarness.waitUntil("the evening reading", () -> shown().contains("122"));

        // Date: that day of the month, at any time, up to the next day.
        filter = openFilter(vitals(current()).getView(), 1);
        // On the Date tab, the cell whose text is the day of the month is tapped, as the start
        // date.
        find(page(current(), DateFilterFragment.class).getView(), v -> v.getId() == R.id.tvName
                && String.valueOf(day.getDayOfMonth()).equals(((TextView) v).getText().toString())).performClick();
        filter.findViewById(R.id.end).performClick();
        DatePickerDialog end = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, hence getMonthValue() − 1; the end date is the
        // day after the chosen day.
        end.updateDate(day.plusDays(1).getYear(), day.plusDays(1).getMonthValue() - 1, day.plusDays(1).getDayOfMonth());
        end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitUntil("the picked day", () -> !end.isShowing());
        filter.findViewById(R.id.apply).performClick();
        // Both readings on the chosen day match, at any hour.
        filtered(2);

        // Back from a reading in full, the list is the last 30 days again, up to today.
        row(vitals(current()).getView(), "121", R.id.listitem).performClick();
        AppHarness.waitUntil("in full", () -> current() instanceof NewReadingFragment && current().getView() != null);
        main.getSupportFragmentManager().popBackStack();
        // Returning from a reading's full view puts the list back to its default range, so all 3
        // readings show and the end field reads today in MM/dd/yyyy.
        filtered(3);
        assertEquals(new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date()), text(vitals(current()).getView(), R.id.end));

        // Month: evenings of that month.
        filter = openFilter(vitals(current()).getView(), 2);
        find(page(current(), MonthFilterFragmentFragment.class).getView(), v -> v.getId() == R.id.tvName
                && new SimpleDateFormat("MMM").format(java.sql.Date.valueOf(day)).equals(((TextView) v).getText().toString())).performClick();
        // Morning, afternoon and night are turned off, so only evenings remain selected.
        for (int id : new int[] {R.id.llMorning, R.id.llAfternoon, R.id.llNight}) {
            filter.findViewById(id).performClick();
        }
        filter.findViewById(R.id.apply).performClick();
        // Two evening readings fall in that month when the day before is in the same month; if the
        // chosen day is the first, the earlier reading falls in the previous month and only 1
        // counts.
        filtered(day.minusDays(1).getMonth() == day.getMonth() ? 2 : 1);
    }

    private void filtered(int count) throws Exception {
        // Polls the vitals page of whatever tab fragment is current, since applying a filter
        // replaces the filter screen with a new vitals screen.
        AppHarness.waitUntil(count + " filtered readings", () -> current() instanceof PatientVitalsFragment
                && vitals(current()) != null && rows(vitals(current()).getView()) == count);
    }

    /** The Day page's box of the date's weekday in its week of the month. */
    private CheckBox dayBox(View filter, LocalDate date) {
        // The id is "cb", the first two letters of the weekday in title case, and the week of the
        // month as (dayOfMonth − 1) / 7 + 1; for example, Wednesday the 17th gives (17 − 1) / 7 +
        // 1 = 3, so "cbWe3".
        String box = "cb" + date.getDayOfWeek().name().charAt(0) + date.getDayOfWeek().name().substring(1, 2).toLowerCase()
                + ((date.getDayOfMonth() - 1) / 7 + 1);
        // The id is resolved at runtime by name, since it is built from the date.
        return (CheckBox) find(filter, main.getResources().getIdentifier(box, "id", main.getPackageName()));
    }

    private View openFilter(View vitals, int tab) throws Exception {
        // tvCustomize replaces the vitals tabs with CustomizeFilterFragment, which has tab 0 for
        // Day, 1 for Date and 2 for Month.
        find(vitals, R.id.tvCustomize).performClick();
        AppHarness.waitUntil("the filter", () -> current() instanceof CustomizeFilterFragment && current().getView() != null);
        ((TabLayout) current().getView().findViewById(R.id.tabsFilter)).getTabAt(tab).select();
        // Selecting a tab swaps its page in, so time is idled before the caller reads the page.
        AppHarness.idleFor(500);
        return current().getView();
    }

    // ---- C9

    @Test
    public void thresholdsAreCheckedSavedAndShownAgain() throws Exception {
        View screen = vitals().getView();
        screen.findViewById(R.id.thresholds).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The thresholds button starts AdjustThresholdsActivity with the patient's id in the
        // "userid" extra.
        assertEquals("1", intent.getStringExtra("userid"));
        AdjustThresholdsActivity adjust = Robolectric.buildActivity(AdjustThresholdsActivity.class, intent).setup().get();
        // The seeded thresholds show once loaded: a systolic range of 90 to 140.
        AppHarness.waitUntil("the thresholds", () -> "140".equals(text(adjust.getWindow().getDecorView(), R.id.systolicmax)));
        assertEquals("90", text(adjust.getWindow().getDecorView(), R.id.systolicmin));

        // Bounds are inclusive; each min must stay below its max.
        fill(adjust, "69", "220", "70", "70", "100", "100");
        assertEquals("Systolic Min needs to be between 70 to 120 mmHg.\n"
                + "Diastolic Min must be less than the Max Diastolic field.\n"
                + "Heart Rate Min must be less than the Max Heart Rate field.", AppHarness.dialogText());
        // Each value is one step outside its range (221 > 220, 29 < 30, 121 > 120), while 120 as
        // the systolic minimum sits on its upper bound and is accepted.
        fill(adjust, "120", "221", "29", "121", "29", "221");
        assertEquals("Systolic Max needs to be between 90 to 220 mmHg.\n"
                + "Diastolic Min needs to be between 30 to 70 mmHg.\n"
                + "Diastolic Max needs to be between 50 to 120 mmHg.\n"
                + "Heart Rate Min needs to be between 30 to 100 BPM.\n"
                + "Heart Rate Max needs to be between 100 to 220 BPM.", AppHarness.dialogText());
        // An empty field gives only the fill-all message, without any of the range messages.
        fill(adjust, "", "150", "60", "95", "55", "105");
        assertEquals("Please fill in all fields before continuing.", AppHarness.dialogText());

        // 70 is accepted on the systolic lower bound, and the save request goes to the backend.
        fill(adjust, "70", "150", "60", "95", "55", "105");
        AppHarness.waitUntil("saved", () -> "Thresholds Adjusted.".equals(AppHarness.dialogText()));
        synchronized (store()) {
            JsonObject saved = store().findBy("blood_pressure_thresholds", "patient_id", "1");
            assertEquals("70", Store.text(saved, "min_systolic"));
            assertEquals("105", Store.text(saved, "max_heart_rate"));
        }
        // A second activity built from the same intent loads the saved values from the backend.
        AdjustThresholdsActivity reopened = Robolectric.buildActivity(AdjustThresholdsActivity.class, intent).setup().get();
        AppHarness.waitUntil("shown again", () -> "70".equals(text(reopened.getWindow().getDecorView(), R.id.systolicmin)));
        assertEquals("55", text(reopened.getWindow().getDecorView(), R.id.hrmin));

        // A refused save (here the session has ended) stops the indicator and says why.
        new TinyDB(Global.getInstance()).putString("token", "ended");
        fill(reopened, "75", "150", "60", "95", "55", "105");
        AppHarness.waitUntil("the refusal", () -> "Please sign in again.".equals(AppHarness.dialogText()));
        // The refusal must also close the progress dialog.
        assertFalse(progressShowing());
    }

    // ---- C10

    @Test
    public void alertsArePaged() throws Exception {
        LocalDate today = LocalDate.now(NY);
        List<JsonObject> added = new ArrayList<>();
        for (int i = 0; i < 11; i++) {
            // 11 readings at 10:00 with systolic 150 + i, each above the 140 maximum, so each
            // makes an alert.
            added.add(reading(today.minusDays(i + 1), 10, 150 + i, 80, 70, "web"));
        }
        PatientVitalsFragment tabs = (PatientVitalsFragment) openVitals();
        ((TabLayout) tabs.getView().findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        AppHarness.waitUntil("the alerts", () -> alerts(tabs) != null && "Page 1 of 2".equals(text(alerts(tabs).getView(), R.id.currentPage)));
        View screen = alerts(tabs).getView();
        // 11 new alerts and 9 seeded ones make 20, which is 10 on page 1 and a full page 2.
        assertEquals(10, ((RecyclerView) screen.findViewById(R.id.listView)).getAdapter().getItemCount() - 1);
        assertTrue(shown().contains("Systolic"));
        // An alert row shows the value's name, the allowed range and the reading as
        // systolic/diastolic, heart rate.
        assertTrue(shown().contains("90 - 140"));
        assertTrue(shown().contains("150/80, 70"));
        find(screen, R.id.rightarrow).performClick();
        AppHarness.waitUntil("page 2", () -> "Page 2 of 2".equals(text(screen, R.id.currentPage)));
        // 11 new and 9 seeded alerts: the last page is full.
        assertEquals(10, ((RecyclerView) screen.findViewById(R.id.listView)).getAdapter().getItemCount() - 1);

        // The new readings are gone when the app comes back: the 9 left fit on one page.
        synchronized (store()) {
            for (JsonObject r : added) {
                // Removing the readings from the Store also removes their alerts from the list
                // after the refresh, so alerts are derived from the stored readings.
                store().remove("blood_pressure_readings", r);
            }
        }
        controller.pause().stop();
        // pause/stop then start/resume brings the app back from the background, which reloads the
        // alerts.
        controller.start().resume();
        AppHarness.waitUntil("one page", () -> alerts(tabs) != null && alerts(tabs).getView().findViewById(R.id.currentPage) != null
                && "Page 1 of 1".equals(text(alerts(tabs).getView(), R.id.currentPage)));
        assertEquals(9, ((RecyclerView) alerts(tabs).getView().findViewById(R.id.listView)).getAdapter().getItemCount() - 1);
    }

    // ---- C11

    @Test
    public void waitingRoomListsPatientsOldestFirstAndStartsAChat() throws Exception {
        Map<String, String> published = new ConcurrentHashMap<>();
        // The hook records every message the backend's realtime server receives, keyed by channel
        // and event name, so the test can read the start_chat message later.
        AppHarness.backend.realtime().setHook(new Realtime.Hook() {
            @Override
            public void onMessage(String channel, String clientId, String name, Object data) {
                published.put(channel + " " + name, String.valueOf(data));
            }
        });
        home("doctor@example.com");
        // Called after sign-in and before the patient devices connect.
        AppHarness.realtime();
        // The timestamps set the waiting order: 1000 is older than 2000, so this patient is listed
        // first even though the other one connects second.
        AblyRealtime first = patientDevice("patient-2", "2", "Frank Ortiz", 1000, "Carla Reyes");
        AblyRealtime second = patientDevice("patient-1", "1", "Evelyn Brooks", 2000, "Alice Morgan");
        try {
            main.findViewById(R.id.waitingroom).performClick();
            AppHarness.idleFor(700);
            AppHarness.waitUntil("both patients", () -> shown().contains("Evelyn Brooks ➞") && shown().contains("Frank Ortiz ➞"));
            View list = current().getView();
            ViewGroup rows = list.findViewById(R.id.listView);
            assertEquals("Frank Ortiz ➞", text(rows.getChildAt(0), R.id.field1));
            // field2 shows the waiting patient's primary doctor, taken from the hcps in the
            // presence data.
            assertEquals("Carla Reyes", text(rows.getChildAt(0), R.id.field2));
            assertEquals("Evelyn Brooks ➞", text(rows.getChildAt(1), R.id.field1));

            // Row 1's action starts a chat and publishes start_chat on the doctor's channel, and
            // the body carries the patient.
            rows.getChildAt(1).findViewById(R.id.action).performClick();
            Intent chat = shadowOf(main).getNextStartedActivity();
            // The room extra is asserted in full, because ChatActivity joins by it.
            assertEquals("room:h1p1", chat.getStringExtra("room"));
            AppHarness.waitUntil("start_chat", () -> published.containsKey("hcp-pub:1 start_chat"));
            JSONObject body = new JSONObject(published.get("hcp-pub:1 start_chat")).getJSONObject("body");
            assertEquals("start_chat", body.getString("type"));
            assertEquals("1", body.getJSONObject("patient").getString("id"));

            // The back button of a waiting row opens that patient's profile.
            rows.getChildAt(0).findViewById(R.id.back).performClick();
            AppHarness.waitUntil("the profile", () -> current() instanceof PatientProfileFragment && current().getView() != null
                    && "Frank Ortiz".equals(text(current().getView(), R.id.name)));
        } finally {
            // Closed in finally so the extra realtime connections never outlive a failing test.
            first.close();
            second.close();
        }
    }

    @Test
    public void waitingRoomListensOnceAndRefreshesAgainAfterTheAppComesBack() throws Exception {
        home("doctor@example.com");
        AppHarness.realtime();
        AblyRealtime first = patientDevice("patient-2", "2", "Frank Ortiz", 1000, "Carla Reyes");
        AblyRealtime second = patientDevice("patient-1", "1", "Evelyn Brooks", 2000, "Alice Morgan");
        try {
            main.findViewById(R.id.waitingroom).performClick();
            AppHarness.idleFor(700);
            AppHarness.waitUntil("both patients", () -> shown().contains("Evelyn Brooks ➞") && shown().contains("Frank Ortiz ➞"));
            Channel room = dataSingleton.getInstance().channelWaitingRoom;
            // Opening the waiting room registers exactly one message listener and one
            // presence-enter listener on its channel.
            assertEquals("1 message, 1 enter", listeners(room));

            // Back from the background, the list follows a patient who leaves at its next refresh.
            controller.pause().stop();
            controller.start().resume();
            // After the app returns from the background, the patient device leaving presence must
            // be reflected in the list at its next refresh.
            AppHarness.idleFor(100);
            second.close();
            AppHarness.waitUntil("Evelyn Brooks gone", () -> !shown().contains("Evelyn Brooks ➞"));
            assertTrue(shown().contains("Frank Ortiz ➞"));

            main.findViewById(R.id.patients).performClick();
            AppHarness.idleFor(700);
            AppHarness.waitUntil("my patients", () -> current() instanceof MyPatients);
            // Leaving the waiting room removes both listeners from the channel.
            assertEquals("0 message, 0 enter", listeners(room));
        } finally {
            first.close();
            second.close();
        }
    }

    // ---- helpers

    private static Store store() {
        return AppHarness.backend.store();
    }

    private void home(String email) throws Exception {
        // Signs in first, so MainActivity starts with a session and opens on the home fragment.
        AppHarness.signIn(email);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        AppHarness.waitUntil("home", () -> main.mFragment instanceof AppFragment);
    }

    private Fragment current() {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Opens the patient from My Patients, as the doctor of both seeded patients. */
    private View profile(String name) throws Exception {
        // Signs in as the doctor of both seeded patients, which is why every caller starts from a
        // fresh session.
        home("doctor@example.com");
        main.findViewById(R.id.patients).performClick();
        AppHarness.idleFor(700);
        AppHarness.waitUntil("my patients", () -> shown().contains(name));
        row(current().getView(), name, R.id.back).performClick();
        // The wait also checks the profile's name field, so a profile still showing an earlier
        // patient does not pass.
        AppHarness.waitUntil("the profile", () -> current() instanceof PatientProfileFragment && current().getView() != null
                && name.equals(text(current().getView(), R.id.name)));
        return current().getView();
    }

    private Fragment openVitals() throws Exception {
        // The blood pressure button opens PatientVitalsFragment, and the wait also needs its
        // vitals page to exist.
        profile("Evelyn Brooks").findViewById(R.id.bloodpressure).performClick();
        AppHarness.waitUntil("vitals", () -> current() instanceof PatientVitalsFragment && vitals(current()) != null);
        return current();
    }

    private VitalsFragment vitals() throws Exception {
        return vitals(openVitals());
    }

    private static VitalsFragment vitals(Fragment tabs) {
        return page(tabs, VitalsFragment.class);
    }

    private static ThreshholdsFragment alerts(Fragment tabs) {
        return page(tabs, ThreshholdsFragment.class);
    }

    private static <T extends Fragment> T page(Fragment tabs, Class<T> type) {
        // Tab pages are child fragments; only one that already has a view is returned, and null
        // means the page is not built yet.
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** The list rows of the readings' page (the header row not counted). */
    private static int rows(View screen) {
        // The adapter count minus its header row.
        return ((RecyclerView) screen.findViewById(R.id.listView)).getAdapter().getItemCount() - 1;
    }

    private static JsonObject reading(LocalDate day, int hour, int systolic, int diastolic, int heartRate, String source) {
        JsonObject r = new JsonObject();
        r.addProperty("patient_id", 1);
        r.addProperty("systolic", systolic);
        r.addProperty("diastolic", diastolic);
        r.addProperty("heart_rate", heartRate);
        // date_time is stored as epoch seconds for the given hour in the NY zone.
        r.addProperty("date_time", day.atTime(hour, 0).atZone(NY).toEpochSecond());
        r.addProperty("source", source);
        r.addProperty("tags", "");
        r.addProperty("measured_arm", "left");
        r.addProperty("body_position", "sitting");
        r.addProperty("notes", "");
        // Inserted while holding the Store's lock; the returned record carries its id, which tests
        // use to find or remove the reading later.
        synchronized (store()) {
            return store().insert("blood_pressure_readings", r);
        }
    }

    private static void fill(Activity screen, String... values) {
        // Six values are needed, in this field order; a shorter array throws.
        int[] ids = {R.id.systolicmin, R.id.systolicmax, R.id.diastolicmin, R.id.diastolicmax, R.id.hrmin, R.id.hrmax};
        for (int i = 0; i < ids.length; i++) {
            ((TextView) screen.findViewById(ids[i])).setText(values[i]);
        }
        screen.findViewById(R.id.action).performClick();
        // A 10 ms idle lets a validation dialog shown on the same thread appear before the caller
        // reads it.
        AppHarness.idleFor(10);
    }

    /** A patient's device in the waiting room: its own realtime client entering presence. */
    private AblyRealtime patientDevice(String clientId, String id, String name, long timestamp, String pcp) throws Exception {
        ClientOptions options = new ClientOptions();
        // The backend's realtime server issues a token for the client id, and the client connects
        // to it on localhost, without TLS.
        options.token = AppHarness.backend.realtime().issueToken(clientId);
        options.realtimeHost = "localhost";
        options.port = AppHarness.backend.realtimePort();
        options.tls = false;
        AblyRealtime device = new AblyRealtime(options);
        // Presence data with the fields the waiting room reads: the patient's id and name, the
        // waiting_room timestamp that sets the order, and the hcps with the primary doctor's name.
        JsonObject data = JsonParser.parseString(String.format("{\"id\": \"%s\", \"name\": \"%s\", \"waiting_room\": "
                + "{\"message\": \"\", \"timestamp\": %d}, \"hcps\": [{\"is_primary\": true, \"name\": \"%s\"}]}",
                id, name, timestamp, pcp)).getAsJsonObject();
        device.channels.get("waiting-room").presence.enter(data, null);
        // Waits until this client is connected and sees at least one member present, so the app
        // sees the patient when its screen opens.
        AppHarness.waitUntil(clientId + " present", () -> device.connection.state == ConnectionState.connected
                && presentCount(device) > 0);
        return device;
    }

    /** The message and presence-enter listeners on the app's channel. */
    private static String listeners(Channel channel) throws Exception {
        // Both listener collections are private in the Ably library, so they are read through
        // reflection.
        Field messages = ChannelBase.class.getDeclaredField("listeners");
        messages.setAccessible(true);
        Field actions = Presence.class.getDeclaredField("eventListeners");
        actions.setAccessible(true);
        // The map holds no entry for the enter action until a listener is added, so a null counts
        // as 0.
        Multicaster<?> enter = (Multicaster<?>) ((Map<?, ?>) actions.get(channel.presence)).get(PresenceMessage.Action.enter);
        return ((Multicaster<?>) messages.get(channel)).size() + " message, " + (enter == null ? 0 : enter.size()) + " enter";
    }

    private static boolean progressShowing() {
        // Checks every dialog shown so far, not only the latest one, for a progress dialog that is
        // still open.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private static int presentCount(AblyRealtime device) {
        try {
            // Asks for the present members without waiting for a presence sync; any exception,
            // such as one thrown before the channel is attached, counts as 0.
            return device.channels.get("waiting-room").presence.get(false).length;
        } catch (Exception e) {
            return 0;
        }
    }

    /** The texts of the shown TextViews of the current screen. */
    private List<String> shown() {
        List<String> texts = new ArrayList<>();
        // Walks the whole window, so texts from dialogs in other windows are not included.
        collect(main.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown() requires the view and all of its ancestors to be visible, so texts on hidden
        // tabs or pages are skipped.
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The first shown view with the id (list rows repeat ids). */
    private static View find(View root, int id) {
        // Depth-first, in child order, so the first visible match in the tree is returned.
        return find(root, v -> v.getId() == id);
    }

    /** The row (the ancestor with the id) of the shown text. */
    private static View row(View root, String text, int id) {
        View row = find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
        // Climbs the parents until one has the id; it throws if the text is not shown or no
        // ancestor has that id.
        while (row.getId() != id) {
            row = (View) row.getParent();
        }
        return row;
    }

    private static View find(View root, Predicate<View> match) {
        // A hidden view can still have its children searched, but isShown() is false for them as
        // well, so nothing under it is returned.
        if (root.isShown() && match.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
