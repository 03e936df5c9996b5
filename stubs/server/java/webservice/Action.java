/*
 * Part of the stand-in for the shop's web service (stubs/server): the form of one action.
 */
package webservice;

/**
 * One web-service action ("action" field of the POST). It returns the reply's data (a JSON tree or
 * any object Gson can write); {@link ShopServer} wraps it in the envelope. A failure of the whole
 * request is thrown as {@link Fail}; a business error goes in the data ({@link Request#error}).
 */
public interface Action {
    Object handle(Request r) throws Exception;
}
