/*
 * A single check of whether the external storage that holds AudioCacheMap's directory is usable.
 */
package com.E.L.I.lab.dev3939.andapps027;

import android.os.Environment;

final class StorageState
{
	/**
	 * True while external storage is mounted for reading and writing.
	 */
	static boolean isAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
