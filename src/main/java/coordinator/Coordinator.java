/*
 * An empty class with no members; it provides only a type.
 */
package coordinator;

public class Coordinator {
}
