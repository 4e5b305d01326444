package com.lanravex.util.cwac;

import android.graphics.drawable.Drawable;

import com.commonsware.cwac.bus.SimpleBus;

import java.io.File;

/**
 * Cache of downloaded images in a folder on disk, with a placeholder shown until an image is in.
 */
public class WebImageCache extends CacheBase {
	private SimpleBus mBus;
	private Drawable mPlaceholder;

	public WebImageCache(File cacheRoot, SimpleBus bus, DiskCachePolicy policy, int maxSize, Drawable placeholder) {
		super(cacheRoot, policy, maxSize);
		mBus = bus;
		mPlaceholder = placeholder;
	}
}
