/*
 * Reply envelope that the HTTP handlers serialize with Gson, with error text.
 */
package pro.renbevia.hallscreen.models;

import pro.renbevia.hallscreen.models.responseDataObjects.Data;

public class Response {
    public String status; // done|error
    public Data data;
    public String description;
}
