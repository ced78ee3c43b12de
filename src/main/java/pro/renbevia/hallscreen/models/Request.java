/*
 * Holds a request's method name and its data as a string.
 */
package pro.renbevia.hallscreen.models;

public class Request {
    public String method;

    public String data;
}
