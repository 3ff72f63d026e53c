/*
 * Abstract listener for the outcome of a login: completed, canceled or failed.
 */
package com.galveno.ride100days.Bundle;

public abstract class AuthCallback {

	public abstract void responseCompleted();

	public abstract void responseCanceled();

	public abstract void responseError();

}
