/*
 * Reports whether bonuses are on by reading the cached client profile on every call; until a
 * profile is loaded the answer is false, and after that the profile's useBonus decides.
 */
package bonuses;

import clientinfo.ClientInfoProvider;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

/**
 * Bonuses: enabled when the client's account uses them.
 */
public class BonusProvider {
    private static BonusProvider instance;

    public static synchronized BonusProvider getInstance() {
        if (instance == null) {
            instance = new BonusProvider();
        }
        return instance;
    }

    public boolean isEnabled() {
        ClientInfo info = ClientInfoProvider.getInstance().getClientInfo();
        return info != null && info.useBonus();
    }
}
