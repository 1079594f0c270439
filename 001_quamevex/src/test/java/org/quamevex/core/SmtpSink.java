/*
 * Acts as a one-shot SMTP server for tests: the constructor opens a loopback socket on a free port
 * and points mail.server and mail.server.port at it. It then starts its own thread. run accepts a
 * single connection and answers every command with a success code. It stores every line sent
 * between DATA and the lone "." line. received waits for that thread and returns the stored text,
 * which holds the mail headers and body, or an exception's text if the exchange failed.
 */
package org.quamevex.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A test SMTP server on a free local port: takes one mail and keeps its DATA.
 */
public class SmtpSink extends Thread
{
    /**
     * Closed by run once its one connection ends, so each sink serves a single mail.
     */
    private final ServerSocket server;

    /**
     * Written by the sink thread and read by the test thread. join in received orders the two.
     */
    private final StringBuffer data = new StringBuffer();

    /**
     * Start the sink and point mail.server / mail.server.port at it.
     */
    public SmtpSink() throws IOException
    {
        // Port 0 lets the system choose a free port, and the backlog of 1 is enough for one
        // client.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        ConfigurationManager.setProperty("mail.server", server.getInetAddress().getHostAddress());
        ConfigurationManager.setProperty("mail.server.port", "" + server.getLocalPort());
        // A daemon thread cannot keep the JVM alive if no mail ever arrives.
        setDaemon(true);
        start();
    }

    public void run()
    {
        // Declaring server as a resource closes the listening socket together with the accepted
        // one.
        try (ServerSocket ss = server; Socket s = server.accept())
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            OutputStream out = s.getOutputStream();
            out.write("220 sink\r\n".getBytes());
            boolean inData = false;
            // The loop stops at QUIT or when the client closes the stream.
            for (String line; (line = in.readLine()) != null && !line.startsWith("QUIT");)
            {
                // While in DATA, each line is stored without a reply. The lone "." line falls
                // through, ends DATA and gets 250.
                if (inData && !line.equals("."))
                {
                    data.append(line).append('\n');
                    continue;
                }
                // A DATA command gets 354 to start the body. Every other command, and the closing
                // ".", gets 250.
                inData = line.startsWith("DATA");
                out.write((inData ? "354 go\r\n" : "250 ok\r\n").getBytes());
            }
            out.write("221 bye\r\n".getBytes());
        }
        catch (IOException e)
        {
            // An I/O failure is stored in the text, so the test's assertion message shows it.
            data.append(e);
        }
    }

    /**
     * @return the mail received, headers and body
     */
    public String received() throws InterruptedException
    {
        // Waits at most ten seconds, so a mail that never arrives makes the assertions fail
        // instead of hanging.
        join(10000);
        return data.toString();
    }
}
