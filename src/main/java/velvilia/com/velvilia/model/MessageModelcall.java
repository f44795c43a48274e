package velvilia.com.velvilia.model;

/**
 * Response whose data is a single Message record.
 */
public class MessageModelcall {
    public Message data;
    public int responseCode;
    public boolean success;
}
