/*
 * Checks the account mails that AccountManager sends, with a local SmtpSink as the mail server.
 * The registration mail must carry a link built from dspace.url and the token stored in
 * registrationdata. The established-account mail must carry the address and the password. Each
 * test's context is aborted afterwards, so the stored token is not kept.
 */
package org.quamevex.eperson;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quamevex.core.ConfigurationManager;
import org.quamevex.core.Context;
import org.quamevex.core.SmtpSink;
import org.quamevex.storage.rdbms.DatabaseManager;

public class AccountManagerTest
{
    private Context context;

    @Before
    public void setUp() throws Exception
    {
        context = new Context();
    }

    @After
    public void tearDown()
    {
        // Aborting drops the registrationdata row written by sendRegistrationInfo.
        context.abort();
    }

    @Test
    public void registrationMailCarriesTheStoredToken() throws Exception
    {
        SmtpSink sink = new SmtpSink();
        AccountManager.sendRegistrationInfo(context, "new-user@example.org");

        // The token is read through the same context, so the row is visible before any commit.
        String token = DatabaseManager.querySingle(context,
                "SELECT token FROM registrationdata WHERE email=?", "new-user@example.org")
                .getStringColumn("token");
        // The mail must contain the full link: the configured base URL, "/register?token=", then
        // the token stored for that address.
        assertTrue(sink.received().contains(ConfigurationManager.getProperty("dspace.url")
                + "/register?token=" + token));
    }

    @Test
    public void establishedMailCarriesAddressAndPassword() throws Exception
    {
        SmtpSink sink = new SmtpSink();
        // This mail needs no context; it only formats and sends the two values.
        AccountManager.sendRegisterEstablishedEmail("new-user@example.org", "pw1234");

        String mail = sink.received();
        assertTrue(mail, mail.contains("E-mail address: new-user@example.org"));
        assertTrue(mail, mail.contains("Password: pw1234"));
    }
}
