/*
 * An empty interface; it declares no methods and provides only a shared type.
 */
package base;

public interface BaseView {
}
