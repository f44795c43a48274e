package velvilia.com.velvilia.model;

/**
 * Holds a status, a message text and one result with a thread id and message id.
 */
public class SendMessageList {

    public String status;
    public String message;
    public Message data;

    public class Message {
        public String iThreadID;
        public String iMessageID;

        /**
         * The only constructor, so a Message cannot be created without both ids.
         */
        public Message(String iThreadID, String iMessageID) {
            this.iThreadID = iThreadID;
            this.iMessageID = iMessageID;
        }
    }
}
