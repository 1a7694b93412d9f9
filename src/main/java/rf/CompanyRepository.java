/*
 * Wraps the company-name fetch from CompanyServer in a Flowable that emits one
 * TaxiCompanyTimestamped and completes. Each subscription repeats the server call and reads the
 * clock after it returns, so the stamp is the time that fetch finished.
 */
package rf;

import io.reactivex.Flowable;
import ru.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import server.CompanyServer;

/**
 * The taxi company's data from its server, stamped with the time it was fetched.
 */
public class CompanyRepository {
    private static CompanyRepository instance;

    public static synchronized CompanyRepository getInstance() {
        if (instance == null) {
            instance = new CompanyRepository();
        }
        return instance;
    }

    public Flowable<TaxiCompanyTimestamped> observeCompany() {
        return Flowable.fromCallable(() ->
                new TaxiCompanyTimestamped(CompanyServer.getInstance().company().name, System.currentTimeMillis()));
    }
}
