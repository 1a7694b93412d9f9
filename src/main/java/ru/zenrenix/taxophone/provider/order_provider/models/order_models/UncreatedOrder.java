/*
 * Keeps the mutable state of the order being built: one departure slot, a growing list of
 * destinations, the timing, the driver details and the picked crew. Changing an address through
 * the three address setters raises addressChanged, which stays raised until a caller clears it
 * with setAddressChanged(false). getAddresses and setAddresses treat the departure and the
 * destinations as one list, with the departure at index 0. getAddressesCount counts only the
 * points that hold something.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;

/**
 * The order the client is putting together: the departure, the destinations in the order they are
 * visited, the departure time and the details for the driver. A new order departs now and has no
 * addresses.
 */
public class UncreatedOrder {
    private AddressBeforeCreating departureAddress;
    /**
     * Final and never replaced, only cleared and refilled, so the list object stays the same for
     * the life of the order.
     */
    private final List<AddressBeforeCreating> destinationAddresses = new ArrayList<>();
    /**
     * True by default; setting a departure time alone does not make the order prior, because this
     * flag must also be false.
     */
    private boolean departureTimeNow = true;
    private Date departureTime;
    private String comment;
    private String phoneToDial;
    private String flightNumber;
    private CrewInfo selectedCrew;
    /**
     * Only the address setters raise it; changes to time, comment, phone, flight or crew leave it
     * as is.
     */
    private boolean addressChanged;

    public AddressBeforeCreating getDepartureAddress() {
        return departureAddress;
    }

    /**
     * Sets where the trip starts. Marks the addresses changed.
     */
    public void setDepartureAddress(AddressBeforeCreating departureAddress) {
        this.departureAddress = departureAddress;
        addressChanged = true;
    }

    /**
     * All points of the order: the departure (which may be null) at position 0, then the
     * destinations.
     */
    public List<AddressBeforeCreating> getAddresses() {
        // A new list on each call, so edits to it do not reach the order. The departure slot is
        // always added, so the size is destinations plus one even when the departure is null.
        List<AddressBeforeCreating> addresses = new ArrayList<>();
        addresses.add(departureAddress);
        addresses.addAll(destinationAddresses);
        return addresses;
    }

    /**
     * Replaces all points: the first becomes the departure, the rest the destinations. A null or
     * empty list leaves no points. Marks the addresses changed.
     */
    public void setAddresses(List<AddressBeforeCreating> addresses) {
        destinationAddresses.clear();
        departureAddress = null;
        if (addresses != null && !addresses.isEmpty()) {
            departureAddress = addresses.get(0);
            // addAll copies the sublist's items, so later changes to the argument do not affect
            // the order; for example [A, B, C] gives departure A and destinations B, C.
            destinationAddresses.addAll(addresses.subList(1, addresses.size()));
        }
        addressChanged = true;
    }

    /**
     * The number of points that are filled in (not null and not empty), the departure included.
     */
    public int getAddressesCount() {
        // With departure A and destinations [B, empty, null], only A and B count, so the result is
        // 2 while getDestinationAddressesCount gives 3.
        int count = 0;
        for (AddressBeforeCreating address : getAddresses()) {
            if (address != null && !address.isEmptyAddress()) {
                count++;
            }
        }
        return count;
    }

    public int getDestinationAddressesCount() {
        return destinationAddresses.size();
    }

    /**
     * The destination at this index, or null when there is none.
     */
    public AddressBeforeCreating getDestinationAddressAtIndex(int index) {
        if (index < 0 || index >= destinationAddresses.size()) {
            return null;
        }
        return destinationAddresses.get(index);
    }

    /**
     * Sets the final destination: replaces the last destination, or adds one when there is none.
     * Marks the addresses changed.
     */
    public void setDestinationAddress(AddressBeforeCreating address) {
        // Only the last destination is touched: with [B, C], a new D gives [B, D], and
        // intermediate stops stay.
        if (destinationAddresses.isEmpty()) {
            destinationAddresses.add(address);
        } else {
            destinationAddresses.set(destinationAddresses.size() - 1, address);
        }
        addressChanged = true;
    }

    /**
     * Whether the addresses changed since the flag was last cleared.
     */
    public boolean isAddressChanged() {
        return addressChanged;
    }

    public void setAddressChanged(boolean addressChanged) {
        this.addressChanged = addressChanged;
    }

    public boolean isDepartureTimeNow() {
        return departureTimeNow;
    }

    public void setDepartureTimeNow(boolean departureTimeNow) {
        this.departureTimeNow = departureTimeNow;
    }

    public Date getDepartureTime() {
        return departureTime;
    }

    public void setDepartureTime(Date departureTime) {
        this.departureTime = departureTime;
    }

    /**
     * A prior order: one placed ahead for a set departure time rather than for now.
     */
    public boolean isPrior() {
        // Both conditions are needed: now=false with a time gives true; now=false with a null time
        // gives false.
        return !departureTimeNow && departureTime != null;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * The phone the driver calls, when it is not the client's own.
     */
    public String getPhoneToDial() {
        return phoneToDial;
    }

    public void setPhoneToDial(String phoneToDial) {
        this.phoneToDial = phoneToDial;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    /**
     * The car the client picked on the map, or null to let the company choose.
     */
    public CrewInfo getSelectedCrew() {
        return selectedCrew;
    }

    public void setSelectedCrew(CrewInfo selectedCrew) {
        this.selectedCrew = selectedCrew;
    }
}
