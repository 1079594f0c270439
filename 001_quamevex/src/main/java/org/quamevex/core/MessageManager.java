package org.quamevex.core;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.jstl.fmt.LocaleSupport;

import org.apache.log4j.Logger;
import org.quamevex.authorize.AuthorizeException;
import org.quamevex.content.MetadataField;
import org.quamevex.content.MetadataSchema;

/** Internationalization */
public class MessageManager {

	/** log4j category */
	private static Logger log = Logger.getLogger(MessageManager.class);

	/** Function to localize the input key string Defaultly using the setting
	 * from request parameter/session, "locale" or setting from configuration "locale.default" 
	 * 
	 *
	 * @param pageContext object of current jsp page
	 * @param key contain words pointed to keyword for showing language 
	 * @return message string */
	public static String getLocalizedMessage(PageContext pageContext, String key) {
		String strTemp = null;
		// The locale comes from the request parameter "locale", then the session attribute
		// "locale", then the locale.default setting.
		HttpServletRequest hrq = (HttpServletRequest) pageContext.getRequest();

		//from hrq
		String strLocale = !(hrq.getParameter("locale") == null) ? hrq.getParameter("locale")
				:(!(hrq.getSession().getAttribute("locale") == null)) ? hrq.getSession().getAttribute("locale").toString()
				:ConfigurationManager.getProperty("locale.default");

		//not yet supported metadata.type.options
		if (key.indexOf("metadata") != -1 && key.indexOf("type.options") == -1) {
			// Keys containing "metadata" but not "type.options" are first resolved against the
			// metadata registry. A null or empty name falls through to the message bundle.
			try {
				// replace removes every occurrence of "metadata.", not only a leading one.
				strTemp = LocalizedMetadataField(key.replace("metadata.", ""), strLocale);
				if (strTemp != null && !strTemp.equals(""))
					return strTemp;
			} catch (SQLException e) {
				// Registry errors are printed, and the bundle lookup below is used instead.
				e.printStackTrace();
			} catch (AuthorizeException e) {
				e.printStackTrace();
			}
		}
		return formatString(pageContext, LocaleSupport.getLocalizedMessage(pageContext, key));
	}
		

	/**  This wraps the LocaleSupport msg for $[ ] and @[ ]
	 *
	 *
	 * @param pageContext object of current jsp page
	 * @param key contain words pointed to keyword for showing language
	 * @param args contain the values of keywords for showing language 
	 * @return message string */

	public static String getLocalizedMessage(PageContext pageContext, String key, Object[] args)   {
		return formatString(pageContext, LocaleSupport.getLocalizedMessage(pageContext, key, args));
	}

	/** Extends Locale Support Returns a localized message from a message
	 * resource bundle.
	 *
	 * @param pageContext object of current jsp page
	 * @param key contain words pointed to keyword for showing language
	 * @param basename where to look
	 *
	 * @return message string */
	public static String getLocalizedMessage(PageContext pageContext, String key, String basename)   {
		return formatString(pageContext, LocaleSupport.getLocalizedMessage(pageContext, key, basename));
	}

	/** Extends Locale Support Returns a localized message from a message
	 * resource bundle, MessageFormat.format(...).
	 *
	 * @param args contain the values of keywords for showing language
	 * @param pageContext object of current jsp page
	 * @param key contain words pointed to keyword for showing language
	 * @param basename where to look
	 *
	 * @return message string */
	public static String getLocalizedMessage(PageContext pageContext, String key, Object[] args, String basename)   {
		return formatString(pageContext, LocaleSupport.getLocalizedMessage(pageContext, key, args, basename));
	}


	/** Format the message string by tags "$[ ]" & "@[ ]", as a local language.
	 *
	 * @param pageContext object of current jsp page
	 * @param message which is mixed by $[ ] & @[ ] and other words
	 * @return message string after calling appConf & i18n*/
	public static String formatString(PageContext pageContext, String message) {
		//mixed replacement of conf and i18n
		//if ($[ ]) message will be translated by i18n first
		String startText = "$[";
		String endText = "]";

		int i = 0;
		// max stops $[ ] expansion after 5000 replacements, so a translation that keeps producing
		// $[ tags cannot loop forever.
		int startIndex, endIndex, max = 5000;
		String tagname;
		while(message.indexOf(startText) != -1) {
			i++;
			startIndex = message.indexOf(startText);
			// endIndex is the first "]" after the "$[". For "a$[x.y]b", startIndex is 1, endIndex
			// is 6 and tagname is "x.y".
			endIndex = startIndex + startText.length() + message.substring(startIndex + startText.length()).indexOf(endText);
			tagname = message.substring(startIndex + startText.length(), endIndex);
			if (tagname.equals(message) || i>max)
				break;
			// The search restarts from the beginning, so $[ ] tags inside a translation are
			// expanded as well.
			message = message.substring(0,startIndex)+LocaleSupport.getLocalizedMessage(pageContext, tagname)+message.substring(endIndex+1);
		}

		//then replaced by conf text
		startText="@[";
		endText="]";
		while(message.indexOf(startText) != -1) {
			startIndex = message.indexOf(startText);
			endIndex = startIndex + startText.length() + message.substring(startIndex + startText.length()).indexOf(endText);
			message = message.substring(0,startIndex)+ConfigurationManager.getProperty(message.substring(startIndex+ startText.length(), endIndex))+message.substring(endIndex+1);
		}
		return message;
	}

	/** Get the specific designation language name of an existed metadata field
	 *
	 * @param strField metadata field name
	 * @param strLocaleSeting locale abbreviation string
	 * @return Localized metadata string */
	public static String LocalizedMetadataField(String strField, String strLocaleSeting) throws SQLException, AuthorizeException {
		String strTemp = null;
		Context context = null;
		try { context = new Context(); } catch (Exception e) { }
		try {
			// strField is schema.element or schema.element.qualifier. Any other number of parts finds
			// no field and returns null.
			String[] names = strField.split("\\.");
			MetadataSchema schema = MetadataSchema.find(context, names[0]);
			if (schema == null)
				return strTemp;
			MetadataField dd = null;
			if (names.length == 2)
				dd = MetadataField.findByElement(context, schema.getSchemaID(), names[1], null);
			else if (names.length == 3) {
				// A qualifier of "*" is looked up as null.
				if (names[2].trim().equals("*"))
					names[2] = null; 
				dd = MetadataField.findByElement(context, schema.getSchemaID(), names[1], names[2]);
			}
			// no matching field: fall back to the message bundle
			if (dd == null)
				return strTemp;
			// zh is tested before en. A locale containing neither returns null, so the caller uses the
			// message bundle.
			if (strLocaleSeting.indexOf("zh") >= 0)
				strTemp = dd.getNamezh();
			else if (strLocaleSeting.indexOf("en") >= 0)
				strTemp = dd.getNameen();
			return strTemp;
		} finally {
			// the lookup only reads, so its connection is given back unchanged
			if (context != null)
				context.abort();
		}
	}
}
