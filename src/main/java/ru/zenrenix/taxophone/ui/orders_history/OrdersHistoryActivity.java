/*
 * Opens the orders history and tells the listener passed to start once that screen has finished,
 * not when it is only recreated.
 */
package ru.zenrenix.taxophone.ui.orders_history;

import android.content.Context;
import android.content.Intent;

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

    /**
     * Set by start and run once, when the screen finishes. An Intent cannot carry it, so it is kept here.
     */
    private static Listener listener;

    public static void start(Context context, Listener listener) {
        OrdersHistoryActivity.listener = listener;
        context.startActivity(new Intent(context, OrdersHistoryActivity.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Listener closed = listener;
        if (isFinishing() && closed != null) {
            // Cleared before the call, so a listener that starts the screen again keeps the new
            // listener.
            listener = null;
            closed.onOrdersHistoryClosed();
        }
    }
}
