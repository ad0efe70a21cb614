/*
 * Called on the GL thread after FBConnect finishes session setup.
 */
package com.misarel.android.facebook;

public interface InitCallback {
	public void onComplete();
}
