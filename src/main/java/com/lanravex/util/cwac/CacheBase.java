package com.lanravex.util.cwac;

import java.io.File;

/**
 * A cache kept in a folder on disk. Files that the policy ejects are deleted when the cache is
 * built.
 */
public class CacheBase {

	/**
	 * Says whether a cached file is to be removed.
	 */
	public interface DiskCachePolicy {
		boolean eject(File file);
	}

	protected File mCacheRoot;
	protected DiskCachePolicy mPolicy;
	protected int mMaxSize;

	public CacheBase(File cacheRoot, DiskCachePolicy policy, int maxSize) {
		mCacheRoot = cacheRoot;
		mPolicy = policy;
		mMaxSize = maxSize;
		cleanDir(cacheRoot);
	}

	private void cleanDir(File dir) {
		File[] files = dir.listFiles();
		if (files == null || mPolicy == null) return;
		for (File file : files) {
			if (file.isDirectory()) {
				cleanDir(file);
			} else if (mPolicy.eject(file)) {
				file.delete();
			}
		}
	}
}
