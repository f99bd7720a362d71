/*
 * Loads one named integration configuration instance by posting a SOAP request to the connect
 * server and saving the raw reply to a per-instance XML file under the IFS home directory. If
 * every HTTP attempt fails, it reads that saved file instead. The bytes are parsed into a
 * ConfigParameterInstance record, and each parameter is copied into an in-memory list: binary ones
 * as bytes, all others as strings. All loading happens in the constructor, so the list does not
 * change after construction. The getters search the list by exact name, and the typed getters
 * build on the string lookup.
 */
package ifs.fnd.connectserver.setup;

import ifs.fnd.base.MissingConfigParameterInstanceException;
import ifs.fnd.entities.configparameterinstance.ConfigParameter;
import ifs.fnd.entities.configparameterinstance.ConfigParameterInstance;
import ifs.fnd.ifw.sta.StaServer;
import ifs.fnd.ifw.sta.UnauthorizedAccessException;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.record.serialization.FndXmlUtil;
import ifs.fnd.service.IfsConstants;
import ifs.fnd.tc.framework.soap.SOAPEnvelope;
import ifs.fnd.tc.framework.soap.SOAPFault;
import ifs.fnd.tc.framework.util.FileUtil;
import ifs.fnd.tc.framework.xml.XMLUtil;
import ifs.fnd.tc.http.HTTPClient;

import java.util.Enumeration;
import java.util.Vector;

public class ParameterList {
    /**
     * The number of times the configuration should be fetched before
     * an exception is thrown.
     */
    private static final int MAX_CFG_FETCH = 2;
    /**
     * Filled only by the loading constructor, in the order the server returns the parameters;
     * lookups scan it from the start, so with duplicate names the first one wins.
     */
    private Vector parameters = new Vector();
    private String instanceName;

    /**
     * Manual entry point that loads one sample instance and prints any exception, which needs
     * either a reachable server or a previously saved file.
     */
    public static void main(String[] args) {
        try {
            new ParameterList("FILE_READER1", "ConnectorReaders");
        } catch (Exception e) {
            System.out.println(e.toString());
        }

    }

    /**
     * Leaves the list empty, so getParameter returns null, getBooleanParameter false,
     * getNumParameter -1 and getBinaryParameter null.
     */
    public ParameterList() {
    }

    public ParameterList(String instanceName, String type) throws Exception {
        this(instanceName, type, true);
    }
    
    public ParameterList(String instanceName, String type, boolean readCfgFile) throws Exception {
        Logger log = LogMgr.getIntegrationLogger();
        this.instanceName = instanceName;
        String home = IfsConstants.IFS_HOME;
        String inst = IfsConstants.IFS_INSTANCE;
        // For instance FILE_READER1 this becomes
        // IFS_HOME/instance/IFS_INSTANCE/conf/Config_FILE_READER1.xml.
        String confFilePath = home + "/instance/" + inst + "/conf/Config_" + instanceName  + ".xml";
        byte[] config = null;
        // At most MAX_CFG_FETCH (2) attempts; a successful fetch and save ends the loop with
        // break.
        for (int i = 1; i <= MAX_CFG_FETCH; i++) {
            try {
                config = fetchConfig(instanceName, type, log);
                // The reply is saved before it is parsed, so the fallback file holds whatever the
                // server last returned; if saving throws, the attempt counts as failed and is
                // retried.
                FileUtil.saveByteArrayToFile(confFilePath, config);
                break;
            } catch (Exception e) {
                log.error(e, "Error while fetching system configuration; #&1 try.", i + "");
                // Authorization failures end the constructor at once, with no retry and no file
                // fallback.
                if (e instanceof UnauthorizedAccessException)
                    throw e;
                Throwable cause = e.getCause();
                // A missing configuration instance on the server is unwrapped from the cause and
                // rethrown at once, also skipping retry and fallback.
                if ((cause != null) && (cause instanceof MissingConfigParameterInstanceException))
                    throw (MissingConfigParameterInstanceException)cause;
                // After an earlier failed attempt config stays null and the loop retries; only the
                // last failure leads to either the file fallback or a rethrow.
                if (i == MAX_CFG_FETCH) {
                    if (readCfgFile) {
                        if (log.info)
                            log.info("Couldn't fetch system configuration through HTTP; trying to read configuration files instead...");
                            
                        System.out.println("Server unavailable; trying to read configuration files instead...");

                        // Any exception from reading the file propagates out of the constructor.
                        config = FileUtil.readFileToByteArray(confFilePath);
                    } else {
                        throw e;
                    }
                }
            }
        }
        ConfigParameterInstance cfg = new ConfigParameterInstance();
        try {
            FndXmlUtil.parseRecord(config, cfg);
        } catch (Exception e) {
            // When the bytes are a SOAP envelope, such as a fault reply, the fault detail becomes
            // the exception message; any other parse error is rethrown unchanged.
            if (XMLUtil.isSOAP(config)) {
                SOAPEnvelope env = new SOAPEnvelope(new String(config, "UTF-8"));
                SOAPFault fault = env.getFault();
                throw new Exception(fault.getDetail());
            } else {
                throw e;
            }
        }

        for (int i = 0; i < cfg.parameters.size(); i++) {
            ConfigParameter p = cfg.parameters.get(i);
            String name = p.parameterName.getValue();
            String pType = p.parameterType.getValue();

            // Only the exact type TypeBinary takes the byte path; any other type, including null,
            // is stored as a string value.
            if ("TypeBinary".equals(pType)) {
                byte[] value = p.binaryValue.getValue();
                if (log.debug)
                    log.debug("Adding parameter '&1' of type '&2' with value '&3'", name, pType, value == null ? null : new String(value));
                parameters.add(new Parameter(name, value, null, pType));
            } else {
                String value = p.parameterValue.getValue();
                if (log.debug)
                    log.debug("Adding parameter '&1' of type '&2' with value '&3'", name, pType, value);
                parameters.add(new Parameter(name, value, null, pType));
            }
        }
    }

    /**
     * Builds a request record with area Integration, the instance name and an optional group, then
     * posts it as SOAP XML using the connect user's credentials and locale. It returns the raw
     * response bytes unparsed.
     */
    private byte[] fetchConfig(String instanceName, String type, Logger log) throws Exception {
        ConfigParameterInstance cfg = new ConfigParameterInstance();
        cfg.areaName.setValue("Integration");
        cfg.instanceName.setValue(instanceName);
        // A null type leaves the group unset.
        if (type != null)
            cfg.groupName.setValue(type);
        String user = StaServer.CONFIG.getConnectUser();

        if (log.debug)
            log.debug("Fetching configuration for instance '&1' and group '&2' as user '&3'", instanceName, type, user);

        HTTPClient http = new HTTPClient(StaServer.CONFIG.getConnectionUrl(), true, null);
        http.setRequestProperty("Accept-Language", StaServer.CONFIG.getLocale());
        http.setAuthorization(user, StaServer.CONFIG.getConnectPassword(), true);
        http.setRequestCharsetType("UTF-8");
        http.setRequestContentType("text/xml");
        http.setRequestSOAPAction("xml_gateway:ConfigurationParametersHandler:GetParameterInstance");
        byte[] request = FndXmlUtil.formatRecord(cfg, false);
        byte[] resp;
        try {
            resp = http.post(request);
        } finally {
            http.disconnect();
        }
        if (log.debug)
            log.debug("Configuration successfully fetched");
        return resp;
    }

    public String getInstanceName() {
        return instanceName;
    }

    /**
     * Name matching is exact and case-sensitive; a null or unknown name returns null.
     */
    public String getParameter(String sName) {
        Logger log = LogMgr.getIntegrationLogger();
        Enumeration enm = parameters.elements();
        while (enm.hasMoreElements()) {
            Parameter par = (Parameter)enm.nextElement();
            if (par.getName().equals(sName)) {
                String value = par.getValue();
                if (log.debug)
                    log.debug("Parameter '&1' is '&2'", sName, value);
                return value;
            }
        }
        if (log.debug)
            log.debug("Parameter '&1' is null", sName);

        return null;
    }

    /**
     * Evaluates a parameter for a boolean value
     * @param  parameterName  The parameter to evaluate
     * @return      The booleans TRUE or FALSE
     */
    public boolean getBooleanParameter(String parameterName) {
        String sParameter = getParameter(parameterName);

        if (sParameter == null)
            return false;
        // Case-insensitive match on four words, so "yes" gives true while "1" or "enabled" give
        // false.
        if (sParameter.equalsIgnoreCase("TRUE")
        || sParameter.equalsIgnoreCase("ON")
        || sParameter.equalsIgnoreCase("YES")
        || sParameter.equalsIgnoreCase("Y"))
            return true;
        return false;
    }

    public int getNumParameter(String parameterName) {
        String sParameter = getParameter(parameterName);

        try {
            // A missing or non-integer value such as "4.2" gives -1, which cannot be told apart
            // from a stored "-1".
            return Integer.parseInt(sParameter);
        } catch (Exception e) {
            return -1;
        }
    }

    public byte[] getBinaryParameter(String sName) {
        Enumeration enm = parameters.elements();
        while (enm.hasMoreElements()) {
            Parameter par = (Parameter)enm.nextElement();
            // A parameter with the same name but a non-binary type is skipped and the search
            // continues.
            if (par.getName().equals(sName) && "TypeBinary".equals(par.getType())) {
                return par.getBinaryValue();
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parameters.size(); i++) {
            Parameter par = (Parameter)parameters.get(i);
            // The separator is appended after every entry, including the last.
            sb.append(par.toString()).append("\n\r");
        }
        return sb.toString();
    }
}
