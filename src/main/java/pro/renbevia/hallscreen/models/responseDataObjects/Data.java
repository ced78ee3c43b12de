/*
 * Reply payload that the handlers fill or parse from the page's answer.
 */
package pro.renbevia.hallscreen.models.responseDataObjects;

public class Data {
    public String hallID;

    public String serverIP;

    public Object[] cooking;
    public Object[] done;
}
