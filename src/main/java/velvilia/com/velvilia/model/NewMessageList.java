package velvilia.com.velvilia.model;

import java.util.List;

/**
 * Holds a status, a message text and a list of messages, each with sender, receiver, thread and
 * attachment fields. VFile sits inside Attchments, which sits inside NewMessage; none of these is
 * static, so a VFile can only be created from an existing Attchments, and that one from an
 * existing NewMessage.
 */
public class NewMessageList {
    public String status;
    public String message;
    public List<NewMessage> data;

    public class NewMessage {
        public String iMessageID;
        public String iSenderID;
        public String iReceiverID;
        public String tMessage;
        public String iThreadID;
        public String dCreatedDate;
        public String vFirstName;
        public String vLastName;
        public String vImage;
        public String vUsername;
        /**
         * String forms of the file and attachment id, alongside the structured attachment object
         * below.
         */
        public String vFile;
        public String iAttachmentID;
        public Attchments attachment;

        public class Attchments {
            public VFile vFile;
            public String iAttachmentID;
            public Attchments(){

            }
            public Attchments(VFile vFile, String iAttachmentID) {
                this.vFile = vFile;
                this.iAttachmentID = iAttachmentID;
            }

            /**
             * Has only the two-argument constructor, so there is no no-argument way to create one.
             */
            public class VFile {
                public String original;
                public String temp;

                public VFile(String original, String temp) {
                    this.original = original;
                    this.temp = temp;
                }
            }
        }

        public NewMessage() {
        }

        /**
         * Thirteen parameters, twelve of them Strings, assigned in order; swapping two String
         * arguments still compiles and silently puts values in the wrong fields.
         */
        public NewMessage(String iMessageID, String iSenderID, String iReceiverID, String tMessage, String iThreadID, String dCreatedDate, String vFirstName, String vLastName, String vImage, String vUsername, String vFile, String iAttachmentID, Attchments attachment) {
            this.iMessageID = iMessageID;
            this.iSenderID = iSenderID;
            this.iReceiverID = iReceiverID;
            this.tMessage = tMessage;
            this.iThreadID = iThreadID;
            this.dCreatedDate = dCreatedDate;
            this.vFirstName = vFirstName;
            this.vLastName = vLastName;
            this.vImage = vImage;
            this.vUsername = vUsername;
            this.vFile = vFile;
            this.iAttachmentID = iAttachmentID;
            this.attachment = attachment;
        }
    }
}
