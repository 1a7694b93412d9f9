/*
 * An enum with no constants, so null is its only possible value.
 */
package base;

public enum TopBarState {
}
