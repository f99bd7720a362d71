/*
 * Runs a command-line test client that works in one of three modes, chosen from a property file or
 * from arguments. It can create sample request files for BizAPIs and operations, send XML files to
 * a server over HTTP or through a MessageSender, or merge result files into one normalized XML
 * document. main loads the settings into static state, starts threadCnt instances of this Thread,
 * polls until they finish and prints counters that the threads add to under the class lock. The
 * XML helpers share per-instance state: a reader factory, an event factory with newline and space
 * events, an indent level and a tag stack. So getXmlWriter and initXmlReaderFactory must run
 * before any copy, and the tag stack lets fixTag replace changing values with fixed text when
 * fix.tags is set.
 */
package ifs.fnd.connectserver;

import ifs.application.applicationmessage.ApplicationMessage;
import ifs.application.applicationmessage.MessageBody;
import ifs.application.connectdevelopment.HttpTest;
import ifs.application.connectdevelopment.RequestParameters;
import ifs.enumeration.BodyTypesEnumeration;
import ifs.fnd.ap.Server;
import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;
import ifs.fnd.connectserver.mess.MessageSender;
import ifs.fnd.ifw.sta.StaServer;
import ifs.fnd.record.serialization.Base64;
import ifs.fnd.record.serialization.FndXmlUtil;
import ifs.fnd.service.IfsConstants;
import ifs.fnd.service.Util;
import ifs.fnd.tc.framework.util.FileUtil;
import ifs.fnd.tc.framework.xml.XMLUtil;
import ifs.fnd.tc.http.HTTPClient;
import ifs.fnd.tc.http.InternalServerErrorException;
import ifs.fnd.util.Str;
import ifs.fnd.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Each instance is one worker thread. All workers do the same work for the current mode, and
 * threadNo only decides which thread prints the progress dots while delaying.
 */
public class SendNativeMessage extends Thread {
   /**
    * Line break used in the newline event that indents pretty-printed output.
    */
   private static final String NL = IfsConstants.LINE_SEPARATOR;

   /**
    * Property file read when main receives no arguments at all.
    */
   private static final String DEF_PROPERTY_FILE = "sendmsg.properties";
   /**
    * File-name suffixes. SOAP_SIMPLE and SOAP_IFS are also passed as envelope values to
    * RequestParameters, and IFS_XML names files built with no envelope.
    */
   private static final String IFS_XML = "IFS_XML";
   private static final String SOAP_SIMPLE = "SOAP_SIMPLE";
   private static final String SOAP_IFS = "SOAP_IFS";
   private static final String DEF_CHAR_SET = "UTF-8";
   private static final String DEF_CONT_TYPE = "text/xml";
   private static final String DEF_ACCEPT_LANG = "en-US";
   /**
    * The value held in mode selects which of createRequests, sendMessages or normalizeResults
    * every thread runs.
    */
   private static final int MODE_CREATE_REQUESTS = 2;
   private static final int MODE_SEND_MESSAGES = 3;
   private static final int MODE_NORMALIZE_ONLY = 4;
   private static Properties properties = new Properties();
   /**
    * Every thread repeats the whole pass/file loop iterations times, so in send mode the messages
    * sent are threadCnt × iterations × matching pass/file pairs. delay counts seconds slept after
    * each message.
    */
   private static int iterations = 1;
   private static int threadCnt = 1;
   private static int delay = 0;
   private static SendNativeMessage[] threads = null;

   /**
    * Only the property-file path can change this from send mode; readArgs always sets send mode.
    */
   private static int mode = MODE_SEND_MESSAGES;
   private static String url = null;
   private static String login = null;
   private static String passwd = null;

   private static String outDir = null;

   /**
    * Indexed by pass number minus one. Pass numbers that have no soap.action stay null and are
    * skipped when sending.
    */
   private static PassDef[] passDefs = null;
   /**
    * Holds FileDef entries, filled before the threads start and then read by every thread.
    */
   private static List fileDefs = new ArrayList();
   private static String inDir = null;
   private static String errDir = null;

   /**
    * Send-mode switches read from properties. When readApiFname is true, the API and type are
    * taken from each input file name, and fixTags turns on value normalization in copyXml.
    */
   private static boolean readApiFname = true;
   private static boolean useMsgSender = true;
   private static boolean startSoap = false;
   private static boolean beautifyXml = true;
   private static boolean fixTags = false;
   //--> for operation mode
   private static String opFname = null;
   //--> for plap message requests
   private static String clientGtw = null;
   private static String plapSender = null;
   private static String plapReceiver = null;

   //--> for reader message requests
   private static String readerName = null;
   private static String srcLocation = null;
   //--> for normalize mode
   private static String outFname = null;

   // information for processing
   private static int messageCnt = 0;
   private static long totTime = 0;
   private static long totThreadTime = 0;
   private static long execTime = 0;
   /**
    * When true, each FileDef records the response length for every pass and iteration.
    */
   private static boolean checkOutSize = false;

   /**
    * One input file. path is what gets read, file is the bare name used for filters and output
    * names, and api/type come from the name when readApiFname is set.
    */
   private static class FileDef {
      private final String api;
      private final String path;
      private final String file;
      private final String type;
      /**
       * apply[j] says whether the pass with id j sends this file, and sizes[passId][iteration]
       * holds the response lengths.
       */
      private boolean[] apply = null;
      private int[][] sizes = null; // used only if checkOutSize

      private FileDef(String api, String path, String file, String type) {
         this.api = api;
         this.path = path;
         this.file = file;
         this.type = type;
      }
   }

   private static class PassDef {
      private final int id;
      private String soapAction;
      private boolean post = false;
      private String api;
      private String charSet;
      private String contentType;
      private String acceptLang;
      /**
       * httpProps are added as request headers in list order. filters must all hold for a file to
       * be sent in this pass.
       */
      private List httpProps = new ArrayList();
      private List filters = new ArrayList();
      /**
       * Files sent in this pass across all threads, counted under a lock on this PassDef.
       */
      private int fileCnt = 0;

      /**
       * Accepts only the listed action spellings; any other spelling throws. Empty, "null" and
       * "none" mean no SOAP action. "urn:soap_access_provider/post" is stored without the suffix
       * and with post set, and sendFile adds "/post" back after the API name.
       */
      private PassDef(int id, String action) throws SystemException {
         this.id = id;
         if (Str.isEmpty(action) || "null".equalsIgnoreCase(action) || "none".equalsIgnoreCase(action)) {
            soapAction = null;
         } else if ("xml_gateway".equals(action) || "soap_access_provider".equals(action) || "urn:soap_access_provider".equals(action)) {
            soapAction = action;
         } else if ("urn:soap_access_provider/post".equals(action)) {
            soapAction = "urn:soap_access_provider";
            post = true;
         } else {
            throw new SystemException("Error in SOAP action definition: " + action, new String[0]);
         }
      }

   }

   /**
    * A header name and value split from a "name:value" token.
    */
   private static class ParamDef {
      private String key;
      private String value;

      private ParamDef(String key, String value) {
         this.key = key;
         this.value = value;
      }
   }

   /**
    * occurs = true requires value to appear in the file name; occurs = false requires it to be
    * absent.
    */
   private static class Filter {
      private String value;
      private boolean occurs;

      private Filter(String value, boolean occurs) {
         this.value = value;
         this.occurs = occurs;
      }
   }

   /**
    * Inbound/outbound and request flags for a BizAPI. The no-argument form means plain INBOUND,
    * which is the type used before any section header.
    */
   private static class BizapiType {
      private boolean isInbound = true;
      private boolean isRequest = false;

      private BizapiType() {
      }

      /**
       * Matches the four names exactly, so callers must pass them in upper case. The file argument
       * is used only in the error text.
       */
      private BizapiType(String file, String name) throws SystemException {
         if ("INBOUND".equals(name)) {
            isInbound = true;
            isRequest = false;
         } else if ("INBOUND_REQUEST".equals(name)) {
            isInbound = true;
            isRequest = true;
         } else if ("OUTBOUND".equals(name)) {
            isInbound = false;
            isRequest = false;
         } else if ("OUTBOUND_REQUEST".equals(name)) {
            isInbound = false;
            isRequest = true;
         } else {
            throw new SystemException("Syntax error in file '&1': '&2' is not a valid BizAPI type specification", new String[]{file, name});
         }
      }

      @Override
      public String toString() {
         return (isInbound ? "INBOUND" : "OUTBOUND") + (isRequest ? "_REQUEST" : "");
      }
   }

   public static void main(String[] args) throws Exception {

      out("Starting SendNativeMessage utility...");
      // No arguments reads the default property file and one argument names a property file. Two to
      // five arguments are read positionally, as listed in use(), and more print the usage.
      if (args.length == 0) {
         readProperties(DEF_PROPERTY_FILE);
      } else if (args.length == 1) {
         readProperties(args[0]);
      } else if (args.length > 1 && args.length < 6) {
         readArgs(args);
      } else {
         use();
         System.exit(0);
      }

      // Must run after the settings are read, because the thread array is sized from threadCnt.
      prepare();
      long startTot = System.currentTimeMillis();
      for (int i = 0; i < threadCnt; i++) {
         threads[i] = new SendNativeMessage(i);
         threads[i].start();
      }
      // Polls every 25 ms until no worker is alive, instead of joining the threads.
      boolean ready = false;
      while (!ready) {
         ready = true;
         sleep(25);
         for (int i = 0; i < threadCnt; i++) {
            if (threads[i].isAlive()) {
               ready = false;
            }
         }
      }
      // The elapsed time is rounded to whole seconds below by adding 500 ms first, so 1499 ms
      // prints 1 sec and 1500 ms prints 2 sec.
      long totTime = System.currentTimeMillis() - startTot;
      out("");
      out(" Statistics:");
      if (mode == MODE_CREATE_REQUESTS) {
         out("  - number of created files : " + messageCnt);
      } else if (mode == MODE_NORMALIZE_ONLY) {
         out("  - number of read files : " + messageCnt);
      } else {
         out("  - number of messages    : " + messageCnt);
      }

      // passDefs is only set in send mode, so the other modes print the file count alone.
      if (passDefs != null) {
         int passNo = passDefs.length;
         for (int i = 0; i < passNo; i++) {
            PassDef pdef = passDefs[i];
            if (pdef != null) {
               out("  - -           pass " + (i + 1) + "    : " + pdef.fileCnt);
            }
         }

         if (messageCnt > 0) {
            // Per-message figures use integer division: for 10000 ms and 40 messages this prints
            // 10 sec (250 msec/message). The zero check keeps the division away from a zero
            // message count.
            out("  - total run time        : " + (totTime + 500L) / 1000L + " sec (" + (totTime / messageCnt) + " msec/message)");
            out("  - total thread run time : " + (totThreadTime + 500L) / 1000L + " sec (" + (totThreadTime / messageCnt) + " msec/message)");
            out("  - total execution time  : " + (execTime + 500L) / 1000L + " sec (" + (execTime / messageCnt) + " msec/message)");
         }

         out("");
      }
   }

   /**
    * 
    * @param filename - name of a file with properties
    * @throws IOException - an IO error occurs
    * @throws IfsException - the mode or a pass definition is not valid
    */
   private static void readProperties(String filename) throws IOException, IfsException {
      // The connection URL and credentials are read in every mode. The mode name is matched
      // case-insensitively and defaults to send_messages.
      out("Reading propertiy file: " + filename);
      try (FileInputStream in = new FileInputStream(filename)) {
         properties.load(in);
      }
      url = properties.getProperty("http.connection.string");
      login = properties.getProperty("http.header.auth.login");
      passwd = properties.getProperty("http.header.auth.passwd");
      String modeName = properties.getProperty("mode", "send_messages");
      if ("send_messages".equalsIgnoreCase(modeName)) {
         mode = MODE_SEND_MESSAGES;
         readSendProperties();
      } else if ("create_requests".equalsIgnoreCase(modeName)) {
         mode = MODE_CREATE_REQUESTS;
         readCreReqProperties();
      } else if ("normalize_only".equalsIgnoreCase(modeName)) {
         mode = MODE_NORMALIZE_ONLY;
         readNormalizeProperties();
      } else {
         throw new SystemException("Unrecognized mode: '&1'", new String[]{modeName});
      }
   }

   /**
    * Builds passDefs and fileDefs for send mode. Pass settings fall back to the global HTTP header
    * values, and every file is checked against every pass's filters here, once, before any thread
    * starts.
    */
   private static void readSendProperties() throws IOException, IfsException {
      //--> determine the threading control
      iterations = Integer.parseInt(properties.getProperty("iterations", "1"));
      threadCnt = Integer.parseInt(properties.getProperty("thread.count", "1"));
      delay = Integer.parseInt(properties.getProperty("delay", "0"));
      //--> check the defaults
      String inFile = properties.getProperty("input.file");
      inDir = properties.getProperty("input.dir", ".");
      outDir = properties.getProperty("output.dir", inDir);
      // error dir defaults to the output dir
      errDir = properties.getProperty("error.dir", outDir);
      startSoap = "true".equalsIgnoreCase(properties.getProperty("precede.with.soap", "false"));

      String charSet = properties.getProperty("http.header.character.set", DEF_CHAR_SET);
      String contentType = properties.getProperty("http.header.content.type", DEF_CONT_TYPE);
      String acceptLang = properties.getProperty("http.header.accept.language", DEF_ACCEPT_LANG);
      String headers = properties.getProperty("http.headers");
      readApiFname = "true".equalsIgnoreCase(properties.getProperty("api.in.file.name", "true"));
      useMsgSender = "true".equalsIgnoreCase(properties.getProperty("use.message.sender", "true"));
      beautifyXml = "true".equalsIgnoreCase(properties.getProperty("beautify.xml.result", "true"));
      fixTags = "true".equalsIgnoreCase(properties.getProperty("fix.tags", "false"));
      checkOutSize = "true".equalsIgnoreCase(properties.getProperty("check.output.size", "true"));

      // The highest pass number found decides the array size. For example "pass.3.soap.action"
      // gives the index of the dot after "3", so substring(5, 6) is "3" and max becomes 3.
      int max = 0;
      // find out the number of passes
      Enumeration e = properties.propertyNames();
      while (e.hasMoreElements()) {
         String name = (String)e.nextElement();
         if (name.startsWith("pass.")) {
            int ix = name.indexOf('.', 5);
            if (ix < 0) {
               throw new SystemException("Parameter syntax error: '&1'", new String[]{name});
            }
            try {
               ix = Integer.parseInt(name.substring(5, ix));
               if (ix < 1) {
                  throw new SystemException("Pass number cannot be less then 1", new String[0]);
               }
            } catch (NumberFormatException x) {
               throw new SystemException("Parameter syntax error: '&1'", new String[]{name});
            }
            if (ix > max) {
               max = ix;
            }
         }
      }
      // Pass numbers that are skipped stay null. Gaps are allowed, but numbers below 1 or not
      // numeric throw.
      passDefs = new PassDef[max];

      // read the pass definitions
      for (int i = 0; i < max; i++) {
         String action = properties.getProperty("pass." + (i + 1) + ".soap.action");
         // A pass with soap.action "none" is still created here, with no SOAP action, which routes
         // it to MessageSender or to plain HTTP in sendFile.
         if (Str.isEmpty(action)) {
            passDefs[i] = null;
         } else {

            passDefs[i] = new PassDef(i, action);
            passDefs[i].charSet = properties.getProperty("pass." + (i + 1) + ".http.header.character.set", charSet);
            passDefs[i].contentType = properties.getProperty("pass." + (i + 1) + ".http.header.content.type", contentType);
            passDefs[i].acceptLang = properties.getProperty("pass." + (i + 1) + ".http.header.accept.language", acceptLang);
            passDefs[i].api = properties.getProperty("pass." + (i + 1) + ".soap.api");
            // Global http.headers come first, then the pass's own headers. Both are
            // comma-separated "name:value" lists.
            String hds = properties.getProperty("pass." + (i + 1) + ".http.headers");
            if (!Str.isEmpty(headers) && !Str.isEmpty(hds)) {
               hds = headers + "," + hds;
            } else if (!Str.isEmpty(headers)) {
               hds = headers;
            }
            paramTokenizer(hds, passDefs[i].httpProps);
            // Comma-separated substrings. A leading "!" requires the substring to be absent, so
            // "ORDER,!TEST" selects names that contain ORDER but not TEST.
            String filters = properties.getProperty("pass." + (i + 1) + ".file.filters");
            if (!Str.isEmpty(filters)) {
               StringTokenizer st = new StringTokenizer(filters, ",");
               while (st.hasMoreElements()) {
                  boolean occurs = true;
                  String token = st.nextToken();
                  if (token.startsWith("!")) {
                     occurs = false;
                     token = token.substring(1);
                  }
                  passDefs[i].filters.add(new Filter(token, occurs));
               }
            }
         }
      }

      // check for input DIR and file
      String[] files = null;
      // Without input.file every .xml file in the input directory is used; with it, only that one
      // file, read from the path exactly as given.
      if (Str.isEmpty(inFile)) {
         files = listXmlFiles(inDir);
      } else {
         files = new String[1];
         files[0] = inFile;
      }
      //--> prepare files' filters
      for (int i = 0; i < files.length; i++) {
         FileDef fdef = null;
         if (readApiFname) {
            // The last four characters (".xml") are dropped and the text after the last '-'
            // becomes the type. For example "A-B-SOAP_IFS.xml" gives type "SOAP_IFS" and api
            // "A:B", the reverse of createFileName.
            String fname = files[i].substring(0, files[i].length() - 4);
            int ix = fname.lastIndexOf('-');
            if (ix < 0) {
               throw new SystemException("Error in file name: " + files[i], new String[0]);
            }
            String type = fname.substring(ix + 1);
            String api = Str.replace(fname.substring(0, ix), "-", ":");
            // The directory is prefixed only for files found by listing; an explicit input.file is
            // used as written.
            String path = !Str.isEmpty(inDir) && Str.isEmpty(inFile) ? (inDir + File.separator + files[i]) : files[i];
            fdef = new FileDef(api, path, files[i], type);
         } else {
            String path = !Str.isEmpty(inDir) && Str.isEmpty(inFile) ? (inDir + File.separator + files[i]) : files[i];
            fdef = new FileDef(null, path, files[i], null);
         }
         // Allocated for every pass number, including null passes, so pdef.id can index it
         // directly.
         if (checkOutSize) {
            fdef.sizes = new int[max][iterations];
         }
         fdef.apply = new boolean[max];
         // iterate through the passes
         for (int j = 0; j < max; j++) {
            fdef.apply[j] = true;
            PassDef pdef = passDefs[j];
            if (pdef != null) {
               // check filters
               int size = pdef.filters.size();
               for (int k = 0; k < size; k++) {
                  Filter filter = (Filter)pdef.filters.get(k);
                  int ix = fdef.file.indexOf(filter.value);
                  if ((ix >= 0 && !filter.occurs) || (ix < 0 && filter.occurs)) {
                     fdef.apply[j] = false;
                     break;
                  }
               }
            }
         }
         fileDefs.add(fdef);
      }
   }

   /**
    * Splits each comma-separated token at its first colon, so header values may themselves contain
    * colons. A token with no colon throws IOException.
    */
   private static void paramTokenizer(String input, List params) throws IOException {
      if (!Str.isEmpty(input)) {
         StringTokenizer st = new StringTokenizer(input, ",");
         while (st.hasMoreElements()) {
            String token = st.nextToken();
            int ix = token.indexOf(":");
            if (ix < 0) {
               throw new IOException("Wrong header format for: " + token);
            }
            params.add(new ParamDef(token.substring(0, ix), token.substring(ix + 1)));
         }
      }
   }

   /**
    * Create-request settings. result.dir has no default, and when it is empty createFileName
    * leaves paths relative to the working directory.
    */
   private static void readCreReqProperties() {
      outDir = properties.getProperty("result.dir");
      opFname = properties.getProperty("operation.list.file");
      clientGtw = properties.getProperty("clientgateway.mapping", "/fndext/clientgateway");
      plapSender = properties.getProperty("plap.sender", "mira");
      plapReceiver = properties.getProperty("plap.receiver", "tobin");
      readerName = properties.getProperty("reader.name", "DEMO_FILE_READER");
      srcLocation = properties.getProperty("reader.source.location", "/filerep/in");
   }

   /**
    * Normalize mode reads every .xml file in xml.files.dir and writes the merged document to
    * xml.concat.file.
    */
   private static void readNormalizeProperties() {
      fixTags = "true".equalsIgnoreCase(properties.getProperty("fix.tags", "false"));
      inDir = properties.getProperty("xml.files.dir", ".");
      outFname = properties.getProperty("xml.concat.file", "all.xml");

   }

   /**
    * Argument mode. The connection comes from StaServer.CONFIG, and one pass is built that uses
    * "soap_access_provider" unless the second argument is "none". checkOutSize is not set here, so
    * sizes are never allocated or used on this path.
    */
   private static void readArgs(String[] args) throws SystemException {
      mode = MODE_SEND_MESSAGES;
      url = StaServer.CONFIG.getConnectionUrl();
      login = StaServer.CONFIG.getConnectUser();
      passwd = StaServer.CONFIG.getConnectPassword();

      if (args.length > 2) {
         iterations = Integer.parseInt(args[2]);
      }
      if (args.length > 3) {
         threadCnt = Integer.parseInt(args[3]);
      }
      if (args.length > 4) {
         delay = Integer.parseInt(args[4]);
      }
      passDefs = new PassDef[1];
      String api = args[1];
      if ("none".equalsIgnoreCase(api)) {
         passDefs[0] = new PassDef(0, null);
      } else {
         passDefs[0] = new PassDef(0, "soap_access_provider");
      }
      passDefs[0].charSet = DEF_CHAR_SET;
      passDefs[0].contentType = DEF_CONT_TYPE;
      passDefs[0].acceptLang = StaServer.CONFIG.getLocale();
      passDefs[0].httpProps.add(new ParamDef("Message-Forward", "fndcn"));
      // specify the APIs
      File f = new File(args[0]);
      String fname = f.getName();
      String path = f.getAbsolutePath();
      // The directory is the absolute path minus the file name and one separator, so
      // "/data/in/a.xml" gives "/data/in". Output and error files go to that same directory.
      inDir = path.substring(0, path.length() - fname.length() - 1);
      outDir = inDir;
      errDir = inDir;
      // Only names ending in .xml (case-insensitive) are accepted. The single FileDef is enabled
      // for the single pass.
      if (fname.toLowerCase().endsWith(".xml")) {
         FileDef fdef = new FileDef(api, args[0], fname, null);
         fdef.apply = new boolean[1];
         fdef.apply[0] = true;
         fileDefs.add(fdef);
      } else {
         throw new SystemException("File '&1' is not an XML file", new String[]{args[0]});
      }
   }

   private static void prepare() {
      threads = new SendNativeMessage[threadCnt];
   }

   private static void use() {
      out("Arg1 : Input file to send");
      out("Arg2 : SOAPAction (specify NONE if not used)");
      out("Arg3 : Number of messages to send (Optional)");
      out("Arg4 : Number of sending threads (Optional)");
      out("Arg5 : Time in seconds between 'Arg2 message attack' (Optional)");
      out("   --- or ---");
      out("Arg1 : Property file name");
   }

   private static void out(String line) {
      System.out.println(line);
   }

   private int threadNo;

   /**
    * no is the index of this thread in threads, starting at 0.
    */
   public SendNativeMessage(int no) {
      threadNo = no;
   }

   @Override
   public void run() {
      long start = System.currentTimeMillis();
      try {
         switch (mode) {
            case MODE_CREATE_REQUESTS:
               createRequests();
               break;
            case MODE_SEND_MESSAGES:
               sendMessages();
               break;
            case MODE_NORMALIZE_ONLY:
               normalizeResults();
               break;
            default:
               throw new SystemException("Unrecognized mode '&1'", new String[]{mode + ""});
         }
      } catch (Exception e) {
         out(Str.getStackTrace(e));
      } finally {
         long time = System.currentTimeMillis() - start;
         // Every worker is a SendNativeMessage, so getClass() gives the same class object and
         // serializes the updates to the shared totals.
         synchronized (getClass()) {
            totThreadTime += time;
         }
      }
   }

   // ======================= BEGIN CREATE REQUEST MODE ==========================================
   private void createRequests() throws Exception {
      // set the context
      Server srv = new Server();
      // The mapping is joined to the URL with no separator added, so the mapping needs its own
      // leading "/".
      srv.setConnectionString(url + clientGtw);
      srv.setCredentials(login, passwd);
      srv.saveToThread();

      HttpTest handler = getHttpTestHandler();
      if (!Str.isEmpty(opFname)) {
         parseListFile(fixNL(Util.readAndTrimFile(opFname)), handler);
      }
   }

   /**
    * Loads the HttpTest implementation by class name through reflection and wraps each loading
    * failure in a SystemException that names the class.
    */
   public HttpTest getHttpTestHandler() throws SystemException {
      String implementationClassName = "ifs.application.connectdevelopment.HttpTestOnlineStub";
      try {
         return (HttpTest)Class.forName(implementationClassName).newInstance();
      } catch (ClassNotFoundException e) {
         throw new SystemException(e, "Implementation Class &1 not found in call to &2Factory.getHandler()", new String[]{implementationClassName, "HttpTest"});
      } catch (InstantiationException e) {
         throw new SystemException(e, "Implementation Class &1 can not be instantiated in call to &2Factory.getHandler()", new String[]{implementationClassName, "HttpTest"});
      } catch (IllegalAccessException e) {
         throw new SystemException(e, "Implementation Class &1 can not be accessed in call to &2Factory.getHandler()", new String[]{implementationClassName, "HttpTest"});
      }
   }

   private void parseListFile(String list, HttpTest handler) throws IfsException, IOException {
      // Line grammar: blank lines and "#" lines are skipped, "[TYPE]" sets the BizAPI type for the
      // lines that follow, "name" or "name,TYPE" is a BizAPI, and "x:y" is an operation split at
      // its first colon.
      StringTokenizer st = new StringTokenizer(list, "\n");
      BizapiType type = new BizapiType();
      while (st.hasMoreTokens()) {
         String token = st.nextToken();
         if (Str.isEmpty(token) || token.startsWith("#")) {
            continue;
         }
         if (token.startsWith("[") && token.endsWith("]")) {
            // Section names are upper-cased before parsing, so "[outbound]" is accepted.
            String sect = token.substring(1, token.length() - 1).toUpperCase();
            type = new BizapiType(opFname, sect);
            continue;
         }
         int ix = token.indexOf(':');
         if (ix < 0) {
            createRequestsForBizapi(token, handler, type);
            continue;
         }
         // Operation requests are always written as SOAP_SIMPLE files named after the whole token,
         // with ':' turned into '-'.
         out(" - Creating file for operation: '" + token + "'");
         byte[] result = handler.getRequestForOperation(url, token.substring(0, ix), token.substring(ix + 1));
         createFile(result, token, SOAP_SIMPLE);
      }
   }

   /**
    * Writes the SOAP_IFS, SOAP_SIMPLE and IFS_XML requests, then a READER file for inbound types
    * or a PLAP file for outbound ones.
    */
   private void createRequestsForBizapi(String token, HttpTest handler, BizapiType type) throws IfsException, IOException {
      String bizapi = null;
      int ix = token.indexOf(',');
      if (ix < 0) {
         bizapi = token;
      } else {
         bizapi = token.substring(0, ix);
         // A ",TYPE" suffix applies to this line only. It replaces the local reference, so the
         // section type stays in force for later lines, and it is not upper-cased.
         type = new BizapiType(opFname, token.substring(ix + 1));
      }
      out(" - Creating files for BizAPI: '" + bizapi + "' (" + type + ")");
      // The path of the SOAP_IFS file is kept because the READER message names its body after that
      // file.
      String fname = createRequestForBizapi(bizapi, SOAP_IFS, handler);
      createRequestForBizapi(bizapi, SOAP_SIMPLE, handler);
      createRequestForBizapi(bizapi, null, handler);
      if (type.isInbound) {
         createReaderRequest(bizapi, handler, fname);
      }
      if (!type.isInbound) {
         createPlapRequest(bizapi, handler);
      }
   }

   private String createRequestForBizapi(String bizApi, String soap, HttpTest handler) throws IfsException, IOException {
      byte[] result = getRequestForBizapi(bizApi, soap, handler);
      return createFile(result, bizApi, soap);
   }

   /**
    * Asks the handler for request bytes. soapAction is always set, and an envelope only when soap
    * is given, which gives the IFS_XML form when it is null.
    */
   private byte[] getRequestForBizapi(String bizApi, String soap, HttpTest handler) throws IfsException, IOException {
      RequestParameters parameters = new RequestParameters();
      parameters.bizapiName.setValue(bizApi);
      if (soap != null) {
         parameters.envelope.setValue(soap);
      }
      parameters.originalUrl.setValue(url);
      parameters.soapAction.setValue(true);
      return handler.getRequestData(parameters);
   }

   /**
    * Takes the request with no envelope and wraps it in the SOAP INVOKE_BIZAPI structure built by
    * addSOAP.
    */
   private void createPlapRequest(String bizApi, HttpTest handler) throws IfsException, IOException {
      byte[] resp = getRequestForBizapi(bizApi, null, handler);
      byte[] result = addSOAP(bizApi, resp);
      createFile(result, bizApi, "PLAP");
   }

   /**
    * Wraps the SOAP_IFS request as the XML body of an ApplicationMessage that records readerName,
    * srcLocation and the bare file name. The message is serialized with FndXmlUtil and saved as
    * the READER file.
    */
   private void createReaderRequest(String bizApi, HttpTest handler, String fname) throws IfsException, IOException {
      byte[] resp = getRequestForBizapi(bizApi, SOAP_IFS, handler);
      // Both '\\' and '/' separators are handled, so the bare name is found whichever style the
      // path uses.
      int ix = fname.lastIndexOf('\\');
      if (ix < 0) {
         ix = fname.lastIndexOf('/');
      }
      if (ix >= 0) {
         fname = fname.substring(ix + 1);
      }
      ApplicationMessage am = new ApplicationMessage();
      am.createdFrom.setValue(readerName + "," + srcLocation + "," + fname);
      am.subject.setValue("This message is received by the " + readerName);
      MessageBody mb = new MessageBody();
      mb.name.setValue(fname);
      mb.reply.setValue(false);
      mb.bodyType.setValue(BodyTypesEnumeration.XML);
      mb.messageValue.setValue(resp);
      am.messageBodies.add(mb);
      byte[] result = FndXmlUtil.formatRecord(am, false);
      createFile(result, bizApi, "READER");
   }

   private String createFile(byte[] data, String token, String soap) throws IOException {
      return createFile(data, createFileName(token, soap));
   }

   /**
    * For example token "A:B", soap SOAP_IFS and outDir "out" give "out" + separator +
    * "A-B-SOAP_IFS.xml". A null soap gives the IFS_XML suffix.
    */
   private String createFileName(String token, String soap) {
      String path = (token.indexOf(':') >= 0) ? Str.replace(token, ":", "-") : token;
      path = path + "-" + (soap == null ? IFS_XML : soap) + ".xml";
      if (!Str.isEmpty(outDir)) {
         path = outDir + File.separator + path;
      }
      return path;
   }

   // ======================= END CREATE REQUEST MODE ===========================================

   // ======================= BEGIN SEND MESSAGES MODE ===========================================
   private void sendMessages() throws Exception {
      // Loop order is iteration, then pass, then file. Passes run in number order, and each
      // applicable file is sent once per pass.
      int fileNo = fileDefs.size();
      int passNo = passDefs.length;

      MessageSender sender = null;
      // Each thread has its own sender, used only for passes without a SOAP action.
      if (useMsgSender) {
         sender = new MessageSender();
      }

      for (int k = 0; k < iterations; k++) {
         for (int i = 0; i < passNo; i++) {
            PassDef pdef = passDefs[i];
            // check for the pass
            if (pdef != null) {
               for (int j = 0; j < fileNo; j++) {
                  FileDef fdef = (FileDef)fileDefs.get(j);
                  // check filters
                  if (fdef.apply[pdef.id]) {
                     sendFile(pdef, fdef, sender, k);
                     synchronized (getClass()) {
                        messageCnt++;
                     }
                     // The delay follows every message, in whole seconds. Only thread 0 prints one
                     // dot per second and the closing line break.
                     if (delay > 0) {
                        for (int d = 0; d < delay; d++) {
                           sleep(1000);
                           if (threadNo == 0) {
                              System.out.print(".");
                           }
                        }
                        if (threadNo == 0) {
                           out("");
                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * @param pdef - pass definition
    * @param fdef - file definition
    * @param sender - message sender engine
    * @param iter - iteration
    * @throws Exception
    */
   private void sendFile(PassDef pdef, FileDef fdef, MessageSender sender, int iter) throws Exception {
      long startTime = 0;
      long reqTime = 0;
      synchronized (pdef) {
         pdef.fileCnt++;
      }
      // A pass-level soap.api overrides the API taken from the file name. A SOAP action with no
      // API at all throws before anything is sent.
      String api = Str.isEmpty(pdef.api) ? fdef.api : pdef.api;
      if (Str.isEmpty(api) && !Str.isEmpty(pdef.soapAction)) {
         throw new SystemException("SOAP action '&1' can not be applied if there is no API specification", new String[]{pdef.soapAction});
      }
      File f = new File(fdef.path);
      byte[] inData = FileUtil.readFileToByteArray(f);
      // MessageSender is used only when it is enabled and the pass has no SOAP action; every other
      // case goes over HTTP.
      if (sender != null && Str.isEmpty(pdef.soapAction)) {
         startTime = System.currentTimeMillis();
         MessageSender.Response resp = sender.sendMessage(inData, outDir, fdef.file, null);
         reqTime = System.currentTimeMillis() - startTime;
         if (checkOutSize) {
            fdef.sizes[pdef.id][iter] = resp.data.length;
         }
         // Response files are written only in a single-thread, single-iteration run, so load tests
         // write no output files.
         if (iterations == 1 && threadCnt == 1) {
            String path = responseFile(outDir, fdef.file, null, pdef.post, "response");
            FileUtil.saveByteArrayToFile(path, beautifyXML(resp.data));
         }
      } else {
         HTTPClient http = new HTTPClient(url, true, null);
         http.setRequestCharsetType(pdef.charSet);
         http.setRequestContentType(pdef.contentType);
         http.setRequestProperty("Accept-Language", pdef.acceptLang);
         int size = pdef.httpProps.size();
         for (int i = 0; i < size; i++) {
            ParamDef hdef = (ParamDef)pdef.httpProps.get(i);
            http.setRequestProperty(hdef.key, hdef.value);
         }
         if (!Str.isEmpty(login) && !Str.isEmpty(passwd)) {
            http.setAuthorization(login, passwd);
         }
         // Built as action, ":", API and an optional "/post". For example
         // "urn:soap_access_provider", API "A:B" and post give
         // "urn:soap_access_provider:A:B/post".
         String action = Str.isEmpty(pdef.soapAction) ? null : (pdef.soapAction + ":" + api + (pdef.post ? "/post" : ""));
         if (action != null) {
            http.setRequestSOAPAction(action);
         }
         byte[] response = null;
         byte[] bErrData = null;
         String toDir = outDir;
         String errMsg = null;
         String errStack = null;
         try {
            if (iterations == 1 && threadCnt == 1) {
               out(" - Executing: '" + action + "'");
               out("\tfile: '" + fdef.file + "'");
            }
            startTime = System.currentTimeMillis();
            // Only InternalServerErrorException is handled below. Any other failure leaves
            // sendFile, and through run ends this thread's remaining sends.
            response = http.post(inData);
            reqTime = System.currentTimeMillis() - startTime;
         } catch (InternalServerErrorException isee) {
            errMsg = isee.getMessage();
            if (iterations == 1 && threadCnt == 1) {
               out("  - Cought exception:" + errMsg);
            }
            toDir = errDir;
            // If the SOAP fault text is XML it becomes the saved response. Otherwise the rethrow
            // is caught just below and replaced by a generated RESULT document, and the output
            // goes to errDir either way.
            try {
               bErrData = isee.getSOAPFault().getBytes("UTF-8");
               if (!XMLUtil.isXML(bErrData)) {
                  throw isee;
               }
               if (response == null) {
                  response = bErrData;
                  bErrData = null;
               }
            } catch (Exception e) {
               if (iterations == 1 && threadCnt == 1) {
                  errStack = Str.getStackTrace(e);
                  out("  -- Cought exception:\n" + errStack + "\n");
                  out("  -- response:\n" + response + "\n");
               }
               String errmsg = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + "<RESULT>SOAP Gateway returned exception:" + e + "</RESULT>";
               if (response == null) {
                  response = errmsg.getBytes();
                  bErrData = null;
               } else {
                  bErrData = errmsg.getBytes();
               }
            }
            if (iterations == 1 && threadCnt == 1) {
               out("");
            }
         } finally {
            http.disconnect();
         }
         // response is never null here: it holds either the server reply, the fault XML or the
         // generated RESULT text.
         if (checkOutSize) {
            fdef.sizes[pdef.id][iter] = response.length;
         }
         if (iterations == 1 && threadCnt == 1) {
            // Saved under the name built by responseFile. A separate "error" file is written only
            // when bErrData remains set.
            String path = responseFile(toDir, fdef.file, pdef.soapAction, pdef.post, "response");
            FileUtil.saveByteArrayToFile(path, beautifyXML(response));
            if (bErrData != null) {
               path = responseFile(toDir, fdef.file, pdef.soapAction, pdef.post, "error");
               FileUtil.saveByteArrayToFile(path, beautifyXML(bErrData));
            }
         }
      }
      synchronized (getClass()) {
         execTime += reqTime;
      }
   }

   /**
    * Merges every .xml file in inDir into one FILE_LIST document with a FILE element per input,
    * named by the name attribute. A file that fails to parse gets a NORMALIZING_ERROR element
    * holding the stack trace instead of aborting the run.
    */
   private void normalizeResults() throws Exception {
      String[] files = listXmlFiles(inDir);
      FileOutputStream fos = new FileOutputStream(outFname);
      // getXmlWriter must come first because it creates the eventFactory, nl and space used for
      // every event below.
      XMLEventWriter writer = getXmlWriter(fos);
      writer.add(eventFactory.createStartDocument("UTF-8", "1.0"));
      writer.add(nl);
      QName fileList = new QName("FILE_LIST");
      writer.add(eventFactory.createStartElement(fileList, null, null));
      writer.add(nl);
      initXmlReaderFactory();
      for (int i = 0; i < files.length; i++) {
         // Content inside FILE starts at indent level 2 for each file, whatever the previous file
         // left behind.
         level = 2;
         out(" - reading file: " + files[i]);
         messageCnt++;
         QName currFile = new QName("FILE");
         List attribs = new ArrayList();
         Attribute attr = eventFactory.createAttribute("name", files[i]);
         attribs.add(attr);

         writer.add(space);
         writer.add(eventFactory.createStartElement(currFile, attribs.iterator(), null));

         FileInputStream fis = new FileInputStream(inDir + File.separator + files[i]);
         XMLEventReader reader = inFactory.createXMLEventReader(fis, "UTF-8");
         try {
            // copy the file content
            copyXml(reader, writer, true, false);
         } catch (XMLStreamException x) {
            QName normErr = new QName("NORMALIZING_ERROR");
            writer.add(nl);
            writer.add(space);
            writer.add(space);
            writer.add(eventFactory.createStartElement(normErr, null, null));
            writer.add(eventFactory.createCharacters(Str.getStackTrace(x)));
            writer.add(eventFactory.createEndElement(normErr, null));
         }
         reader.close();
         fis.close();
         writer.add(nl);

         writer.add(space);
         writer.add(eventFactory.createEndElement(currFile, null));
         writer.add(nl);
      }

      writer.add(eventFactory.createEndElement(fileList, null));
      writer.add(nl);
      writer.add(eventFactory.createEndDocument());
      writer.flush();
      writer.close();
      fos.flush();
      fos.close();
   }

   /**
    * Inserts the action into the name before the first dot and adds a suffix. For example file
    * "A-B-SOAP_IFS.xml", action "urn:soap_access_provider", post and "response" give
    * "A_B_SOAP_IFS-urn_soap_access_provider_post_response.xml".
    */
   private String responseFile(String dir, String file, String action, boolean post, String suffix) {
      int index = file.indexOf(".");
      String path;
      if (index != -1) {
         path = addAction(file.substring(0, index), action, post) + "_" + suffix + file.substring(index);
      } else {
         path = addAction(file, action, post) + "_" + suffix;
      }
      if (!Str.isEmpty(dir)) {
         path = dir + File.separator + path;
      }
      return path;
   }

   /**
    * '-' in the name becomes '_' and ':' in the action becomes '_', so the single '-' between name
    * and action stays unique. A missing action is written as "no_action", and startSoap puts the
    * action first.
    */
   private String addAction(String name, String action, boolean post) {
      name = Str.replace(name, "-", "_");
      action = (Str.isEmpty(action) ? "no_action" : Str.replace(action, ":", "_")) + (post ? "_post" : "");
      if (startSoap) {
         return action + "-" + name;
      } else {
         return name + "-" + action;
      }
   }

   /**
    * Removes carriage returns so that splitting the list on "\n" leaves no trailing '\r' on
    * tokens.
    */
   private String fixNL(String text) {
      return Str.replace(text, "\r", "");
   }

   /**
    * Each saved file counts as one message for the statistics.
    */
   private String createFile(byte[] data, String path) throws IOException {
      FileUtil.saveByteArrayToFile(path, data);
      messageCnt++;
      return path;
   }

   /**
    * Matches ".xml" case-insensitively and returns bare names, not paths. A missing path or a path
    * that is not a directory throws IOException.
    */
   private static String[] listXmlFiles(String dirPath) throws IOException {
      File dir = new File(dirPath);
      FilenameFilter filter = new FilenameFilter() {
         @Override
         public boolean accept(File dir, String name) {
            return name.toLowerCase().endsWith(".xml");
         }
      };

      if (dir.exists() && dir.isDirectory()) {
         return dir.list(filter);
      } else {
         throw new IOException(dirPath + " is not a proper directory");
      }
   }

   //======================= END SEND MESSAGES MODE ========================================

   private byte[] beautifyXML(byte[] input) {
      if (!beautifyXml) {
         return input;
      }
      return copyXml(input, false, null);
   }

   private byte[] addSOAP(String bizApi, byte[] input) {
      return copyXml(input, true, bizApi);
   }

   /**
    * Re-indents XML, or when addSoap is set wraps it in Envelope/Body/INVOKE_BIZAPI with
    * BIZAPI_NAME, SENDER, RECEIVER and MESSAGE_BODY. Any failure returns the original bytes, so
    * callers always get something to save.
    */
   private byte[] copyXml(byte[] input, boolean addSoap, String bizApi) {

      try {
         ByteArrayInputStream is = new ByteArrayInputStream(input);
         initXmlReaderFactory();
         XMLEventReader reader = inFactory.createXMLEventReader(is, "UTF-8");

         ByteArrayOutputStream os = new ByteArrayOutputStream();
         XMLEventWriter writer = getXmlWriter(os);
         ArrayList soapNsArr = null;
         QName envelope = null;
         QName body = null;
         QName invokeBizapi = null;
         QName messageBody = null;
         if (addSoap) {
            writer.add(eventFactory.createStartDocument("UTF-8", "1.0"));
            writer.add(nl);
            soapNsArr = new ArrayList();
            // The namespaces are declared once on Envelope and passed again when it is closed.
            Namespace soapNs = eventFactory.createNamespace(SOAP_PREFIX, SOAPENV_NS);
            soapNsArr.add(soapNs);
            soapNs = eventFactory.createNamespace("xsi", "http://www.w3.org/1999/XMLSchema-instance");
            soapNsArr.add(soapNs);
            soapNs = eventFactory.createNamespace("xsd", "http://www.w3.org/1999/XMLSchema");
            soapNsArr.add(soapNs);
            envelope = new QName(SOAPENV_NS, "Envelope", SOAP_PREFIX);
            body = new QName(SOAPENV_NS, "Body", SOAP_PREFIX);
            invokeBizapi = new QName("INVOKE_BIZAPI");
            messageBody = new QName("MESSAGE_BODY");
            QName bizapiName = new QName("BIZAPI_NAME");
            QName sender = new QName("SENDER");
            QName receiver = new QName("RECEIVER");
            writer.add(eventFactory.createStartElement(envelope, null, soapNsArr.iterator()));
            writer.add(nl);
            writer.add(space);
            writer.add(eventFactory.createStartElement(body, null, null));
            writer.add(nl);
            addSpaces(writer, 2);
            writer.add(eventFactory.createStartElement(invokeBizapi, null, null));
            writer.add(nl);
            addSpaces(writer, 3);
            writer.add(eventFactory.createStartElement(bizapiName, null, null));
            writer.add(eventFactory.createCharacters(bizApi));
            writer.add(eventFactory.createEndElement(bizapiName, null));
            writer.add(nl);
            addSpaces(writer, 3);
            writer.add(eventFactory.createStartElement(sender, null, null));
            writer.add(eventFactory.createCharacters(plapSender));
            writer.add(eventFactory.createEndElement(sender, null));
            writer.add(nl);
            addSpaces(writer, 3);
            writer.add(eventFactory.createStartElement(receiver, null, null));
            writer.add(eventFactory.createCharacters(plapReceiver));
            writer.add(eventFactory.createEndElement(receiver, null));
            writer.add(nl);
            addSpaces(writer, 3);
            writer.add(eventFactory.createStartElement(messageBody, null, null));
            // Level 4 indents the copied content one step deeper than the MESSAGE_BODY tag, which
            // sits at three spaces.
            level = 4;
         }
         // When wrapping, the inner document's declaration is dropped, and so are namespace
         // declarations on its elements, because only one XML declaration may appear.
         copyXml(reader, writer, addSoap, addSoap);
         if (addSoap) {
            writer.add(nl);
            addSpaces(writer, 3);
            writer.add(eventFactory.createEndElement(messageBody, null));
            writer.add(nl);
            addSpaces(writer, 2);
            writer.add(eventFactory.createEndElement(invokeBizapi, null));
            writer.add(nl);
            writer.add(space);
            writer.add(eventFactory.createEndElement(body, null));
            writer.add(nl);
            writer.add(eventFactory.createEndElement(envelope, soapNsArr.iterator()));
            writer.add(nl);
            writer.add(eventFactory.createEndDocument());
         }
         writer.flush();
         writer.close();
         return os.toByteArray();
      } catch (Exception e) {
         return input;
      }
   }

   /**
    * Copies events while writing its own newlines and indentation from level and dropping
    * whitespace-only text. Start/end tags are checked against the stack, and a mismatch throws
    * XMLStreamException.
    */
   private void copyXml(XMLEventReader reader, XMLEventWriter writer, boolean skipDoc, boolean skipNs) throws XMLStreamException {
      boolean inTag = false;
      while (reader.hasNext()) {
         XMLEvent e = reader.nextEvent();
         if (skipDoc && e.isStartDocument()) {
            continue;
         }
         if (skipDoc && e.isEndDocument()) {
            continue;
         }
         // Each start tag goes on a new line at the current level. inTag stays true until an end
         // tag, so an element that holds only text closes on the same line.
         if (e.isStartElement()) {
            writer.add(nl);
            addSpaces(writer, level);
            pushElement((StartElement)e);
            level++;
            inTag = true;
            // An element that declares namespaces is rebuilt from its name alone, which also drops
            // its attributes.
            if (skipNs && ((StartElement)e).getNamespaces().hasNext()) {
               e = eventFactory.createStartElement(((StartElement)e).getName(), null, null);
            }
         } else if (e.isEndElement()) {
            level--;
            popElement((EndElement)e);
            if (!inTag) {
               writer.add(nl);
               addSpaces(writer, level);
            }
            inTag = false;
         } else if (fixTags && e.isCharacters()) {
            String data = ((Characters)e).getData();
            e = fixTag((Characters)e, data, writer, skipNs);
         }
         // Original formatting whitespace is discarded because indentation is written explicitly
         // above.
         if (e.isCharacters() && ((Characters)e).isWhiteSpace()) {
            continue;
         }
         writer.add(e);
      }
   }

   /**
    * Per-instance XML state, so each thread has its own factories, indent level and tag stack.
    */
   private XMLInputFactory inFactory = null;
   private XMLEventFactory eventFactory = null;
   private Characters nl = null;
   private Characters space = null;
   private int level = 0;

   /**
    * Besides the writer, it creates the event factory and the newline and single-space events that
    * every other XML method relies on.
    */
   private XMLEventWriter getXmlWriter(OutputStream os) throws XMLStreamException {
      XMLOutputFactory outFactory = XmlUtil.newXMLOutputFactory();
      XMLEventWriter writer = outFactory.createXMLEventWriter(os, "UTF-8");
      eventFactory = XmlUtil.newXMLEventFactory();
      nl = eventFactory.createIgnorableSpace(NL);
      space = eventFactory.createIgnorableSpace(" ");
      return writer;
   }

   /**
    * Namespace-aware and coalescing, with entity references replaced and external entities not
    * supported.
    */
   private void initXmlReaderFactory() {
      inFactory = XmlUtil.newXMLInputFactory();
      inFactory.setProperty("javax.xml.stream.isNamespaceAware", Boolean.TRUE);
      inFactory.setProperty("javax.xml.stream.isCoalescing", Boolean.TRUE);
      inFactory.setProperty("javax.xml.stream.isReplacingEntityReferences", Boolean.TRUE);
      inFactory.setProperty("javax.xml.stream.isSupportingExternalEntities", Boolean.FALSE);
   }

   private void addSpaces(XMLEventWriter writer, int cnt) throws XMLStreamException {
      for (int i = 0; i < cnt; i++) {
         writer.add(space);
      }
   }

   /**
    * Holds the local names of the currently open elements, innermost on top, for popElement and
    * checkStack.
    */
   private Stack stack = new Stack();
   private static final String SOAP_PREFIX = "SOAP";
   private static final String SOAPENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";
   /**
    * Prefix put before every text value that fixTag replaces, so normalized values stand out in
    * the output.
    */
   private static final String NORMAL_PREFIX = "Normalized text: ";
   private static final String MESSAGE1_START = "Message ";
   private static final String MESSAGE1_END = " is posted to ";
   /**
    * Pattern isDate tries to match at the start of the text.
    */
   private static final String DATE_MASK = "yyyy-MM-dd'T'HH:mm:ss";

   private void pushElement(StartElement e) {
      String tag = e.getName().getLocalPart();
      stack.push(tag);
   }

   /**
    * Compares local names case-insensitively, so namespace prefixes never cause a mismatch.
    */
   private void popElement(EndElement e) throws XMLStreamException {
      String stag = (String)stack.pop();
      String etag = e.getName().getLocalPart();
      if (!stag.equalsIgnoreCase(etag)) {
         throw new XMLStreamException("End element '" + etag + "' doesn't match start element '" + stag + "'");
      }
   }

   /**
    * True when the innermost open elements end with the given path, matched case-insensitively
    * from the top down. For example a stack ending in Envelope, Body, Fault, faultstring matches
    * "Envelope/Body/Fault/faultstring", and so does a deeper stack with the same top four tags.
    */
   private boolean checkStack(String tagPath) {
      String[] tags = tagPath.split("/");
      int size = stack.size();
      if (tags.length > size) {
         return false;
      }
      for (int i = 1; i <= tags.length; i++) {
         if (!tags[tags.length - i].equalsIgnoreCase((String)stack.elementAt(size - i))) {
            return false;
         }
      }
      return true;
   }

   /**
    * Tries the checks in this order and uses the first one that matches: GUID, timestamp, message
    * ID, invocation fault, stack trace, error detail, a "Message … is posted to" sentence, then
    * Base64 XML inside MESSAGE_VALUE. Text that matches none is returned unchanged.
    */
   private Characters fixTag(Characters e, String data, XMLEventWriter writer, boolean skipNs) throws XMLStreamException {
      if (Str.isEmpty(data)) {
         return e;
      }
      if (isGuid(data)) {
         e = eventFactory.createCharacters(NORMAL_PREFIX + "GUID");
      } else if (isDate(data)) {
         e = eventFactory.createCharacters(NORMAL_PREFIX + "2001-01-01T10:15:45");
      } else if (isMessageId(data)) {
         e = eventFactory.createCharacters(NORMAL_PREFIX + "Message ID");
      } else if (isInvocationException(data)) {
         e = eventFactory.createCharacters(NORMAL_PREFIX + "SOAP-InvocationException");
      } else if (isStackTrace(data)) {
         e = eventFactory.createCharacters(NORMAL_PREFIX + getNewStackTrace(data));
      } else if (isErrorDetail(data)) {
         e = eventFactory.createCharacters(fixColon(data));
      } else if (data.startsWith(MESSAGE1_START)) {
         int ix = data.indexOf(MESSAGE1_END);
         if (ix > 0) {
            e = eventFactory.createCharacters(NORMAL_PREFIX + "Message NNN is posted to "
               + data.substring(ix + MESSAGE1_END.length()));
         }
      } else if (checkStack("MESSAGE_BODIES/MESSAGE_BODY/MESSAGE_VALUE") && data.length() > 40) {
         try {
            InputStream is = new ByteArrayInputStream(data.getBytes());
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            new Base64().decode(is, os);
            // The decoded text is parsed once before anything is written, so text that is not XML
            // leaves the output unchanged.
            XMLEventReader check = inFactory.createXMLEventReader(new ByteArrayInputStream(os.toByteArray()), "UTF-8");
            while (check.hasNext()) {
               check.nextEvent();
            }
            is = new ByteArrayInputStream(os.toByteArray());
            XMLEventReader reader = inFactory.createXMLEventReader(is, "UTF-8");
            QName b64 = new QName("BASE64_DECODED");
            writer.add(nl);
            addSpaces(writer, level);
            writer.add(eventFactory.createStartElement(b64, null, null));
            level++;
            // The nested copy shares the same stack and level, so checkStack and indentation keep
            // working inside the decoded document.
            copyXml(reader, writer, true, skipNs);
            level--;
            writer.add(nl);
            addSpaces(writer, level);
            writer.add(eventFactory.createEndElement(b64, null));
            writer.add(nl);
            addSpaces(writer, level - 1);
            // The original Base64 text is replaced by a newline event, because the decoded copy
            // has already been written.
            e = nl;
         } catch (Exception ex) {
            // no text changes
         }
      }
      return e;
   }

   /**
    * Accepts only the 8-4-4-4-12 form: 36 characters, dashes at indexes 8, 13, 18 and 23, and hex
    * digits in either case everywhere else.
    */
   private boolean isGuid(String text) {
      if (Str.isEmpty(text)) {
         return false;
      }
      if (text.length() != 36) {
         return false;
      }
      if (text.charAt(8) != '-') {
         return false;
      }
      if (text.charAt(13) != '-') {
         return false;
      }
      if (text.charAt(18) != '-') {
         return false;
      }
      if (text.charAt(23) != '-') {
         return false;
      }
      for (int i = 0; i < 36; i++) {
         if (i == 8 || i == 13 || i == 18 || i == 23) {
            continue;
         }
         char ch = text.charAt(i);
         if ((ch >= 'A' && ch <= 'F') || (ch >= 'a' && ch <= 'f') || (ch >= '0' && ch <= '9')) {
            continue;
         } else {
            return false;
         }
      }
      return true;
   }

   private SimpleDateFormat sdfmt = null;

   /**
    * The formatter is created lazily, one per instance. A parse that consumes any characters
    * counts as a timestamp, so text that merely starts with one also matches.
    */
   private boolean isDate(String text) {
      if (Str.isEmpty(text)) {
         return false;
      }
      if (sdfmt == null) {
         sdfmt = new SimpleDateFormat(DATE_MASK);
      }
      ParsePosition pos = new ParsePosition(0);
      sdfmt.parse(text, pos);
      return pos.getIndex() > 0;
   }

   /**
    * Any text that Float.parseFloat accepts counts, including decimals and exponent forms.
    */
   private boolean isNumber(String text) {
      try {
         Float.parseFloat(text);
         return true;
      } catch (NumberFormatException x) {
         return false;
      }
   }

   /**
    * Numbers are treated as message IDs only under the four listed element paths, and only those
    * numbers are replaced.
    */
   private boolean isMessageId(String text) {
      if (Str.isEmpty(text)) {
         return false;
      }
      if (checkStack("APPLICATION_MESSAGE/SEQ_NO")) {
         return isNumber(text);
      } else if (checkStack("APPLICATION_MESSAGE/APPLICATION_MESSAGE_ID")) {
         return isNumber(text);
      } else if (checkStack("APPLICATION_MESSAGE/ADDRESS_LABEL_LIST/ADDRESS_LABEL/APPLICATION_MESSAGE_ID")) {
         return isNumber(text);
      } else if (checkStack("MESSAGE_BODIES/MESSAGE_BODY/APPLICATION_MESSAGE_ID")) {
         return isNumber(text);
      }
      return false;
   }

   /**
    * The fault string must contain "InvocationException" after at least one leading character.
    */
   private boolean isInvocationException(String text) {
      if (Str.isEmpty(text)) {
         return false;
      }
      if (checkStack("Envelope/Body/Fault/faultstring") && text.indexOf("InvocationException") > 0) {
         return true;
      }
      return false;
   }

   /**
    * Any non-empty text in a fault's stacktrace element matches.
    */
   private boolean isStackTrace(String text) {
      if (Str.isEmpty(text)) {
         return false;
      }
      if (checkStack("Envelope/Body/Fault/detail/error/stacktrace")) {
         return true;
      }
      return false;
   }

   /**
    * Keeps the text up to and including the first ')', which is normally the first frame's source
    * location.
    */
   private String getNewStackTrace(String text) {
      if (Str.isEmpty(text)) {
         return text;
      }
      int ix = text.indexOf(')');
      if (ix > 0) {
         return text.substring(0, ix + 1);
      }
      return text;
   }

   /**
    * Any non-empty text in a fault's errordetail element matches.
    */
   private boolean isErrorDetail(String text) {
      if (Str.isEmpty(text)) {
         return false;
      }
      if (checkStack("Envelope/Body/Fault/detail/error/errordetail")) {
         return true;
      }
      return false;
   }

   /**
    * Removes the space before the first " :", so "Error :detail" becomes "Error:detail".
    */
   private String fixColon(String text) {
      if (Str.isEmpty(text)) {
         return text;
      }
      int ix = text.indexOf(" :");
      if (ix >= 0) {
         return text.substring(0, ix) + text.substring(ix + 1);
      }
      return text;
   }
}
