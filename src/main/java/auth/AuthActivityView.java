package auth;

import android.graphics.Bitmap;
import android.net.Uri;

import base.BaseView;
import base.TopBarState;

import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import state.StateHolder;

/**
 * Contract the auth activity implements. Callers drive photo, progress, dialog, keyboard and top
 * bar state through it.
 */
public interface AuthActivityView extends BaseView {
    void showPhoto(Uri uri);
    void showMessage(String str);
    void hideProgress();
    void resetPhoto();
    Uri getPhotoUri();
    void setCallback(AuthActivityCallback authActivityCallback);
    void showProfileImage(Bitmap bitmap);
    StateHolder getStateHolder();
    boolean isLoading();
    void clearPhoto();
    void showError();
    void showDialog(androidx.appcompat.app.AlertDialog castAuth);
    void hideDialog();
    boolean isVisible();
    void setPhotoUri(Uri uri);
    void showKeyboard();
    void setEnabled(boolean z);
    boolean isAuthorized();
    void setProgress(boolean z);
    void showTopBar();
    void setTopBar(TopBarView topBarView, TopBarState topBarState);

    /**
     * Receives the user's outcome: cancel, save, or an int selection.
     */
    public interface AuthActivityCallback {
        void onCancelled();
        void onSaved();
        void onSelected(int i);
    }
    void finishScreen();
}
