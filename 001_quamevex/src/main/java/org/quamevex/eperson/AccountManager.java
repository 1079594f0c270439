package org.quamevex.eperson;

import java.io.IOException;
import java.sql.SQLException;
import java.util.UUID;

import javax.mail.MessagingException;

import org.quamevex.core.ConfigurationManager;
import org.quamevex.core.Context;
import org.quamevex.core.Email;
import org.quamevex.storage.rdbms.DatabaseManager;

/**
 * Sends the e-mails that let people register: a link with a registration
 * token, or the address and password of an account made for them.
 */
public class AccountManager
{
    /**
     * Store a new registration token for the address in registrationdata
     * and mail the address the link <code>&lt;dspace.url&gt;/register?token=&lt;token&gt;</code>
     * (template <code>register</code>).
     */
    public static void sendRegistrationInfo(Context context, String email)
            throws SQLException, IOException, MessagingException
    {
        // A random UUID with its dashes taken out leaves a 32-character hex token.
        String token = UUID.randomUUID().toString().replace("-", "");
        // Every call adds a new row, so earlier tokens for the address stay. The row is stored
        // before the mail goes out, so a send that fails still leaves the token.
        DatabaseManager.updateQuery(context,
                "INSERT INTO registrationdata (email, token) VALUES (?, ?)", email, token);
        Email mail = ConfigurationManager.getEmail("register");
        mail.addRecipient(email);
        // The link is the only argument the register template gets.
        mail.addArgument(ConfigurationManager.getProperty("dspace.url") + "/register?token=" + token);
        mail.send();
    }

    /**
     * Mail the address its account's address and password (template
     * <code>register_established</code>).
     */
    public static void sendRegisterEstablishedEmail(String email, String password)
            throws IOException, MessagingException
    {
        Email mail = ConfigurationManager.getEmail("register_established");
        mail.addRecipient(email);
        mail.addArgument(email);
        mail.addArgument(password);
        mail.send();
    }
}
