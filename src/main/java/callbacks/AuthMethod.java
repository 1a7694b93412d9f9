/*
 * An enum with no constants; null is the only value it can hold.
 */
package callbacks;

public enum AuthMethod {
}
