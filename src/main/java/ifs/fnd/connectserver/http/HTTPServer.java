/*
 * Runs a small HTTP listener thread that hands each accepted socket to its own worker thread, with
 * at most about 100 workers running at once. A worker reads the request line and serves only
 * requests aimed at /connectserver. For a POST it reads the body by its Content-Length and parses
 * it into an ApplicationMessage. Each address label is then delivered either through a "net send"
 * command or by reflectively calling send on the connector selected by the label's sender
 * instance, and the resulting message is written back. shutdown sets a volatile stop flag that the
 * accept loop sees within its 5-second accept timeout.
 */
package ifs.fnd.connectserver.http;

import ifs.application.applicationmessage.AddressLabel;
import ifs.application.applicationmessage.ApplicationMessage;
import ifs.application.applicationmessage.MessageBody;
import ifs.enumeration.AddressLabelStateEnumeration;
import ifs.fnd.connectserver.ConnectorFramework;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.log.Tags;
import ifs.fnd.record.serialization.FndXmlUtil;
import ifs.fnd.tc.framework.util.Debug;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Simple HTTP listener that accepts application messages posted to /connectserver
 * and dispatches them to the configured connectors.
 */
@SuppressWarnings("nls")
public class HTTPServer extends Thread
{
    /**
     * connClass, connObject, fwObject and sender are parallel arrays: findInstance picks an index
     * from fwObject and sender, and sendMessage uses that same index into connClass and
     * connObject.
     */
    private Class[] connClass;
    
   private Object[] connObject;
    
   private ConnectorFramework[] fwObject;
    
   /**
    * sender[i] must be true for framework i to be chosen by findInstance.
    */
   private boolean[] sender;
   
   private int port;

   private Debug log;

   private String serverInstance;

   /**
    * Written by shutdown from another thread and read by the accept loop, hence volatile; stopped
    * is set only as the last step of run.
    */
   private volatile boolean stop;

   private volatile boolean stopped;

   /**
    * Number of running Executer threads, raised when a worker's run begins and lowered when it
    * ends; the accept loop compares it with 100.
    */
   private AtomicInteger execCnt;

   private Logger logger;

   private Logger clsLog;

   /**
    * Log tag built from serverInstance and shared by the server and all workers.
    */
   private Tags tag;
    
   /**
    * Constructor
    * @param port the TCP port to listen on
    * @param serverInstance the server instance
    * @param sender the sender
    * @param fwObject the fw object
    * @param connClass the conn class
    * @param connObject the conn object
    * @param log the log
    */
   public HTTPServer(int port,String serverInstance,boolean[] sender,ConnectorFramework[] fwObject,Class[] connClass,Object[] connObject,Debug log)
   {
      this.tag = new Tags(serverInstance);
       this.port = port;
      this.sender = sender;
      this.fwObject = fwObject;
      this.connClass = connClass;
      this.connObject = connObject;
      this.log = log;
      this.serverInstance = serverInstance;
      this.stop = false;
      this.stopped = false;
      execCnt = new AtomicInteger();
        System.out.println("HTTP_SERVER is started");
        System.out.println("");
   }
	
	public void run ()
	{
		logger = LogMgr.getIntegrationLogger();
		clsLog = LogMgr.getClassLogger(getClass());
		ServerSocket server = null;
        
        if (logger.info) logger.info(tag, "HTTP server is started");
        log.writeToLog("HTTP server is started",serverInstance,1);
        
        try
        {
            server = new ServerSocket(port);
            // accept blocks for at most 5 seconds, then throws SocketTimeoutException, which the
            // loop ignores so it can re-check stop.
            server.setSoTimeout(5000);
        } 
        catch (Exception e) 
        {
        	logger.error(e, tag, "Error during socket listener creation");
            log.writeToLog(e.toString(),serverInstance,3);
            // Setting stop here skips the accept loop, so run goes straight to closing and
            // reporting termination.
            stop = true;
        }
        while (!stop)
        {
            try
            {
                Socket channel = server.accept();
                if(logger.info) logger.info(tag,"Connection is established");
                log.writeToLog("Connection is established",serverInstance,1);
                // When 100 or more workers are running, the connection is closed without any
                // response.
                if (execCnt.get() < 100)
                {
                // The Executer constructor starts its own thread, so no reference needs to be
                // kept.
                new Executer(channel);
                }
                else
                {
                   channel.close();
                }
			}
			catch (SocketTimeoutException e)
			{
			    if(clsLog.debug) clsLog.debug(tag,"Socket: &1",e.getMessage());
			}
			catch (InterruptedIOException ie)
			{
			    if(logger.debug) logger.debug(ie,tag,"HTTP server interrupted.");
			}
            catch (Throwable t)
            {
            	logger.error(t, tag, "HTTP server failed.");
                log.writeToLog(t.toString(),serverInstance,3);
                // Any failure other than a timeout or interrupt ends the accept loop for good.
                stop = true;
            }
        }
        try
        {
            server.close();
        }
        catch (Exception e)
        {
        	logger.error(e, tag, "Exception while closing the server.");
        }
        if(logger.info) logger.info(tag,"HTTP server is terminated");
        log.writeToLog("HTTP server is terminated",serverInstance,1);
        // Tells shutdown that the socket has been closed.
        stopped = true;
    }

	/**
	 * Shutdown 
	 */
	public void shutdown ()
	{
        // Waits at most six seconds. Once stopped is true, each remaining iteration skips both the
        // dot and the sleep, so the method returns quickly. It does not join the thread.
        stop = true;
        System.out.print("Shutdown of HTTP_SERVER. Please wait ");
        for (int i = 0; i < 6; i++)
        {
            if (stopped) continue;
            System.out.print(".");
            try
            {
                Thread.sleep(1000);
            }
            catch (Exception e)
            {
            }
        }
		System.out.println("");
	}

	/**
	 * Handles one connection: it writes a bare status line, a blank line and an optional body with
	 * no other headers, then closes the socket.
	 */
	private class Executer extends Thread
	{
      private Socket channel;
        
      private Logger logger;
        
      public Executer(Socket channel)
		{
			this.channel = channel;
			this.start();
		}
		
		public void run()
		{
			String str;
			BufferedReader in;
			DataOutputStream out;
            logger = LogMgr.getIntegrationLogger();
            // The count rises only once this thread runs, so the accept loop may start more
            // workers before the count catches up.
            execCnt.incrementAndGet();
            if (logger.info) logger.info(tag, "Start to execute (cnt=&1)", "" + execCnt);
            log.writeToLog("Start to execute (cnt=" + execCnt + ")", serverInstance, 1);
			try
			{
				in = new BufferedReader(new InputStreamReader(channel.getInputStream(), "ISO-8859-1"));
				out = new DataOutputStream(channel.getOutputStream());
				str = in.readLine();
				if(logger.debug) logger.debug(tag,"Read line from input stream: '&1'", str);
				// The spaces on both sides require the exact path: "POST /connectserver HTTP/1.1"
				// matches, while "POST /connectserver?x HTTP/1.1" does not.
				if (str != null && str.indexOf(" /connectserver ") != -1)
				{
					if (str.startsWith("POST"))
					{
						try
						{
							// Returns null when no Content-Length was found; any failure from here
							// on is answered with a 500 status.
							byte[] data = readContent(in, logger);
							ApplicationMessage mess = new ApplicationMessage();
							FndXmlUtil.parseRecord(data,mess);
							// Each delivery returns a message that replaces mess, so later labels
							// are sent with the result of the previous one, and the last result is
							// what the client receives.
							for (int i = 0; i < mess.addressLabelList.size(); i++)
							{
								AddressLabel addr = mess.addressLabelList.get(i);
                                if (addr.transportConnector.getValue().equalsIgnoreCase("WINDOWSPOPUP"))
                                {
                                    mess = sendNetMessage(mess,addr);
                                }
                                else
                                {
                                    // findInstance throws when no sending framework matches, which
                                    // stops the loop and leads to the 500 response.
                                    mess = sendMessage(mess,addr,findInstance(addr));
                                }
							}
							
							out.writeBytes("HTTP/1.1 200 OK\r\n\r\n");
							out.write(FndXmlUtil.formatRecord(mess));
						}
						catch (Throwable t)
						{
							logger.error(t, tag, "Failed on POST.");
                            log.writeToLog(t.toString(),serverInstance,3);
							// The status line carries the exception's text as its reason phrase.
							out.writeBytes("HTTP/1.1 500 " + t.toString() + "\r\n\r\n");
						}
					}
					else
					{
                        // GET returns a fixed SOAP envelope; any other method on this path gets
                        // 400.
                        if (str.startsWith("GET"))
                        {
                            out.writeBytes("HTTP/1.1 200 OK\r\n\r\n");
                            StringBuilder sb = new StringBuilder();
                            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                            sb.append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">");
                            sb.append("<SOAP-ENV:Body>");
                            sb.append("<Connect>Welcome to IFS Connect Server</Connect>");
                            sb.append("</SOAP-ENV:Body>");
                            sb.append("</SOAP-ENV:Envelope>");
                            out.writeBytes(sb.toString());
                        }
                        else
                        {
						    out.writeBytes("HTTP/1.1 400 Bad request\r\n\r\n");
                        }
					}
				}
				else
				{
					// Also reached when the client closes the connection before sending a line,
					// because str is then null.
					out.writeBytes("HTTP/1.1 404 Not found\r\n\r\n");
				}
				out.flush();
				out.close();
				in.close();
				channel.close();
			}
			catch (Exception e)
			{
				// On an I/O failure only the socket is closed, and errors from that close are
				// ignored.
				logger.error(e, tag, "Failed while executing.");
                log.writeToLog(e.toString(),serverInstance,3);
				try
				{
					channel.close();
				}
				catch (IOException ce)
				{}
			}
            if (logger.info) logger.info(tag, "Execution is finished");
            log.writeToLog("Execution is done", serverInstance, 1);
            // The guard keeps the counter from going below zero.
            if (execCnt.get() > 0) execCnt.decrementAndGet();
		}
    }
	
	/**
	 * Reads the HTTP headers and then the body as given by CONTENT-LENGTH.
	 * @param br the reader positioned after the request line
	 * @param logger the logger
	 * @return the body bytes as they were sent, or null if no content length was found
	 * @throws Exception the exception
	 */
	private byte[] readContent(BufferedReader br, Logger logger) throws Exception
	{
		// Header lines are read until a blank line. Any line containing CONTENT-LENGTH in any case
		// sets the length, and the last such line wins. Exceptions in the header loop are
		// swallowed, for example a null line at end of stream or a non-numeric value, so the
		// length parsed so far is kept.
		int contentLen = 0;
		try
        {
            String s;
            do
            {
                s = br.readLine().trim();

                if (s.toUpperCase().indexOf("CONTENT-LENGTH") != -1)
                {
                    int index = s.indexOf(":");
                    contentLen = Integer.parseInt(s.substring(index+1).trim());
                }
            } while (s != null && s.length() != 0);
        }
		catch (Throwable t)
		{}
		// A missing or zero length yields null instead of an empty array.
		if (contentLen == 0) return null;
		if (contentLen < 0)
		{
			throw new IOException("Invalid CONTENT-LENGTH=" + contentLen);
		}

		// Reads are capped at 8192 chars per call; for example, a length of 20000 is read as 8192,
		// 8192 and then 3616.
		char[] buf = new char[Math.min(contentLen, 8192)];
		StringBuilder body = new StringBuilder(buf.length);
		int len = contentLen;

        if(logger.debug) logger.debug(tag,"Reading http body...");

		while (true)
		{
		    // Counting chars here equals counting bytes because of the ISO-8859-1 reader.
		    int count = br.read(buf, 0, Math.min(len, buf.length));
		    if (count == -1)
		    {
            	logger.error(tag, "Reached end of stream before reading CONTENT-LENGTH=&1 bytes.", contentLen);
                throw new IOException("Reached end of stream before reading CONTENT-LENGTH=" + contentLen + " bytes.");
		    }

		    // If all the bytes have been read, return them
		    body.append(buf, 0, count);
		    len -= count;
		    if (len == 0)
		    {
                if(logger.debug) logger.debug(tag,"Entire stream read (CONTENT-LENGTH=&1); exiting loop",contentLen);
                String content = body.toString();
                if(logger.debug) logger.debug(tag,"Read content from input stream: '&1'",content);
			return content.getBytes("ISO-8859-1");
		    }

		    // If not all the characters have been read, loop
            if(logger.debug) logger.debug(tag,"Read #&1 bytes",count);
		}
	}
	
	/**
	 * Finds the index of the sending connector framework for the address label.
	 * @param addr the address label
	 * @return the index of the matching framework
	 * @throws Exception if no sender instance is defined or configured
	 */
	private int findInstance(AddressLabel addr) throws Exception
	{
		// Returns the first index whose framework instance equals the label's sender instance and
		// whose sender flag is set.
		String senderInstance = addr.senderInstance.getValue();
		if (senderInstance == null)
        {
            throw new Exception("SenderInstance attribute is not defined");
        }
        for (int i = 0; i < fwObject.length; i++)
        {
            ConnectorFramework fw = fwObject[i];
            if (senderInstance.equals(fw.getInstance()) && sender[i])
            {
                return i;
            }
        }
        throw new Exception(senderInstance + " is not configured to run in this connectserver");
	}
    
	/**
	 * SendMessage
	 * @param mess the message
	 * @param addr the addr
	 * @param index the index
	 * @return the message returned by the connector
	 * @throws Throwable the throwable
	 */
    private ApplicationMessage sendMessage(ApplicationMessage mess, AddressLabel addr, int index) throws Throwable
    {
        Class[] types = new Class[2];
        Object[] args = new Object[2];
        types[0] = ApplicationMessage.class;
        args[0] = mess;
        types[1] = AddressLabel.class;
        args[1] = addr;

        try
        {
            // The public send(ApplicationMessage, AddressLabel) method is looked up on every call;
            // unwrapping InvocationTargetException lets the caller see the connector's own
            // exception.
            Method send = connClass[index].getMethod("send",types);
            return (ApplicationMessage)send.invoke(connObject[index], args);
        }
        catch (InvocationTargetException ite)
        {
            throw ite.getTargetException();
        }
    }

	/**
	 * Send net message
	 * @param mess the message
	 * @param addr the addr
	 * @return the message
	 * @throws Exception the exception
	 */
	private ApplicationMessage sendNetMessage(ApplicationMessage mess, AddressLabel addr) throws Exception
    {
        try
        {
            // Only the first message body is used. A missing body, an empty body list or any other
            // failure is recorded on the label as FAILED with its error text instead of being
            // thrown.
            MessageBody body = mess.messageBodies.get(0);
            if (!body.messageValue.exist() || body.messageValue.isNull())
            {
                throw new Exception("Message has no body");
            }
            // The body bytes are decoded as UTF-8 before being passed as the message text.
            String str = new String(body.messageValue.getValue(),"UTF-8");
            // Pass address and text as separate arguments so they cannot add further arguments
            Process p = Runtime.getRuntime().exec(new String[] {"net", "send", addr.addressData.getValue(), str});
            // Blocks this worker until the command exits; exit code 0 marks the label TRANSFERRED.
            int ret = p.waitFor();
            if (ret != 0)
            {
                addr.state.setValue(AddressLabelStateEnumeration.FAILED);
                addr.errorText.setValue("Error from net send return code:" + ret);
            }
            else
            {
                addr.state.setValue(AddressLabelStateEnumeration.TRANSFERRED);
            }
        }
        catch(Throwable t)
        {
            addr.state.setValue(AddressLabelStateEnumeration.FAILED);
            addr.errorText.setValue(t.toString());
        }
        return mess;
    }
}
