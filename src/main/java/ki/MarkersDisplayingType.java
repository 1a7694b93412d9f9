/*
 * Three constants, one for each marker set the main map can draw.
 */
package ki;

/**
 * Which markers the main map draws: the free crews of the main screen, the crews before an order
 * (pre-screen), or route transport stops, buses and the order's addresses.
 */
public enum MarkersDisplayingType {
    MAIN_SCREEN_CREWS,
    PRE_SCREEN_CREWS,
    STOPS_BUSES_ADDRESSES
}
