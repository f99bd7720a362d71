package ifs.fnd.connectserver.mess;

import ifs.application.applicationmessage.AddressLabel;
import ifs.application.applicationmessage.ApplicationMessage;
import ifs.application.applicationmessage.MessageBody;
import ifs.enumeration.AddressLabelStateEnumeration;
import ifs.enumeration.MessageStateTypesEnumeration;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.connectserver.ConnectorFramework;
import ifs.fnd.ifw.sta.StaServer;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.record.serialization.FndXmlUtil;
import ifs.fnd.tc.framework.soap.SOAPEnvelope;
import ifs.fnd.tc.framework.soap.SOAPFault;
import ifs.fnd.tc.framework.xml.XMLUtil;
import ifs.fnd.tc.http.HTTPClient;
import ifs.fnd.tc.http.InternalServerErrorException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
* Class that is responsible for posting messages to FNDGW.
*
*/
public class MessageSender
{
	// P U B L I C   S T A T U S   V A L U E S
	/** Message is posted without errors and no answer is expected at least yet   */
	public final static int POSTED = 0;
	/** Posting message generated an error (e.g. due to timeout) */
	public final static int FAILED = 1;
	/** Message was executed with errors (it has generated an exceptions in FNDGW) */
	public final static int EXECUTION_WITH_ERROR = 2;
	/** Message was successfully executed in FNDGW */
	public final static int EXECUTION_IS_OK = 3;
	/** Posting message caused an exception */
	public final static int EXCEPTION = 4;


	/**
	 * Both fields are overwritten on every send and back getAllResponses.
	 */
	private ApplicationMessage latestResponseMess = null;
	private Response latestResponse = null;

	/**
	* Response class
	*/
	public class Response
	{
		/** Response as it was got from FNDGW */
		public byte[] data ;
		/** Descriptive information about the response */
		public String info;
		/** BIZAPI address data from the returned message */
		public String bizapiAddress;
		/** One of the public status values */
		public int status;
		/** Was the returned message zipped? */
		public boolean zip;
		/** Is the returned message xml? */
		public boolean xml;

		private String guid;

		public Response( int status, byte[] data, boolean zip, String sourceName, String info, String guid, String address ) throws IOException
		{
			// A zipped response is packed again as one entry named sourceName and is never flagged
			// as XML.
			if (zip)
			{
				this.data = compress(data, sourceName);
				this.xml = false;
			}
			else
			{
				this.xml = XMLUtil.isXML(data);
				this.data = data;
			}
			this.zip = zip;
			this.info = info;
			this.status = status;
			this.guid = guid;
			this.bizapiAddress = address;
		}

		public Response( int status, byte[] data, String info, String address )
		{
			this.xml = XMLUtil.isXML(data);
			this.data = data;
			this.zip = false;
			this.info = info;
			this.status = status;
			this.guid = null;
			this.bizapiAddress = address;
		}

		private String getState()
		{
			return respStateToString(status);
		}
	}

	/**
	 * Any value outside the five constants, including -1, maps to "<UNKNOWN>".
	 */
	private static String respStateToString( int status )
	{
		switch (status)
		{
			case POSTED:
				return "POSTED";
			case FAILED:
				return "FAILED";
			case EXECUTION_WITH_ERROR:
				return "EXECUTION_WITH_ERROR";
			case EXECUTION_IS_OK:
				return "EXECUTION_IS_OK";
			case EXCEPTION:
				return "EXCEPTION";
			default:
				return "<UNKNOWN>";
		}
	}

	/**
	* Class constructor.
	*/
	public MessageSender()
	{
		Logger log = LogMgr.getIntegrationLogger();
		if (log.debug)
			log.debug("Creating sender...");
	}

	/**
	 * Same as sendMessage(byte[], String, String, String, ConnectorFramework)
	 * with the sender name used as message name.
	 * @param in Message as byte array
	 * @param sourceName Sender name
	 * @param sourceLocation Source location
	 * @param fw ConnectorFramework
	 * @return Response
	 * @throws Exception
	 */
	public Response sendMessage(byte[] in, String sourceLocation, String sourceName, ConnectorFramework fw) throws Exception
	{
		return sendMessage(in, sourceLocation, sourceName, sourceName, fw);
	}

	/**
	 * Internal class.
	 * Wraps the message to send.
	 */
	private static class MessageDesc
	{
		private byte[] data;
		private boolean zipped = false;
		private String sourceName, messageName, createdFrom, subject;

		private MessageDesc(String sourceName, String messageName, byte[] data)
		{
			this.data = data;
			// A null name becomes "" so createdFrom never holds the text "null".
			this.sourceName = sourceName == null ? "" : sourceName;
			this.messageName = messageName;
		}

		private void init(String sourceLocation, ConnectorFramework fw)
		{
			// With no framework, "Test" stands in for the connector name here and in fault texts.
			String tcName = fw == null ? "Test" : fw.getTCName();
			String sender = null;
			if (sourceLocation != null)
			{
				int index = sourceLocation.indexOf("SENDER_ADDRESS = ");
				if (index >= 0)
				{
					sender = sourceLocation.substring(index);
					// Cuts the location just before the marker and also drops the one character in
					// front of it, so "dir;SENDER_ADDRESS = x" gives "dir" and a location that starts
					// with the marker gives "". The sender part keeps the marker text itself.
					sourceLocation = sourceLocation.substring(0, Math.max(index - 1, 0));
				}
			}
			else
				sourceLocation = "";

			// Example: the framework name "Test", location "in" and name "a.xml" give
			// "Test,in,a.xml".
			createdFrom = tcName + "," + sourceLocation + "," + this.sourceName;

			subject = "This message is received by the " + tcName
					+ (sender == null ? "" : " , " + sender);
		}
	}

	/**
	 * Sends a message to FNDGW.
	 * Keeps in its instance variables the latest response message (which consists of 
	 * several address labels) - which can be accessed by getAllResponses method.
	 * Creates and returns a Response object with the following information: 
	 * <li> Status of the responsed address
	 * <li> Response data
	 * <li> When the status is FAILED the error description
	 * <li> Zip-info (was the response zipped?)
	 * @param in Message to send
	 * @param sourceName Sender name
	 * @param messageName Message name
	 * @param fw ConnectorFramework
	 * @return Response object
	 * @throws IOException, IfsException
	 */
	public Response sendMessage(byte[] in, String sourceLocation, String sourceName, String messageName, ConnectorFramework fw) throws IOException, IfsException
	{
		Logger log = LogMgr.getIntegrationLogger();
		if (log.trace)
			log.trace("Try to send message .....");

		MessageDesc msgDesc = new MessageDesc(sourceName, messageName, in);
		// -1 marks that no state is known yet. It always gets replaced before the response is
		// built.
		int respState = -1;
		String respText = null;

		AddressLabel addr = null;
		boolean zipped = false, isBizapi = false;
		String  srcName = null;
		byte[] respValue;
		ApplicationMessage respMess = null;
		try
		{
			if (isZipped(in))
			{
				unZip(msgDesc, log);
			}
			latestResponse = null;
			msgDesc.init(sourceLocation, fw);

			if (log.debug)
				log.debug("Created From = &1", msgDesc.createdFrom);

			byte[] resp = postMessage(msgDesc, log);
			if (log.debug)
				log.debug("Got response:\n&1\n", new String(resp));
			// A SOAP reply is taken as a fault. It returns at once without logMessage and without
			// writing to the error directory.
			if (XMLUtil.isSOAP(resp))
			{
				SOAPEnvelope env = new SOAPEnvelope(new String(resp, "UTF-8"));
				SOAPFault fault = env.getFault();
				Response response = new Response(EXCEPTION, resp, fault.getDetail(), null);
				latestResponse = response;
				if (log.debug)
					log.debug("Returning [1] EXCEPTION Response");
				return response;
			}

			respMess = new ApplicationMessage();
			FndXmlUtil.parseRecord(resp, respMess);
			// Set only when a reply is parsed. A SOAP fault leaves the previous message here, but
			// its EXCEPTION status keeps getAllResponses from reading it.
			latestResponseMess = respMess;
			MessageStateTypesEnumeration.Enum msgState = respMess.state.getValue();
			if (log.debug)
				log.debug("Response message state: &1", msgState);

			switch (msgState)
			{
				case RELEASED:

					respState = POSTED;
					respText = respMess.subject.getTrimmedValue();
					break;

				case FAILED:

					respState = FAILED;
					respText = respMess.errorText.getTrimmedValue();
					break;

				case WAITING:
				case FINISHED:

					addr = getMainAddress(respMess);
					AddressLabelStateEnumeration.Enum addrState = addr.state.getValue();
					if (log.debug)
						log.debug("Response message main address state: &1", addrState);
					isBizapi = isBizapiAddress(addr);
					switch (addrState)
					{
						case TRANSFERRED:

							respState = EXECUTION_IS_OK;
							respText = "Message is successfully " 
									+ (isBizapi? "executed" : "sent by " +  addr.transportConnector.getTrimmedValue());
							// The reply is zipped again only for a BIZAPI target that got a zipped
							// request. It then reuses the entry name taken from that request.
							zipped = isBizapi ? msgDesc.zipped : false;
							srcName = isBizapi ? msgDesc.sourceName : null;
							break;

						case FAILED:
						case RETRY:
						
							respState = EXECUTION_WITH_ERROR;
							respText = respMess.errorText.getTrimmedValue();
							break;
						default:

							throw new SystemException( "Response address has unknown state (2)");
					}
					break;
				default:

					throw new SystemException( "Response has unknown state (3)");
			}
			respValue = getResponseValue(respMess, addr);
		}
		catch (IfsException | IOException | InternalServerErrorException | RuntimeException e)
		{
			log.error(e, "Error while sending message");
			// A FAILED state set from the parsed reply is kept when a later step throws. Any other
			// state, including the initial -1, becomes EXCEPTION.
			if (respState != FAILED)
				respState = EXCEPTION;
			// For FAILED the exception text is appended to the error text from the reply, on a new
			// line. Otherwise the exception text replaces it.
			if (respState == FAILED && respText != null)
				respText += "\n" + e.toString();
			else
				respText = e.toString();
			respValue = getResponseValue(e, respText, fw);
		}

		logMessage(log, respValue, respState, respText);

		// addr is set only for the WAITING and FINISHED states. Without it the reply is never
		// re-zipped and the BIZAPI address is looked up again from the parsed message, if any.
		Response response = addr == null ? new Response(respState, respValue, respText, findBizapiAddress(respMess))
				: new Response(respState, respValue, zipped, srcName, respText, addr.reply
						.getValue(), isBizapi ? addr.addressData.getTrimmedValue() : null);
		latestResponse = response;
		// Only FAILED and EXECUTION_WITH_ERROR are copied to the error directory, never EXCEPTION.
		// The copy is the unzipped data when the input was zipped.
		if (fw != null)
			if (respState == FAILED || respState == EXECUTION_WITH_ERROR)
				fw.sendToErrorDir(msgDesc.data, respText);

		if (log.debug)
			log.debug("Returning &1 Response", response.getState());

		return response;
	}

	private void unZip(MessageDesc msgDesc, Logger log) throws IOException
	{
		if (log.debug)
			log.debug("Message is in zip-format, try to unzip ..");
		msgDesc.zipped = true;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(msgDesc.data));
		// Only the first zip entry is read. Its name replaces the caller's source name, so it ends
		// up in createdFrom.
		msgDesc.sourceName = zis.getNextEntry().getName();
		byte[] data = new byte[1024];
		while (true)
		{
			// Reads the current entry in 1024-byte chunks until -1 marks its end.
			int c = zis.read(data, 0, 1024);
			if (c == -1)
				break;
			baos.write(data, 0, c);
		}
		msgDesc.data = baos.toByteArray();
		zis.close();
		baos.close();
		if (log.debug)
			log.debug("Message is unzipped");
	}

	private byte[] postMessage(MessageDesc msgDesc, Logger log) throws  SystemException, IOException, InternalServerErrorException
	{
		byte[] resp;
		HTTPClient http = new HTTPClient(StaServer.CONFIG.getConnectionUrl(), true, null);
		byte[] msg = msgDesc.data;
		try
		{
			http.setRequestProperty("Accept-Language", StaServer.CONFIG.getLocale());
			http.setAuthorization(StaServer.CONFIG.getConnectUser(), StaServer.CONFIG
					.getConnectPassword(), true);

			if (log.debug)
				log.debug("Invoke ApplicationMessagingHandler:Receive_Message");
			http.setRequestCharsetType("UTF-8");
			http.setRequestContentType("text/xml");
			http.setRequestSOAPAction("xml_gateway:MessageHandlerService:ReceiveMessage");

			if (log.debug)
				log.debug("http.postApplicationMessage is called");
			resp = http.postApplicationMessage(msg, msgDesc.messageName, msgDesc.createdFrom, msgDesc.subject);
		}
		finally
		{
			// The connection is closed even when posting throws.
			http.disconnect();
		}
		return resp;
	}

	private String findBizapiAddress( ApplicationMessage msg )
	{
		if (msg == null)
			return null;
		try
		{
			AddressLabel addr = getMainAddress(msg);
			if (!isBizapiAddress(addr))
				return null;
			return addr.addressData.getTrimmedValue();
		}
		catch (IfsException e)
		{
			// Lookup errors give null instead of being thrown, because this runs while a response
			// is being built.
			return null;
		}
	}

	private boolean isBizapiAddress( AddressLabel addr )
	{
		// Compared on the trimmed connector name, ignoring case.
		return "BIZAPI".equalsIgnoreCase(addr.transportConnector.getTrimmedValue());
	}

	private AddressLabel getMainAddress( ApplicationMessage msg ) throws SystemException
	{
		// The first address label is treated as the main address of the message.
		if (msg.addressLabelList.size() == 0)
			throw new SystemException("No address data in respone");

		return msg.addressLabelList.get(0);
	}

	private void logMessage( Logger log, byte[] respVal, int respState, String text )
	{
		if (log.info)
		{
			switch (respState)
			{
				case POSTED:
					log.info("Subject = &1", text);
					break;
				case FAILED:
				case EXECUTION_WITH_ERROR:
					log.info("Error = &1", text);
					break;
				case EXECUTION_IS_OK:
					log.info("&1", text);
					break;
			}
		}
		if (log.trace)
			log.trace("Response is in state &1", respStateToString(respState));

		if (log.debug)
			log.debug("Reply:\r&1\n", new String(respVal));
	}

	/**
	 * Returns all addresses from ApplicationMessage except the address that was
	 * previously used to send message. Thus, it is used to obtain information 
	 * about multiple targets when message is sent to such targets.
	 * It is meaningful to use this method only after a  sendMessage() call.
	 * @throws Exception
	 * @return response list
	 */
	public Response[] getAllResponses() throws Exception
	{
		// These states carry no per-address data, so an empty array is returned.
		if (latestResponse.status == POSTED)
			return new Response[0];
		if (latestResponse.status == FAILED)
			return new Response[0];
		if (latestResponse.status == EXCEPTION)
			return new Response[0];

		List<Response> respList = new ArrayList<>();
		MessageBody body;
		AddressLabel addr;
		int len = latestResponseMess.addressLabelList.size();
		for (int i = 0; i < len; i++)
		{
			addr = latestResponseMess.addressLabelList.get(i);

			// Skips the main address, whose reply value was stored as the guid of the latest
			// response. Every other address reports separately.
			if (!addr.reply.getValue().equals(latestResponse.guid))
			{
				
				body = getResponseBody(latestResponseMess, addr);
				// Addresses without a reply body are left out of the result.
				if (body != null)
				{
					AddressLabelStateEnumeration.Enum addrState = addr.state.getValue();
					int state;
					String text;
					switch (addrState)
					{
						case TRANSFERRED:
	
							state = EXECUTION_IS_OK;
							text = "Message is successfully executed";
							break;
	
						case FAILED:
						case RETRY:
	
							state = EXECUTION_WITH_ERROR;
							text = addr.errorText.getTrimmedValue();
							break;
	
						default:
	
							throw new SystemException( "Response address has unknown state (3)");
					}
					respList.add(new Response(state, body.messageValue.getValue(), text, null));
				}
			}
		}

		return respList.toArray(new Response[respList.size()]);
	}

	private byte[] getResponseValue( Exception e, String text, ConnectorFramework fw ) throws IOException, IfsException
	{
		SOAPEnvelope errEnv = new SOAPEnvelope();
		// The class name runs straight into "SendMessage", for example
		// "java.io.IOExceptionSendMessage : Test : <text>".
		SOAPFault err = new SOAPFault(0, e.getClass()
				.getName() + "SendMessage : " + (fw == null ? "Test" : fw.getInstance()) + " : " + text);
		errEnv.setFault(err);
		return errEnv.serialize().getBytes("UTF-8");
	}

	private byte[] getResponseValue( ApplicationMessage mess, AddressLabel addr ) throws IfsException
	{
		MessageBody respBody = getResponseBody(mess, addr);
		if (respBody == null)
			throw new SystemException("Message response has no body");

		return respBody.messageValue.getValue();
	}

	private MessageBody getResponseBody( ApplicationMessage mess, AddressLabel addr )
	{
		// A null address matches any reply body. An address without a non-negative sequence number
		// matches none.
		long addrSeqNo = addr == null ? -1 : addr.seqNo.longValue(-1);
		if (addr != null && addrSeqNo < 0)
			return null;

		MessageBody body;
		int size = mess.messageBodies.size();
		for (int i = 0; i < size; i++)
		{
			body = mess.messageBodies.get(i);
			// Only bodies flagged as reply count, and the first match wins.
			if (body.reply.booleanValue(false) && (addr == null || (body.addressSeqNo
					.longValue(-1) == addrSeqNo)))
				return body;
		}
		return null;
	}

	private boolean isZipped( byte[] b )
	{
		if (b.length < 4)
			return false;
		// Local file header signature of the ZIP format ("PK\3\4").
		byte[] z =
			{ 0x50, 0x4B, 0x03, 0x04 };

		for (int i = 0; i < 4; i++)
			if (b[i] != z[i])
				return false;
		return true;
	}

	private byte[] compress( byte[] data, String name ) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(baos);
		zip.putNextEntry(new ZipEntry(name));

		zip.write(data);
		zip.closeEntry();
		// finish writes the zip central directory, so it must run before the bytes are taken.
		zip.finish();

		byte[] response = baos.toByteArray();

		zip.close();
		baos.close();
		return response;
	}
}
