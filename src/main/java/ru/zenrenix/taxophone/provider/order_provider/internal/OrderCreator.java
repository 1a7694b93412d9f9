/*
 * Sends an order that is being put together to the company server and wraps the reply. create
 * reads the session token, picks one server payment kind and gathers the coordinates of the
 * order's points, then sends them with the crew type. A positive order id in the reply is handed
 * to OrdersProvider. The work runs inside an RxJava Single, so nothing is sent until subscription,
 * and any exception reaches the subscriber as an error.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import java.util.ArrayList;
import java.util.List;

import clientinfo.ClientInfoProvider;
import io.reactivex.Single;
import qf.OrdersProvider;
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthManager;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import server.CompanyServer;

/**
 * Sends a new order to the company server.
 */
public class OrderCreator {

    /**
     * The order is to be paid with bonus, and the client has none.
     */
    public static class NoFundsException extends Exception {
        public NoFundsException(String message) {
            super(message);
        }
    }

    private static OrderCreator instance;

    /**
     * Creates the shared instance on first use; synchronized so that concurrent first calls cannot
     * make two.
     */
    public static synchronized OrderCreator getInstance() {
        if (instance == null) {
            instance = new OrderCreator();
        }
        return instance;
    }

    /**
     * Creates the order on the server with the crew type and the payment chosen. The server's
     * answer code comes back in the response (0, or 112, 122, 140); a created order is remembered
     * by OrdersProvider.
     */
    public Single<OrderForCreatingResponse> create(UncreatedOrder order, int crewTypeId, PaymentOptions payment) {
        return Single.fromCallable(() -> {
            String token = AuthManager.requireToken();
            CompanyServer.Payment kind = CompanyServer.Payment.CASH;
            // Bonus is checked first, so a bonus request wins over cash, cashless or card; with
            // null options the kind stays cash.
            if (payment != null && payment.useBonus()) {
                ClientInfo info = ClientInfoProvider.getInstance().getClientInfo();
                if (info == null || info.getBonusValue() <= 0) {
                    throw new NoFundsException("no bonus to pay with");
                }
                kind = CompanyServer.Payment.BONUS;
            } else if (payment != null && (payment.useCashless() || payment.useCard())) {
                kind = CompanyServer.Payment.CASHLESS;
            }
            List<double[]> points = new ArrayList<>();
            // A null departure or a point without both coordinates is left out, so this list can
            // be shorter than getAddresses.
            for (AddressBeforeCreating address : order.getAddresses()) {
                if (address != null && address.withCoordinates()) {
                    points.add(new double[] {address.getLatitude(), address.getLongitude()});
                }
            }
            CompanyServer.OrderAnswer answer = CompanyServer.getInstance().createOrder(token, crewTypeId, points, kind);
            // A reply without an order yields id 0, which the data then carries as none created.
            long orderId = answer.order != null ? answer.order.id : 0;
            if (orderId > 0) {
                OrdersProvider.getInstance().addOrderId(orderId);
            }
            return new OrderForCreatingResponse(answer.code, new OrderForCreatingResponse.Data(answer.message, orderId, null));
        });
    }
}
