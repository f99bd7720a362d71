/*
 * Holds one connector instance's settings and shared services: a parameter lookup that checks
 * explicit arguments before the parameter list, boolean and numeric readers built on it, logging
 * helpers tagged with the instance, and a routine that writes a failed message and its fault text
 * to the error directory. Both constructors route through init, which must assign arguments and
 * pList before DEBUG and the Debug writer are read. The two constructors differ in where cache,
 * compression, error directory and log come from. After construction, the fields are only read,
 * except debug, which is public.
 */
package ifs.fnd.connectserver;

import ifs.fnd.connectserver.setup.Arguments;
import ifs.fnd.connectserver.setup.ParameterList;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.log.Tags;
import ifs.fnd.service.IfsConstants;
import ifs.fnd.tc.framework.soap.SOAPEnvelope;
import ifs.fnd.tc.framework.soap.SOAPFault;
import ifs.fnd.tc.framework.util.Debug;
import ifs.fnd.tc.framework.util.FileUtil;

import java.util.Date;

/**
 *  This is a convenience object. It will hold all interesting information
 *  about a specific Connect instance, and also have some common methods.
 *
 */

public class ConnectorFramework {

    private Arguments    arguments;
    private ParameterList pList;

    /**
     * Built in init from DEBUG, DEBUG_LEVEL and DEBUG_FILE; it receives every debug call in
     * addition to the integration logger.
     */
    private Debug          debugObj;
    private Debug          log;

    private String         instance;
    private String         interfaceName;
    private String         tcName;
    private boolean        useCache;
    private boolean        useCompression;
    private String         errorDirectory;
    private String         masterSystem;

    /**
     * Set from the DEBUG parameter, with a missing value read as false.
     */
    public  boolean        debug;

    private Tags           tag;

    /**
     *  Creates the framework with all settings taken from the
     *  parameter list.
     *
     */
    public ConnectorFramework(String instance, String tcName, ParameterList pList, String masterSystem) throws Exception {
        Logger logger = LogMgr.getIntegrationLogger();
    	// Read straight from pList rather than through getParameter, because init has not yet
    	// stored pList or arguments at this point.
    	boolean toUseCache = pList.getBooleanParameter("USE_CACHE");
    	boolean useCompr = pList.getBooleanParameter("USE_COMPRESSION");

    	// Arguments are null here, so every later getParameter call on this object reads only
    	// pList.
    	init(null, instance, tcName, pList, toUseCache, useCompr, masterSystem);
        // This will set error directory.
        errorDirectory = pList.getParameter("ERROR_DIRECTORY");
        if (logger.debug) {
            logger.debug("Error directory fetched from parameter list: '&1'", new Object[] {errorDirectory});
        }

        // Set up the local Debug.
        String logFile = pList.getParameter("LOG_FILE");

        // With no LOG_FILE, the file is named after the instance, e.g. instance "CN1" gives
        // "CN1.log".
        if (logFile == null) {
            logFile = instance+".log";
        }

        log = new Debug(true, "HIGH", instance, logFile);
    }
    
    /**
     *  Creates the framework with explicitly given arguments, log
     *  and error directory.
     *
     */
    public ConnectorFramework(Arguments arguments, 
                    String instance, 
                    String tcName, 
                    ParameterList pList, 
                    boolean useCache, 
                    boolean useCompression,
                    Debug log, 
                    String errDir, 
                    String masterSystem) throws Exception {
        Logger logger = LogMgr.getIntegrationLogger();

        init(arguments, instance, tcName, pList, useCache, useCompression, masterSystem);

        this.log = log;

        errorDirectory = errDir;
        if(logger.debug) {
        	logger.debug("Error directory defined as: '&1'", new Object[] {errorDirectory});
        }
    }

    /**
     * The tag is created first so that log calls made during the rest of setup can use it.
     */
    private void init(Arguments arguments, String instance, String tcName, ParameterList pList, boolean useCache, boolean useCompression, String masterSystem) throws Exception {
        tag = new Tags(instance);
        this.arguments     = arguments;
        this.instance      = instance;
        this.tcName        = tcName;
        this.pList         = pList;
        // getParameter reads the two fields assigned just above, so these assignments must stay
        // ahead of this line.
        this.debug         = getBooleanParameter("DEBUG");
        this.debugObj      = new Debug(debug, getParameter("DEBUG_LEVEL"), this.instance, getParameter("DEBUG_FILE"));
        this.masterSystem  = masterSystem;
        this.useCache      = useCache;
        this.useCompression = useCompression;
    }
    
    public String getMasterSystem() { return masterSystem; }

    public boolean useCache() { return useCache; }

    public boolean useCompression() { return useCompression; }
    
    public String getInstance() { return instance; }
    
    public String getInterface() { return interfaceName; }
    
    public String getTCName() { return tcName; }
    
    /**
     * Returns null when neither source has the name.
     */
    public String getParameter(String parameterName) {
        String sParameter = null;
        
        // A value in arguments wins; pList is consulted only when arguments are absent or lack the
        // name.
        if (arguments!=null)
            sParameter = arguments.getArgument(parameterName);
        
        if (sParameter == null && pList != null)
            sParameter = pList.getParameter(parameterName);
        
        return sParameter;
    }
    
    /**
     * A missing parameter makes parseInt(null) throw, so missing and non-numeric values both give
     * -1, e.g. "abc" gives -1 and "25" gives 25.
     */
    public int getNumParameter(String parameterName) {
        try {
            return Integer.parseInt(getParameter(parameterName));
        } catch (Exception e) {
            return -1;
        }
    }
    
    public boolean getBooleanParameter(String parameterName) {
        return getBooleanParameter(parameterName, false);
    }

    /**
     * Only TRUE, ON, YES or Y, in any case, give true. Any other present value, such as "1" or
     * "false", gives false even when defaultFlag is true.
     */
    public boolean getBooleanParameter(String parameterName, boolean defaultFlag) {
        String sParameter = getParameter(parameterName);
        
        if (sParameter == null) {
            return defaultFlag;
        }

        if (sParameter.equalsIgnoreCase("TRUE") ||
            sParameter.equalsIgnoreCase("ON")   ||
            sParameter.equalsIgnoreCase("YES")  ||
            sParameter.equalsIgnoreCase("Y")) {
            
            return true;
        }
        
        return false;
    }
    
    public ParameterList getParameters() {
        return pList;
    }
    
    public Tags getTag() { return tag; }

    /**
     * Level 2 or higher goes to the logger's debug output and level 1 to trace. Levels 0 and below
     * reach only the local Debug writer.
     */
    public void debug(String text, int level) {
        // This is needed in order to show the correct trace point inside the stack frame.
        Logger logger = LogMgr.getIntegrationLogger();
        logger.removeFromStack(this.getClass(), "debug");
        
        if (level > 1 && logger.debug) {
            logger.debug(tag, text, new Object[0]);
        }
        else if (level == 1 && logger.trace) {
            logger.trace(tag, text, new Object[0]);
        }
        
        // The local Debug writer gets the text whatever the logger's state.
        debugObj.write(text, level);
    }

    public void debug(String text) {
        // This is needed in order to show the correct trace point inside the stack frame.
        Logger logger = LogMgr.getIntegrationLogger();
        logger.removeFromStack(this.getClass(), "debug");

        if (logger.trace) {
            logger.trace(tag, text, new Object[0]);
        }
        
        debugObj.write(text);
    }

    /**
     *  For an easy and consitent method to errors in the log.
     *
     *  @param  error A string with the error message
     */
    public void writeErrorToLog(String error) {
        Logger logger = LogMgr.getIntegrationLogger();
        logger.removeFromStack(this.getClass(), "writeErrorToLog");
        logger.error(tag, error, new Object[0]);
    }

    /**
     *  For an easy and consitent method to writing warnings
     *  into the log
     *
     *  @param  warning A string with the warning
     */
    public void writeWarningToLog(String warning) {
        Logger logger = LogMgr.getIntegrationLogger();
        logger.removeFromStack(this.getClass(), "writeWarningToLog");
        if(logger.warning) {
            logger.warning(tag, warning, new Object[0]);
        }
    }

    /**
     *  For an easy and consitent method to writing interesting
     *  information into the log
     *
     *  @param  info A string with the information
     */
    public void writeInfoToLog(String info) {
        Logger logger = LogMgr.getIntegrationLogger();
        logger.removeFromStack(this.getClass(), "writeInfoToLog");
        if (logger.info) {
            logger.info(tag, info, new Object[0]);
        }
    }

    /**
     * Returns the logged "Message is moved to" text on success, or an empty string if any step
     * throws.
     */
    public String sendToErrorDir(byte[] b, String errorText) {
        try {
            // Backslashes become forward slashes so the "/" joins below produce one separator
            // style.
            String errDir = createPath(errorDirectory).replace('\\','/');

            // One millisecond timestamp is shared by the .org and .err names, so the two files for
            // a message can be matched, e.g. CN1_1700000000000.org and CN1_1700000000000.err.
            long dateId = (new Date()).getTime();

            // With null bytes, no .org file is written and only the fault envelope is saved.
            if (b!=null) {
                StringBuilder sb = new StringBuilder();
                sb.append(errDir).append("/");
                sb.append(instance);
                sb.append("_").append(dateId);
                sb.append(".org");
                FileUtil.saveByteArrayToFile(sb.toString(), b);
            }

            StringBuilder sberr = new StringBuilder();
            sberr.append(errDir).append("/");
            sberr.append(instance);
            sberr.append("_").append(dateId);
            sberr.append(".err");

            // The error text is stored as a SOAP fault with code 0 and the instance as its source.
            SOAPEnvelope   errEnv   = new SOAPEnvelope();
            SOAPFault      soapErr  = new SOAPFault(0, getInstance(), errorText);
            errEnv.setFault(soapErr);

            FileUtil.saveStringToFile(sberr.toString(), errEnv.serialize());

            String err = "Message is moved to " + errDir + " (ERROR:" + errorText + ")";
            writeErrorToLog(err);
            return err;
        } catch (Throwable t) {
            // A null errorDirectory also ends here, because createPath calls indexOf on it.
            debug("Can't save message to error_files");
            LogMgr.getIntegrationLogger().error(t, tag, "Can't save message to error_files");
        }
        return "";
    }
    
    /**
     * Replaces only the first occurrence of each token. $FNDEXT_HOME is tried before $IFS_HOME, so
     * at most one of them is replaced. $INSTANCE is then replaced in the result, e.g.
     * "$IFS_HOME/err/$INSTANCE" becomes the home path, "/err/", then the instance name.
     */
    private String createPath(String str) {
        int    index1 = str.indexOf("$FNDEXT_HOME");
        String fndCnHome   = IfsConstants.IFS_HOME;

        int    index2 = str.indexOf("$IFS_HOME");
        String ifsHome   = IfsConstants.IFS_HOME;
               
        String tmp;

        // The token is replaced where it is found, cut by its length: "$FNDEXT_HOME" is 12
        // characters and "$IFS_HOME" is 9, e.g. "$IFS_HOME/err" becomes IFS_HOME followed by "/err".
        if ((index1!=-1) && (fndCnHome != null)) tmp = str.substring(0, index1) + fndCnHome + str.substring(index1 + 12);
        else if ((index2!=-1) && (ifsHome != null)) tmp = str.substring(0, index2) + ifsHome + str.substring(index2 + 9);
        else tmp = str;

        // "$INSTANCE" is 9 characters long, which is the cut used below.
        int    index = tmp.indexOf("$INSTANCE");
        String inst  = IfsConstants.IFS_INSTANCE;

        // If the token is absent, or no instance constant is set, the path is returned with only
        // the home substitution.
        if ((index==-1) || (inst==null))
            return tmp;
        else
            return (tmp.substring(0, index) + inst +
                            tmp.substring(index + 9));
    }
}
