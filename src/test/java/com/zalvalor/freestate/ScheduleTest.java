/*
 * Drives the app under Robolectric through its schedule screens and checks what the fake backend
 * stored. These screens are the weekday and date calendar, the slot editor it opens, and the
 * unavailability list and form. Before each test the default zone is set to America/New_York, the
 * harness is started and an account is signed in; some tests then move the zone again before
 * running another test's body. Helpers build a fresh MainActivity, open a side-menu section, and
 * poll the harness until the expected fragment, dialog or data shows. Stored slots are read under
 * the store's lock and flattened into space-separated "start-end" strings for comparison.
 */
package com.zalvalor.freestate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.timessquare.CalendarCellView;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.activities.ManageAppointmentScheduleActivity;
import com.zalvalor.freestate.fragments.AppFragment;
import com.zalvalor.freestate.fragments.CreateUnavailabilityFragment;
import com.zalvalor.freestate.fragments.ManageCalendarFragment;
import com.zalvalor.freestate.fragments.MyUnavailabilityListFragment;

import backend.Store;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Schedule: the availability calendar, a day's slots, and unavailability records (G1-G3). */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    /**
     * Sunday-first weekday keys; index i pairs with CIRCLES[i], so "mon" at index 1 goes with d2,
     * the circle the tests open as the Monday editor.
     */
    private static final String[] DAYS = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
    /**
     * The seven weekday circles, in the same Sunday-first order as DAYS.
     */
    private static final int[] CIRCLES = {R.id.d1, R.id.d2, R.id.d3, R.id.d4, R.id.d5, R.id.d6, R.id.d7};

    /**
     * The zone in force before the test, put back in stop so a zone change does not carry into
     * later tests run in the same JVM.
     */
    private TimeZone deviceZone;
    /**
     * Replaced on every home() call; shown(), color() and startEditor() all read whichever
     * activity was built last, and it is null until home runs.
     */
    private MainActivity main;

    @Before
    public void launch() throws Exception {
        // The device is in the signed-in HCP's zone (America/New_York), as the app expects.
        deviceZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        AppHarness.start();
        AppHarness.signIn("doctor@example.com");
    }

    @After
    public void stop() throws Exception {
        AppHarness.stop();
        // Restored only after the harness has stopped, so nothing still running sees the pre-test
        // zone.
        TimeZone.setDefault(deviceZone);
    }

    // ---- G1

    @Test
    public void calendarColoursWeekdaysAndDatesAndOpensTheirEditors() throws Exception {
        // Formatted in the current default zone, so when the UTC variant runs this body, "today"
        // is the UTC date rather than the New York one.
        String today = ymd(new Date());
        // Seeded before the calendar opens, so its first fetch already includes a dated record for
        // today.
        addDate(today, "virtual", "1000", "1015");
        ManageCalendarFragment calendar = openSection(R.id.calendar, ManageCalendarFragment.class);
        waitForCalendar(calendar);

        // Alice's seeded week: virtual on mon, wed, fri; in-person on tue.
        for (int i = 0; i < 7; i++) {
            // A substring test on a literal; "thu", "sat" and "sun" never occur in it, so e.g.
            // DAYS[2] "tue" expects yellow and DAYS[4] "thu" expects dark gray.
            int expected = "mon tue wed fri".contains(DAYS[i]) ? R.color.yellow : R.color.darkgray;
            assertEquals(DAYS[i], color(expected), text(calendar.view, CIRCLES[i]).getCurrentTextColor());
        }
        // Every cell in the fragment's view tree, found by walking it depth-first.
        List<CalendarCellView> cells = cells(calendar.view);
        CalendarCellView todayCell = null;
        for (CalendarCellView cell : cells) {
            // Only this month's cells are checked; leading and trailing cells from neighbouring
            // months have no expected colour here.
            if (!cell.isCurrentMonth()) {
                continue;
            }
            String day = ymd(dateOf(cell));
            // The cell's weekday as a lowercase US abbreviation, e.g. "Wed" becomes "wed", to
            // match the keys above.
            String weekday = new SimpleDateFormat("EEE", Locale.US).format(dateOf(cell)).toLowerCase(Locale.US);
            // Today takes precedence over its weekday: a Monday that is today must be blue, not
            // black.
            int expected = day.equals(today) ? R.color.blue
                    : "mon tue wed fri".contains(weekday) ? R.color.black : R.color.lightgray;
            assertEquals(day, color(expected), cell.getDayOfMonthTextView().getCurrentTextColor());
            if (day.equals(today)) {
                todayCell = cell;
            }
        }

        // d2 is the Monday circle; the click only records the start request, which the next line
        // pops from the shadow.
        calendar.view.findViewById(R.id.d2).performClick();
        Intent monday = shadowOf(main).getNextStartedActivity();
        assertEquals(ManageAppointmentScheduleActivity.class.getName(), monday.getComponent().getClassName());
        // The default of true means this passes only when the extra is present and false.
        assertFalse(monday.getBooleanExtra("explicit", true));
        assertEquals("mon", monday.getStringExtra("datestr"));
        assertEquals("Mondays", monday.getStringExtra("title"));

        // Relies on the loop having matched today among this month's cells; otherwise todayCell is
        // still null here.
        todayCell.performClick();
        Intent date = shadowOf(main).getNextStartedActivity();
        // Default false, so the extra must be present and true for a dated cell.
        assertTrue(date.getBooleanExtra("explicit", false));
        assertEquals(today, date.getStringExtra("datestr"));
    }

    @Test
    public void calendarCellsAreTheirOwnDaysWithTheDeviceEastOfTheHcp() throws Exception {
        // Runs the whole first test with the device clock in UTC, east of New York; stop still
        // restores the zone from before the test.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        calendarColoursWeekdaysAndDatesAndOpensTheirEditors();
    }

    @Test
    public void calendarLeftBeforeItsAvailabilityArrives() throws Exception {
        MyUnavailabilityListFragment list;
        // Builds the home screen without opening any section yet.
        home();
        // The backend answers nothing while its store is held, so the calendar is left first.
        synchronized (AppHarness.backend.store()) {
            goTo(R.id.calendar, ManageCalendarFragment.class);
            list = goTo(R.id.unAvailabilityList, MyUnavailabilityListFragment.class);
        }
        // Returns only once the list's records have arrived, which can only happen after the lock
        // is released.
        firstRow(list);
        // Then waits for every progress indicator to close, which takes in the calendar's late
        // reply being handled.
        AppHarness.waitUntil("the calendar's reply", () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                    return false;
                }
            }
            return true;
        });
        // Identity check: the late reply must not have swapped the shown fragment away from the
        // list.
        assertTrue(shown() == list);
    }

    // ---- G2

    @Test
    public void weekdaySlotsAreEditedForBothTypesAndSaved() throws Exception {
        // Opens the Monday editor through its circle on the calendar.
        ManageAppointmentScheduleActivity editor = openEditor(R.id.d2);
        assertEquals("Mondays", text(editor.getWindow().getDecorView(), R.id.datetitle).getText().toString());
        // The seeded Monday virtual slots include 0900-0915 but not 1100-1115, which fixes the
        // starting state the clicks below change.
        assertTrue(selected(editor, 9, R.id.field1));
        assertFalse(selected(editor, 11, R.id.field1));

        // These two clicks shape the stored virtual list: it ends at 1030-1045 and gains all four
        // 1400 quarters, giving the eleven slots checked after saving.
        row(editor, 10).findViewById(R.id.field4).performClick();
        row(editor, 14).findViewById(R.id.field5).performClick();
        // toggle2 switches the grid to in-person; the virtual pick at hour 14 must not show there.
        editor.findViewById(R.id.toggle2).performClick();
        assertFalse(selected(editor, 14, R.id.field1));
        // The only in-person pick, which saves as the single 0845-0900 slot.
        row(editor, 8).findViewById(R.id.field4).performClick();
        // Blocks until the editor finishes, so the store reads below see the saved records.
        save(editor);

        assertEquals("0900-0915 0915-0930 0930-0945 0945-1000 1000-1015 1015-1030 1030-1045 "
                + "1400-1415 1415-1430 1430-1445 1445-1500", slots("mon", "virtual"));
        assertEquals("0845-0900", slots("mon", "in-person"));
        // The other weekdays are sent back as they were.
        assertEquals("1300-1315 1315-1330 1330-1345 1345-1400 1400-1415 1415-1430 1430-1445 1445-1500",
                slots("tue", "in-person"));
        // Friday's virtual record keeps its eight seeded slots.
        assertEquals(8, slots("fri", "virtual").split(" ").length);
    }

    @Test
    public void explicitDateSavesBothTypesBesideOtherDatesWithEndsAcrossTheHour() throws Exception {
        // A record on another date, used to prove that saving today's slots leaves it in place.
        addDate("2030-03-01", "in-person", "1100", "1115");
        ManageCalendarFragment calendar = openSection(R.id.calendar, ManageCalendarFragment.class);
        waitForCalendar(calendar);
        String today = ymd(new Date());
        for (CalendarCellView cell : cells(calendar.view)) {
            // Clicks only the cell that is today and in the shown month.
            if (cell.isToday() && cell.isCurrentMonth()) {
                cell.performClick();
            }
        }
        // Opens the editor with the Intent that the cell click recorded.
        ManageAppointmentScheduleActivity editor = startEditor();
        TextView selectAll = text(editor.getWindow().getDecorView(), R.id.selectall);

        // Select All flips its label to Deselect All and marks every quarter of the shown type,
        // down to the 2345 quarter.
        selectAll.performClick();
        assertEquals("Deselect All", selectAll.getText().toString());
        assertTrue(selected(editor, 23, R.id.field4));
        selectAll.performClick();
        assertEquals("Select All", selectAll.getText().toString());
        assertFalse(selected(editor, 23, R.id.field4));
        // The third click leaves all virtual quarters selected before the type is switched.
        selectAll.performClick();
        editor.findViewById(R.id.toggle2).performClick();
        // The in-person grid starts with nothing selected, so the label reads Select All again.
        assertEquals("Select All", selectAll.getText().toString());
        // The single in-person pick, stored as "2345-0000".
        row(editor, 23).findViewById(R.id.field4).performClick();
        save(editor);

        String virtual = dated(today, "virtual");
        // 24 hours times 4 quarters gives 96 slots.
        assertEquals(96, virtual.split(" ").length);
        // Ends roll over the hour, e.g. 0045-0100, rather than reading 0060.
        assertTrue(virtual.startsWith("0000-0015 0015-0030 0030-0045 0045-0100 0100-0115"));
        assertTrue(virtual.contains(" 0845-0900 0900-0915 "));
        // The last quarter ends at 0000, not 2400.
        assertTrue(virtual.endsWith(" 2330-2345 2345-0000"));
        assertEquals("2345-0000", dated(today, "in-person"));
        assertEquals("1100-1115", dated("2030-03-01", "in-person"));
        // The Monday weekday record is untouched by a dated save.
        assertEquals(8, slots("mon", "virtual").split(" ").length);
    }

    @Test
    public void selectAllAndDeselectAllActOnTheShownTypeOnly() throws Exception {
        // d3 opens the Tuesday editor.
        ManageAppointmentScheduleActivity editor = openEditor(R.id.d3);
        TextView selectAll = text(editor.getWindow().getDecorView(), R.id.selectall);

        // Which grid each click hits is pinned by the saved result: virtual ends empty after the
        // last Deselect All, and in-person keeps its seeded run, so none of these clicks reached
        // it.
        selectAll.performClick();
        editor.findViewById(R.id.toggle1).performClick();
        assertEquals("Select All", selectAll.getText().toString());
        selectAll.performClick();
        assertEquals("Deselect All", selectAll.getText().toString());
        assertTrue(selected(editor, 23, R.id.field4));
        selectAll.performClick();
        assertFalse(selected(editor, 23, R.id.field4));
        save(editor);

        assertEquals("", slots("tue", "virtual"));
        assertEquals("1300-1315 1315-1330 1330-1345 1345-1400 1400-1415 1415-1430 1430-1445 1445-1500",
                slots("tue", "in-person"));
    }

    // ---- G3

    @Test
    public void unavailabilityIsListedInTheHcpsZone() throws Exception {
        // Tokyo is far from New York; the expected strings below are New York wall times, so they
        // must not follow the device zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        MyUnavailabilityListFragment list = openSection(R.id.unAvailabilityList, MyUnavailabilityListFragment.class);
        // Waits until the list has laid out at least one row.
        View row = firstRow(list);
        assertEquals("01/11/2044 09:00 AM", text(row, R.id.tvStartDate).getText().toString());
        assertEquals("01/15/2044 05:00 PM", text(row, R.id.tvEndDate).getText().toString());
        assertEquals("Brian Chen", text(row, R.id.tvSuggestedHCP).getText().toString());
        assertEquals("Medical conference", text(row, R.id.tvReason).getText().toString());
    }

    @Test
    public void createTellsEachMissingFieldThenSaves() throws Exception {
        MyUnavailabilityListFragment list = openSection(R.id.unAvailabilityList, MyUnavailabilityListFragment.class);
        firstRow(list);
        // Opens an empty form for a new record.
        list.view.findViewById(R.id.btnCreate).performClick();
        AppHarness.waitUntil("the form", () -> shown() instanceof CreateUnavailabilityFragment);
        View form = shown().getView();

        // Submitting reports one missing field at a time, in the order start date, end date,
        // doctor and note.
        submitAndExpect(form, "Select start date");
        form.findViewById(R.id.tvStartDate).performClick();
        // DatePickerDialog months are zero-based, so month 1 is February and the field shows
        // "02/01/2044 09:30 AM".
        pickDateAndTime(2044, 1, 1, 9, 30);
        assertEquals("02/01/2044 09:30 AM", text(form, R.id.tvStartDate).getText().toString());
        submitAndExpect(form, "Select end date");
        form.findViewById(R.id.tvEndDate).performClick();
        // Month 1 again, so Feb 3 2044 at 5:00 PM, checked later as an epoch value.
        pickDateAndTime(2044, 1, 3, 17, 0);
        submitAndExpect(form, "Please select HCP");

        form.findViewById(R.id.tvHCP).performClick();
        // The doctor search opens as a dialog, which is the most recent one shown.
        Dialog search = ShadowDialog.getLatestDialog();
        ListView doctors = search.findViewById(R.id.listView);
        ((EditText) search.findViewById(R.id.searchfield)).setText("Brian");
        search.findViewById(R.id.btnSearch).performClick();
        // The search is done when its adapter holds two entries; the test takes position 1.
        AppHarness.waitUntil("the search", () -> doctors.getAdapter().getCount() == 2);
        // A fresh row view for position 1, built by the adapter rather than taken from the screen.
        View brian = doctors.getAdapter().getView(1, null, doctors);
        // Checks that the status circle's background was built from the circleonline drawable.
        assertEquals(R.drawable.circleonline, shadowOf(brian.findViewById(R.id.circle).getBackground()).getCreatedFromResId());
        // Selects position 1, which fills the form's doctor field.
        doctors.performItemClick(brian, 1, 0);
        assertEquals("Brian Chen", text(form, R.id.tvHCP).getText().toString());
        submitAndExpect(form, "Please enter note");

        ((EditText) form.findViewById(R.id.tvMessage)).setText("Family leave");
        form.findViewById(R.id.btnSubmit).performClick();
        AppHarness.waitUntil("saved", () -> "status updated successfully".equals(AppHarness.dialogText()));
        // Index 1 is the new record, appended after the seeded one at index 0.
        JsonObject saved = unavailability().get(1);
        // The picked wall time read as New York, e.g. 2044-02-01T09:30 at UTC-5 is 14:30 UTC, as
        // epoch seconds.
        assertEquals(epoch("2044-02-01T09:30"), saved.get("start_date").getAsLong());
        assertEquals(epoch("2044-02-03T17:00"), saved.get("end_date").getAsLong());
        // Store.text reads the field as text, so the chosen doctor's id is compared as "2".
        assertEquals("2", Store.text(saved, "available_hcp_id"));
        assertEquals("Family leave", Store.text(saved, "reason"));
        // After saving, the form returns to the same list fragment, which now shows two rows.
        AppHarness.waitUntil("the list again", () -> shown() == list
                && ((RecyclerView) list.view.findViewById(R.id.listView)).getAdapter().getItemCount() == 2);
    }

    @Test
    public void recordIsEditedThenDeletedAfterConfirmation() throws Exception {
        MyUnavailabilityListFragment list = openSection(R.id.unAvailabilityList, MyUnavailabilityListFragment.class);
        // Editing the seeded record opens the form prefilled with its times and doctor.
        firstRow(list).findViewById(R.id.imgEdit).performClick();
        AppHarness.waitUntil("the form", () -> shown() instanceof CreateUnavailabilityFragment);
        View form = shown().getView();
        assertEquals("01/11/2044 09:00 AM", text(form, R.id.tvStartDate).getText().toString());
        assertEquals("Brian Chen", text(form, R.id.tvHCP).getText().toString());
        ((EditText) form.findViewById(R.id.tvMessage)).setText("Conference, extended");
        form.findViewById(R.id.btnSubmit).performClick();
        AppHarness.waitUntil("updated", () -> "status updated successfully".equals(AppHarness.dialogText()));
        // Only the note was changed, so the stored start and end must still equal the seeded
        // instants.
        JsonObject record = unavailability().get(0);
        assertEquals("Conference, extended", Store.text(record, "reason"));
        assertEquals(epoch("2044-01-11T09:00"), record.get("start_date").getAsLong());
        assertEquals(epoch("2044-01-15T17:00"), record.get("end_date").getAsLong());

        // Waits for the list to come back before using its first row.
        AppHarness.waitUntil("the list again", () -> shown() == list);
        firstRow(list).findViewById(R.id.imgDelete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Both delete attempts open the same confirmation dialog.
        assertEquals("ARE YOU SURE YOU WANT TO DELETE?", text(confirm.getWindow().getDecorView(), R.id.txt_dia).getText().toString());
        // Declining must leave the single record in the store.
        confirm.findViewById(R.id.btn_no).performClick();
        assertEquals(1, unavailability().size());
        firstRow(list).findViewById(R.id.imgDelete).performClick();
        // Confirming this time deletes the record.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        AppHarness.waitUntil("deleted", () -> "deleted successfully".equals(AppHarness.dialogText()));
        assertEquals(0, unavailability().size());
        // The list refreshes to an empty adapter.
        AppHarness.waitUntil("the empty list",
                () -> ((RecyclerView) list.view.findViewById(R.id.listView)).getAdapter().getItemCount() == 0);
    }

    @Test
    public void editKeepsUntouchedTimesWithTheDeviceEastOfTheHcp() throws Exception {
        // The same edit and delete with the device in UTC; the untouched start and end must still
        // come back as the New York instants.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        recordIsEditedThenDeletedAfterConfirmation();
    }

    // ---- helpers

    /** The launcher's home, then a section of the side menu. */
    private <T extends Fragment> T openSection(int menuItem, Class<T> type) throws Exception {
        home();
        return goTo(menuItem, type);
    }

    private void home() throws Exception {
        // A new activity on every call; setup() runs it to the visible state.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Home is reached once the activity's current fragment is an AppFragment.
        AppHarness.waitUntil("home", () -> main.mFragment instanceof AppFragment);
    }

    /** Another section of the side menu. */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T goTo(int menuItem, Class<T> type) throws Exception {
        main.findViewById(menuItem).performClick();
        // Idles 700 before polling, as menuEntry in the session tests does for the menu's slide.
        AppHarness.idleFor(700);
        // Also waits for the fragment's view, since callers read views from it straight away.
        AppHarness.waitUntil(type.getSimpleName(), () -> type.isInstance(shown()) && shown().getView() != null);
        // The cast holds because the wait has just checked isInstance.
        return (T) shown();
    }

    private Fragment shown() {
        // Whatever fragment the current main holds in its container.
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void waitForCalendar(ManageCalendarFragment calendar) throws Exception {
        // Loaded means the Monday circle has turned yellow and cells exist; each poll idles 50
        // first so replies queued on the main looper can run.
        AppHarness.waitUntil("the availability", () -> {
            AppHarness.idleFor(50);
            return text(calendar.view, R.id.d2).getCurrentTextColor() == color(R.color.yellow) && !cells(calendar.view).isEmpty();
        });
    }

    private ManageAppointmentScheduleActivity openEditor(int circle) throws Exception {
        ManageCalendarFragment calendar = openSection(R.id.calendar, ManageCalendarFragment.class);
        waitForCalendar(calendar);
        calendar.view.findViewById(circle).performClick();
        return startEditor();
    }

    /** Starts the activity the calendar asked for, with its Intent. */
    private ManageAppointmentScheduleActivity startEditor() {
        // Pops the most recent start request recorded by the shadow; the calendar click must have
        // made one.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ManageAppointmentScheduleActivity.class, intent).setup().get();
    }

    /** The row of an hour as the list builds it (position 0 is the header). */
    private static View row(ManageAppointmentScheduleActivity editor, int hour) {
        ListView list = editor.findViewById(R.id.listView);
        // hour + 1 skips the header, e.g. hour 23 is position 24; with no view to reuse, each call
        // builds a new row from the adapter's current state.
        return list.getAdapter().getView(hour + 1, null, list);
    }

    private static boolean selected(ManageAppointmentScheduleActivity editor, int hour, int cell) {
        View view = row(editor, hour).findViewById(cell);
        // Selection is read from the cell's exact background colour; a background that is not a
        // ColorDrawable fails the cast.
        return ((ColorDrawable) view.getBackground()).getColor() == 0xFF00B4ED;
    }

    private static void save(ManageAppointmentScheduleActivity editor) throws Exception {
        editor.findViewById(R.id.action).performClick();
        // Saving ends with the editor finishing, which is what the wait watches for.
        AppHarness.waitUntil("saved", editor::isFinishing);
    }

    private View firstRow(MyUnavailabilityListFragment list) throws Exception {
        RecyclerView rows = list.view.findViewById(R.id.listView);
        // Idles 50 on each poll so the records can arrive and be laid out as children.
        AppHarness.waitUntil("the records", () -> {
            AppHarness.idleFor(50);
            return rows.getChildCount() > 0;
        });
        // Child 0 is the topmost laid-out row.
        return rows.getChildAt(0);
    }

    private void submitAndExpect(View form, String message) throws Exception {
        form.findViewById(R.id.btnSubmit).performClick();
        // Waits for exactly this message, then dismisses its dialog so it is no longer the latest
        // one when the next submit raises its own.
        AppHarness.waitUntil(message, () -> message.equals(AppHarness.dialogText()));
        ShadowDialog.getLatestDialog().dismiss();
    }

    /** Picks a day in the date picker, then a time in the time picker that follows it. */
    private static void pickDateAndTime(int year, int month, int day, int hour, int minute) throws Exception {
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, month, day);
        // Confirming the date is what opens the time picker, so the wait must follow the click.
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitUntil("the time picker", () -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private int color(int id) {
        // Resolved against the current activity's resources, to compare with getCurrentTextColor.
        return main.getResources().getColor(id);
    }

    private static TextView text(View root, int id) {
        return root.findViewById(id);
    }

    private static List<CalendarCellView> cells(View root) {
        // Depth-first over the view tree; a cell's own children are not searched further.
        List<CalendarCellView> found = new ArrayList<>();
        if (root instanceof CalendarCellView) {
            found.add((CalendarCellView) root);
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(cells(((ViewGroup) root).getChildAt(i)));
            }
        }
        return found;
    }

    private static Date dateOf(CalendarCellView cell) throws Exception {
        // The cell's tag holds its date and is read through a public getDate; setAccessible lets
        // the call go through even when the tag's class is not public.
        Method getDate = cell.getTag().getClass().getMethod("getDate");
        getDate.setAccessible(true);
        return (Date) getDate.invoke(cell.getTag());
    }

    private static String ymd(Date date) {
        // Uses the default zone, so the result moves with whatever zone the test has set.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    private static long epoch(String localNewYork) {
        // Reads the text as New York wall time, e.g. "2044-01-11T09:00" at UTC-5 gives the epoch
        // second of 14:00 UTC.
        return LocalDateTime.parse(localNewYork).atZone(ZoneId.of("America/New_York")).toEpochSecond();
    }

    // ---- the backend's store

    private static void addDate(String date, String type, String start, String end) {
        // A dated record with an empty day, is_date "1" and one active slot, in the shape the
        // stored weekday records are read back in.
        JsonObject record = new JsonObject();
        record.addProperty("hcp_id", 1);
        record.addProperty("day", "");
        record.addProperty("is_date", "1");
        record.addProperty("date_string", date);
        record.addProperty("type", type);
        JsonObject slot = new JsonObject();
        slot.addProperty("start", start);
        slot.addProperty("end", end);
        slot.addProperty("active", 1);
        JsonArray slots = new JsonArray();
        slots.add(slot);
        record.add("slots", slots);
        // Inserted under the same lock the backend holds while answering, so the insert cannot
        // interleave with a reply.
        synchronized (AppHarness.backend.store()) {
            AppHarness.backend.store().insert("availability", record);
        }
    }

    /** Alice's stored slots of a weekday and type, as "start-end" in order. */
    private static String slots(String day, String type) {
        // Weekday records are the ones with is_date "0", matched on their day key.
        return stored("0", "day", day, type);
    }

    /**
     * Dated records have is_date "1" and are matched on date_string instead.
     */
    private static String dated(String date, String type) {
        return stored("1", "date_string", date, type);
    }

    private static String stored(String isDate, String key, String value, String type) {
        StringBuilder text = new StringBuilder();
        synchronized (AppHarness.backend.store()) {
            for (JsonObject record : AppHarness.backend.store().records("availability")) {
                // Each matching record's slots are appended in stored order, so several matches
                // join into one string and no match gives "".
                if ("1".equals(Store.text(record, "hcp_id")) && isDate.equals(Store.text(record, "is_date"))
                        && value.equals(Store.text(record, key)) && type.equals(Store.text(record, "type"))) {
                    for (JsonElement slot : record.getAsJsonArray("slots")) {
                        text.append(text.length() == 0 ? "" : " ").append(Store.text(slot.getAsJsonObject(), "start"))
                                .append('-').append(Store.text(slot.getAsJsonObject(), "end"));
                    }
                }
            }
        }
        return text.toString();
    }

    private static List<JsonObject> unavailability() {
        synchronized (AppHarness.backend.store()) {
            // Read under the store's lock, as the other store helpers are.
            return AppHarness.backend.store().records("unavailability");
        }
    }
}
