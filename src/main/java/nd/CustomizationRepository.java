/*
 * Wraps a single company-server request in a Flowable through one lazily created instance; each
 * subscription makes a new request and emits one Customization.
 */
package nd;

import io.reactivex.Flowable;
import ru.zenrenix.taxophone.provider.customization_provider.models.Customization;
import server.CompanyServer;

/**
 * The company's app settings from its server (whether it takes orders now), stamped with the time
 * they were fetched.
 */
public class CustomizationRepository {
    private static CustomizationRepository instance;

    public static synchronized CustomizationRepository getInstance() {
        if (instance == null) {
            instance = new CustomizationRepository();
        }
        return instance;
    }

    public Flowable<Customization> observeCustomization() {
        // The status name must match a WorkStatus constant exactly, or valueOf throws and the
        // Flowable ends with that error. The time is read after the server answered, since
        // arguments are evaluated left to right.
        return Flowable.fromCallable(() -> new Customization(
                Customization.WorkStatus.valueOf(CompanyServer.getInstance().company().workStatus),
                System.currentTimeMillis()));
    }
}
