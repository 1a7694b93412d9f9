package fi;

import ki.AddressType;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

/**
 * The main screen's answers to what happens around it: the city found at the client's position,
 * addresses that changed and requests to show or refresh the main screen.
 */
public interface CityChangeListener {
    /**
     * The client turned out to be in this city.
     */
    void onCityDetected(CityInfo cityInfo);

    /**
     * The address of this point of the order is now this text (empty when it was cleared).
     */
    void onAddressChanged(AddressType positionType, String address);

    /**
     * The client's saved addresses changed.
     */
    void onSavedAddressesChanged();

    /**
     * The client chose to fill up the balance by this amount.
     */
    void onFundsAmountSelected(double amount);

    /**
     * The main screen is to be shown again.
     */
    void onMainScreenRequested();

    /**
     * The main screen's data changed and its views are to be refreshed.
     */
    void onMainScreenRefresh();
}
