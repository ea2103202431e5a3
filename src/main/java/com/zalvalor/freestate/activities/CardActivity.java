/*
 * Checks the typed card details on the device and hands valid ones to CardTokenService. A good
 * token is stored in dataSingleton, the result is set to RESULT_OK and the screen closes. A
 * failure shows the service's message, and the fields stay filled so the user can correct them and
 * save again.
 */
package com.zalvalor.freestate.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.stripe.android.CardTokenService;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Token;

/**
 * Takes a card and turns it into a token in dataSingleton.CCToken, which PaymentDetailsFragment
 * sends when it starts again. A refused card is shown and the screen stays open.
 */
public class CardActivity extends BaseActivity {

    EditText number;
    EditText expMonth;
    EditText expYear;
    EditText cvc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card);

        number = (EditText) findViewById(R.id.cardnumber);
        expMonth = (EditText) findViewById(R.id.expmonth);
        expYear = (EditText) findViewById(R.id.expyear);
        cvc = (EditText) findViewById(R.id.cvc);

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                saveCard();
            }
        });
    }

    private void saveCard() {
        // The number and CVC are only trimmed. Their format and length are left to the token
        // service.
        String cardNumber = number.getText().toString().trim();
        String cardCvc = cvc.getText().toString().trim();
        int month;
        int year;
        // If either expiry field is not a whole number, both month and year are set to 0. For
        // example, "1a" in the month field gives month 0, which the check below rejects.
        try {
            month = Integer.parseInt(expMonth.getText().toString().trim());
            year = Integer.parseInt(expYear.getText().toString().trim());
        } catch (NumberFormatException e) {
            month = 0;
            year = 0;
        }
        // The month must be between 1 and 12. For the year, only 0 (blank or unreadable) is
        // rejected here, so "7" or "2099" both go on to the service as typed.
        if (cardNumber.isEmpty() || cardCvc.isEmpty() || month < 1 || month > 12 || year == 0) {
            simpleDialog("Please enter the card number, expiry month and year, and CVC.");
            return;
        }

        CardTokenService.createToken(cardNumber, month, year, cardCvc, new TokenCallback() {
            @Override
            public void onError(Exception error) {
                // The dialog is posted to the UI thread by simpleDialog. The screen stays open for
                // another try.
                simpleDialog(error.getMessage());
            }

            @Override
            public void onSuccess(Token token) {
                // The token is stored before finish, so it is already set when the calling screen
                // resumes and reads CCToken.
                dataSingleton.getInstance().CCToken = token;
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
