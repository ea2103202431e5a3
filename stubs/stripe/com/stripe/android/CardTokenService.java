// Stand-in for the card tokenising service behind CardActivity; see README.
package com.stripe.android;

import com.stripe.android.model.Token;

import java.util.Date;

/**
 * Stand-in for the card tokenising service (not part of the stripe-android library). It always
 * answers unpaid: every card is declined. Only a test may set paid to true, and then a card token
 * is made locally without any network call. It takes the card fields rather than a
 * com.stripe.android.model.Card, whose class initialiser needs the library's generated R.
 */
public class CardTokenService {

    public static final String DECLINED = "Your card was declined.";

    /**
     * False in the app; nothing in the app sets it.
     */
    public static boolean paid = false;

    /**
     * Answers at once, on the calling thread.
     */
    public static void createToken(String number, int expMonth, int expYear, String cvc, TokenCallback callback) {
        if (!paid) {
            callback.onError(new Exception(DECLINED));
            return;
        }
        callback.onSuccess(new Token("tok_" + System.currentTimeMillis(), Token.TYPE_CARD, false, new Date(), false));
    }
}
