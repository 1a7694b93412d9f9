/*
 * Seven constants, with NOTHING_SELECTED for a menu that has no section open.
 */
package ki;

/**
 * The section the main menu has open.
 */
public enum MenuState {
    NOTHING_SELECTED,
    SELECTING_REQUIREMENTS,
    SELECTING_PRE_ORDER_TIME,
    SELECTING_PAYMENT_OPTIONS,
    ADDING_PHONE,
    BECOME_DRIVER,
    SHOW_STOPS_LIST
}
