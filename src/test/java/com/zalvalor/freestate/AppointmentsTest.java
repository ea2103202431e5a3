/*
 * Robolectric tests that drive the app's appointment screens against the in-process backend that
 * AppHarness starts fresh for each test. Each test empties the backend's appointments, signs in,
 * seeds records into the Store while holding its lock, then opens MainActivity or
 * AppointmentsActivity and acts through views and dialogs. It then waits on the main looper until
 * the screen and the stored records show the result. Times are epoch seconds built from New York
 * wall-clock times, while the device's default zone is set per test and restored afterwards. The
 * home list keeps its header at adapter position 0, so appointment rows start at 1.
 */
package com.zalvalor.freestate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;
import com.squareup.timessquare.CalendarCellView;
import com.zalvalor.freestate.activities.AppointmentsActivity;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.fragments.AppFragment;
import com.zalvalor.freestate.fragments.AppointmentSlotFragment;
import com.zalvalor.freestate.fragments.PatientProfileFragment;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.singleton.dataSingleton;

import backend.Store;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Appointments: the home list and its header, cancel, the timezone offer, booking and editing. */
@RunWith(RobolectricTestRunner.class)
public class AppointmentsTest {

    /**
     * A fixed zone for building and formatting expected times, independent of the device default
     * that the tests change.
     */
    static final ZoneId NEW_YORK = ZoneId.of("America/New_York");
    /**
     * Captured when the test instance is created, before any test changes the default, so that
     * stop() can put it back.
     */
    final TimeZone deviceZone = TimeZone.getDefault();
    /**
     * Read on every call, because AppHarness.start() puts a new singleton instance in place for
     * each test.
     */
    final dataSingleton app() { return dataSingleton.getInstance(); }
    /**
     * The backend's records; every change the tests make to it holds its monitor.
     */
    Store store;

    @Before
    public void start() throws Exception {
        // start() also points PrivateConstants at the new backend, so the app's requests reach
        // this store.
        store = AppHarness.start().store();
        // The backend's own appointments are removed, so row counts and records().get(0) see only
        // what a test adds.
        synchronized (store) {
            store.array("appointments").asList().clear();
        }
        // Stores the doctor's token and HCP before any activity is built, so screens start signed
        // in.
        AppHarness.signIn("doctor@example.com");
    }

    @After
    public void stop() throws Exception {
        // Restored before the harness stops, so the next test starts from the device's real zone.
        TimeZone.setDefault(deviceZone);
        AppHarness.stop();
    }

    // ---- B1 home

    @Test
    public void homeListsMyAppointmentsInMyTimezoneWithTheNextInTheHeaderAndRefreshes() throws Exception {
        // The device is on UTC, yet the expected row text below is in New York time.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Ten in the morning, New York time, on a weekday at least three days ahead.
        long next = at(weekdayAfter(3), 10, 0);
        // Patient 1's appointment is the next scheduled one and is named in the header.
        add(1, next, "scheduled");
        // Patient 2's is cancelled, so it is listed but is not the "next" appointment.
        add(2, at(weekdayAfter(5), 14, 30), "cancelled");
        // Waits until both rows are bound.
        MainActivity main = home(2);

        // Days are truncated toward zero, then made positive: an appointment 3.5 days ahead gives
        // -302400 / 86400 = -3, so the header reads 3.
        assertEquals("Your next appointment is in " + Math.abs((now() - next) / 86400) + " days with Evelyn Brooks \u279e", header(main));
        // The row shows the status, the long day, the time with New York's abbreviation for that
        // date (EST or EDT), and the type.
        assertEquals("Scheduled - " + day(next) + " // 10:00AM " + zoneName(next) + " // Virtual", row(main, 1, R.id.datetime));
        assertEquals("Cancelled", row(main, 2, R.id.datetime).split(" - ")[0]);
        // Every appointment added here has hcp_id 1, so the name in this field follows the
        // patient: patient 2 is shown as Frank Ortiz.
        assertEquals("Frank Ortiz \u279e", row(main, 2, R.id.hcp));

        // A third appointment is added after the list has loaded, so only a refresh can show it.
        add(2, at(weekdayAfter(8), 9, 0), "scheduled");
        // A reply to a fetch made before the change may land last: pull again, as a user would.
        for (int i = 0; i < 5 && rows(main) != 3; i++) {
            // At most five pulls; the wait below fails the test if the row never appears.
            pullToRefresh(main);
        }
        AppHarness.waitUntil("the refreshed list", () -> rows(main) == 3);
        // findViewHolderForAdapterPosition only finds rows that are laid out, so row 3 is scrolled
        // into view and layout is given time to run.
        list(main).scrollToPosition(3);
        AppHarness.idleFor(100);
        assertTrue(row(main, 3, R.id.datetime).startsWith("Scheduled"));
        assertEquals("Frank Ortiz \u279e", row(main, 3, R.id.hcp));
    }

    @Test
    public void headerTellsOfTheCurrentLastOrNextAppointment() throws Exception {
        // The device and the account share the New York zone here, so relative times are not
        // shifted.
        TimeZone.setDefault(TimeZone.getTimeZone(NEW_YORK));
        // Two minutes ahead is close enough for the header to say "now" and to offer starting the
        // appointment.
        JsonObject appointment = add(1, now() + 120, "scheduled");
        MainActivity main = home(1);
        assertEquals("Your next appointment is now with Evelyn Brooks \u279e", header(main));
        assertEquals("START APPOINTMENT", headerButton(main).getText().toString());

        // Moved to 2 days and 1 hour ago: 176400 s truncates to 2 whole days, so the header speaks
        // of the last appointment.
        moveAndRefresh(main, appointment, now() - 2 * 86400 - 3600, "Your last appointment was 2 days ago with Evelyn Brooks \u279e");

        // 3 hours and 1 minute ahead truncates to 3 hours; a future appointment turns the button
        // into a cancel button.
        moveAndRefresh(main, appointment, now() + 3 * 3600 + 60, "Your next appointment is in 3 hours with Evelyn Brooks \u279e");
        assertEquals("CANCEL APPOINTMENT", headerButton(main).getText().toString());

        synchronized (store) {
            // Completed is neither upcoming nor cancelled, so no appointment is left for the
            // header to offer.
            appointment.addProperty("status", "completed");
        }
        pullToRefresh(main);
        AppHarness.waitUntil("no upcoming", () -> header(main).startsWith("You have no upcoming"));
        // With nothing upcoming, the header hides its button.
        assertEquals(View.GONE, headerButton(main).getVisibility());
    }

    @Test
    public void headerNamesThePrimaryPhysicianOnceTheDoctorsAreKnown() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone(NEW_YORK));
        // The first home screen sets app().main, which makePatientCurrent needs to open the
        // patient.
        home(0);
        makePatientCurrent("1");
        // A second home screen is built only after the primary physician is known, so its header
        // can name them.
        MainActivity main = home(0);
        AppHarness.waitUntil("the physician line", () -> "Your Primary Care Physician is Alice Morgan"
                .equals(((TextView) holder(main, 0).findViewById(R.id.title)).getText().toString()));
    }

    // ---- B2 cancel

    @Test
    public void cancelBySwipeAndByTheHeadersButtonAfterConfirming() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone(NEW_YORK));
        JsonObject first = add(1, at(weekdayAfter(2), 10, 0), "scheduled");
        JsonObject second = add(2, at(weekdayAfter(3), 11, 0), "scheduled");
        MainActivity main = home(2);

        // Swipes the second appointment's row, which asks for confirmation before cancelling.
        swipeLeft(main, 2);
        assertEquals("ARE YOU SURE YOU WANT TO CANCEL THIS APPOINTMENT?", confirm(true));
        AppHarness.waitUntil("the second cancelled", () -> row(main, 2, R.id.datetime).startsWith("Cancelled"));
        // The app's cancel request changed the stored record itself, since add() returns the live
        // object.
        assertEquals("cancelled", Store.text(second, "status"));

        // The header's button acts on the next appointment, which is the earlier of the two.
        headerButton(main).performClick();
        // Declining must leave the record as it was.
        confirm(false);
        assertEquals("scheduled", Store.text(first, "status"));
        headerButton(main).performClick();
        confirm(true);
        AppHarness.waitUntil("the first cancelled", () -> row(main, 1, R.id.datetime).startsWith("Cancelled"));
        assertEquals("cancelled", Store.text(first, "status"));
        // Both are cancelled now, so the header has nothing upcoming.
        assertEquals("You have no upcoming appointments at this time.", header(main));
    }

    // ---- B3 timezone offer

    @Test
    public void offersTheDevicesTimezoneAndSavesIt() throws Exception {
        // A device zone that differs from the account's New York zone makes the home screen offer
        // to switch.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        long next = at(weekdayAfter(2), 10, 0);
        add(1, next, "scheduled");
        MainActivity main = home(1);
        assertEquals("WOULD YOU LIKE TO UPDATE YOUR\nFREESTATE ACCOUNT TIMEZONE TO\nMATCH YOUR DEVICE?", confirm(true));
        AppHarness.waitUntil("the saved timezone", () -> "America/Los_Angeles".equals(app().currentHCP.timezone));
        // The saved zone reaches the backend's HCP record, not just the app's copy.
        assertEquals("America/Los_Angeles", Store.text(store.find("hcps", "1"), "timezone"));
        // New York is three hours ahead of Los Angeles in both summer and winter, so 10:00 becomes
        // 7:00 in either PST or PDT.
        AppHarness.waitUntil("times in the new zone", () -> row(main, 1, R.id.datetime).contains("7:00AM P"));
    }

    // ---- B4 booking

    @Test
    public void bookAnAppointmentWithThePrimaryDoctorInTheTypeLastChosen() throws Exception {
        // In-person hours for Alice Morgan on every weekday, from 0000 to 2330, so some slot
        // always exists; the records match addInPersonHoursEveryDay's.
        for (String day : new String[] {"sun", "mon", "tue", "wed", "thu", "fri", "sat"}) {
            JsonObject hours = com.google.gson.JsonParser.parseString("{\"hcp_id\":1,\"is_date\":\"0\",\"type\":\"in-person\","
                    + "\"day\":\"" + day + "\",\"slots\":[{\"start\":\"0000\",\"end\":\"2330\",\"active\":\"1\"}]}").getAsJsonObject();
            synchronized (store) {
                store.insert("availability", hours);
            }
        }
        // Switches to in-person on the slot screen, then holds the first slot.
        AppointmentsActivity booking = bookUpToConfirmation(true, NEW_YORK.getId());
        long start = app().appointmentsSelectedSlot.getLong("start");
        assertEquals("in-person", app().appointmentsSelectedSlot.getString("type"));
        assertEquals("In-Person", text(booking, R.id.type));
        assertEquals("Alice Morgan", text(booking, R.id.drname));
        // The expected time is the held slot's start, formatted in New York time, the zone passed
        // to the booking screen.
        assertEquals(new SimpleDateFormat("h:mma z", Locale.US) {{ setTimeZone(TimeZone.getTimeZone(NEW_YORK)); }}.format(new Date(start * 1000)), text(booking, R.id.time));

        // Continuing with an empty topic must be refused with an alert.
        booking.findViewById(R.id.cont).performClick();
        AppHarness.waitUntil("the topic request", () -> alert() != null);
        assertEquals("Please describe why you are requesting an appointment", alert());
        ShadowDialog.getLatestDialog().dismiss();

        ((EditText) booking.findViewById(R.id.field1)).setText("Dizzy in the mornings");
        // With a topic entered, continuing books the held slot.
        booking.findViewById(R.id.cont).performClick();
        AppHarness.waitUntil("the confirmation", () -> "Appointment Confirmed".equals(alert()));
        // start() emptied the appointments, so the only record is the one just booked.
        JsonObject booked = store.records("appointments").get(0);
        assertEquals(start, booked.get("date_time").getAsLong());
        assertEquals("Dizzy in the mornings", Store.text(booked, "topic"));
        assertEquals("in-person", Store.text(booked, "type"));
        assertEquals("scheduled", Store.text(booked, "status"));
        assertEquals("1", Store.text(booked, "patient_id"));
        assertEquals("1", Store.text(booked, "hcp_id"));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button of the confirmation alert closes the booking screen.
        AppHarness.idleFor(100);
        assertTrue(booking.isFinishing());
    }

    @Test
    public void calendarDaysAreTheirOwnDaysWithTheDeviceEastOfThePatient() throws Exception {
        // A UTC device is east of the New York account, so a day computed in the device's zone
        // could be the wrong date.
        AppointmentsActivity booking = bookUpToConfirmation(false, "UTC");
        long start = app().appointmentsSelectedSlot.getLong("start");
        // The date label must be the slot's date in New York.
        assertEquals(new SimpleDateFormat("MMM dd yyyy", Locale.US) {{ setTimeZone(TimeZone.getTimeZone(NEW_YORK)); }}.format(new Date(start * 1000)), text(booking, R.id.date));
    }

    @Test
    public void theHoldEndsOnLeavingAndASlotHeldForAnotherPatientIsRefused() throws Exception {
        AppointmentsActivity booking = bookUpToConfirmation(false, NEW_YORK.getId());
        long start = app().appointmentsSelectedSlot.getLong("start");
        // Leaving the confirmation screen must release the hold.
        booking.findViewById(R.id.head_back).performClick();
        AppHarness.waitUntil("the hold released", () -> store.records("reservations").isEmpty());

        // A hold by patient 2 on the same start time, valid for ten more minutes.
        JsonObject other = new JsonObject();
        other.addProperty("hcp_id", 1);
        other.addProperty("patient_id", 2);
        other.addProperty("timestamp", start);
        other.addProperty("expires_at", now() + 600);
        synchronized (store) {
            store.insert("reservations", other);
        }
        // Choosing the first slot again asks to hold that same start time.
        chooseFirstSlot(booking);
        AppHarness.waitUntil("the refusal", () -> alert() != null);
        assertEquals("This time is no longer available. Please choose another slot.", alert());
        // Only patient 2's hold remains; no second hold was stored.
        assertEquals(1, store.records("reservations").size());
        // The app stays on the slot list so that another slot can be chosen.
        assertTrue(booking.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AppointmentSlotFragment);
    }

    @Test
    public void aTypeSwitchedOnTheSlotScreenListsItsSlotsWithNoneSelected() throws Exception {
        // Gives in-person slots to switch to.
        addInPersonHoursEveryDay();
        AppointmentsActivity booking = slotScreen(NEW_YORK.getId());
        ListView slots = booking.findViewById(R.id.listView);
        // Selecting a virtual slot shows its action button.
        slots.performItemClick(slots.getChildAt(0), 0, 0);
        AppHarness.waitUntil("the slot's button", () -> slots.getChildAt(0).findViewById(R.id.action).getVisibility() == View.VISIBLE);

        // Row 1 of the type dialog is in-person.
        chooseType(booking, 1);
        AppHarness.waitUntil("the in-person slots", () -> slots.getCount() > 0
                && "in-person".equals(((JSONObject) slots.getItemAtPosition(0)).optString("type")));
        // Lets the rebound list finish before its rows are checked.
        AppHarness.idleFor(200);
        for (int i = 0; i < slots.getChildCount(); i++) {
            // The earlier selection does not carry over to the new type's rows.
            assertEquals(View.GONE, slots.getChildAt(i).findViewById(R.id.action).getVisibility());
        }
    }

    @Test
    public void aTypeWithoutSlotsThatIsDeclinedTurnsTheLabelsBack() throws Exception {
        // No in-person hours are added here, so switching to that type finds no slots.
        AppointmentsActivity booking = slotScreen(NEW_YORK.getId());
        chooseType(booking, 1);
        // The app offers another date for the type, and the test then declines it.
        AppHarness.waitUntil("the offer of another date", () -> alert() != null && alert().contains("no available in-person slots"));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        ListView slots = booking.findViewById(R.id.listView);
        // Waits for the virtual list to return and for the dialog to close.
        AppHarness.waitUntil("the virtual slots", () -> slots.getCount() > 0 && !(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        assertEquals("virtual", ((JSONObject) slots.getItemAtPosition(0)).optString("type"));
        assertEquals("Virtual", text(booking, R.id.nav_text));
        // Both the navigation label and the type label show the type the user kept.
        assertEquals("Virtual", text(booking, R.id.type));
    }

    @Test
    public void theCalendarSurvivesTheSystemRecreatingTheScreen() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone(NEW_YORK));
        home(0);
        makePatientCurrent("1");
        // setup() runs create, start and resume, so the first screen is showing.
        ActivityController<AppointmentsActivity> controller = Robolectric.buildActivity(AppointmentsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AppointmentsActivity.class)).setup();
        controller.get().findViewById(R.id.virtual).performClick();
        AppHarness.waitUntil("days with slots", () -> markedDay(controller.get()) != null);
        // Destroys and rebuilds the activity as a configuration change would.
        controller.recreate();
        // The activity opens its first screen again when it is recreated.
        View virtual = controller.get().findViewById(R.id.virtual);
        // The virtual button exists only when the first screen is shown again.
        if (virtual != null) {
            virtual.performClick();
        }
        // Days with slots must be marked again on the rebuilt calendar.
        AppHarness.waitUntil("days with slots again", () -> markedDay(controller.get()) != null);
    }

    // ---- B5 editing

    @Test
    public void editAnAppointmentsSlotKeepingItsTopic() throws Exception {
        // A Monday: Alice's seeded virtual hours there start at 9:00.
        LocalDate day = weekdayAfter(2).with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY));
        // At 10:00 it is not the first slot of that Monday, so choosing the first slot changes its
        // time.
        JsonObject appointment = add(1, at(day, 10, 0), "scheduled");
        home(1);
        // The app's copy of the appointment, as the home list loaded it, is what the edit screen
        // receives.
        JSONObject listed = app().appointments.getJSONObject(0);
        makePatientCurrent("1");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppointmentsActivity.class);
        intent.putExtra("data", listed.toString());
        // An intent carrying a "data" extra opens the screen in edit mode.
        AppointmentsActivity editing = Robolectric.buildActivity(AppointmentsActivity.class, intent).setup().get();
        // Waits for the app's own flag that the doctor's slots have been loaded.
        AppHarness.waitUntil("the doctor's slots", () -> editing.editingLoaded);
        assertEquals("Editing your\nappointment with", text(editing, R.id.title));
        assertEquals("Medication check", text(editing, R.id.field1));

        // Opens the slot choice from the confirmation screen.
        editing.findViewById(R.id.change3).performClick();
        chooseFirstSlot(editing);
        // Choosing a new slot holds it, as booking does.
        AppHarness.waitUntil("the new slot held", () -> store.records("reservations").size() == 1);
        AppHarness.waitUntil("the new time", () -> text(editing, R.id.time).startsWith("9:00AM"));
        // The topic is kept across the slot change.
        assertEquals("Medication check", text(editing, R.id.field1));

        editing.findViewById(R.id.cont).performClick();
        AppHarness.waitUntil("the update", () -> "Appointment Updated".equals(alert()));
        // The stored record moved to 9:00 New York on the same day.
        assertEquals(at(day, 9, 0), appointment.get("date_time").getAsLong());
        assertEquals("Medication check", Store.text(appointment, "topic"));
        // Saving the edit also releases the hold.
        assertTrue(store.records("reservations").isEmpty());
    }

    // ---- helpers

    long now() {
        // Seconds, the unit of date_time and of the app's slot starts.
        return System.currentTimeMillis() / 1000;
    }

    /** The first Monday-to-Friday date at least days after today, in New York. */
    static LocalDate weekdayAfter(int days) {
        // Counted in New York, so the date does not depend on the device's zone; if today + 2 is a
        // Saturday, the Monday after it (today + 4) is returned.
        LocalDate day = LocalDate.now(NEW_YORK).plusDays(days);
        while (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY) {
            day = day.plusDays(1);
        }
        return day;
    }

    static long at(LocalDate day, int hour, int minute) {
        // The wall-clock time in New York as epoch seconds; the zone's rules choose EST or EDT for
        // that date.
        return day.atTime(hour, minute).atZone(NEW_YORK).toEpochSecond();
    }

    static String day(long seconds) {
        // The long day format the home rows use.
        SimpleDateFormat format = new SimpleDateFormat("EEEE, MMMM dd, yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(NEW_YORK));
        return format.format(new Date(seconds * 1000));
    }

    static String zoneName(long seconds) {
        // The pattern z gives the short zone name in force at that instant, EST or EDT.
        SimpleDateFormat format = new SimpleDateFormat("z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(NEW_YORK));
        return format.format(new Date(seconds * 1000));
    }

    /** An appointment with Alice Morgan: virtual, "Medication check". */
    JsonObject add(int patientId, long dateTime, String status) {
        // Virtual appointments with hcp_id 1 and the topic that the edit test expects to keep.
        JsonObject a = new JsonObject();
        a.addProperty("hcp_id", 1);
        a.addProperty("patient_id", patientId);
        a.addProperty("date_time", dateTime);
        a.addProperty("topic", "Medication check");
        a.addProperty("type", "virtual");
        a.addProperty("status", status);
        synchronized (store) {
            // Returns the stored object itself, so later changes and the app's updates are both
            // seen through it.
            return store.insert("appointments", a);
        }
    }

    MainActivity home(int rows) throws Exception {
        // The launcher opens home only for a validated code, so the flag is set before each build.
        new TinyDB(RuntimeEnvironment.getApplication()).putBoolean("code_validated", true);
        // setup() runs create, start and resume.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Before the appointments arrive, the header may say there are none; when rows are
        // expected, that text means the list is not loaded yet.
        AppHarness.waitUntil("home with its list", () -> main.mFragment instanceof AppFragment && rows(main) == rows
                && header(main) != null && !header(main).isEmpty() && (rows == 0 || !header(main).startsWith("You have no")));
        return main;
    }

    void makePatientCurrent(String id) throws Exception {
        // app().main is the last home screen built; home() must have run first.
        MainActivity main = app().main;
        main.replaceFragmentAddBackstack(new PatientProfileFragment(id, false));
        // The primary physician is loaded along with the patient and is needed by the booking
        // screen and the header.
        AppHarness.waitUntil("the patient opened", () -> app().currentPatient != null
                && id.equals(app().currentPatient.getId()) && app().primaryHCP != null);
    }

    RecyclerView list(MainActivity main) {
        return main.findViewById(R.id.listView);
    }

    int rows(MainActivity main) {
        RecyclerView list = list(main);
        // Returns -1 until the list and its adapter exist; otherwise the adapter count minus the
        // header item.
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount() - 1;
    }

    View holder(MainActivity main, int position) {
        RecyclerView.ViewHolder holder = list(main).findViewHolderForAdapterPosition(position);
        // Returns null for a position that is not laid out yet.
        return holder == null ? null : holder.itemView;
    }

    String header(MainActivity main) {
        View header = holder(main, 0);
        // Returns null until the header is bound, so waits keep polling.
        return header == null ? null : ((TextView) header.findViewById(R.id.subtitle)).getText().toString();
    }

    TextView headerButton(MainActivity main) {
        // The header's action button.
        return holder(main, 0).findViewById(R.id.action);
    }

    String row(MainActivity main, int position, int field) {
        View row = holder(main, position);
        // Returns "" for an unbound row, so startsWith checks fail until the row appears instead
        // of throwing.
        return row == null ? "" : ((TextView) row.findViewById(field)).getText().toString();
    }

    void pullToRefresh(MainActivity main) throws Exception {
        SwipeRefreshLayout refresh = main.findViewById(R.id.swiperefresh);
        // The refresh listener is private in SwipeRefreshLayout, so it is read by reflection and
        // called as a pull gesture would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Set first, so that the app clearing the spinner marks the end of its refresh.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        AppHarness.waitUntil("the refresh", () -> !refresh.isRefreshing());
        // Lets the adapter bind the new rows.
        AppHarness.idleFor(100);
    }

    /** A reply to a fetch made before the move may land last: pull again, as a user would. */
    void moveAndRefresh(MainActivity main, JsonObject appointment, long dateTime, String header) throws Exception {
        synchronized (store) {
            // The move happens under the store's lock, as every change here does.
            appointment.addProperty("date_time", dateTime);
        }
        // At most five pulls; the assertion below reports the last header.
        for (int i = 0; i < 5 && !header.equals(header(main)); i++) {
            pullToRefresh(main);
        }
        assertEquals(header, header(main));
    }

    /** A finger dragged from the row's right edge to its left. */
    void swipeLeft(MainActivity main, int position) {
        RecyclerView list = list(main);
        View row = holder(main, position);
        float y = row.getTop() + row.getHeight() / 2f;
        // Starts 5 px inside the right edge.
        float x = list.getWidth() - 5;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves 16 ms apart, each 9% further left: with a width of 1000 px, x goes from
            // 905 down to 95.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x - i * list.getWidth() * 0.09f, y, 0));
        }
        // Lifted at 176 ms, 90% of the width to the left of the start.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 176, MotionEvent.ACTION_UP, x - list.getWidth() * 0.9f, y, 0));
        // Two seconds let the swipe animation finish and its handler show the dialog.
        AppHarness.idleFor(2000);
    }

    /** Answers the last yes/no dialog; returns its question. */
    String confirm(boolean yes) throws Exception {
        // Only the app's own yes/no dialog has btn_yes; a loading indicator or plain alert is
        // waited past.
        AppHarness.waitUntil("the question", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String question = ((TextView) dialog.findViewById(R.id.txt_dia)).getText().toString();
        dialog.findViewById(yes ? R.id.btn_yes : R.id.btn_no).performClick();
        // Lets the click's handler run before the caller checks the result.
        AppHarness.idleFor(100);
        return question;
    }

    /** The message of the newest showing alert, past any loading indicator shown after it. */
    String alert() {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Newest first, skipping closed dialogs, progress indicators and any dialog without a
        // standard message view.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog) && dialog.findViewById(android.R.id.message) != null) {
                return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
            }
        }
        // Returns null when no alert is showing.
        return null;
    }

    String text(AppointmentsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Opens patient 1, then the booking entry: virtual, the first day marked, (switched to
     * in-person on the slot screen,) the first slot.
     */
    AppointmentsActivity bookUpToConfirmation(boolean inPerson, String zone) throws Exception {
        // The booking entry always starts from the virtual type.
        AppointmentsActivity booking = slotScreen(zone);
        if (inPerson) {
            chooseType(booking, 1);
            AppHarness.waitUntil("the in-person slots", () -> {
                ListView slots = booking.findViewById(R.id.listView);
                return slots.getCount() > 0 && "in-person".equals(((JSONObject) slots.getItemAtPosition(0)).optString("type"));
            });
        }
        // Holds the first slot of the day.
        chooseFirstSlot(booking);
        // Until the hold's reply is in (its indicator gone) the app has no id to release it by.
        AppHarness.waitUntil("the slot held", () -> store.records("reservations").size() == 1
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
        return booking;
    }

    /** The first selectable calendar day shown as having slots. */
    View markedDay(AppointmentsActivity activity) {
        // Calendar days with slots are drawn with the app's blue text color.
        return find(activity.getWindow().getDecorView(), activity.getResources().getColor(R.color.blue));
    }

    /**
     * A depth-first search that returns the first match in child order.
     */
    View find(View view, int color) {
        if (view instanceof CalendarCellView) {
            CalendarCellView cell = (CalendarCellView) view;
            // Only selectable cells count, so blue outside the allowed range is ignored.
            return cell.isSelectable() && cell.getDayOfMonthTextView() != null
                    && cell.getDayOfMonthTextView().getCurrentTextColor() == color ? cell : null;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), color);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    void chooseFirstSlot(AppointmentsActivity activity) throws Exception {
        // The list must be both loaded and laid out before its first child can be clicked.
        AppHarness.waitUntil("the slots of the day", () -> {
            ListView slots = activity.findViewById(R.id.listView);
            return slots != null && slots.getAdapter() != null && slots.getCount() > 0 && slots.getChildCount() > 0;
        });
        ListView slots = activity.findViewById(R.id.listView);
        slots.performItemClick(slots.getChildAt(0), 0, 0);
        // Selecting a row reveals its action button, which confirms the slot.
        AppHarness.waitUntil("the slot's button", () -> slots.getChildAt(0).findViewById(R.id.action).getVisibility() == View.VISIBLE);
        slots.getChildAt(0).findViewById(R.id.action).performClick();
        AppHarness.idleFor(100);
    }

    /** Opens patient 1, then the booking entry: virtual, the first day marked, its slot screen. */
    AppointmentsActivity slotScreen(String zone) throws Exception {
        // Set before any activity is built, so every screen reads this default.
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        home(0);
        makePatientCurrent("1");
        AppointmentsActivity booking = Robolectric.buildActivity(AppointmentsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AppointmentsActivity.class)).setup().get();
        booking.findViewById(R.id.virtual).performClick();
        // Waits for the doctor's calendar to mark days with slots.
        AppHarness.waitUntil("days with slots", () -> markedDay(booking) != null);
        assertEquals("Alice Morgan", text(booking, R.id.drname));
        // Taps the first marked day, which loads that day's slots.
        markedDay(booking).performClick();
        AppHarness.waitUntil("the slots of the day", () -> {
            ListView slots = booking.findViewById(R.id.listView);
            return slots != null && slots.getCount() > 0 && slots.getChildCount() > 0;
        });
        return booking;
    }

    /** Picks a row of the slot screen's type dialog: 0 virtual, 1 in-person. */
    void chooseType(AppointmentsActivity booking, int row) {
        // The navigation label opens the type dialog.
        booking.findViewById(R.id.nav_text).performClick();
        ListView types = ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
        // No child view is passed; the position and id alone choose the row.
        types.performItemClick(null, row, row);
    }

    /** In-person hours for Alice Morgan all day, every day. */
    void addInPersonHoursEveryDay() {
        // Seven availability records for hcp 1, one per day, each with one active slot from 0000
        // to 2330.
        for (String day : new String[] {"sun", "mon", "tue", "wed", "thu", "fri", "sat"}) {
            JsonObject hours = com.google.gson.JsonParser.parseString("{\"hcp_id\":1,\"is_date\":\"0\",\"type\":\"in-person\","
                    + "\"day\":\"" + day + "\",\"slots\":[{\"start\":\"0000\",\"end\":\"2330\",\"active\":\"1\"}]}").getAsJsonObject();
            synchronized (store) {
                store.insert("availability", hours);
            }
        }
    }
}
