package velvilia.com.velvilia.model;

import java.util.List;

/**
 * Response whose data is a list of Message records.
 */
public class MessageList {
    public List<Message> data;
    public int responseCode;
    public boolean success;
}
