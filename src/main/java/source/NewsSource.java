/*
 * Wraps a blocking server call in a Single with fixed threading: the work runs on the io scheduler
 * and results are delivered on the Android main thread.
 */
package source;

import java.util.List;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import server.CompanyServer;

/**
 * The company's news from the company server.
 */
public class NewsSource {
    /**
     * Asks the server off the main thread; the answer comes on the main thread.
     */
    public Single<List<CompanyServer.News>> load() {
        // Nothing is requested until subscription, and each subscription calls the server again. A
        // server exception reaches the subscriber as onError on the main thread.
        return Single.fromCallable(() -> CompanyServer.getInstance().news())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
