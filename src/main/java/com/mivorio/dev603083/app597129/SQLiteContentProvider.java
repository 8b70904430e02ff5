package com.mivorio.dev603083.app597129;

import android.content.ContentProvider;

/**
 * Extends {@link ContentProvider} to offer the ability to perform SQLite statements in a transaction context.
 */

public abstract class SQLiteContentProvider extends ContentProvider {
    /**
     * Whether inside a transaction.
     */
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<>();
}
