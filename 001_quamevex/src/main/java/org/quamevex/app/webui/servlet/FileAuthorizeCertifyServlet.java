/*
 * Handles GET and POST the same way: it reads comma-separated item IDs from the "itemlist"
 * parameter and processes each item the current user owns. For every bitstream in that item's
 * ORIGINAL bundles, it creates a READ resource policy that expires one day from now. Authorization
 * checks are switched off around this work and switched back on afterwards. The number of policies
 * created goes to a result JSP, along with message and title keys.
 */
package org.quamevex.app.webui.servlet;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.quamevex.app.webui.util.JSPManager;
import org.quamevex.authorize.AuthorizeException;
import org.quamevex.authorize.AuthorizeManager;
import org.quamevex.authorize.ResourcePolicy;
import org.quamevex.content.Bitstream;
import org.quamevex.content.Bundle;
import org.quamevex.content.Item;
import org.quamevex.core.Constants;
import org.quamevex.core.Context;

public class FileAuthorizeCertifyServlet extends DSpaceServlet
{
    public static int OVERWRITE = 0;

    public static int APPEND = 1;

    /** log4j category */
    private static Logger log = Logger.getLogger(MyItemServlet.class);

    @Override
    protected void doDSGet(Context c, HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException,
            SQLException, AuthorizeException
    {
        // GET requests are handled exactly like POST.
        doDSPost(c, request, response);
    }

    @Override
    protected void doDSPost(Context c, HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException,
            SQLException, AuthorizeException
    {
        String strSQL = "";

        // Authorization is suspended so policies can be created and saved for the user.
        // Re-enabling it on the next line relies on processBitstreamAddPolicy never throwing,
        // since it catches all exceptions itself.
        c.setIgnoreAuthorization(true);
        int affected = processBitstreamAddPolicy(c, request, response);
        c.setIgnoreAuthorization(false);

        // 更新結果画面
        request.setAttribute("messagekey", "jsp.certify.affected");
        request.setAttribute("titlekey", "jsp.certify.fileAuthorize.title");
        // The count is passed as a String, so 3 becomes "3".
        request.setAttribute("affected", affected + "");
        JSPManager.showJSP(request, response, "/certified/result.jsp");
    }

    // ファイル制限の処理
    private int processBitstreamAddPolicy(Context c,
            HttpServletRequest request, HttpServletResponse response)
    {
        // Counts one per policy saved. If any exception occurs, the loops stop and the count
        // reached so far is returned.
        int affected = 0;
        try
        {
            // A missing parameter becomes "", which splits into one empty element that is skipped,
            // giving a result of 0.
            String itemlist = (request.getParameter("itemlist") != null ? request
                    .getParameter("itemlist") : "");
            String[] items = itemlist.split(",");
            for (int i = 0; i < items.length; i++)
            {
                // Skips empty entries, such as the middle one in "5,,7". A non-numeric entry makes
                // parseInt throw and ends all processing.
                if (items[i].length() > 0)
                {
                    // 更新対象のItemオブジェクトを生成
                    Item item = Item.find(c, Integer.parseInt(items[i]));
                    // only the files of the user's own items
                    if (!AuthorizeManager.isOwner(c, item))
                    {
                        continue;
                    }
                    // Only files in ORIGINAL bundles receive the policy.
                    Bundle[] bun = item.getBundles("ORIGINAL");
                    for (int k = 0; k < bun.length; k++)
                    {
                        Bitstream[] bits = bun[k].getBitstreams();
                        for (int m = 0; m < bits.length; m++)
                        {
                            Bitstream bitstream = bits[m];

                            int action_id = 0;
                            // 明日を期限とする
                            Date tomorrow = new Date();
                            // Adding one to the day rolls over month ends, so 31 January becomes 1
                            // February, and the current time of day is kept.
                            tomorrow.setDate(tomorrow.getDate() + 1);

                            ResourcePolicy policy = ResourcePolicy.create(c);
                            policy.setStartDate(null);
                            policy.setEndDate(tomorrow);
                            policy.setAction(Constants.READ);
                            policy.setResourceType(Constants.BITSTREAM);
                            policy.setResource(bitstream);
                            // Each call creates a new policy, so repeating the request adds more
                            // policies rather than replacing the earlier ones.
                            policy.update();

                            affected++;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
        return affected;
    }
}
