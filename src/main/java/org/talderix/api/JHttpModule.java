/*
 * Handler contract: turns one parsed request into a response.
 */
package org.talderix.api;

public abstract class JHttpModule {
	public abstract JHttpResponse onRequest(JHttpRequest request)
			throws JHttpError;
}
