/*
 * Abstract content provider base holding a per-thread Boolean flag, separate per thread.
 */
package com.mivorio.dev453956.app976468;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
