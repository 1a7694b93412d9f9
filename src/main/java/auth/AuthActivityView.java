package auth;

import base.BaseView;

/**
 * Contract the auth activity implements: it shows the server's messages, shows progress while a
 * request runs, and finishes once signed in.
 */
public interface AuthActivityView extends BaseView {
    void showMessage(String message);
    void setProgress(boolean inProgress);
    void finishScreen();
}
