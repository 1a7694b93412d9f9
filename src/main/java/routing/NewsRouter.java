/*
 * Declares an empty public class with no members and no behaviour.
 */
package routing;

public class NewsRouter {
}
