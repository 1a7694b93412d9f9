/*
 * Wraps the server's answer code and body for a create request, and declares exception types that
 * callers can throw for the failure codes. OrderCreator fills it from the server reply, always
 * with a body whose route info is null. The code is kept as a raw int, so mapping it to one of the
 * exceptions is up to whoever reads this response.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.RouteInfo;

/**
 * The company server's answer to a new order. Code 0 means the order was created; the other codes
 * the app handles are 112 (the order was rejected), 122 and 140 (not enough funds on the account)
 * and 135 (the route changed: the data carries the new route).
 */
public class OrderForCreatingResponse {
    /**
     * The body of the answer: a message for the client, the id of the created order (0 when none
     * was created) and the route info when the route changed.
     */
    public static class Data {
        /**
         * Public and final like code and data, while the id and the route info are read through
         * getters.
         */
        public final String message;
        private final long orderId;
        private final RouteInfo routeInfo;

        public Data(String message, long orderId, RouteInfo routeInfo) {
            this.message = message;
            this.orderId = orderId;
            this.routeInfo = routeInfo;
        }

        public long getOrderId() {
            return orderId;
        }

        public RouteInfo getRouteInfo() {
            return routeInfo;
        }
    }

    /**
     * The client's account has not enough funds for the order.
     */
    public static class InsufficientFundsException extends Exception {
    }

    /**
     * The company rejected the order.
     */
    public static class RejectedException extends Exception {
    }

    /**
     * The route of the order changed on the server; the answer's data, when there is any, tells the
     * new route.
     */
    public static class RouteChangedException extends Exception {
        private final Data data;

        /**
         * For a route change known only by its message; getData then returns null.
         */
        public RouteChangedException(String message) {
            this(message, null);
        }

        public RouteChangedException(String message, Data data) {
            super(message);
            this.data = data;
        }

        public Data getData() {
            return data;
        }
    }

    /**
     * Stored without checking, so codes beyond those listed pass through too.
     */
    public final int code;
    public final Data data;

    public OrderForCreatingResponse(int code, Data data) {
        this.code = code;
        this.data = data;
    }
}
