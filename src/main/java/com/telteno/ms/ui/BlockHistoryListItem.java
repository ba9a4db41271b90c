package com.telteno.ms.ui;

/**
 * One row of the block history: a blocked call (type 0 outgoing, 1 incoming) or message (type 2).
 */
final class BlockHistoryListItem {
    final String label;
    final String phoneNumber;
    final long date;
    final int type;

    BlockHistoryListItem(String label, String phoneNumber, long date, int type) {
        this.label = label;
        this.phoneNumber = phoneNumber;
        this.date = date;
        this.type = type;
    }
}
