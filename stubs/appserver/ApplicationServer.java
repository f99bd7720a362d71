// Stand-in for the application server, a host program that cannot be had here. It listens on localhost only,
// checks basic authorization against its settings and computes each answer from the request and its data
// folder: configuration instances (<data>/<area>/<group>/<instance>.properties), posted messages (stored in
// <data>/messages) and skeleton requests for the client gateway. It knows no business APIs.
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import ifs.application.applicationmessage.ApplicationMessage;
import ifs.application.applicationmessage.MessageBody;
import ifs.application.connectdevelopment.RequestParameters;
import ifs.enumeration.MessageStateTypesEnumeration;
import ifs.fnd.base.MissingConfigParameterInstanceException;
import ifs.fnd.base.SystemException;
import ifs.fnd.entities.configparameterinstance.ConfigParameter;
import ifs.fnd.entities.configparameterinstance.ConfigParameterInstance;
import ifs.fnd.record.FndNumber;
import ifs.fnd.record.FndRecord;
import ifs.fnd.record.FndText;
import ifs.fnd.record.serialization.FndXmlUtil;
import ifs.fnd.tc.framework.soap.SOAPEnvelope;
import ifs.fnd.tc.framework.soap.SOAPFault;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;
import java.util.TreeSet;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

/**
 * Every request on the single root context goes through handle, which reads the whole body first
 * and answers 401 with an empty body when the Authorization header is not exactly the Basic value
 * built from the given user and password. It then picks a handler by path before SOAPAction: a
 * path under the gateway prefix goes to skeleton whatever its action, and the two known actions go
 * to parameterInstance and receiveMessage. Each handler parses the body into a record with
 * FndXmlUtil and returns the formatted reply. Any exception, an unknown action included, becomes a
 * SOAP fault with status 500. Message numbering is done under this object's monitor, so posts to
 * one server count and write the folder one at a time.
 */
public class ApplicationServer {

    private static final String BINARY = "[TypeBinary]";

    private final HttpServer server;
    private final File data;
    private final String credentials;
    private final String gateway;

    /** Port 0 takes a free port. */
    public ApplicationServer(int port, File data, String user, String password, String gateway) throws IOException {
        this.data = data;
        this.credentials = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.gateway = gateway;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        ApplicationServer srv = new ApplicationServer(Integer.getInteger("appserver.port", 8080),
                                                      new File(System.getProperty("appserver.data", "stubs/data")),
                                                      System.getProperty("appserver.user"),
                                                      System.getProperty("appserver.password"),
                                                      System.getProperty("appserver.clientgateway", "/fndext/clientgateway"));
        srv.start();
        System.out.println("Application server stand-in listens on http://localhost:" + srv.getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        int status = 200;
        try {
            byte[] request = exchange.getRequestBody().readAllBytes();
            if (!credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer(exchange, 401, new byte[0]);
                return;
            }
            String action = exchange.getRequestHeaders().getFirst("SOAPAction");
            action = action == null ? null : action.replace("\"", "");
            if (exchange.getRequestURI().getPath().startsWith(gateway)) {
                answer = skeleton(request);
            } else if ("xml_gateway:ConfigurationParametersHandler:GetParameterInstance".equals(action)) {
                answer = parameterInstance(request);
            } else if ("xml_gateway:MessageHandlerService:ReceiveMessage".equals(action)) {
                answer = receiveMessage(request);
            } else {
                throw new SystemException("Unknown SOAP action '&1'", new String[] {action});
            }
        } catch (Exception e) {
            SOAPEnvelope env = new SOAPEnvelope();
            env.setFault(new SOAPFault(0, e.toString()));
            answer = env.serialize().getBytes(StandardCharsets.UTF_8);
            status = 500;
        }
        answer(exchange, status, answer);
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        // A length of -1 tells HttpServer that no body follows, which is how the empty 401 answer
        // is sent.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    /**
     * The parameters of the asked instance, from the first of the asked groups (all groups of the
     * area when none is asked) that has a file for it. A key NAME[TypeBinary] holds a base64 value.
     */
    private byte[] parameterInstance(byte[] request) throws Exception {
        ConfigParameterInstance req = new ConfigParameterInstance();
        FndXmlUtil.parseRecord(request, req);
        String area = req.areaName.getValue();
        String instance = req.instanceName.getValue();
        String groups = req.groupName.getValue();
        File[] dirs = new File(data, area).listFiles(File::isDirectory);
        if (groups != null) {
            String[] names = groups.split(",");
            dirs = new File[names.length];
            for (int i = 0; i < names.length; i++) {
                dirs[i] = new File(new File(data, area), names[i].trim());
            }
        }
        for (File dir : dirs == null ? new File[0] : dirs) {
            File file = new File(dir, instance + ".properties");
            if (file.isFile()) {
                Properties props = new Properties();
                try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
                    props.load(reader);
                }
                ConfigParameterInstance cfg = new ConfigParameterInstance();
                cfg.areaName.setValue(area);
                cfg.instanceName.setValue(instance);
                cfg.groupName.setValue(dir.getName());
                for (String key : new TreeSet<>(props.stringPropertyNames())) {
                    ConfigParameter par = new ConfigParameter();
                    // A key such as "cert[TypeBinary]" becomes parameter "cert" of type
                    // TypeBinary, its value decoded from base64.
                    if (key.endsWith(BINARY)) {
                        par.parameterName.setValue(key.substring(0, key.length() - BINARY.length()));
                        par.parameterType.setValue("TypeBinary");
                        par.binaryValue.setValue(Base64.getMimeDecoder().decode(props.getProperty(key)));
                    } else {
                        par.parameterName.setValue(key);
                        par.parameterType.setValue("TypeText");
                        par.parameterValue.setValue(props.getProperty(key));
                    }
                    cfg.parameters.add(par);
                }
                return FndXmlUtil.formatRecord(cfg);
            }
        }
        throw new MissingConfigParameterInstanceException("Configuration instance " + instance + " is not found in " + area + "/" + groups);
    }

    /** What is stored for a posted message, sent back as the reply body. */
    private static class Receipt extends FndRecord {
        final FndText subject = new FndText(this, "SUBJECT");
        final FndText createdFrom = new FndText(this, "CREATED_FROM");
        final FndText bodyName = new FndText(this, "BODY_NAME");
        final FndNumber bodySize = new FndNumber(this, "BODY_SIZE");

        Receipt() {
            super("MESSAGE_RECEIPT");
        }
    }

    /**
     * Stores the posted message under the next number and answers it RELEASED with a receipt as
     * reply body; a message without a body is answered FAILED.
     */
    private byte[] receiveMessage(byte[] request) throws Exception {
        ApplicationMessage msg = new ApplicationMessage();
        FndXmlUtil.parseRecord(request, msg);
        ApplicationMessage answer = new ApplicationMessage();
        answer.createdFrom.setValue(msg.createdFrom.getValue());
        MessageBody body = msg.messageBodies.size() == 0 ? null : msg.messageBodies.get(0);
        if (body == null || body.messageValue.isNull() || body.messageValue.getValue().length == 0) {
            answer.state.setValue(MessageStateTypesEnumeration.Enum.FAILED);
            answer.errorText.setValue("The message has no body");
            return FndXmlUtil.formatRecord(answer);
        }
        File stored;
        synchronized (this) {
            File dir = new File(data, "messages");
            dir.mkdirs();
            stored = new File(dir, (dir.list().length + 1) + ".xml");
            Files.write(stored.toPath(), request);
        }
        String name = stored.getName();
        answer.state.setValue(MessageStateTypesEnumeration.Enum.RELEASED);
        answer.subject.setValue("Message " + name.substring(0, name.length() - 4) + " is posted to " + stored.getPath());
        Receipt receipt = new Receipt();
        receipt.subject.setValue(answer.subject.getValue());
        receipt.createdFrom.setValue(msg.createdFrom.getValue());
        receipt.bodyName.setValue(body.name.getValue());
        receipt.bodySize.setValue((long)body.messageValue.getValue().length);
        MessageBody reply = new MessageBody();
        reply.name.setValue("RECEIPT");
        reply.reply.setValue(true);
        reply.messageValue.setValue(FndXmlUtil.formatRecord(receipt));
        answer.messageBodies.add(reply);
        return FndXmlUtil.formatRecord(answer);
    }

    /**
     * A skeleton request named after the API or, for "name:operation", the operation, bare or in
     * the asked envelope; SOAP_IFS adds a header naming what was asked for.
     */
    private byte[] skeleton(byte[] request) throws Exception {
        RequestParameters req = new RequestParameters();
        FndXmlUtil.parseRecord(request, req);
        String name = req.bizapiName.getValue();
        String envelope = req.envelope.getValue();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
        writer.writeStartDocument("UTF-8", "1.0");
        if (envelope != null) {
            writer.writeStartElement("SOAP-ENV", "Envelope", SOAPEnvelope.NS);
            writer.writeNamespace("SOAP-ENV", SOAPEnvelope.NS);
            if ("SOAP_IFS".equals(envelope)) {
                writer.writeStartElement("SOAP-ENV", "Header", SOAPEnvelope.NS);
                writer.writeStartElement("REQUEST_NAME");
                writer.writeCharacters(name);
                writer.writeEndElement();
                writer.writeEndElement();
            }
            writer.writeStartElement("SOAP-ENV", "Body", SOAPEnvelope.NS);
        }
        writer.writeEmptyElement(name.substring(name.lastIndexOf(':') + 1));
        writer.writeEndDocument();
        writer.close();
        return out.toByteArray();
    }
}
