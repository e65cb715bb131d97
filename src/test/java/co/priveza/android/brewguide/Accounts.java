package co.priveza.android.brewguide;

import co.priveza.android.brewguide.controller.AUser;

import org.robolectric.RuntimeEnvironment;

/** Test accounts on the account service stand-in, made through AUser as the app makes them. */
public final class Accounts {
    private Accounts() {
    }

    /** Signs up a new account with a unique email (which it returns); it is then logged in here. */
    public static String signUp(String name, String password) {
        String email = Brews.unique(name.toLowerCase()) + "@example.com";
        boolean[] done = {false};
        AUser.currentUser(RuntimeEnvironment.getApplication()).signUpWithEmail(name, email, password, new AUser.ApiListener() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onFailed(String code, String message) {
                throw new AssertionError(message);
            }
        });
        Wait.until(() -> done[0]);
        return email;
    }
}
