/*
 * Queues mails in memory and sends them from one daemon thread through a Spring JavaMailSenderImpl
 * set up with DefaultMailSession's session. Callers build a message with createMimeMessage, wrap
 * it in a MimeMessageHelper and pass it to send, which only enqueues; sendBuffered drains the
 * queue in order.
 */
package com.talrarex.email.buffer;

import com.talrarex.email.DefaultMailSession;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;
import org.springframework.mail.MailException;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;

/**
 * Takes mails into a buffer, from which a background thread sends them over SMTP with the
 * default mail session.
 */
public class BufferedMailSender
{
    private static final Logger log = Logger.getLogger(BufferedMailSender.class);
    /**
     * Created on the first getInstance call; the synchronized method keeps two threads from
     * starting two workers.
     */
    private static BufferedMailSender instance;

    private final BlockingQueue<MimeMessage> buffer = new LinkedBlockingQueue<>();
    private final JavaMailSenderImpl mailSender = new JavaMailSenderImpl();

    private BufferedMailSender()
    {
        // The session is taken once, so later changes to the mail settings do not reach sending,
        // though enabled() reads its setting on each call.
        mailSender.setSession(DefaultMailSession.getSession());
        Thread worker = new Thread(this::sendBuffered, "BufferedMailSender");
        // A daemon thread does not keep the JVM running, so mail still buffered at exit is not
        // sent.
        worker.setDaemon(true);
        worker.start();
    }

    public static synchronized BufferedMailSender getInstance()
    {
        if (instance == null)
        {
            instance = new BufferedMailSender();
        }
        return instance;
    }

    /**
     * Whether the setting mail.buffer.enabled is true.
     */
    public boolean enabled()
    {
        return Boolean.parseBoolean(DefaultMailSession.get("mail.buffer.enabled"));
    }

    public MimeMessage createMimeMessage()
    {
        return mailSender.createMimeMessage();
    }

    public void send(MimeMessageHelper message, String processTypeId, String processInstanceId, String processInstanceName, String taskTypeId, String activityId)
    {
        log.debug("Buffered mail of process " + processTypeId + "/" + processInstanceId + " (" + processInstanceName + "), task " + taskTypeId + "/" + activityId);
        buffer.add(message.getMimeMessage());
    }

    private void sendBuffered()
    {
        while (true)
        {
            try
            {
                // take blocks until a mail is queued. A MailException from one send is logged
                // below and the failed mail is dropped, while the loop goes on with the next one.
                mailSender.send(buffer.take());
                log.debug("Buffered mail sent");
            }
            catch (InterruptedException e)
            {
                return;
            }
            catch (MailException e)
            {
                log.error(e.getMessage(), e);
            }
        }
    }
}
