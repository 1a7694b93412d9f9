package auth;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import callbacks.AuthCallback;
import callbacks.AuthMethod;

import base.TopBarState;

import profile.ProfileModel;

import ru.zenrenix.taxophone.ui.auth.AuthView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * Everything the auth screen exposes: display state and profile data, plus setters for each input,
 * button, hint and progress element.
 */
public interface AuthScreen {
    AuthView.DisplayState getDisplayState();
    Bitmap getProfileImage();
    ProfileModel getProfileModel();
    String getPhone();
    String getCode();
    // Default-argument bridges: each bit of the mask selects the default for one argument
    public abstract class AuthScreenDefaults {
        /**
         * Bit 1 of i defaults str to null, bit 2 defaults z to false, and bit 4 defaults
         * authCallback to null. Example: i = 5 passes (null, z, null). A non-null obj always
         * throws.
         */
        public static void setCityResetBlock(AuthScreen authScreen, String str, boolean z, AuthCallback authCallback, int i, Object obj) {
            if (obj == null) {
                authScreen.setCityReset((i & 1) != 0 ? null : str, (i & 2) != 0 ? false : z, (i & 4) != 0 ? null : authCallback);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setCityResetBlock");
        }

        /**
         * Only bit 2 of i is read. z is always passed as given, and progressBarMode falls back to
         * NONE when bit 2 is set. Example: i = 2 calls showCommonProgress(z, NONE). A non-null obj
         * always throws.
         */
        public static void setCommonLoadProgress(AuthScreen authScreen, boolean z, AuthView.ProgressBarMode progressBarMode, int i, Object obj) {
            if (obj == null) {
                authScreen.showCommonProgress(z, (i & 2) != 0 ? AuthView.ProgressBarMode.NONE : progressBarMode);
                return;
            }
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setCommonLoadProgress");
        }
    }
    void hideAll();
    void hideCodeButton();
    void hideProgressBars();
    void setAvatar(Drawable drawable, boolean z, AuthCallback authCallback);
    void setButtonsVisible(boolean z, boolean z2);
    void setCityReset(String str, boolean z, AuthCallback authCallback);
    void setCodeInputButtonsState(boolean z);
    void setCodeSendHint(String str);
    void setCodeSendMessage(String str);
    void setConfirmationCode(String str);
    void setDisplayState(AuthView.DisplayState displayState);
    void setEmailHint(String str);
    void setHint(String str);
    void setMailConfirmedButtonState(boolean z);
    void setMethodIcon(AuthMethod authMethod, Drawable drawable);
    void setNextRequestProgressState(boolean z);
    void setProfileImage(Bitmap bitmap, AuthCallback authCallback);
    void setProfileUpdateProgressState(boolean z);
    void setSendEnabled(boolean z);
    void setStartAuthProgressState(boolean z);
    void setTimeToNextRequest(String str);
    void setTopBarState(TopBarView topBarView, int i, boolean z, TopBarState topBarState);
    void setTopBarTitle(String str);
    void setUpdateProfileButtonState(boolean z);
    void showAuthButton(int i, boolean z, AuthCallback authCallback);
    void showCardForm(String str, int i, String str2, AuthMethod authMethod, String str3);
    void showCodeButton(int i, boolean z, AuthCallback authCallback);
    void showCodeScreen();
    void showCommonProgress(boolean z, AuthView.ProgressBarMode progressBarMode);
    void showConfirmation(String str, int i, String str2, AuthMethod authMethod);
    void showEmailSendButton(String str, boolean z, AuthMethod authMethod);
    void showNameInput(String str, boolean z, AuthCallback authCallback);
    void showPhoneAuth(AuthMethod authMethod);
    void showPhoneInput(String str, boolean z, AuthMethod authMethod);
    void showPhoneInputHint(String str, boolean z, AuthMethod authMethod);
    void showSendCodeButton(String str, boolean z, AuthMethod authMethod);
    void showStartButton(int i, boolean z, AuthCallback authCallback);
    void showTimerButton(int i, AuthCallback authCallback);

    void clearCode();

    void clearInputs();

    void resetAuthFields();
}
