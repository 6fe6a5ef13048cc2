/*
 * Wraps LruCache with its default size of one per entry, so max counts bitmaps, not bytes.
 */
package kr.co.draledor.pops.player;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Dot bitmaps by key, shared by several drawers on the UI and drawing threads. Holds at most max
 * bitmaps and drops the least recently used; dropped bitmaps are not recycled, as a drawer may
 * still be drawing them.
 */
public class LEDDotBitmapCache {
	private final LruCache<String, Bitmap> mCache;

	public LEDDotBitmapCache(int max) {
		mCache = new LruCache<String, Bitmap>(max);
	}

	public Bitmap getBitmap(String key) {
		// Null on a miss; a hit makes the entry the most recently used.
		return mCache.get(key);
	}

	public void addBitmap(String key, Bitmap bitmap) {
		mCache.put(key, bitmap);
	}

	public void clear() {
		mCache.evictAll();
	}
}
