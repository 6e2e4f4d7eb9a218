/*
 * Abstract ContentProvider base holding one ThreadLocal Boolean flag, with a separate value for
 * each thread.
 */
package com.ixlerel.dev5495.app86627;

import android.content.ContentProvider;

@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<>();
}
