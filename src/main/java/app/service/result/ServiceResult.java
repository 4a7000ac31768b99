/*
 * Outcome of a forum call: success starts false, and message carries the server's error text.
 */
package app.service.result;

public class ServiceResult<T> {
	public boolean success;
	public String message;
	public T data;
}
