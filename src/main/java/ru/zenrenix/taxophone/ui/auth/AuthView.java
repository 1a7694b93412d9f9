/*
 * Implements AuthScreen over one inflated layout. The constructor looks up every child view once;
 * after that, the methods only set text, enabled state, click handlers and visibility.
 * setDisplayState is the single switch between input sets and remembers the state for
 * getDisplayState. The show methods build on it and on four private helpers, and every visibility
 * change goes through show, which uses GONE rather than INVISIBLE so hidden views take no room.
 */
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
    /**
     * The four text inputs are kept in one array so clearInputs and resetAuthFields treat them
     * alike. An input added to the layout has to be added here to be cleared.
     */
    private final EditText[] inputs;
    private final Button button, codeButton, profileButton, mailButton;
    private final View overlay, progress, startProgress, codeProgress, profileProgress;
    /**
     * Filled only by setMethodIcon. showMethod looks icons up here, and a method never registered
     * gives null, which hides the icon view.
     */
    private final Map<AuthMethod, Drawable> methodIcons = new HashMap<>();
    /**
     * Starts at PHONE without calling setDisplayState, so the layout's own visibilities stay in
     * force until the first call.
     */
    private DisplayState displayState = DisplayState.PHONE;
    /**
     * Set only by setProfileImage, so getProfileImage returns null until then, even after
     * setAvatar has put a drawable into the avatar.
     */
    private Bitmap profileImage;

    public AuthView(Context context) {
        super(context);
        // Inflating with this view as root attaches the layout's views under this FrameLayout,
        // which is where the findViewById calls below search.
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
        // Built after the four lookups, because the array takes their values at this point.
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
        // Trimmed, so a phone of spaces only comes back empty, which AuthActivity.sendCode treats
        // as no phone at all.
        return phone.getText().toString().trim();
    }

    @Override
    public String getCode() {
        // Trimmed the same way, so spaces pasted around a code are dropped.
        return code.getText().toString().trim();
    }

    @Override
    public void hideAll() {
        // Only the direct children of content are hidden. Their descendants keep their own
        // visibility, so showing a child again later shows them as they were.
        for (int i = 0; i < content.getChildCount(); i++) {
            content.getChildAt(i).setVisibility(GONE);
        }
        // Also hides every progress bar and the overlay, so no spinner or input block is left
        // behind.
        hideProgressBars();
    }

    @Override
    public void hideCodeButton() {
        codeButton.setVisibility(GONE);
    }

    @Override
    public void hideProgressBars() {
        // The overlay is in this list, so this also lifts the input block that showCommonProgress
        // sets in OVERLAY mode.
        for (View bar : new View[] {progress, overlay, startProgress, codeProgress, profileProgress}) {
            bar.setVisibility(GONE);
        }
    }

    /**
     * visible shows the avatar.
     */
    @Override
    public void setAvatar(Drawable drawable, boolean visible, AuthCallback authCallback) {
        avatar.setImageDrawable(drawable);
        show(avatar, visible);
        // A null callback clears the earlier click listener through onClick.
        onClick(avatar, authCallback);
    }

    /**
     * buttonVisible shows the main button, codeButtonVisible the button asking for a new code.
     */
    @Override
    public void setButtonsVisible(boolean buttonVisible, boolean codeButtonVisible) {
        show(button, buttonVisible);
        show(codeButton, codeButtonVisible);
    }

    /**
     * Shows the city reset text if visible; a click runs authCallback.
     */
    @Override
    public void setCityReset(String text, boolean visible, AuthCallback authCallback) {
        cityReset.setText(text);
        show(cityReset, visible);
        onClick(cityReset, authCallback);
    }

    @Override
    public void setCodeInputButtonsState(boolean enabled) {
        // The code input and the button asking for a new code are switched together by this one
        // flag.
        code.setEnabled(enabled);
        codeButton.setEnabled(enabled);
    }

    @Override
    public void setCodeSendHint(String codeHint) {
        code.setHint(codeHint);
    }

    @Override
    public void setCodeSendMessage(String text) {
        showText(message, text);
    }

    @Override
    public void setConfirmationCode(String confirmationCode) {
        // Used by AuthActivity's SMS listener to fill in the received code; it replaces whatever
        // was typed.
        code.setText(confirmationCode);
    }

    @Override
    public void setDisplayState(DisplayState displayState) {
        this.displayState = displayState;
        // Every view is set on each call, so the outcome does not depend on the previous state.
        // For example, CARD hides phone, codeButton and profile and shows only code.
        show(phone, displayState == DisplayState.PHONE);
        show(code, displayState == DisplayState.CODE || displayState == DisplayState.CARD);
        show(codeButton, displayState == DisplayState.CODE);
        show(profile, displayState == DisplayState.PROFILE);
    }

    @Override
    public void setEmailHint(String emailHint) {
        email.setHint(emailHint);
    }

    @Override
    public void setHint(String text) {
        showText(hint, text);
    }

    @Override
    public void setMailConfirmedButtonState(boolean enabled) {
        mailButton.setEnabled(enabled);
    }

    /**
     * Keeps the icon for the method and shows it.
     */
    @Override
    public void setMethodIcon(AuthMethod authMethod, Drawable drawable) {
        // put replaces any earlier icon for the same method.
        methodIcons.put(authMethod, drawable);
        showMethod(authMethod);
    }

    @Override
    public void setNextRequestProgressState(boolean visible) {
        show(codeProgress, visible);
    }

    @Override
    public void setProfileImage(Bitmap bitmap, AuthCallback authCallback) {
        profileImage = bitmap;
        avatar.setImageBitmap(bitmap);
        show(avatar, true);
        onClick(avatar, authCallback);
    }

    @Override
    public void setProfileUpdateProgressState(boolean visible) {
        show(profileProgress, visible);
    }

    @Override
    public void setSendEnabled(boolean enabled) {
        button.setEnabled(enabled);
    }

    @Override
    public void setStartAuthProgressState(boolean visible) {
        show(startProgress, visible);
    }

    @Override
    public void setTimeToNextRequest(String time) {
        codeButton.setText(time);
    }

    /**
     * Shows topBarView in the top bar, titled with the string resource titleRes (0 keeps the title); visible shows
     * the top bar. TopBarState has no values yet, so topBarState changes nothing.
     */
    @Override
    public void setTopBarState(TopBarView topBarView, int titleRes, boolean visible, TopBarState topBarState) {
        // The old content is removed every time, so passing null leaves the top bar empty.
        topBar.removeAllViews();
        if (topBarView != null) {
            // A View can have only one parent, and adding it while it is still attached elsewhere
            // throws IllegalStateException, so it is detached first.
            if (topBarView.getParent() != null) {
                ((ViewGroup) topBarView.getParent()).removeView(topBarView);
            }
            topBar.addView(topBarView);
        }
        // Android resource ids are never 0, so 0 cannot clash with a real title.
        if (titleRes != 0) {
            title.setText(titleRes);
        }
        show(top, visible);
    }

    @Override
    public void setTopBarTitle(String text) {
        title.setText(text);
    }

    @Override
    public void setUpdateProfileButtonState(boolean enabled) {
        profileButton.setEnabled(enabled);
    }

    @Override
    public void showAuthButton(int textRes, boolean enabled, AuthCallback authCallback) {
        // getText keeps any styling in the string resource, which getString would drop.
        showButton(button, getResources().getText(textRes), enabled);
        onClick(button, authCallback);
    }

    /**
     * The code form of a card: showConfirmation's texts with the CARD inputs, and codeText in the code
     * input.
     */
    @Override
    public void showCardForm(String messageText, int buttonTextRes, String codeHint, AuthMethod authMethod, String codeText) {
        // showCodeForm sets only the hint, so the text is set here afterwards. The input then
        // shows codeText and falls back to codeHint only when codeText is empty.
        showCodeForm(DisplayState.CARD, messageText, buttonTextRes, codeHint, authMethod);
        code.setText(codeText);
    }

    @Override
    public void showCodeButton(int textRes, boolean enabled, AuthCallback authCallback) {
        showButton(codeButton, getResources().getText(textRes), enabled);
        onClick(codeButton, authCallback);
    }

    @Override
    public void showCodeScreen() {
        // Only switches the inputs; texts, buttons and hints stay as they were, so callers set
        // them separately, as AuthActivity.showCodeScreen does.
        setDisplayState(DisplayState.CODE);
    }

    /**
     * visible shows the common progress bar, the way progressBarMode says.
     */
    @Override
    public void showCommonProgress(boolean visible, ProgressBarMode progressBarMode) {
        show(progress, visible);
        // The overlay needs both conditions, and visible false hides both views whatever the mode.
        show(overlay, visible && progressBarMode == ProgressBarMode.OVERLAY);
    }

    /**
     * The code screen with the message messageText, the main button's text buttonTextRes and the code input's hint codeHint.
     */
    @Override
    public void showConfirmation(String messageText, int buttonTextRes, String codeHint, AuthMethod authMethod) {
        showCodeForm(DisplayState.CODE, messageText, buttonTextRes, codeHint, authMethod);
    }

    @Override
    public void showEmailSendButton(String text, boolean enabled, AuthMethod authMethod) {
        // All buttons share the same method icon view, so this replaces whichever icon was shown
        // before.
        showButton(mailButton, text, enabled);
        showMethod(authMethod);
    }

    /**
     * The profile inputs with the name nameText; the profile button runs authCallback.
     */
    @Override
    public void showNameInput(String nameText, boolean enabled, AuthCallback authCallback) {
        // Switching to PROFILE first hides the phone and code inputs.
        setDisplayState(DisplayState.PROFILE);
        name.setText(nameText);
        name.setEnabled(enabled);
        onClick(profileButton, authCallback);
    }

    @Override
    public void showPhoneAuth(AuthMethod authMethod) {
        setDisplayState(DisplayState.PHONE);
        showMethod(authMethod);
    }

    @Override
    public void showPhoneInput(String phoneText, boolean enabled, AuthMethod authMethod) {
        // showPhoneAuth runs first, so the PHONE state and the icon are in place before the text
        // and enabled state are set.
        showPhoneAuth(authMethod);
        phone.setText(phoneText);
        phone.setEnabled(enabled);
    }

    @Override
    public void showPhoneInputHint(String phoneHint, boolean enabled, AuthMethod authMethod) {
        // Unlike showPhoneInput, this keeps the current display state and the typed text.
        phone.setHint(phoneHint);
        phone.setEnabled(enabled);
        showMethod(authMethod);
    }

    @Override
    public void showSendCodeButton(String text, boolean enabled, AuthMethod authMethod) {
        // The button's click listener is kept, since no callback is passed here.
        showButton(button, text, enabled);
        showMethod(authMethod);
    }

    @Override
    public void showStartButton(int textRes, boolean enabled, AuthCallback authCallback) {
        // The same button as in showAuthButton, so whichever of the two is called last decides
        // what a click runs.
        showButton(button, getResources().getText(textRes), enabled);
        onClick(button, authCallback);
    }

    /**
     * The button asking for a new code, with the text textRes; setTimeToNextRequest then shows the time on
     * it.
     */
    @Override
    public void showTimerButton(int textRes, AuthCallback authCallback) {
        // Always enabled here; setCodeInputButtonsState can disable it later.
        showButton(codeButton, getResources().getText(textRes), true);
        onClick(codeButton, authCallback);
    }

    @Override
    public void clearCode() {
        // Empties only the code input; clearInputs empties all four.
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
        // Clears the text first; enabling afterwards undoes the disabled state left by
        // showPhoneInput or showNameInput.
        clearInputs();
        for (EditText input : inputs) {
            input.setEnabled(true);
        }
    }

    private void showCodeForm(DisplayState state, String messageText, int buttonTextRes, String codeHint, AuthMethod authMethod) {
        // Every piece is set here explicitly, because setDisplayState covers only the inputs, the
        // new-code button and the profile group.
        setDisplayState(state);
        showText(message, messageText);
        // An int argument is taken as a string resource id, so buttonTextRes has to name a real
        // string, or Resources throws NotFoundException.
        button.setText(buttonTextRes);
        show(button, true);
        code.setHint(codeHint);
        showMethod(authMethod);
    }

    private void showMethod(AuthMethod authMethod) {
        Drawable icon = methodIcons.get(authMethod);
        // A null drawable clears the view, and the next line hides it as well.
        methodIcon.setImageDrawable(icon);
        show(methodIcon, icon != null);
    }

    private static void showButton(Button view, CharSequence text, boolean enabled) {
        view.setText(text);
        view.setEnabled(enabled);
        show(view, true);
    }

    private static void showText(TextView view, String text) {
        view.setText(text);
        show(view, true);
    }

    private static void onClick(View view, AuthCallback authCallback) {
        // A null callback sets a null listener, which removes the previous one instead of leaving
        // an old action active.
        view.setOnClickListener(authCallback == null ? null : v -> authCallback.invoke());
    }

    private static void show(View view, boolean visible) {
        view.setVisibility(visible ? VISIBLE : GONE);
    }
}
