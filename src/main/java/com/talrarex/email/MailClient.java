/*
 * Builds the SMTP settings and the sender address once in the constructor. sendMessage then turns
 * each call into a UTF-8 MIME message and hands it to JavaMail's Transport. The properties object
 * is shared state: setSourceAddress adds to it after construction, and sendMessage reads it again
 * on every send, including the auth flag. The process and activity setters only feed the debug log
 * line.
 */
package com.talrarex.email;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Sends one mail at a time directly over SMTP.
 */
public class MailClient
{
    private static final Logger log = Logger.getLogger(MailClient.class);

    /**
     * Filled by the constructor and setSourceAddress. Each sendMessage builds a fresh Session from
     * it, so a source address set between sends takes effect on the next one.
     */
    private final Properties properties = new Properties();
    private final InternetAddress from;
    private final String sSMTPUser;
    private final String sUserPassword;
    private final boolean bDebug;
    private String sActivityId;
    private String sActivityInstanceId;
    private String sProcessId;
    private String sProcessInstanceId;
    private String sProcessInstanceName;

    /**
     * @param sUser
     *            sender: an address, or a user name of the domain sMailServer
     * @param sEmail
     *            sender's address, or when it is not one, the sender's name
     * @param sSMTPAuth
     *            "true" to log in as sSMTPUser with sUserPassword
     * @param bDebug
     *            whether JavaMail logs the SMTP dialogue
     */
    public MailClient(String sUser, String sSMTPUser, String sUserPassword, String sMailServer, String sSMTPMailServer, String sSMTPPortNo, String sSMTPAuth, boolean bDebug, String sEmail, String sUseSsl, String sStartTls) throws MessagingException, UnsupportedEncodingException
    {
        // A user name without '@' becomes an address by appending '@' and sMailServer; a value
        // that already holds '@' is used as it is.
        String sAddress = StringUtils.contains(sUser, "@") ? sUser : sUser + "@" + sMailServer;
        // When sEmail holds '@', it alone gives the sender. Otherwise the sender is sAddress with
        // sEmail as the UTF-8 encoded display name, and a null sEmail leaves the display name
        // empty.
        this.from = StringUtils.contains(sEmail, "@") ? new InternetAddress(sEmail) : new InternetAddress(sAddress, sEmail, "UTF-8");
        this.sSMTPUser = sSMTPUser;
        this.sUserPassword = sUserPassword;
        this.bDebug = bDebug;
        properties.setProperty("mail.smtp.host", sSMTPMailServer);
        properties.setProperty("mail.smtp.port", sSMTPPortNo);
        // Boolean.parseBoolean turns null, or any text other than 'true' in any case, into false,
        // so these three settings are always stored as 'true' or 'false'.
        properties.setProperty("mail.smtp.auth", String.valueOf(Boolean.parseBoolean(sSMTPAuth)));
        properties.setProperty("mail.smtp.ssl.enable", String.valueOf(Boolean.parseBoolean(sUseSsl)));
        properties.setProperty("mail.smtp.starttls.enable", String.valueOf(Boolean.parseBoolean(sStartTls)));
    }

    /**
     * The local address that the SMTP connection binds to; none when blank.
     */
    public void setSourceAddress(String sSourceAddress)
    {
        // A blank or null value leaves JavaMail to choose the local address.
        if (StringUtils.isNotBlank(sSourceAddress))
        {
            properties.setProperty("mail.smtp.localaddress", sSourceAddress);
        }
    }

    public void setActivityId(String sActivityId)
    {
        this.sActivityId = sActivityId;
    }

    public void setActivityInstanceId(String sActivityInstanceId)
    {
        this.sActivityInstanceId = sActivityInstanceId;
    }

    public void setProcessId(String sProcessId)
    {
        this.sProcessId = sProcessId;
    }

    public void setProcessInstanceId(String sProcessInstanceId)
    {
        this.sProcessInstanceId = sProcessInstanceId;
    }

    public void setProcessInstanceName(String sProcessInstanceName)
    {
        this.sProcessInstanceName = sProcessInstanceName;
    }

    /**
     * Sends one mail to the recipient (or to several, comma-separated).
     */
    public void sendMessage(String sRecipient, String sSubject, String sContent, boolean bHtml) throws MessagingException
    {
        Session session = Session.getInstance(properties);
        session.setDebug(bDebug);
        MimeMessage message = new MimeMessage(session);
        message.setFrom(from);
        // InternetAddress.parse splits a comma-separated list, so one call can address several
        // recipients; a malformed address throws before anything is sent.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(sRecipient));
        message.setSubject(sSubject, "UTF-8");
        if (bHtml)
        {
            message.setContent(sContent, "text/html; charset=UTF-8");
        }
        else
        {
            message.setText(sContent, "UTF-8");
        }
        log.debug("Sending mail of process " + sProcessId + "/" + sProcessInstanceId + " (" + sProcessInstanceName + "), task " + sActivityId + "/" + sActivityInstanceId + " to " + sRecipient);
        // The flag is read back from the normalised property, so the login happens only when the
        // constructor's sSMTPAuth parsed as true.
        if (Boolean.parseBoolean(properties.getProperty("mail.smtp.auth")))
        {
            Transport.send(message, sSMTPUser, sUserPassword);
        }
        else
        {
            Transport.send(message);
        }
    }
}
