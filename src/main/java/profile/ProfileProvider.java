/*
 * Tracks authorization through the session token and loads the client profile from the server,
 * publishing it to ClientInfoProvider. A 401 reply records the token that was refused.
 * isReauthorizationRequired compares that record with the current session token, so signing in
 * with a new token clears the need without any reset call.
 */
package profile;

import clientinfo.ClientInfoProvider;
import io.reactivex.Flowable;
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthManager;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import server.CompanyServer;
import vf.Session;

/**
 * Whether the client is authorized, and the client's profile from the company server.
 */
public class ProfileProvider {
    private static final int CODE_NOT_AUTHORIZED = 401;

    private static ProfileProvider instance;

    /**
     * Volatile because loadProfile writes it on whichever thread subscribes, while callers read it
     * elsewhere; null means no refusal is recorded.
     */
    private volatile String refusedToken;

    public static synchronized ProfileProvider getInstance() {
        if (instance == null) {
            instance = new ProfileProvider();
        }
        return instance;
    }

    /**
     * The session holds a token.
     */
    public boolean isAuthorized() {
        String token = Session.getInstance().getToken();
        return token != null && !token.isEmpty();
    }

    /**
     * The server refused the session's token when the profile was loaded; a token stored since then
     * (signed in again) is not refused.
     */
    public boolean isReauthorizationRequired() {
        String token = refusedToken;
        // A null session token never matches, and a successful load sets the record back to null.
        return token != null && token.equals(Session.getInstance().getToken());
    }

    /**
     * Loads the profile and hands it to ClientInfoProvider. Without a token, or with a token the
     * server refuses, it fails with NotAuthorizedException.
     */
    public Flowable<ClientInfo> loadProfile() {
        // fromCallable defers all work to subscription, so nothing reaches the server until
        // subscribed, and each subscription repeats the request.
        return Flowable.fromCallable(() -> {
            CompanyServer.Client client;
            String token = AuthManager.requireToken();
            try {
                client = CompanyServer.getInstance().client(token);
            } catch (CompanyServer.ServerException e) {
                if (e.code == CODE_NOT_AUTHORIZED) {
                    refusedToken = token;
                    throw new AuthManager.NotAuthorizedException(e.getMessage());
                }
                // Other server errors propagate unchanged and leave refusedToken as it was.
                throw e;
            }
            refusedToken = null;
            ClientInfo info = new ClientInfo(client.id, client.uncreated, client.bonus, client.bonus, client.useBonus,
                    client.useBonusLeft, client.canViewBalance, client.canRefillByCard, client.familyAccountForSimpleUser,
                    client.familyAccountUseBonus, client.canUsePromoCodes, client.canUseReferralCodes,
                    client.refCodeForSharing, client.refCodeFromUsers, client.referralUsed, client.useRouteTransport);
            ClientInfoProvider.getInstance().setClientInfo(info);
            return info;
        });
    }
}
