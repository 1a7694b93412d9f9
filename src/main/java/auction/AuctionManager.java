/*
 * Holds the auction switch and the price the client offers in a process-wide singleton; the values
 * start as false and 0 and live until the process ends.
 */
package auction;

/**
 * The auction: the client offers drivers a price of its own for the order.
 */
public class AuctionManager {
    private static AuctionManager instance;

    private boolean auctionEnabled;
    private int auctionPrice;

    public static synchronized AuctionManager getInstance() {
        if (instance == null) {
            instance = new AuctionManager();
        }
        return instance;
    }

    public void setAuctionEnabled(boolean enabled) {
        this.auctionEnabled = enabled;
    }

    public boolean isAuctionEnabled() {
        return auctionEnabled;
    }

    /**
     * The price is stored as given; zero or negative values pass through unchanged.
     */
    public void setAuctionPrice(int price) {
        this.auctionPrice = price;
    }

    public int getAuctionPrice() {
        return auctionPrice;
    }
}
