/*
 * Robolectric tests that drive MainActivity through its side menu, then check what the doctor,
 * practice, patient-doctor, preferred-medicine and invite screens render and what the AppHarness
 * backend's Store holds afterwards. Each test runs after launch(), which starts the harness, sets
 * a TinyDB flag, signs in and builds the activity, then waits for the home fragment and for the
 * singleton's specialty and language lists. The pick() helper taps entries in dialogs built from
 * those lists. RecyclerView screens are read through rows() and header(), where adapter position 0
 * is always the header with the search field, filters and paging controls, and data rows start at
 * 1. Backend reads are taken while holding the Store's lock, and stop() shuts the harness down
 * after every test.
 */
package com.zalvalor.freestate;

import static com.zalvalor.freestate.AppHarness.dialogText;
import static com.zalvalor.freestate.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalvalor.freestate.activities.AddMedicationActivity;
import com.zalvalor.freestate.activities.ChatActivity;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.fragments.AddDoctorsFragment;
import com.zalvalor.freestate.fragments.AppFragment;
import com.zalvalor.freestate.fragments.EditDoctorFragment;
import com.zalvalor.freestate.fragments.HealthcarePracticesFragment;
import com.zalvalor.freestate.fragments.InviteExternalUserFragment;
import com.zalvalor.freestate.fragments.MyDoctorsFragment;
import com.zalvalor.freestate.fragments.PracticeDoctorsFragment;
import com.zalvalor.freestate.fragments.PreferredMedicinesFragment;
import com.zalvalor.freestate.fragments.VideoHistoryFragment;
import com.zalvalor.freestate.helpers.PrivateConstants;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.singleton.dataSingleton;

import backend.Store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs D1-D7: doctors, practices, a patient's doctors, preferred medicines and invitations, run
 * by Alice Morgan (practice 1) from the home screen against the running replacement backend.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class DoctorsTest {

    /**
     * Kept so a test can recreate the activity; after controller.recreate() the field main must be
     * reassigned, because the old MainActivity instance is destroyed and its fragment manager no
     * longer shows anything.
     */
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void launch() throws Exception {
        // The harness is started before any TinyDB or sign-in call, since both of those are made
        // against the running app and backend.
        AppHarness.start();
        // Written before the activity is built, so the flag is already stored when MainActivity
        // runs its startup in setup().
        new TinyDB(RuntimeEnvironment.getApplication()).putBoolean("code_validated", true);
        AppHarness.signIn("doctor@example.com");
        // setup() drives the activity through create, start and resume, so the home fragment is
        // attached once it returns, though its data may still be loading.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Filters in several tests open dialogs listing specialties and languages from
        // dataSingleton; waiting here until both lists are non-empty means pick() never searches
        // an empty dialog.
        waitUntil("home and constants", () -> main.mFragment instanceof AppFragment && main.mFragment.getView() != null
                && dataSingleton.getInstance().specialties.length() > 0 && dataSingleton.getInstance().languages.length() > 0);
    }

    @After
    public void stop() throws Exception {
        AppHarness.stop();
    }

    // ---- D1

    @Test
    public void doctorsListFollowsPracticeSearchSpecialtyAndStateLeavingOutMyself() throws Exception {
        // open() returns the shown fragment, and the RecyclerView inside it holds the header at
        // position 0 and one doctor per later position.
        RecyclerView list = open(R.id.healthcare, MyDoctorsFragment.class).getView().findViewById(R.id.listView);
        // My practice, with myself (Alice Morgan) left out.
        waitForRows(list, R.id.title, "Brian Chen");
        // Tapping the header's second toggle widens the list from the signed-in doctor's own
        // practice to both other seeded doctors, and the signed-in doctor is still not listed.
        click(list, 0, R.id.toggle2);
        waitForRows(list, R.id.title, "Brian Chen", "Carla Reyes");
        // field1 holds a doctor's state, and field2 joins that doctor's specialties with ", ", in
        // the order the backend stores them.
        assertEquals(Arrays.asList("Maryland", "Texas"), rows(list, R.id.field1));
        assertEquals(Arrays.asList("Internal Medicine, Endocrinology", "Cardiology, Nephrology"), rows(list, R.id.field2));

        // The term is typed in lower case yet matches the capitalised name, so the search ignores
        // case.
        search(list, "brian chen");
        waitForRows(list, R.id.title, "Brian Chen");
        // An empty term clears the search, and both doctors come back in the same order.
        search(list, "");
        waitForRows(list, R.id.title, "Brian Chen", "Carla Reyes");
        // Cardiology is mine too, and I am still left out.
        click(list, 0, R.id.specialty);
        pick("Cardiology");
        // With only Cardiology picked, one doctor is left; the signed-in doctor also lists
        // Cardiology but is still excluded.
        waitForRows(list, R.id.title, "Carla Reyes");
        click(list, 0, R.id.state);
        pick("Maryland");
        // State and specialty filters combine: Cardiology in Maryland matches nobody, so
        // waitForRows is called with no names and expects an empty list.
        waitForRows(list, R.id.title);
        click(list, 0, R.id.specialty);
        pick("All Specialties");
        // "All Specialties" clears only the specialty filter; the Maryland state filter stays, so
        // the doctor from that state reappears.
        waitForRows(list, R.id.title, "Brian Chen");
        click(list, 0, R.id.toggle1);
        // Toggling back to the first mode keeps the same single row.
        waitForRows(list, R.id.title, "Brian Chen");
    }

    @Test
    public void doctorRowOpensChatWithItsRoomAndVideoHistory() throws Exception {
        RecyclerView list = open(R.id.healthcare, MyDoctorsFragment.class).getView().findViewById(R.id.listView);
        waitForRows(list, R.id.title, "Brian Chen");
        // Position 1 is the first doctor row; its chat button starts ChatActivity rather than
        // swapping a fragment.
        click(list, 1, R.id.chat);
        // getNextStartedActivity() removes the intent from the shadow's queue, so a later call
        // sees only newer starts.
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The room extra must match exactly; ChatActivity joins its conversation by this string.
        assertEquals("room:h1h2", chat.getStringExtra("room"));
        click(list, 1, R.id.callRecord);
        // The call-record button replaces the container fragment, so the test waits on the shown
        // fragment's type.
        waitUntil("video history", () -> shown() instanceof VideoHistoryFragment);
    }

    // ---- D2

    @Test
    public void practicesBySearchAndStateAndAPracticesDoctors() throws Exception {
        RecyclerView list = open(R.id.healthCarePractices, HealthcarePracticesFragment.class).getView().findViewById(R.id.listView);
        waitForRows(list, R.id.tvName, "FreeState Healthcare Harbor", "Riverside Heart Clinic");
        // tvAddress2 joins city, state and postal code with single spaces, in the same row order
        // as the names.
        assertEquals(Arrays.asList("Baltimore Maryland 21202", "Austin Texas 78701"), rows(list, R.id.tvAddress2));
        search(list, "heart clinic");
        waitForRows(list, R.id.tvName, "Riverside Heart Clinic");
        search(list, "");
        waitForRows(list, R.id.tvName, "FreeState Healthcare Harbor", "Riverside Heart Clinic");
        click(list, 0, R.id.state);
        // Picking Texas narrows the list to the one practice in that state.
        pick("Texas");
        waitForRows(list, R.id.tvName, "Riverside Heart Clinic");

        // Another practice's doctors, though the screen starts on "my practice".
        click(list, 1, R.id.btnDoctors);
        waitUntil("practice doctors", () -> shown() instanceof PracticeDoctorsFragment && shown().getView() != null);
        RecyclerView doctors = shown().getView().findViewById(R.id.listView);
        // Only the doctor belonging to the chosen practice is listed.
        waitForRows(doctors, R.id.title, "Carla Reyes");

        // Turned on a doctor's video history: back on the restored list, still that practice's doctors.
        click(doctors, 1, R.id.callRecord);
        waitUntil("video history", () -> shown() instanceof VideoHistoryFragment);
        // recreate() destroys the activity and restores its fragments from saved state; popping
        // the back stack then returns to the restored practice-doctors screen, which must rebuild
        // its list for the same practice it was opened with.
        main = controller.recreate().get();
        main.getSupportFragmentManager().popBackStack();
        waitUntil("practice doctors restored", () -> shown() instanceof PracticeDoctorsFragment && shown().getView() != null);
        waitForRows(shown().getView().findViewById(R.id.listView), R.id.title, "Carla Reyes");
    }

    @Test
    public void practicesMenuEntriesOpenDoctorsAndOnlyCloseForPractices() throws Exception {
        // Opening the practices screen from its own menu entry returns the identical fragment
        // instance, so that entry only closes the menu and does not replace the screen.
        Fragment practices = open(R.id.healthCarePractices, HealthcarePracticesFragment.class);
        assertSame(practices, open(R.id.healthCarePractices, HealthcarePracticesFragment.class));
        // The doctors entry still works from the practices screen's menu, since open() waits for
        // MyDoctorsFragment to be shown.
        open(R.id.healthcare, MyDoctorsFragment.class);
    }

    // ---- D3, D4

    @Test
    public void addADoctorToThePatientAndRefuseItTwice() throws Exception {
        // AddDoctorsFragment reads the current patient and that patient's doctor links from the
        // singleton, so they are loaded before the screen is created.
        makePatientCurrent(1);
        // With false the screen adds a doctor after a yes/no dialog; the next test passes true,
        // and there a pick opens EditDoctorFragment instead.
        main.replaceFragmentAddBackstack(new AddDoctorsFragment(false));
        // The add list leaves out doctors already linked to the patient, so one candidate is
        // offered.
        ListView list = waitForDoctors("Dr. Carla Reyes");
        main.mFragment.getView().findViewById(R.id.language).performClick();
        pick("Chinese");
        // No doctor speaks the picked language, so the list waits for zero rows.
        waitForDoctors();
        main.mFragment.getView().findViewById(R.id.language).performClick();
        // "All Languages" clears the language filter before a specialty is picked, so only the
        // specialty filter applies next.
        pick("All Languages");
        main.mFragment.getView().findViewById(R.id.specialty).performClick();
        pick("Nephrology");
        list = waitForDoctors("Dr. Carla Reyes");

        shadowOf(list).performItemClick(0);
        // btn_yes confirms the add; the request then runs in the background, and the screen pops
        // back when it is done.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        waitUntil("back from adding", () -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AppFragment);
        // The new doctor is appended as non-primary after the two existing links, and the existing
        // primary is unchanged.
        assertEquals("[{\"hcp_id\":1,\"is_primary\":true},{\"hcp_id\":2,\"is_primary\":false},{\"hcp_id\":3,\"is_primary\":false}]",
                links(1).toString());

        // The cached doctors were not reloaded, so the screen offers her again: the server refuses.
        main.replaceFragmentAddBackstack(new AddDoctorsFragment(false));
        shadowOf(waitForDoctors("Dr. Carla Reyes")).performItemClick(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        // dialogText() reads the latest dialog's message, so the wait ends only once the server's
        // refusal has been shown.
        waitUntil("refusal", () -> "This doctor is already one of the patient's doctors.".equals(dialogText()));
    }

    @Test
    public void pickANewPrimaryAndChangeItWithAReason() throws Exception {
        makePatientCurrent(1);
        // true makes a pick open EditDoctorFragment for a change of primary doctor rather than
        // adding a link.
        main.replaceFragmentAddBackstack(new AddDoctorsFragment(true));
        shadowOf(waitForDoctors("Dr. Carla Reyes")).performItemClick(0);
        waitUntil("edit doctor", () -> shown() instanceof EditDoctorFragment && shown().getView() != null);
        // Turned there: back on the restored list, a pick still edits the primary.
        main = controller.recreate().get();
        main.getSupportFragmentManager().popBackStack();
        shadowOf(waitForDoctors("Dr. Carla Reyes")).performItemClick(0);
        waitUntil("edit doctor again", () -> shown() instanceof EditDoctorFragment && shown().getView() != null);
        View edit = shown().getView();
        // R.id.name shows the current primary doctor, and newname builds its prompt around the
        // newly picked doctor's name.
        assertEquals("Alice Morgan", text(edit, R.id.name));
        assertEquals("Please let us know why you wish to change your primary doctor to Carla Reyes", text(edit, R.id.newname));

        // With the reason field empty, continuing only asks for a reason, and no confirmation
        // dialog appears.
        edit.findViewById(R.id.cont).performClick();
        waitUntil("reason asked", () -> "Please enter the reason for the change".equals(dialogText()));
        ((EditText) edit.findViewById(R.id.field1)).setText("Moving to Austin");
        // The server answers with an error page first: the screen says to try again.
        AppHarness.errorPages();
        edit.findViewById(R.id.cont).performClick();
        // The yes button belongs to the confirmation dialog opened by the tap on cont.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        waitUntil("try again", () -> "Please try again later".equals(dialogText()));
        // The error message is dismissed, so the next getLatestDialog() returns the new
        // confirmation rather than this message.
        ShadowDialog.getLatestDialog().dismiss();
        // Pointing PrivateConstants.apiUrl back at the backend's own URL ends the error pages set
        // up above.
        PrivateConstants.apiUrl = AppHarness.backend.apiUrl();
        edit.findViewById(R.id.cont).performClick();
        Dialog sure = ShadowDialog.getLatestDialog();
        assertEquals("ARE YOU SURE?", ((TextView) sure.findViewById(R.id.txt_dia)).getText().toString());
        sure.findViewById(R.id.btn_yes).performClick();
        // The old primary link (hcp 1) is removed, and the picked doctor (hcp 3) becomes primary;
        // the test polls because the change lands asynchronously.
        waitUntil("primary changed", () -> links(1).toString().equals("[{\"hcp_id\":2,\"is_primary\":false},{\"hcp_id\":3,\"is_primary\":true}]"));
        // The removal record stores the id of the doctor that was dropped, together with the typed
        // reason.
        JsonObject removal = backendStore().records("patient_hcp_removals").get(0);
        assertEquals("1", Store.text(removal, "hcp_id"));
        assertEquals("Moving to Austin", Store.text(removal, "reason"));
    }

    // ---- D5, D6

    @Test
    public void preferredMedicinesPageAtTheEdgesSearchThePageAndRemove() throws Exception {
        RecyclerView list = open(R.id.medicines, PreferredMedicinesFragment.class).getView().findViewById(R.id.listView);
        // Ten rows per page: the seeded 12 preferred medicines give "Page 1 of 2" and ten rows on
        // the first page.
        waitUntil("page 1", () -> rows(list, R.id.field1).size() == 10 && "Page 1 of 2".equals(header(list, R.id.currentPage)));
        assertEquals("Amlodipine 5 mg tablet", rows(list, R.id.field1).get(0));
        click(list, 0, R.id.leftarrow);
        // On the first page the left arrow should change nothing, so there is no condition to wait
        // for; the test idles 500 ms and checks that the page is still 1.
        AppHarness.idleFor(500);
        assertEquals("Page 1 of 2", header(list, R.id.currentPage));
        click(list, 0, R.id.rightarrow);
        // The second page holds the remaining 12 − 10 = 2 medicines.
        waitForRows(list, R.id.field1, "Rosuvastatin 10 mg tablet", "Spironolactone 25 mg tablet");
        assertEquals("Page 2 of 2", header(list, R.id.currentPage));
        // The right arrow on the last page is likewise a no-op.
        click(list, 0, R.id.rightarrow);
        AppHarness.idleFor(500);
        assertEquals("Page 2 of 2", header(list, R.id.currentPage));

        // The search covers the page shown only.
        search(list, "amlodipine");
        waitForRows(list, R.id.field1);
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.empty).getVisibility());
        search(list, "");
        waitForRows(list, R.id.field1, "Rosuvastatin 10 mg tablet", "Spironolactone 25 mg tablet");

        // In this list the row's back button removes the medicine, after a confirmation dialog.
        click(list, 1, R.id.back);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("ARE YOU SURE YOU WANT TO REMOVE THIS MEDICINE?", ((TextView) confirm.findViewById(R.id.txt_dia)).getText().toString());
        // Answering no leaves both the rows and the backend count unchanged.
        confirm.findViewById(R.id.btn_no).performClick();
        waitForRows(list, R.id.field1, "Rosuvastatin 10 mg tablet", "Spironolactone 25 mg tablet");
        assertEquals(12, preferredOf(1));
        click(list, 1, R.id.back);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        // After a confirmed removal, page 2 keeps 11 − 10 = 1 row, and the backend holds 11
        // records for hcp 1.
        waitForRows(list, R.id.field1, "Spironolactone 25 mg tablet");
        assertEquals(11, preferredOf(1));

        // Ten left, a whole number of pages: one page, not two.
        click(list, 0, R.id.leftarrow);
        waitUntil("page 1", () -> rows(list, R.id.field1).size() == 10);
        click(list, 1, R.id.back);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        // Both the header text and the backend count are polled together, since the header is only
        // rebuilt once the removal's reply arrives.
        waitUntil("one page", () -> "Page 1 of 1".equals(header(list, R.id.currentPage)) && preferredOf(1) == 10);
    }

    @Test
    public void addAMedicineFromTheCatalogue() throws Exception {
        RecyclerView preferred = open(R.id.medicines, PreferredMedicinesFragment.class).getView().findViewById(R.id.listView);
        waitUntil("page 1", () -> rows(preferred, R.id.field1).size() == 10);
        // The header's addnew button starts AddMedicationActivity instead of replacing a fragment.
        click(preferred, 0, R.id.addnew);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AddMedicationActivity.class.getName(), next.getComponent().getClassName());

        // The activity is built from the captured intent, so any extras MainActivity put on it
        // reach the new activity.
        ActivityController<AddMedicationActivity> add = Robolectric.buildActivity(AddMedicationActivity.class, next).setup();
        RecyclerView list = add.get().findViewById(R.id.listView);
        SwipeRefreshLayout spinner = add.get().findViewById(R.id.swiperefresh);
        // The opening load is done before a search, as a user sees its spinner stop: a late reply
        // of it would show the empty prompt list over a search's result.
        waitUntil("prompt", () -> !spinner.isRefreshing() && "Search for the medicine you wish to add.".equals(header(list, R.id.empty)));
        EditText field = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.searchfield);
        field.setText("zzz");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A term with no match replaces the prompt in the header's empty view with the no-match
        // text.
        waitUntil("no match", () -> "We did not find any medicine matching your search. Please try again.".equals(header(list, R.id.empty)));
        // The search field is looked up again from the current header holder rather than reusing
        // the earlier reference.
        field = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.searchfield);
        field.setText("metformin");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Two catalogue entries match, shown from position 1 on.
        waitForRows(list, R.id.field1, "Metformin 1000 mg tablet", "Metformin 500 mg tablet");

        // Position 1 is the first result; its back button adds that medicine after the yes dialog.
        click(list, 1, R.id.back);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        waitUntil("added", () -> "Medicine added successfully!".equals(dialogText()));
        // The backend now holds 12 + 1 = 13 preferred medicines for hcp 1.
        assertEquals(13, preferredOf(1));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.idleFor(100);
        assertTrue(add.get().isFinishing());
    }

    // ---- D7

    @Test
    public void inviteByEmailOpensTheLinkAndByMobileWithMissingFieldsAsked() throws Exception {
        AppHarness.realtime();
        View invite = open(R.id.tvInviteUserVideo, InviteExternalUserFragment.class).getView();
        // With every field empty, the name is asked for first and the email second, each in a
        // dialog read through dialogText().
        invite.findViewById(R.id.btnSend).performClick();
        waitUntil("name asked", () -> "Please enter name".equals(dialogText()));
        ((EditText) invite.findViewById(R.id.etName)).setText("Dana Fox");
        invite.findViewById(R.id.btnSend).performClick();
        waitUntil("email asked", () -> "Please enter email".equals(dialogText()));
        ((EditText) invite.findViewById(R.id.etName)).setText("Dana Fox");
        ((EditText) invite.findViewById(R.id.etEmail)).setText("dana.fox@example.org");
        invite.findViewById(R.id.btnSend).performClick();
        waitUntil("sent", () -> "Invite sent successfully.".equals(dialogText()));
        // A successful email invite also fires an ACTION_VIEW intent for the server's invite_url
        // with the sender's name appended.
        Intent view = shadowOf(main).getNextStartedActivity();
        JsonObject sent = backendStore().records("invites").get(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The space in the sender's name is percent-encoded as %20 inside the username query
        // parameter.
        assertEquals(Store.text(sent, "invite_url") + "?username=Alice%20Morgan", view.getDataString());
        assertEquals("dana.fox@example.org", Store.text(sent, "invite_user_email"));

        invite.findViewById(R.id.rdBtnMobile).performClick();
        // Choosing mobile reveals the layout holding the country code and number fields.
        assertEquals(View.VISIBLE, invite.findViewById(R.id.lytMobile).getVisibility());
        invite.findViewById(R.id.btnSend).performClick();
        // In mobile mode the country code is asked for before the mobile number.
        waitUntil("code asked", () -> "Please enter country code".equals(dialogText()));
        ((EditText) invite.findViewById(R.id.tvCountryCode)).setText("+1");
        invite.findViewById(R.id.btnSend).performClick();
        waitUntil("mobile asked", () -> "Please enter mobile".equals(dialogText()));
        ((EditText) invite.findViewById(R.id.etMobile)).setText("4105550199");
        invite.findViewById(R.id.btnSend).performClick();
        // The mobile invite is the second stored record, sent with the mobile option and no email.
        waitUntil("sent by mobile", () -> backendStore().records("invites").size() == 2);
        JsonObject byMobile = backendStore().records("invites").get(1);
        assertEquals("mobile", Store.text(byMobile, "invite_option"));
        assertEquals("4105550199", Store.text(byMobile, "receiver_mobile_no"));
        assertNull(Store.text(byMobile, "invite_user_email"));

        // The invite link is opened for the mobile invite as well, once its reply arrives.
        waitUntil("link opened", () -> shadowOf(main).getNextStartedActivity() != null);

        // The invite dialog offers e-mail though the form behind it is on mobile; a missing name is
        // asked over the dialog, which keeps what was typed.
        invite.findViewById(R.id.btnInvite).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.etEmail)).setText("eli.park@example.org");
        prompt.findViewById(R.id.btnSend).performClick();
        waitUntil("name asked over the dialog", () -> "Please enter name".equals(dialogText()));
        // The missing-name message sits on top of the invite dialog, which stays open; after the
        // message is dismissed, the email typed before is still there.
        assertTrue(prompt.isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) prompt.findViewById(R.id.etName)).setText("Eli Park");
        prompt.findViewById(R.id.btnSend).performClick();
        // The dialog closes at once on a valid send, before the server has answered.
        assertFalse(prompt.isShowing());
        // Gone back before the server answers.
        invite.findViewById(R.id.head_back).performClick();
        // Running the pending transactions removes the invite screen right away, so the reply
        // arrives after that screen has gone.
        main.getSupportFragmentManager().executePendingTransactions();
        waitUntil("sent from the dialog", () -> backendStore().records("invites").size() == 3);
        // The condition is never true, so the full 2000 ms passes while the reply is handled with
        // the screen gone; the test fails if handling it crashes.
        AppHarness.within(2000, () -> false); // the reply arrives
        JsonObject byDialog = backendStore().records("invites").get(2);
        // The dialog sends an email invite even though the form behind it was switched to mobile.
        assertEquals("email", Store.text(byDialog, "invite_option"));
        assertEquals("eli.park@example.org", Store.text(byDialog, "invite_user_email"));
    }

    // ---- helpers

    private Fragment shown() {
        // The fragment currently in the main container, or null if none is attached.
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Opens the menu of the screen shown and taps an entry; returns the screen then shown. */
    private <T extends Fragment> T open(int entry, Class<T> screen) throws Exception {
        // The menu button is in the shown fragment's header, but the entries are looked up on the
        // activity, since the menu lives outside that fragment.
        shown().getView().findViewById(R.id.head_menu).performClick();
        // One second of idle time lets the menu open before an entry is tapped, and again after
        // the tap lets the fragment transaction run.
        AppHarness.idleFor(1000);
        main.findViewById(entry).performClick();
        AppHarness.idleFor(1000);
        // The wait also requires a view, because a fragment that is attached but not yet created
        // has none and the callers read from it.
        waitUntil(screen.getSimpleName(), () -> screen.isInstance(shown()) && shown().getView() != null);
        return screen.cast(shown());
    }

    /** The text of one view in each row of a list (position 0 is its header), null if not laid out. */
    private static List<String> rows(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        // Position 0 is skipped as the header, so the list has one entry per data row.
        for (int i = 1; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            // A row that has not been laid out gives null, so a comparison in waitForRows keeps
            // failing until every row is bound.
            texts.add(row == null ? null : ((TextView) row.itemView.findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static void waitForRows(RecyclerView list, int id, String... expected) throws InterruptedException {
        // isLayoutRequested() must be false as well, so that rows bound before the last adapter
        // change are not read as current.
        waitUntil(Arrays.toString(expected), () -> !list.isLayoutRequested() && rows(list, id).equals(Arrays.asList(expected)));
    }

    private static String header(RecyclerView list, int id) {
        RecyclerView.ViewHolder header = list.findViewHolderForAdapterPosition(0);
        // Returns null while the header is not laid out, so waits on it simply retry.
        return header == null ? null : ((TextView) header.itemView.findViewById(id)).getText().toString();
    }

    private static void click(RecyclerView list, int position, int id) {
        // Throws a NullPointerException if that position is not laid out; callers first wait until
        // the rows they tap have appeared.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(id).performClick();
    }

    /** Types a term in a list's header and taps its search button. */
    private static void search(RecyclerView list, String term) {
        View header = list.findViewHolderForAdapterPosition(0).itemView;
        ((TextView) header.findViewById(R.id.searchfield)).setText(term);
        // The search runs on the button tap; setting the text alone does not filter.
        header.findViewById(R.id.search).performClick();
    }

    /** Taps an item of the list dialog shown. */
    private static void pick(String item) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Filter dialogs come either as platform or as AppCompat AlertDialogs, so the ListView is
        // taken from whichever class the latest dialog is.
        ListView items = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getListView()
                : ((androidx.appcompat.app.AlertDialog) dialog).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (item.equals(items.getAdapter().getItem(i).toString())) {
                // The position is also passed as the item id, and with no row view; the click
                // listener is expected to use the position.
                items.performItemClick(null, i, i);
                return;
            }
        }
        // Fails the test at once when no item has the given label, instead of timing out later.
        throw new AssertionError("no " + item);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Waits until the add-doctors list offers these rows (their first line). */
    private ListView waitForDoctors(String... expected) throws InterruptedException {
        waitUntil(Arrays.toString(expected), () -> {
            // Returns false until AddDoctorsFragment is shown with a view, so the wait also covers
            // the fragment transaction.
            if (!(shown() instanceof AddDoctorsFragment) || shown().getView() == null) {
                return false;
            }
            ListView list = shown().getView().findViewById(R.id.listView);
            List<String> texts = new ArrayList<>();
            // Each row is built through the adapter's getView with no recycled view, because the
            // ListView may not have laid its children out yet.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                texts.add(text(list.getAdapter().getView(i, null, list), R.id.field1));
            }
            // An adapter that is not yet set counts as not ready, even when no rows are expected.
            return list.getAdapter() != null && texts.equals(Arrays.asList(expected));
        });
        // Read again after the wait, since a recreated activity creates a new fragment and a new
        // list.
        return shown().getView().findViewById(R.id.listView);
    }

    /** The patient made current as a restored session has it: "patient" and "hcps" in TinyDB. */
    private static void makePatientCurrent(int id) throws Exception {
        Store store = backendStore();
        // The patient is looked up with its id as a string, matching how the Store keys records.
        JsonObject patient = store.find("patients", String.valueOf(id));
        JSONArray hcps = new JSONArray();
        // One entry per doctor link of the patient, with id, name, primary flag and the full
        // specialty records looked up by their ids.
        for (JsonElement link : patient.getAsJsonArray("hcps")) {
            JsonObject hcp = store.find("hcps", Store.text(link.getAsJsonObject(), "hcp_id"));
            JSONArray specialties = new JSONArray();
            for (JsonElement specialty : hcp.getAsJsonArray("specialties")) {
                specialties.put(new JSONObject(store.find("specialties", specialty.getAsString()).toString()));
            }
            hcps.put(new JSONObject().put("id", Store.text(hcp, "id")).put("name", Store.text(hcp, "name"))
                    .put("is_primary", link.getAsJsonObject().get("is_primary").getAsBoolean()).put("specialties", specialties));
        }
        TinyDB tinyDB = new TinyDB(Global.getInstance());
        // TinyDB keeps the patient and the doctors as JSON strings under "patient" and "hcps".
        tinyDB.putString("patient", new JSONObject().put("id", String.valueOf(id)).put("name", Store.text(patient, "name")).toString());
        tinyDB.putString("hcps", hcps.toString());
        // Reloads the singleton from TinyDB, so the screens opened next see this patient and these
        // doctors.
        dataSingleton.getInstance().getInfoFromCache();
    }

    private static Store backendStore() {
        return AppHarness.backend.store();
    }

    private static JsonArray links(int patient) {
        synchronized (backendStore()) {
            // The copy is taken while holding the Store's lock, so the assertions compare a
            // snapshot that later backend writes cannot change.
            return backendStore().find("patients", String.valueOf(patient)).getAsJsonArray("hcps").deepCopy();
        }
    }

    private static long preferredOf(int hcp) {
        synchronized (backendStore()) {
            // Counts this doctor's preferred-medicine records by comparing hcp_id as text.
            return backendStore().records("preferred_medicines").stream()
                    .filter(p -> Store.text(p, "hcp_id").equals(String.valueOf(hcp))).count();
        }
    }
}
