/*
 * Robolectric tests drive MainActivity and the screens it opens against a backend object held by
 * AppHarness, then check both what the views show and what the backend store holds afterwards.
 * Each test starts from launch, which signs in an HCP, puts patient 1 into the cached session and
 * waits for the home fragment and the time zone list. Store reads go through record, which copies
 * a row while holding the store's lock. Navigation helpers click menu items or buttons and poll
 * with waitUntil until the expected fragment has a view, since loads finish asynchronously.
 */
package com.zalvalor.freestate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.stripe.android.CardTokenService;
import com.zalvalor.freestate.activities.CardActivity;
import com.zalvalor.freestate.activities.DocusignActivity;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.activities.PlaidActivity;
import com.zalvalor.freestate.fragments.AccountEditFragment;
import com.zalvalor.freestate.fragments.AppFragment;
import com.zalvalor.freestate.fragments.BillingInfoFragment;
import com.zalvalor.freestate.fragments.ChangePasswordFragment;
import com.zalvalor.freestate.fragments.MyAccountFragment;
import com.zalvalor.freestate.fragments.MyAuditTrailFragment;
import com.zalvalor.freestate.fragments.PaymentDetailsFragment;
import com.zalvalor.freestate.fragments.PaymentInfoFragment;
import com.zalvalor.freestate.fragments.SMSListFragment;
import com.zalvalor.freestate.helpers.PrivateConstants;
import com.zalvalor.freestate.helpers.TinyDB;
import com.zalvalor.freestate.singleton.dataSingleton;

import backend.Store;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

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

/** Account, billing and the rest (H1-H9), signed in as Alice Morgan with Evelyn Brooks current. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Kept so returnToMain can restart this same activity after another one has covered it.
     */
    ActivityController<MainActivity> controller;
    MainActivity main;

    /**
     * Order matters: the patient is written to TinyDB and read into dataSingleton before
     * MainActivity is built, so the activity starts as it would after a restored session.
     */
    @Before
    public void launch() throws Exception {
        AppHarness.start();
        AppHarness.signIn("doctor@example.com");
        JsonObject patient;
        // deepCopy gives a snapshot that later writes to the store cannot change; the copy is
        // taken while holding the store's monitor.
        synchronized (AppHarness.backend.store()) {
            patient = AppHarness.backend.store().find("patients", "1").deepCopy();
        }
        // The patient made current as a restored session leaves it.
        new TinyDB(RuntimeEnvironment.getApplication()).putString("patient", patient.toString());
        dataSingleton.getInstance().getInfoFromCache();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Later checks need the time zone list, e.g. the account screen's "Eastern Time (US &
        // Canada)" label, so the wait covers it as well as the home fragment.
        AppHarness.waitUntil("home", () -> main.mFragment instanceof AppFragment
                && dataSingleton.getInstance().timezones.length() > 0);
    }

    /**
     * CardTokenService.paid is static and set to true by the card test, so it is reset here before
     * AppHarness shuts down.
     */
    @After
    public void stop() throws Exception {
        CardTokenService.paid = false;
        AppHarness.stop();
    }

    /**
     * Returns a detached copy of one row, so later writes by the app do not change what the
     * assertions read.
     */
    private JsonObject record(String table, String id) {
        synchronized (AppHarness.backend.store()) {
            return AppHarness.backend.store().find(table, id).deepCopy();
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the item, idles 700 ms, then polls until main.mFragment is an instance of screen; if
     * the app is already on that screen the wait passes at once.
     */
    private void menu(int item, Class<?> screen) throws Exception {
        main.findViewById(item).performClick();
        AppHarness.idleFor(700);
        AppHarness.waitUntil(screen.getSimpleName(), () -> screen.isInstance(main.mFragment));
    }

    /** The payment screens, as the menu's subscription check opens them for an unpaid account. */
    private PaymentDetailsFragment openPayments() throws Exception {
        // The wait for currentSubcriptionPlan comes after the page is found, so callers get a page
        // whose subscription data has arrived.
        dataSingleton.getInstance().currentStatus = dataSingleton.SubStatus.noSubscription;
        menu(R.id.chats, PaymentInfoFragment.class);
        PaymentDetailsFragment details = (PaymentDetailsFragment) page(PaymentDetailsFragment.class);
        AppHarness.waitUntil("the subscription", () -> dataSingleton.getInstance().currentSubcriptionPlan != null);
        return details;
    }

    /**
     * Searches the child fragments of the current screen, such as the pager pages of
     * PaymentInfoFragment, and keeps the last instance of type that already has a view; the
     * one-slot array lets the lambda store what it finds.
     */
    private Fragment page(Class<?> type) throws Exception {
        Fragment[] found = new Fragment[1];
        AppHarness.waitUntil(type.getSimpleName(), () -> {
            for (Fragment f : main.mFragment.getChildFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * My Account is reached through the account button on the payment screen, so this goes through
     * openPayments first and keeps its forced noSubscription status.
     */
    private View openMyAccount() throws Exception {
        openPayments();
        main.mFragment.getView().findViewById(R.id.account).performClick();
        AppHarness.waitUntil("my account", () -> main.mFragment instanceof MyAccountFragment
                && main.mFragment.getView() != null);
        return main.mFragment.getView();
    }

    /** Restarts the app's screen after another activity closes, as Android does. */
    private void returnToMain(Activity other) {
        assertTrue(other.isFinishing());
        controller.restart().resume();
    }

    /**
     * Expected values come from seeded patient 1; the state is shown by name while the store holds
     * the code "MD", which editTheAccountWithAPickedAvatar checks.
     */
    @Test
    public void myAccountShowsTheCurrentPatient() throws Exception {
        View account = openMyAccount();
        assertEquals("female", text(account, R.id.gender));
        assertEquals("+1 410 555 0201", text(account, R.id.phone));
        assertEquals("Baltimore", text(account, R.id.city));
        assertEquals("Maryland", text(account, R.id.state));
        assertEquals("Eastern Time (US & Canada)", text(account, R.id.timezone));
    }

    @Test
    public void editTheAccountWithAPickedAvatar() throws Exception {
        openMyAccount().findViewById(R.id.edit).performClick();
        AppHarness.waitUntil("edit", () -> main.mFragment instanceof AccountEditFragment && main.mFragment.getView() != null);
        View edit = main.mFragment.getView();

        // A 40x30 PNG is registered as the content behind a content URI, so the picker result
        // points at readable bytes.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/picked/1");
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        edit.findViewById(R.id.avatarview).performClick();
        // The avatar click starts an activity for a result; the test checks that it is a
        // GET_CONTENT picker and answers it itself with the registered URI.
        AppHarness.waitUntil("the picker", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        // avatarfile shows the uploaded file's name once the upload finishes; the expected name
        // ends in .jpeg although the picked bytes are PNG.
        AppHarness.waitUntil("the upload", () -> text(edit, R.id.avatarfile).equals("avatar_1.jpeg"));

        ((EditText) edit.findViewById(R.id.phone)).setText("4105550299");
        ((EditText) edit.findViewById(R.id.city)).setText("Towson");
        // Saving returns to MyAccountFragment; the wait checks the container itself rather than
        // main.mFragment.
        edit.findViewById(R.id.cont).performClick();
        AppHarness.waitUntil("back to my account", () -> main.getSupportFragmentManager()
                .findFragmentById(R.id.container) instanceof MyAccountFragment);

        JsonObject patient = record("patients", "1");
        // Non-digits are stripped before comparing, so the check holds however the backend formats
        // the stored phone.
        assertEquals("4105550299", Store.text(patient, "phone").replaceAll("[^0-9]", ""));
        assertEquals("Towson", Store.text(patient, "city"));
        // The state was not edited, so it keeps its code.
        assertEquals("MD", Store.text(patient, "state"));
        // The avatar field holds a file id; the file row and its stored bytes show that the upload
        // reached the backend.
        JsonObject file = record("files", Store.text(patient, "avatar"));
        assertEquals("image/jpeg", Store.text(file, "mime_type"));
        assertTrue(AppHarness.backend.store().fileBytes(Store.text(file, "id")).length > 0);
    }

    @Test
    public void changeThePasswordAfterEachRuleIsTold() throws Exception {
        openMyAccount().findViewById(R.id.change).performClick();
        AppHarness.waitUntil("change password", () -> main.mFragment instanceof ChangePasswordFragment && main.mFragment.getView() != null);
        View form = main.mFragment.getView();
        // Each row is new password, confirmation and expected dialog text, testing one rule each
        // in order: both empty, 7 characters, no upper case, no lower case, no digit, a mismatch,
        // then a valid pair.
        String[][] cases = {
                {"", "", "Please enter a new password and confirm."},
                {"Abc1234", "Abc1234", "Password should be at least 8 characters long"},
                {"abcdefg1", "abcdefg1", "The password field must be a minimum of 8 characters containing letters and numbers."},
                {"ABCDEFG1", "ABCDEFG1", "The password field must be a minimum of 8 characters containing letters and numbers."},
                {"Abcdefgh", "Abcdefgh", "The password field must be a minimum of 8 characters containing letters and numbers."},
                {"Abcdefg1", "Abcdefg2", "Please confirm your password matches"},
                {"Abcdefg1", "Abcdefg1", "Password has been updated."}};
        for (String[] c : cases) {
            ((EditText) form.findViewById(R.id.password)).setText(c[0]);
            ((EditText) form.findViewById(R.id.password2)).setText(c[1]);
            form.findViewById(R.id.save).performClick();
            AppHarness.waitUntil(c[2], () -> c[2].equals(AppHarness.dialogText()));
            // Each dialog is dismissed so the next round waits for its own message.
            ShadowDialog.getLatestDialog().dismiss();
        }
        // Only the last row succeeds, so its value is the stored password.
        assertEquals("Abcdefg1", Store.text(record("patient_passwords", "1"), "password"));
    }

    @Test
    public void aPasswordChangeAnsweredAfterLeavingTheScreenIsKept() throws Exception {
        openMyAccount().findViewById(R.id.change).performClick();
        AppHarness.waitUntil("change password", () -> main.mFragment instanceof ChangePasswordFragment && main.mFragment.getView() != null);
        View form = main.mFragment.getView();
        ((EditText) form.findViewById(R.id.password)).setText("Abcdefg1");
        ((EditText) form.findViewById(R.id.password2)).setText("Abcdefg1");
        form.findViewById(R.id.save).performClick();
        // Back is pressed before the server answers, so the reply arrives after
        // ChangePasswordFragment has left the screen.
        main.onBackPressed();
        // findBy on patient_id shows when the backend has stored the change; the extra idle second
        // lets the app handle the late reply before the checks.
        AppHarness.waitUntil("the new password", () -> {
            synchronized (AppHarness.backend.store()) {
                return AppHarness.backend.store().findBy("patient_passwords", "patient_id", "1") != null;
            }
        });
        AppHarness.idleFor(1000);
        assertEquals("Abcdefg1", Store.text(record("patient_passwords", "1"), "password"));
        // The late reply must leave the app on My Account.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MyAccountFragment);
    }

    @Test
    public void aShortPhoneIsToldAndNothingIsSent() throws Exception {
        openMyAccount().findViewById(R.id.edit).performClick();
        AppHarness.waitUntil("edit", () -> main.mFragment instanceof AccountEditFragment && main.mFragment.getView() != null);
        View edit = main.mFragment.getView();
        ((EditText) edit.findViewById(R.id.phone)).setText("41055");
        // Five digits break the 10-digit rule, so the dialog shows and the stored phone stays as
        // seeded.
        edit.findViewById(R.id.cont).performClick();
        AppHarness.waitUntil("the phone rule", () -> "The Phone number field must be 10 digits.".equals(AppHarness.dialogText()));
        assertEquals("+1 410 555 0201", Store.text(record("patients", "1"), "phone"));
    }

    @Test
    public void aRefusedCardStaysOnTheCardScreenAndAPaidOneBecomesTheSource() throws Exception {
        PaymentDetailsFragment details = openPayments();
        View page = details.getView();
        // The seeded source is a card ending in 4242, so the button offers editing rather than
        // adding.
        assertEquals("**** **** **** 4242", text(page, R.id.ccnum));
        assertEquals("EDIT DETAILS", text(page, R.id.cont));
        page.findViewById(R.id.cont).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(CardActivity.class.getName(), started.getComponent().getClassName());
        // main is paused and stopped by hand, as when CardActivity covers it, so returnToMain can
        // restart it.
        controller.pause().stop();

        CardActivity card = Robolectric.buildActivity(CardActivity.class, started).setup().get();
        ((EditText) card.findViewById(R.id.cardnumber)).setText("4000056655665556");
        ((EditText) card.findViewById(R.id.expmonth)).setText("12");
        ((EditText) card.findViewById(R.id.expyear)).setText("2030");
        ((EditText) card.findViewById(R.id.cvc)).setText("123");
        card.findViewById(R.id.btnSave).performClick();
        // With paid false CardTokenService refuses the card; the activity stays open and no token
        // is stored.
        AppHarness.waitUntil("the refusal", () -> CardTokenService.DECLINED.equals(AppHarness.dialogText()));
        assertFalse(card.isFinishing());
        assertNull(dataSingleton.getInstance().CCToken);

        ShadowDialog.getLatestDialog().dismiss();
        // With paid true the token is set by the time the click returns, so it is read straight
        // away and later matched against the subscription's source id.
        CardTokenService.paid = true;
        card.findViewById(R.id.btnSave).performClick();
        String token = dataSingleton.getInstance().CCToken.getId();
        returnToMain(card);
        // The store is polled because the source update finishes asynchronously after main
        // restarts.
        AppHarness.waitUntil("the new source", () -> token.equals(Store.text(
                record("subscriptions", "1").getAsJsonObject("source"), "id")));
        assertEquals("card", Store.text(record("subscriptions", "1").getAsJsonObject("source"), "object"));
    }

    @Test
    public void aBankLinkedThroughPlaidBecomesTheSource() throws Exception {
        View page = openPayments().getView();
        // Picking the bank tab switches the button to ADD DETAILS, since the seeded source is a
        // card.
        page.findViewById(R.id.bank).performClick();
        assertEquals("ADD DETAILS", text(page, R.id.cont));
        page.findViewById(R.id.cont).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        controller.pause().stop();

        PlaidActivity plaid = Robolectric.buildActivity(PlaidActivity.class, started).setup().get();
        WebView web = plaid.findViewById(R.id.webview);
        // PlaidActivity loads the Link page in a WebView with the same isWebview and isMobile
        // flags that the signing page adds.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://cdn.plaid.com/link/v2/stable/link.html?isWebview=true&isMobile=true"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "plaidlink://connected?public_token=public-sandbox-5c2a&account_id=acc_sandbox_checking&account_name=Checking");
        returnToMain(plaid);

        // The pager rebuilds its pages when the screen starts again.
        View shown = page(PaymentDetailsFragment.class).getView();
        // The bank name and last four digits come from the backend, not from the redirect, so they
        // show only after the rebuilt page loads its data.
        AppHarness.waitUntil("the bank", () -> text(shown, R.id.bankname).equals("Chesapeake Savings Bank"));
        assertEquals("Account ending with 0000", text(shown, R.id.account));
        assertEquals("bank_account", Store.text(record("subscriptions", "1").getAsJsonObject("source"), "object"));
    }

    @Test
    public void cancelThenReEnableTheSubscription() throws Exception {
        View page = openPayments().getView();
        // Seeded plan values: monthly at $19, renewing at the end of December 2027.
        assertEquals("MONTHLY", text(page, R.id.status));
        assertEquals("$19", text(page, R.id.price));
        assertTrue(text(page, R.id.status2).startsWith("Renews on the 31 of December 2027"));

        // Canceling asks first through a dialog; re-enabling below needs no confirmation, as the
        // test clicks once and waits.
        page.findViewById(R.id.action).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("ARE YOU SURE YOU WANT TO CANCEL YOUR SUBSCRIPTION?", text(confirm.getWindow().getDecorView(), R.id.txt_dia));
        confirm.findViewById(R.id.btn_yes).performClick();
        AppHarness.waitUntil("canceling", () -> text(page, R.id.action).equals("RE-ENABLE"));
        assertTrue(text(page, R.id.status2).startsWith("Expires on the 31 of December 2027"));
        // canceled_at is set on cancel and cleared to JSON null on re-enable.
        assertFalse(record("subscriptions", "1").get("canceled_at").isJsonNull());

        page.findViewById(R.id.action).performClick();
        AppHarness.waitUntil("active again", () -> text(page, R.id.action).equals("CANCEL"));
        assertTrue(record("subscriptions", "1").get("canceled_at").isJsonNull());
    }

    @Test
    public void subscriptionStatusFollowsStripeStatusExpiryAndCancelDate() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // Each row is stripe_status, expires_at, canceled_at and expected status: a future expiry
        // with no cancel date is active, a past cancel date makes it canceling, a "canceled"
        // Stripe status gives canceled, and a past expiry gives noSubscription.
        Object[][] cases = {
                {"active", now + 3600, null, dataSingleton.SubStatus.active},
                {"active", now + 3600, now - 60, dataSingleton.SubStatus.canceling},
                {"canceled", now + 3600, now - 60, dataSingleton.SubStatus.canceled},
                {"active", now - 3600, null, dataSingleton.SubStatus.noSubscription}};
        dataSingleton app = dataSingleton.getInstance();
        for (Object[] c : cases) {
            // JSONObject.NULL is put rather than null because org.json's put removes the key when
            // given null.
            app.currentSubcription = new JSONObject().put("stripe_status", c[0]).put("expires_at", c[1])
                    .put("canceled_at", c[2] == null ? JSONObject.NULL : c[2]);
            // No screen is opened; setSubStatus is called directly on the singleton.
            app.setSubStatus();
            assertEquals(c[3], app.currentStatus);
        }
    }

    @Test
    public void billingListsThePaidInvoices() throws Exception {
        openPayments();
        ListView list = page(BillingInfoFragment.class).getView().findViewById(R.id.listview);
        AppHarness.waitUntil("invoices", () -> list.getAdapter() != null);
        // Two invoices are seeded; the first row shows a short date, the description and the
        // amount with cents.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("11/30/25", text(row, R.id.field1));
        assertEquals("Monthly care plan", text(row, R.id.field2));
        assertEquals("$19.99", text(row, R.id.field3));
    }

    /**
     * DocusignActivity is built straight from an intent with a url extra, without going through
     * MainActivity.
     */
    @Test
    public void theSigningPageClosesOnItsEventRedirect() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DocusignActivity.class)
                .putExtra("url", "https://sign.example.com/envelopes/41");
        DocusignActivity signing = Robolectric.buildActivity(DocusignActivity.class, intent).setup().get();
        WebView web = signing.findViewById(R.id.webview);
        assertEquals("https://sign.example.com/envelopes/41?isWebview=true&isMobile=true", shadowOf(web).getLastLoadedUrl());
        // A URL without an event parameter is left to the WebView (false) and keeps the page open;
        // one with event= finishes the activity and stores the event in dataSingleton.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://sign.example.com/envelopes/41/page2"));
        assertFalse(signing.isFinishing());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://app.example.com/signed?event=signing_complete");
        assertTrue(signing.isFinishing());
        assertEquals("signing_complete", dataSingleton.getInstance().docusignEvent);
    }

    @Test
    public void theAuditTrailListsMyEntries() throws Exception {
        // While the server answers with an error page, the indicator still goes.
        AppHarness.errorPages();
        menu(R.id.auditTrail, MyAuditTrailFragment.class);
        AppHarness.waitUntil("indicator hidden", () -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing()));

        // Setting apiUrl to the backend's address makes the following loads succeed; visiting SMS
        // and coming back makes the audit trail load again, since menu alone would pass at once
        // while that screen is already shown.
        PrivateConstants.apiUrl = AppHarness.backend.apiUrl();
        menu(R.id.SMS, SMSListFragment.class);
        menu(R.id.auditTrail, MyAuditTrailFragment.class);
        RecyclerView list = main.mFragment.getView().findViewById(R.id.listView);
        AppHarness.waitUntil("entries", () -> list.getAdapter() != null && list.getChildCount() > 0);
        assertEquals(2, list.getAdapter().getItemCount());
        View first = list.getChildAt(0);
        assertEquals("Logged in", text(first, R.id.field2));
        assertEquals("Signed in on an Android device.", text(first, R.id.field3));
        // The first entry's time shows as month/day/year and a 12-hour clock.
        assertEquals("12/15/2025 07:00 AM", text(first, R.id.field1));
    }

    @Test
    public void sendAnSmsAndHaveABadNumberRefused() throws Exception {
        menu(R.id.SMS, SMSListFragment.class);
        View screen = main.mFragment.getView();
        ((EditText) screen.findViewById(R.id.phone)).setText("12345");
        ((EditText) screen.findViewById(R.id.message)).setText("Your results are in.");
        screen.findViewById(R.id.btnSend).performClick();
        AppHarness.waitUntil("the refusal", () -> "The phone number is not valid.".equals(AppHarness.dialogText()));
        ShadowDialog.getLatestDialog().dismiss();

        ((EditText) screen.findViewById(R.id.phone)).setText("(410) 555-0201");
        screen.findViewById(R.id.btnSend).performClick();
        ListView list = screen.findViewById(R.id.listView);
        AppHarness.waitUntil("the sent message", () -> list.getAdapter().getCount() == 1);
        // The list shows each sent message as number, colon, then text.
        assertEquals("(410) 555-0201: Your results are in.", list.getAdapter().getItem(0));
        JsonObject sms = record("sms", "1");
        assertEquals("Your results are in.", Store.text(sms, "message"));
        // hcp_id 1 is the HCP signed in by launch, and sending also adds the fourth audit row,
        // "SMS sent".
        assertEquals("1", Store.text(sms, "hcp_id"));
        assertEquals("SMS sent", Store.text(record("hcp_audit", "4"), "action"));
    }
}
