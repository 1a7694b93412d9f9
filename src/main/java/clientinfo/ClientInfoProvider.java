/*
 * Holds the last client profile in a volatile field, so a profile set on one thread is seen by
 * readers on other threads; the getters never load anything themselves.
 */
package clientinfo;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

/**
 * The client's profile as the company server sent it last (ProfileProvider loads it).
 */
public class ClientInfoProvider {
    private static ClientInfoProvider instance;

    private volatile ClientInfo clientInfo;

    public static synchronized ClientInfoProvider getInstance() {
        if (instance == null) {
            instance = new ClientInfoProvider();
        }
        return instance;
    }

    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    public void setClientInfo(ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
    }

    /**
     * The client's id on the server, null before the profile is loaded.
     */
    public String getClientId() {
        // Reads the field once into a local, so a concurrent set cannot make the null check and
        // the read see different profiles; the numeric id is turned into text, e.g. 123 becomes
        // "123".
        ClientInfo info = clientInfo;
        return info != null ? String.valueOf(info.getId()) : null;
    }
}
