/*
 * Holds a cost and the route length in kilometres as immutable values, both set once by the
 * constructor.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models;

/**
 * What an order will cost before it is created, from the company server, with the route length
 * the cost was computed for. An info made with the no-argument constructor has no cost.
 */
public class OrderPreliminaryInfo {
    private final double cost;
    private final double distanceKm;

    /**
     * An info without a cost, for when no cost is calculated.
     */
    public OrderPreliminaryInfo() {
        // Delegates with cost 0 and distance 0, so no cost is read as a cost of 0.
        this(0, 0);
    }

    public OrderPreliminaryInfo(double cost, double distanceKm) {
        this.cost = cost;
        this.distanceKm = distanceKm;
    }

    public double getCost() {
        return cost;
    }

    public double getDistanceKm() {
        return distanceKm;
    }
}
