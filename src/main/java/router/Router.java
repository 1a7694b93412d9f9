/*
 * Declares an empty public class that holds nothing and does nothing.
 */
package router;

public class Router {
}
