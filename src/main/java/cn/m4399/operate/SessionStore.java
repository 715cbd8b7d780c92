/*
 * Holds the session's orders in one in-memory list and answers the order store's queries from it.
 * New orders go to the front, so every query lists the newest first. Status changes happen in
 * place on the records the list already holds.
 */
package cn.m4399.operate;

import cn.m4399.operate.recharge.order.history.OrderRecord;
import cn.m4399.operate.recharge.order.history.OrderStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The orders of the logged-in player's session, in memory, newest first. */
public class SessionStore extends OrderStore {
    final Page page = new Page();

    static class Page {
        /**
         * A copy-on-write list lets a query walk a snapshot while add inserts at the front,
         * without a concurrent modification error.
         */
        final List<OrderRecord> items = new CopyOnWriteArrayList<>();
    }

    /** Keeps a new order of the player, with its status (2 while processing). */
    void add(String orderNo, int status) {
        OrderRecord record = new OrderRecord() {
        };
        record.orderNo = orderNo;
        record.status = status;
        // Index 0 puts each new order first.
        page.items.add(0, record);
    }

    @Override
    protected OrderRecord[] queryByFlag(int flag) {
        List<OrderRecord> found = new ArrayList<>();
        for (OrderRecord record : page.items) {
            if (record.status == flag) {
                found.add(record);
            }
        }
        // An empty array comes back when no order has that status.
        return found.toArray(new OrderRecord[0]);
    }

    @Override
    protected OrderRecord[] all() {
        return page.items.toArray(new OrderRecord[0]);
    }

    @Override
    protected void update(String orderNo, int status, int increasedPending) {
        for (OrderRecord record : page.items) {
            // Every record with this order number is changed, duplicates included. For example,
            // pending 1 with increasedPending 2 becomes 3.
            if (record.orderNo.equals(orderNo)) {
                record.status = status;
                record.pending += increasedPending;
            }
        }
    }
}
