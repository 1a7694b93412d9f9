package ru.zenrenix.taxophone.ui.orders_history;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The orders-history screen.
 */
public class OrdersHistoryActivity extends AppCompatActivity {
    /**
     * Hears that the orders history was left.
     */
    public interface Listener {
        void onOrdersHistoryClosed();
    }
}
