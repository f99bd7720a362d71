// Stand-in for the framework's HTTP client, which is not served: a POST through the JDK with the headers,
// SOAPAction and basic authorization that were set.
package ifs.fnd.tc.http;

import ifs.application.applicationmessage.ApplicationMessage;
import ifs.application.applicationmessage.MessageBody;
import ifs.fnd.base.SystemException;
import ifs.fnd.ifw.sta.UnauthorizedAccessException;
import ifs.fnd.record.serialization.FndXmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public class HTTPClient {

    private final URL url;
    private final boolean followRedirects;
    private final Proxy proxy;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String charset = "UTF-8";
    private String contentType = "text/xml";
    private String user;
    private HttpURLConnection connection;

    /** A null proxy connects directly. */
    public HTTPClient(String url, boolean followRedirects, Proxy proxy) throws IOException {
        this.url = new URL(url);
        this.followRedirects = followRedirects;
        this.proxy = proxy;
    }

    public void setRequestCharsetType(String charset) {
        this.charset = charset;
    }

    public void setRequestContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setRequestProperty(String name, String value) {
        if (value != null) {
            headers.put(name, value);
        }
    }

    public void setAuthorization(String user, String password) {
        setAuthorization(user, password, false);
    }

    /** Basic authorization; the flag encodes the credentials as UTF-8 instead of ISO-8859-1. */
    public void setAuthorization(String user, String password, boolean utf8) {
        this.user = user;
        byte[] credentials = (user + ":" + password).getBytes(utf8 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
        headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials));
    }

    public void setRequestSOAPAction(String action) {
        headers.put("SOAPAction", "\"" + action + "\"");
    }

    /**
     * Posts the body and returns the answer of a 200. A 401 throws UnauthorizedAccessException, a 500
     * InternalServerErrorException with the SOAP fault, any other status an IOException.
     */
    public byte[] post(byte[] body) throws IOException, SystemException, InternalServerErrorException {
        connection = (HttpURLConnection)(proxy == null ? url.openConnection() : url.openConnection(proxy));
        connection.setInstanceFollowRedirects(followRedirects);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType + "; charset=" + charset);
        headers.forEach(connection::setRequestProperty);
        try (OutputStream os = connection.getOutputStream()) {
            os.write(body);
        }
        int status = connection.getResponseCode();
        if (status == HttpURLConnection.HTTP_OK) {
            try (InputStream is = connection.getInputStream()) {
                return is.readAllBytes();
            }
        }
        InputStream es = connection.getErrorStream();
        String answer = es == null ? "" : new String(es.readAllBytes(), StandardCharsets.UTF_8);
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
            throw new UnauthorizedAccessException("Invalid username or password for user '&1'", new String[] {user});
        }
        if (status == HttpURLConnection.HTTP_INTERNAL_ERROR) {
            throw new InternalServerErrorException(answer);
        }
        throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + " from " + url);
    }

    /** Posts the data as an APPLICATION_MESSAGE with one message body named messageName. */
    public byte[] postApplicationMessage(byte[] data, String messageName, String createdFrom, String subject)
        throws IOException, SystemException, InternalServerErrorException {
        ApplicationMessage msg = new ApplicationMessage();
        msg.createdFrom.setValue(createdFrom);
        msg.subject.setValue(subject);
        MessageBody body = new MessageBody();
        body.name.setValue(messageName);
        body.messageValue.setValue(data);
        msg.messageBodies.add(body);
        return post(FndXmlUtil.formatRecord(msg));
    }

    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
        }
    }
}
