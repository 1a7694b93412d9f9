/*
 * Describes the auth view a presenter drives. Getters read back the display state, the profile
 * image and model, and the phone and code entered. The void methods switch input forms, buttons,
 * progress indicators, hints and the top bar. The nested AuthScreenDefaults class has static
 * helpers that fill omitted arguments from a bitmask and then call setCityReset or
 * showCommonProgress on the given screen.
 */
package auth;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import callbacks.AuthCallback;
import callbacks.AuthMethod;

import base.TopBarState;

import profile.ProfileModel;

import ru.zenrenix.taxophone.ui.auth.AuthView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface AuthScreen {
    AuthView.DisplayState getDisplayState();
    Bitmap getProfileImage();
    ProfileModel getProfileModel();
    String getPhone();
    String getCode();
    // Default-argument bridges: each bit of the mask selects the default for one argument
    public abstract class AuthScreenDefaults {
        /**
         * Bit 1 of mask defaults text to null, bit 2 defaults visible to false, and bit 4 defaults
         * authCallback to null. Example: mask = 5 passes (null, visible, null). A non-null handler always
         * throws.
         */
        public static void setCityResetBlock(AuthScreen authScreen, String text, boolean visible, AuthCallback authCallback, int mask, Object handler) {
            if (handler == null) {
                // Each argument is chosen by its own bit. For example, mask = 3 passes (null,
                // false, authCallback), and mask = 0 passes all three as given.
                authScreen.setCityReset((mask & 1) != 0 ? null : text, (mask & 2) != 0 ? false : visible, (mask & 4) != 0 ? null : authCallback);
                return;
            }
            // Reached only with a non-null handler, and in that case setCityReset is not called.
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setCityResetBlock");
        }

        /**
         * Only bit 2 of mask is read. visible is always passed as given, and progressBarMode falls back to
         * NONE when bit 2 is set. Example: mask = 2 calls showCommonProgress(visible, NONE). A non-null handler
         * always throws.
         */
        public static void setCommonLoadProgress(AuthScreen authScreen, boolean visible, AuthView.ProgressBarMode progressBarMode, int mask, Object handler) {
            if (handler == null) {
                // Bit 1 is ignored here, so mask = 1 behaves like mask = 0 and passes
                // progressBarMode as given.
                authScreen.showCommonProgress(visible, (mask & 2) != 0 ? AuthView.ProgressBarMode.NONE : progressBarMode);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setCommonLoadProgress");
        }
    }
    void hideAll();
    void hideCodeButton();
    void hideProgressBars();
    void setAvatar(Drawable drawable, boolean visible, AuthCallback authCallback);
    void setButtonsVisible(boolean buttonVisible, boolean codeButtonVisible);
    /**
     * AuthScreenDefaults.setCityResetBlock may pass null text, false visibility and a null
     * authCallback here, so implementations must accept those values.
     */
    void setCityReset(String text, boolean visible, AuthCallback authCallback);
    void setCodeInputButtonsState(boolean enabled);
    void setCodeSendHint(String codeHint);
    void setCodeSendMessage(String text);
    void setConfirmationCode(String confirmationCode);
    void setDisplayState(AuthView.DisplayState displayState);
    void setEmailHint(String emailHint);
    void setHint(String text);
    void setMailConfirmedButtonState(boolean enabled);
    void setMethodIcon(AuthMethod authMethod, Drawable drawable);
    void setNextRequestProgressState(boolean visible);
    void setProfileImage(Bitmap bitmap, AuthCallback authCallback);
    void setProfileUpdateProgressState(boolean visible);
    void setSendEnabled(boolean enabled);
    void setStartAuthProgressState(boolean visible);
    void setTimeToNextRequest(String time);
    /**
     * Takes the TopBarView to configure and an int title. setTopBarTitle takes its title as a
     * String instead.
     */
    void setTopBarState(TopBarView topBarView, int titleRes, boolean visible, TopBarState topBarState);
    void setTopBarTitle(String text);
    void setUpdateProfileButtonState(boolean enabled);
    void showAuthButton(int textRes, boolean enabled, AuthCallback authCallback);
    /**
     * Takes the same arguments as showConfirmation, plus a trailing codeText.
     */
    void showCardForm(String messageText, int buttonTextRes, String codeHint, AuthMethod authMethod, String codeText);
    void showCodeButton(int textRes, boolean enabled, AuthCallback authCallback);
    void showCodeScreen();
    /**
     * AuthScreenDefaults.setCommonLoadProgress calls this with ProgressBarMode.NONE when bit 2 of
     * its mask is set.
     */
    void showCommonProgress(boolean visible, AuthView.ProgressBarMode progressBarMode);
    void showConfirmation(String messageText, int buttonTextRes, String codeHint, AuthMethod authMethod);
    void showEmailSendButton(String text, boolean enabled, AuthMethod authMethod);
    void showNameInput(String nameText, boolean enabled, AuthCallback authCallback);
    void showPhoneAuth(AuthMethod authMethod);
    void showPhoneInput(String phoneText, boolean enabled, AuthMethod authMethod);
    void showPhoneInputHint(String phoneHint, boolean enabled, AuthMethod authMethod);
    void showSendCodeButton(String text, boolean enabled, AuthMethod authMethod);
    void showStartButton(int textRes, boolean enabled, AuthCallback authCallback);
    void showTimerButton(int textRes, AuthCallback authCallback);

    void clearCode();

    void clearInputs();

    void resetAuthFields();
}
