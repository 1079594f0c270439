package org.quamevex.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * An e-mail made from a template file: a first line
 * <code>Subject: ...</code>, then the body. {0}, {1} ... in the subject and
 * body are filled with the arguments by java.text.MessageFormat. Sent through
 * the SMTP server <code>mail.server</code> / <code>mail.server.port</code>
 * from <code>mail.from.address</code>.
 */
public class Email
{
    /** The subject, with placeholders */
    private String subject = "";

    /** The body, with placeholders */
    private String content;

    /** The addresses to send to */
    private List<String> recipients = new ArrayList<String>();

    /** The values for the placeholders */
    private List<Object> arguments = new ArrayList<Object>();

    /**
     * Read a template file.
     */
    Email(File template) throws IOException
    {
        content = new String(Files.readAllBytes(template.toPath()), StandardCharsets.UTF_8);
        // Only a file whose very first characters are "Subject:" has a subject. Otherwise the
        // whole file is the body and the subject stays "".
        if (content.startsWith("Subject:"))
        {
            int end = content.indexOf('\n');
            // 8 is the length of "Subject:". "Subject: Hi {0}\nText" gives subject "Hi {0}" and
            // body "Text". With no newline, the whole file is the subject and the body is empty.
            subject = content.substring(8, (end < 0) ? content.length() : end).trim();
            content = (end < 0) ? "" : content.substring(end + 1);
        }
    }

    /**
     * Add an address to send the mail to.
     */
    public void addRecipient(String email)
    {
        recipients.add(email);
    }

    /**
     * Add the value of the next placeholder: the first call fills {0}.
     */
    public void addArgument(Object arg)
    {
        arguments.add(arg);
    }

    /**
     * Fill the template and send the mail to the recipients.
     */
    public void send() throws MessagingException
    {
        Properties props = new Properties();
        props.put("mail.smtp.host", ConfigurationManager.getProperty("mail.server"));
        String port = ConfigurationManager.getProperty("mail.server.port");
        if (port != null)
        {
            // The port is set only when configured. Otherwise JavaMail uses its default SMTP port.
            props.put("mail.smtp.port", port);
        }
        MimeMessage message = new MimeMessage(Session.getInstance(props));
        message.setFrom(new InternetAddress(ConfigurationManager.getProperty("mail.from.address")));
        for (String r : recipients)
        {
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(r));
        }
        // The same arguments fill both subject and body, so {0} is one value in both.
        // MessageFormat treats a single quote as an escape, so a literal ' must be written ''.
        Object[] args = arguments.toArray();
        message.setSubject(MessageFormat.format(subject, args), "UTF-8");
        message.setText(MessageFormat.format(content, args), "UTF-8");
        message.setSentDate(new Date());
        Transport.send(message);
    }
}
