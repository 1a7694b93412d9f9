/*
 * Holds a new order, its crew type id and its payment options, all fixed at construction, and
 * passes them unchanged to the OrderCreator singleton when send is called. Constructing it
 * contacts nothing. Each send call asks OrderCreator again, so two calls make two create calls.
 */
package requests;

import io.reactivex.Single;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderCreator;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

/**
 * A new order ready to go to the company server.
 */
public class OrderRequest {
    private final UncreatedOrder order;
    private final int crewTypeId;
    private final PaymentOptions payment;

    public OrderRequest(UncreatedOrder order, int crewTypeId, PaymentOptions payment) {
        this.order = order;
        this.crewTypeId = crewTypeId;
        this.payment = payment;
    }

    public Single<OrderForCreatingResponse> send() {
        return OrderCreator.getInstance().create(order, crewTypeId, payment);
    }
}
