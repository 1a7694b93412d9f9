/*
 * A one-constant enum whose constant name serves as the screen's key.
 */
package screens;

/**
 * The app's screens, by the names the analytics log them under.
 */
public enum ScreenNames {
    MAIN
}
