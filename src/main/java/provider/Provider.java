/*
 * Declares an empty public class with no fields, methods or state.
 */
package provider;

public class Provider {
}
