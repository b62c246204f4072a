/*
 * Receives PBAsyncFileLoader progress percentages and a final success-or-failure notification.
 */
package com.app.dajiayiguan;

abstract class FileLoaderCallback {

	public abstract void fileLoaded(PBAsyncFileLoader loader,boolean isSuccess);
	
	public abstract void fileLoadingPercent(PBAsyncFileLoader loader,int percent);
}
