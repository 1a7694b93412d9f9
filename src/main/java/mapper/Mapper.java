/*
 * Declares a class with no fields or methods, so instances hold no state and do nothing.
 */
package mapper;

public class Mapper {
}
