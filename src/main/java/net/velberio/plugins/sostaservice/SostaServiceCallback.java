/*
 * Typed result on success; on failure, a typed error response plus exception.
 */
package net.velberio.plugins.sostaservice;

public interface SostaServiceCallback<T>
{
	void onSuccess(T response);

	void onFailure(T errorResponse, Exception exception);
}
