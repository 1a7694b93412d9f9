/*
 * A callback with a single method, so a lambda can stand for a button's action.
 */
package callbacks;

/**
 * What a button of the auth screen runs when it is clicked.
 */
public interface AuthCallback {
    void invoke();
}
