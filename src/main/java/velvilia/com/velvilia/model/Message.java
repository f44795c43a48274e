package velvilia.com.velvilia.model;

/**
 * One message record with sender, driver and date fields, a numeric type and the driver's on-duty
 * flag.
 */
public class Message {
    public String date;
    public String driverId;
    public String filter;
    public String dateDisplay;
    public String idDriver;
    public String id;
    public int type;
    public String messageText;
    public String idDriverSender;
    public String senderName;
    public String driverName;
    public String idUserSender;
    public boolean driverOnDuty;
}
