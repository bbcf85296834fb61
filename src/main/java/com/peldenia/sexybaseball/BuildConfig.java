package com.peldenia.sexybaseball;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
