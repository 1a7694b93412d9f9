/*
 * Derives offer state from the auction singleton on every call and keeps no state of its own
 * besides the lazily created shared instance.
 */
package offers;

import auction.AuctionManager;

/**
 * The client's own price offer: active while the auction is on with a price.
 */
public class OfferManager {
    private static OfferManager instance;

    public static synchronized OfferManager getInstance() {
        if (instance == null) {
            instance = new OfferManager();
        }
        return instance;
    }

    public boolean isOfferActive() {
        AuctionManager auction = AuctionManager.getInstance();
        // A zero or negative price means no offer, even while the auction is enabled.
        return auction.isAuctionEnabled() && auction.getAuctionPrice() > 0;
    }

    /**
     * The pin jumps to invite an order only while no offer is waiting for drivers.
     */
    public boolean isPinJumpEnabled() {
        return !isOfferActive();
    }
}
