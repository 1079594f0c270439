/*
 * Sends the job_complete mail template through a local SmtpSink. It then checks that the subject,
 * the recipient and the filled-in body reached the server.
 */
package org.quamevex.core;

import static org.junit.Assert.*;

import java.util.Date;

import org.junit.Test;

public class EmailTest
{
    @Test
    public void sendFillsTheTemplateAndReachesTheServer() throws Exception
    {
        SmtpSink sink = new SmtpSink();
        Email email = ConfigurationManager.getEmail("job_complete");
        email.addRecipient("someone@example.org");
        // Arguments fill the template placeholders in the order they are added: {0} gets "index"
        // and {1} gets the date.
        email.addArgument("index");
        email.addArgument(new Date());
        email.send();

        String mail = sink.received();
        assertTrue(mail, mail.contains("Subject: Your job has finished"));
        assertTrue(mail, mail.contains("To: someone@example.org"));
        assertTrue(mail, mail.contains("Your index job has finished at "));
        // If the second argument had not been substituted, the raw {1} placeholder would still be
        // in the mail.
        assertFalse(mail, mail.contains("{1}"));
    }
}
