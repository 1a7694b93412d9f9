package lf;

/**
 * Where a list of the client's orders comes from.
 */
public class OrdersSource {
}
