package velvilia.com.velvilia.model;

/**
 * Response with a plain string as its data.
 */
public class CommonModel {
    public int responseCode;
    public String data;
    public boolean success;
}
