/*
 * Declares a class with no fields or methods, so instances hold no state and do nothing.
 */
package keeper;

public class Keeper {
}
