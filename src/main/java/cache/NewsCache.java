/*
 * An empty class with no fields or methods; it provides only a type.
 */
package cache;

public class NewsCache {
}
