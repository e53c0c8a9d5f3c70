/*
 * Two-outcome callback: done gets a result string, error a message.
 */
package com.eldebex.Other.ImageCrop;

public interface ImagePostCallback
{
	public abstract void done(String result);
	public abstract void error(String error_message);
}
