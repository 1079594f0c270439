package org.quamevex.eperson;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.quamevex.core.Context;

/**
 * Result codes run from 1 to 5, so 0 is never one of the declared outcomes.
 */
public interface AuthenticationMethod {
	/** Return values from authenticate() call */
	/** User's credentials are fine */
	public static final int SUCCESS = 1;

	/** User has bad credentials */
	public static final int BAD_CREDENTIALS = 2;

	/** User needs a certificate */
	public static final int CERT_REQUIRED = 3;

	/** User not found */
	public static final int NO_SUCH_USER = 4;

	/** Bad or missing arguments */
	public static final int BAD_ARGS = 5;

	/**
	 * Whether or not a new user may register himself with this method.
	 *
	 * @return true if self-registration is allowed.
	 */
	public abstract boolean canSelfRegister(Context context,
			HttpServletRequest request, String username) throws SQLException;

	/**
	 * Initialize a new e-person record for a self-registered new user.
	 */
	public abstract void initEPerson(Context context,
			HttpServletRequest request, EPerson eperson) throws SQLException;

	/**
	 * Whether a password may be set for this username through this method.
	 */
	public abstract boolean allowSetPassword(Context context,
			HttpServletRequest request, String username) throws SQLException;

	/**
	 * Whether or not this method allows implicit authentication.
	 *
	 * @return true if implicit authentication is allowed.
	 */
	public abstract boolean isImplicit();

	public abstract int[] getSpecialGroups(Context context,
			HttpServletRequest request);

	/**
	 * Returns one of the result codes declared above; only SUCCESS means the credentials were
	 * accepted.
	 */
	public abstract int authenticate(Context context, String username,
			String password, String realm, HttpServletRequest request)
			throws SQLException;

	public abstract String loginPageURL(Context context,
			HttpServletRequest request, HttpServletResponse response);

	public abstract String loginPageTitle(Context context);

}
