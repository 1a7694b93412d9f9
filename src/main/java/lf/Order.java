package lf;

/**
 * An order, as the lists of the client's orders hold it.
 */
public class Order {
}
