/*
 * Holds two constants in declaration order, DEPARTURE then ARRIVAL, so the start point has ordinal
 * 0.
 */
package ki;

/**
 * Which point of an order an address is: where the trip starts or where it goes.
 */
public enum AddressType {
    DEPARTURE,
    ARRIVAL
}
