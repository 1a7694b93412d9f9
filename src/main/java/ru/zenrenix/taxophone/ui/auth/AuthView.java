package ru.zenrenix.taxophone.ui.auth;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import auth.AuthScreen;
import base.TopBarState;
import callbacks.AuthCallback;
import callbacks.AuthMethod;
import profile.ProfileModel;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * The auth screen (layout view_auth). A boolean next to a text is the enabled state of that input or
 * button, an int is the string resource of a button's text, an AuthMethod shows the icon set for it
 * with setMethodIcon, and an AuthCallback runs when its view is clicked.
 */
public class AuthView extends FrameLayout implements AuthScreen {
    /**
     * Which inputs are shown: the phone, the code (CODE also with the button asking for a new code,
     * CARD without), or the profile's name and e-mail.
     */
    public enum DisplayState { PHONE, CODE, CARD, PROFILE }

    /**
     * NONE shows the common progress bar alone; OVERLAY also covers the screen so it takes no input.
     */
    public enum ProgressBarMode { NONE, OVERLAY }

    private final ViewGroup top, topBar, content, profile;
    private final TextView title, message, hint, cityReset;
    private final ImageView avatar, methodIcon;
    private final EditText phone, code, name, email;
    private final EditText[] inputs;
    private final Button button, codeButton, profileButton, mailButton;
    private final View overlay, progress, startProgress, codeProgress, profileProgress;
    private final Map<AuthMethod, Drawable> methodIcons = new HashMap<>();
    private DisplayState displayState = DisplayState.PHONE;
    private Bitmap profileImage;

    public AuthView(Context context) {
        super(context);
        inflate(context, R.layout.view_auth, this);
        top = findViewById(R.id.auth_top);
        topBar = findViewById(R.id.auth_top_bar);
        content = findViewById(R.id.auth_content);
        profile = findViewById(R.id.auth_profile);
        title = findViewById(R.id.auth_title);
        message = findViewById(R.id.auth_message);
        hint = findViewById(R.id.auth_hint);
        cityReset = findViewById(R.id.auth_city_reset);
        avatar = findViewById(R.id.auth_avatar);
        methodIcon = findViewById(R.id.auth_method_icon);
        phone = findViewById(R.id.auth_phone);
        code = findViewById(R.id.auth_code);
        name = findViewById(R.id.auth_name);
        email = findViewById(R.id.auth_email);
        inputs = new EditText[] {phone, code, name, email};
        button = findViewById(R.id.auth_button);
        codeButton = findViewById(R.id.auth_code_button);
        profileButton = findViewById(R.id.auth_profile_button);
        mailButton = findViewById(R.id.auth_mail_button);
        overlay = findViewById(R.id.auth_overlay);
        progress = findViewById(R.id.auth_progress);
        startProgress = findViewById(R.id.auth_start_progress);
        codeProgress = findViewById(R.id.auth_code_progress);
        profileProgress = findViewById(R.id.auth_profile_progress);
    }

    @Override
    public DisplayState getDisplayState() {
        return displayState;
    }

    @Override
    public Bitmap getProfileImage() {
        return profileImage;
    }

    /**
     * The name and e-mail as they are typed now.
     */
    @Override
    public ProfileModel getProfileModel() {
        return new ProfileModel(name.getText().toString(), email.getText().toString());
    }

    @Override
    public String getPhone() {
        return phone.getText().toString().trim();
    }

    @Override
    public String getCode() {
        return code.getText().toString().trim();
    }

    @Override
    public void hideAll() {
        for (int i = 0; i < content.getChildCount(); i++) {
            content.getChildAt(i).setVisibility(GONE);
        }
        hideProgressBars();
    }

    @Override
    public void hideCodeButton() {
        codeButton.setVisibility(GONE);
    }

    @Override
    public void hideProgressBars() {
        for (View bar : new View[] {progress, overlay, startProgress, codeProgress, profileProgress}) {
            bar.setVisibility(GONE);
        }
    }

    /**
     * z shows the avatar.
     */
    @Override
    public void setAvatar(Drawable drawable, boolean z, AuthCallback authCallback) {
        avatar.setImageDrawable(drawable);
        show(avatar, z);
        onClick(avatar, authCallback);
    }

    /**
     * z shows the main button, z2 the button asking for a new code.
     */
    @Override
    public void setButtonsVisible(boolean z, boolean z2) {
        show(button, z);
        show(codeButton, z2);
    }

    /**
     * Shows the city reset text if z; a click runs authCallback.
     */
    @Override
    public void setCityReset(String str, boolean z, AuthCallback authCallback) {
        cityReset.setText(str);
        show(cityReset, z);
        onClick(cityReset, authCallback);
    }

    @Override
    public void setCodeInputButtonsState(boolean z) {
        code.setEnabled(z);
        codeButton.setEnabled(z);
    }

    @Override
    public void setCodeSendHint(String str) {
        code.setHint(str);
    }

    @Override
    public void setCodeSendMessage(String str) {
        showText(message, str);
    }

    @Override
    public void setConfirmationCode(String str) {
        code.setText(str);
    }

    @Override
    public void setDisplayState(DisplayState displayState) {
        this.displayState = displayState;
        show(phone, displayState == DisplayState.PHONE);
        show(code, displayState == DisplayState.CODE || displayState == DisplayState.CARD);
        show(codeButton, displayState == DisplayState.CODE);
        show(profile, displayState == DisplayState.PROFILE);
    }

    @Override
    public void setEmailHint(String str) {
        email.setHint(str);
    }

    @Override
    public void setHint(String str) {
        showText(hint, str);
    }

    @Override
    public void setMailConfirmedButtonState(boolean z) {
        mailButton.setEnabled(z);
    }

    /**
     * Keeps the icon for the method and shows it.
     */
    @Override
    public void setMethodIcon(AuthMethod authMethod, Drawable drawable) {
        methodIcons.put(authMethod, drawable);
        showMethod(authMethod);
    }

    @Override
    public void setNextRequestProgressState(boolean z) {
        show(codeProgress, z);
    }

    @Override
    public void setProfileImage(Bitmap bitmap, AuthCallback authCallback) {
        profileImage = bitmap;
        avatar.setImageBitmap(bitmap);
        show(avatar, true);
        onClick(avatar, authCallback);
    }

    @Override
    public void setProfileUpdateProgressState(boolean z) {
        show(profileProgress, z);
    }

    @Override
    public void setSendEnabled(boolean z) {
        button.setEnabled(z);
    }

    @Override
    public void setStartAuthProgressState(boolean z) {
        show(startProgress, z);
    }

    @Override
    public void setTimeToNextRequest(String str) {
        codeButton.setText(str);
    }

    /**
     * Shows topBarView in the top bar, titled with the string resource i (0 keeps the title); z shows
     * the top bar. TopBarState has no values yet, so topBarState changes nothing.
     */
    @Override
    public void setTopBarState(TopBarView topBarView, int i, boolean z, TopBarState topBarState) {
        topBar.removeAllViews();
        if (topBarView != null) {
            if (topBarView.getParent() != null) {
                ((ViewGroup) topBarView.getParent()).removeView(topBarView);
            }
            topBar.addView(topBarView);
        }
        if (i != 0) {
            title.setText(i);
        }
        show(top, z);
    }

    @Override
    public void setTopBarTitle(String str) {
        title.setText(str);
    }

    @Override
    public void setUpdateProfileButtonState(boolean z) {
        profileButton.setEnabled(z);
    }

    @Override
    public void showAuthButton(int i, boolean z, AuthCallback authCallback) {
        showButton(button, getResources().getText(i), z);
        onClick(button, authCallback);
    }

    /**
     * The code form of a card: showConfirmation's texts with the CARD inputs, and str3 in the code
     * input.
     */
    @Override
    public void showCardForm(String str, int i, String str2, AuthMethod authMethod, String str3) {
        showCodeForm(DisplayState.CARD, str, i, str2, authMethod);
        code.setText(str3);
    }

    @Override
    public void showCodeButton(int i, boolean z, AuthCallback authCallback) {
        showButton(codeButton, getResources().getText(i), z);
        onClick(codeButton, authCallback);
    }

    @Override
    public void showCodeScreen() {
        setDisplayState(DisplayState.CODE);
    }

    /**
     * z shows the common progress bar, the way progressBarMode says.
     */
    @Override
    public void showCommonProgress(boolean z, ProgressBarMode progressBarMode) {
        show(progress, z);
        show(overlay, z && progressBarMode == ProgressBarMode.OVERLAY);
    }

    /**
     * The code screen with the message str, the main button's text i and the code input's hint str2.
     */
    @Override
    public void showConfirmation(String str, int i, String str2, AuthMethod authMethod) {
        showCodeForm(DisplayState.CODE, str, i, str2, authMethod);
    }

    @Override
    public void showEmailSendButton(String str, boolean z, AuthMethod authMethod) {
        showButton(mailButton, str, z);
        showMethod(authMethod);
    }

    /**
     * The profile inputs with the name str; the profile button runs authCallback.
     */
    @Override
    public void showNameInput(String str, boolean z, AuthCallback authCallback) {
        setDisplayState(DisplayState.PROFILE);
        name.setText(str);
        name.setEnabled(z);
        onClick(profileButton, authCallback);
    }

    @Override
    public void showPhoneAuth(AuthMethod authMethod) {
        setDisplayState(DisplayState.PHONE);
        showMethod(authMethod);
    }

    @Override
    public void showPhoneInput(String str, boolean z, AuthMethod authMethod) {
        showPhoneAuth(authMethod);
        phone.setText(str);
        phone.setEnabled(z);
    }

    @Override
    public void showPhoneInputHint(String str, boolean z, AuthMethod authMethod) {
        phone.setHint(str);
        phone.setEnabled(z);
        showMethod(authMethod);
    }

    @Override
    public void showSendCodeButton(String str, boolean z, AuthMethod authMethod) {
        showButton(button, str, z);
        showMethod(authMethod);
    }

    @Override
    public void showStartButton(int i, boolean z, AuthCallback authCallback) {
        showButton(button, getResources().getText(i), z);
        onClick(button, authCallback);
    }

    /**
     * The button asking for a new code, with the text i; setTimeToNextRequest then shows the time on
     * it.
     */
    @Override
    public void showTimerButton(int i, AuthCallback authCallback) {
        showButton(codeButton, getResources().getText(i), true);
        onClick(codeButton, authCallback);
    }

    @Override
    public void clearCode() {
        code.setText("");
    }

    @Override
    public void clearInputs() {
        for (EditText input : inputs) {
            input.setText("");
        }
    }

    /**
     * Empties the inputs and enables them again.
     */
    @Override
    public void resetAuthFields() {
        clearInputs();
        for (EditText input : inputs) {
            input.setEnabled(true);
        }
    }

    private void showCodeForm(DisplayState state, String str, int i, String str2, AuthMethod authMethod) {
        setDisplayState(state);
        showText(message, str);
        button.setText(i);
        show(button, true);
        code.setHint(str2);
        showMethod(authMethod);
    }

    private void showMethod(AuthMethod authMethod) {
        Drawable icon = methodIcons.get(authMethod);
        methodIcon.setImageDrawable(icon);
        show(methodIcon, icon != null);
    }

    private static void showButton(Button view, CharSequence text, boolean enabled) {
        view.setText(text);
        view.setEnabled(enabled);
        show(view, true);
    }

    private static void showText(TextView view, String str) {
        view.setText(str);
        show(view, true);
    }

    private static void onClick(View view, AuthCallback authCallback) {
        view.setOnClickListener(authCallback == null ? null : v -> authCallback.invoke());
    }

    private static void show(View view, boolean visible) {
        view.setVisibility(visible ? VISIBLE : GONE);
    }
}
