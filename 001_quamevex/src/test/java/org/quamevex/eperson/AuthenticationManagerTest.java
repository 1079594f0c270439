/*
 * Each test creates an EPerson that may log in with a password, inside a context that is aborted
 * afterwards. The tests call AuthenticationManager.authenticate and check the status code it
 * returns for a right password and for several refusals. A successful login must set that EPerson
 * as the context's current user; a refused login must leave it unset.
 */
package org.quamevex.eperson;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quamevex.core.Context;

public class AuthenticationManagerTest
{
    private Context context;

    private EPerson eperson;

    @Before
    public void setUp() throws Exception
    {
        context = new Context();
        eperson = EPerson.create(context);
        eperson.setEmail("auth-test@example.org");
        eperson.setPassword("secret");
        eperson.setCanLogIn(true);
        eperson.update();
    }

    @After
    public void tearDown()
    {
        context.abort();
    }

    @Test
    public void rightPasswordLogsTheUserIn() throws Exception
    {
        assertEquals(AuthenticationMethod.SUCCESS, AuthenticationManager.authenticate(
                context, "Auth-Test@example.org", "secret", null, null));
        // assertSame expects the very object created in setUp, not just an equal one.
        assertSame(eperson, context.getCurrentUser());
    }

    @Test
    public void refusedLogins() throws Exception
    {
        assertEquals(AuthenticationMethod.BAD_CREDENTIALS, AuthenticationManager
                .authenticate(context, "auth-test@example.org", "wrong", null, null));
        assertEquals(AuthenticationMethod.NO_SUCH_USER, AuthenticationManager
                .authenticate(context, "nobody@example.org", "secret", null, null));
        // This is changed without update(), so the expected result relies on authenticate seeing
        // this same in-memory EPerson.
        eperson.setRequireCertificate(true);
        assertEquals(AuthenticationMethod.CERT_REQUIRED, AuthenticationManager
                .authenticate(context, "auth-test@example.org", "secret", null, null));
        eperson.setCanLogIn(false);
        // An account that may not log in is refused with BAD_ARGS, even with the right password.
        assertEquals(AuthenticationMethod.BAD_ARGS, AuthenticationManager
                .authenticate(context, "auth-test@example.org", "secret", null, null));
        // None of the refused attempts may set a current user.
        assertNull(context.getCurrentUser());
    }
}
