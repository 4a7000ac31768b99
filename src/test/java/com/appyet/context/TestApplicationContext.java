/*
 * Puts SoLoader in test mode before super.onCreate, because that call runs Fresco.initialize.
 */
package com.appyet.context;

import com.facebook.soloader.SoLoader;

/**
 * Robolectric's application: SoLoader has no native library folder under Robolectric.
 */
public class TestApplicationContext extends ApplicationContext {
	@Override
	public void onCreate() {
		SoLoader.setInTestMode();
		super.onCreate();
	}
}
