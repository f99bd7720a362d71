/*
 * Builds a connect server from its arguments: it reads the INS and SYSOUT arguments, loads the
 * instance's server configuration and turns each entry of its CONNECTORS list into a reader, a
 * sender or both. For each usable connector it keeps the name, the optional JarLoader, the
 * reflected classes and a ConnectorFramework in parallel arrays at one shared index, counted by
 * connectorCnt. The public methods walk those first connectorCnt slots and drive the connector
 * classes by reflection, through a public constructor taking a ConnectorFramework and the
 * no-argument methods start, init, shutdown and check. Readers and senders are only created by
 * startAgents and initializeSenders, so those must run before the matching shutdown or check
 * calls.
 */
package ifs.fnd.connectserver.setup;

import ifs.fnd.base.MissingConfigParameterInstanceException;
import ifs.fnd.base.SystemException;
import ifs.fnd.connectserver.ConnectorFramework;
import ifs.fnd.connectserver.http.HTTPServer;
import ifs.fnd.ifw.sta.UnauthorizedAccessException;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.log.Tags;
import ifs.fnd.service.IfsConstants;
import ifs.fnd.tc.framework.util.Debug;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.StringTokenizer;
import java.util.jar.Manifest;

public class ConnectorLoader
{
   /**
    * Connector names, indexed like every array below; only indexes below connectorCnt hold a
    * loaded connector.
    */
   private String[] instance;
   private Class[] agentConnClass;
   private Object[] agentConnObject;
   private Class[] senderConnClass;
   private Object[] senderConnObject;
   private ConnectorFramework[] fwObject;
   private JarLoader[] jLoader;
   /**
    * Whether the connector at an index has a reader class; the next field does the same for a
    * sender class, and both may be true.
    */
   private boolean[] agent;
   private boolean[] sender;
   private int connectorCnt;
   private String sServerInstance;
   /**
    * Taken from HTTP_PORT; initializeSenders starts the HTTP listener only when this is above
    * zero.
    */
   private int httpPort;
   private HTTPServer httpServer;
   /**
    * Stays "UNKNOWN" until the server configuration has loaded.
    */
   private String appServer="UNKNOWN";
   private Debug log;
   private Tags tag;

   /**
    * Needs at least one argument and an INS=name argument, or it throws a SystemException. It also
    * throws when no connector can be built.
    */
   public ConnectorLoader(String[] args) throws Exception
   {
      Logger logger=LogMgr.getIntegrationLogger();
      if (args.length==0) throw new SystemException("No instance name is specified for this connector server");
      Arguments arguments=new Arguments(args);
      // Get arguments
      String sConnectors=arguments.getArgument("READER");
      sServerInstance   =arguments.getArgument("INS");
      String sysOut       =arguments.getArgument("SYSOUT");
      tag=new Tags(sServerInstance);
      // Defaults for cache and compression
      boolean useCache=false;
      boolean useCompression=false;
      // Re-direct output if needed
      if (sysOut!=null)
      {
         // All console output and errors go to the file named by SYSOUT.
         java.io.PrintStream ps= new java.io.PrintStream(new java.io.FileOutputStream(sysOut));
         System.setOut(ps);
         System.setErr(ps);
         // Standard input becomes an empty stream, so any read sees end of input at once.
         System.setIn(new ByteArrayInputStream(new byte[0]));
      }
      else
      {
         System.setOut(System.out);
         System.setErr(System.err);
         System.setIn(System.in);
      }
      // Load parameter from servers
      if (sServerInstance!=null)
      {
         System.out.println("Starting ConnectServer Instance="+sServerInstance);
         ParameterList connectorList=null;
         int tryCnt=0;
         while (true)
         {
            try
            {
               System.out.println("Trying to load data from System Configuration...");
               // The counter stops at 10, so the waits after failures are 2, 4, 6 … up to 20
               // seconds, then 20 seconds for every further attempt.
               if (tryCnt<10) tryCnt++;
               connectorList=new ParameterList(sServerInstance,"Servers",false);
            }
            catch (Throwable t)
            {
               // Only a missing configuration or bad credentials end the loop with an exception.
               // Any other failure is logged, waited out and retried with no upper limit on
               // attempts.
               logger.error(t);
               if (t instanceof MissingConfigParameterInstanceException)
               {
                  System.out.println("Configuration not found. Aborting...");
                  throw (MissingConfigParameterInstanceException)t;
               }
               else if (t instanceof UnauthorizedAccessException)
               {
                  System.out.println("Invalid username/password. Aborting...");
                  throw (UnauthorizedAccessException)t;
               }
               Thread.sleep(tryCnt*2000);
               continue;
            }
            break;
         }
         if (connectorList==null) throw new SystemException("No contact with System Configuration");
         System.out.println("Data from System Configuration is loaded");
         //
         // Read parameter values from the server configuration
         //
         sConnectors=connectorList.getParameter("CONNECTORS");
         useCache=connectorList.getBooleanParameter("USE_CACHE");
         useCompression=connectorList.getBooleanParameter("USE_COMPRESSION");
         httpPort=connectorList.getNumParameter("HTTP_PORT");
         // Define default error directory
         String errorDirectory=connectorList.getParameter("ERROR_DIRECTORY");
         // The default keeps its $FNDEXT_HOME and $INSTANCE placeholders as written and passes
         // them unchanged to each ConnectorFramework.
         if (errorDirectory==null) errorDirectory="$FNDEXT_HOME/instance/$INSTANCE/error_files";
         if (logger.debug) logger.debug("Error directory: '&1'",errorDirectory);
         // Log file prefix
         String logFile=connectorList.getParameter("LOG_FILE");
         // With instance "CS1" and no LOG_FILE, the log file is "CS1.log".
         if (logFile==null) logFile=sServerInstance+".log";
         // Create the debugger
         log=new Debug(true,"HIGH",sServerInstance,logFile);
         appServer=IfsConstants.IFS_INSTANCE.toUpperCase();
         if (logger.info) logger.info(tag,"Connected to system '&1'",appServer);
         log.writeToLog("Connected to system = "+appServer,sServerInstance,1);
         //
         // Get connector receivers defined for this connectserver
         //
         StringTokenizer tokenConnectors=null;
         if (sConnectors!=null)
         {
            StringBuffer sb=new StringBuffer();
            // Newlines become commas and every character at or below a space is dropped, so "A,
            // B\nC" becomes "A,B,C" and yields three names. Empty pieces such as in "A,,B" are
            // skipped by StringTokenizer.
            for (int i=0;i<sConnectors.length();i++)
            {
               char c=sConnectors.charAt(i);
               if (c=='\n') sb.append(",");
               if (c>' ') sb.append(c);
            }
            tokenConnectors=new StringTokenizer(sb.toString(),",");
         }
         // Check the number of receivers
         int totalCnt=0;
         if (tokenConnectors!=null) totalCnt=tokenConnectors.countTokens();
         if (totalCnt==0)
         {
            logger.error(tag,"No connector receivers are defined for this server");
            log.writeToLog("No connector receivers are defined for this server",sServerInstance,3);
            throw new SystemException("No connector receivers are defined for this server");
         }
         //
         // Load all connectors
         //
         agentConnClass=new Class[totalCnt];
         agentConnObject=new Object[totalCnt];
         senderConnClass=new Class[totalCnt];
         senderConnObject=new Object[totalCnt];
         fwObject=new ConnectorFramework[totalCnt];
         jLoader=new JarLoader[totalCnt];
         agent=new boolean[totalCnt];
         sender=new boolean[totalCnt];
         instance=new String[totalCnt];
         int cnt=0;
         if (tokenConnectors!=null) while (tokenConnectors.hasMoreTokens())
         {
            String sInstance=tokenConnectors.nextToken().trim();
            Tags instTag=new Tags(sInstance);
            instTag.add(tag);
            //
            // Load parameters
            //
            ParameterList connectorCfg;
            try
            {
               // A connector's settings are looked up under both the reader and sender categories.
               // If that fails, the connector is logged as unconfigured and skipped.
               connectorCfg=new ParameterList(sInstance,"ConnectorReaders,ConnectorSenders");
            }
            catch (Exception e)
            {
               log.writeToLog("Has no configuration",sInstance,2);
               if (logger.warning) logger.warning("&1 has no configuration",sInstance);
               continue;
            }
            //
            // Load and check JAR file
            //
            try
            {
               String jarFilePath=connectorCfg.getParameter("JAR_FILE");
               // Without JAR_FILE the loader slot stays null. Class names then come from
               // MANIFEST.MF in the working directory, and classes load through Class.forName.
               if (jarFilePath!=null) jLoader[cnt]=new JarLoader(replaceHomePaths(jarFilePath));
               else jLoader[cnt]=null;
            }
            catch (Exception e)
            {
               logger.error(e,instTag,"Can't load JAR file");
               log.writeToLog("Can't load jarfile",sInstance,3);
               continue;
            }
            //
            // Get classes for esender and receiver
            //
            String tcName=connectorCfg.getInstanceName();
            String readerClassName=getReaderClassName(jLoader[cnt]);
            String senderClassName=getSenderClassName(jLoader[cnt]);
            // Check that there is a class
            if (readerClassName!=null&&senderClassName==null)
            {
               //
               // Create access to class
               //
               try
               {
                  // A class lookup or framework failure is logged and the connector is skipped
                  // with cnt unchanged.
                  agentConnClass[cnt]=findClass(readerClassName,jLoader[cnt]);
                  fwObject[cnt]=new ConnectorFramework(arguments,sInstance,tcName,connectorCfg,useCache,useCompression,log,errorDirectory,appServer);
                  agent[cnt]=true;
                  sender[cnt]=false;
                  instance[cnt]=sInstance;
                  cnt++;
               }
               catch (Exception e)
               {
                  logger.error(e,instTag,"Can't create framework for reader");
                  log.writeToLog("Can't create framework for reader ("+e.toString()+")",sInstance,3);
               }
            }
            else if (senderClassName!=null&&readerClassName==null)
            {
               //
               // Create access to class
               //
               try
               {
                  senderConnClass[cnt]=findClass(senderClassName,jLoader[cnt]);
                  fwObject[cnt]=new ConnectorFramework(arguments,sInstance,tcName,connectorCfg,useCache,useCompression,log,errorDirectory,appServer);
                  agent[cnt]=false;
                  sender[cnt]=true;
                  instance[cnt]=sInstance;
                  cnt++;
               }
               catch (Exception e)
               {
                  logger.error(e,instTag,"Can't create framework for sender");
                  log.writeToLog("Can't create framework for sender ("+e.toString()+")",sInstance,3);
               }
            }
            else if (readerClassName!=null&&senderClassName!=null)
            {
               //
               // Create access to class
               //
               try
               {
                  agentConnClass[cnt]=findClass(readerClassName,jLoader[cnt]);
                  senderConnClass[cnt]=findClass(senderClassName,jLoader[cnt]);
                  fwObject[cnt]=new ConnectorFramework(arguments,sInstance,tcName,connectorCfg,useCache,useCompression,log,errorDirectory,appServer);
                  agent[cnt]=true;
                  sender[cnt]=true;
                  instance[cnt]=sInstance;
                  cnt++;
               }
               catch (Exception e)
               {
                  logger.error(e,instTag,"Can't create framework for sender & reader");
                  log.writeToLog("Can't create framework for sender & reader ("+e.toString()+")",sInstance,3);
               }
            }
         }
         // Set the number of started connectors
         connectorCnt=cnt;
         // Make sure that we have at least one connector
         if (cnt==0)
         {
            logger.error(tag,"No connector receivers can be started for this server");
            log.writeToLog("No connector receivers can be started for this server",sServerInstance,3);
            throw new SystemException("No connector receivers can be started for this server");
         }
      }
      else throw new SystemException("Server instance must be specified");
   }

   /**
    * Creates each reader through its public constructor taking a ConnectorFramework and starts it.
    * An exception thrown by a constructor or by start is rethrown unwrapped and stops the remaining
    * readers from starting.
    */
   public void startAgents() throws Throwable
   {
      try
      {
         Class[] cl=new Class[1];
         // The single constructor parameter type every connector class must accept.
         cl[0]=Class.forName("ifs.fnd.connectserver.ConnectorFramework");
         Object[] obj=new Object[1];
         for (int i=0;i<connectorCnt;i++)
         if (agent[i])
         {
            // Instantiate connector receivers
            Constructor con=agentConnClass[i].getConstructor(cl);
            obj[0]=fwObject[i];
            agentConnObject[i]=con.newInstance(obj);
            // Only failures thrown inside the constructor or start are unwrapped. A missing
            // constructor or start method propagates as the reflection exception itself.
            agentConnClass[i].getMethod("start",new Class[0]).invoke(agentConnObject[i],new Object[0]);
            System.out.println(instance[i]+" is started");
         }
      }
      catch (InvocationTargetException ite)
      {
         throw ite.getTargetException();
      }
   }

   /**
    * Calls the public no-argument shutdown of each reader created by startAgents. Exceptions
    * thrown inside shutdown are logged and the loop goes on, while reflection failures such as a
    * missing method propagate and stop it.
    */
   public void shutdownAgents() throws Throwable
   {
      Class[] cl=new Class[0];
      Object[] obj=new Object[0];
      for (int i=0;i<connectorCnt;i++)
      if (agent[i]) try
      {
         // Shut down connector receivers
         java.lang.reflect.Method shutdown=agentConnClass[i].getMethod("shutdown",cl);
         shutdown.invoke(agentConnObject[i],obj);
         System.out.println(instance[i]+" is closed");
      }
      catch (InvocationTargetException ite)
      {
         Logger logger=LogMgr.getIntegrationLogger();
         logger.error(ite,"Error during agent shutdown");
      }
   }

   /**
    * Creates each sender and calls its public no-argument init. An exception thrown inside either
    * step is rethrown unwrapped and stops the remaining senders. Then the HTTP listener starts when
    * the server instance has an HTTP_PORT.
    */
   public void initializeSenders() throws Throwable
   {
      try
      {
         Class[] cl=new Class[1];
         cl[0]=Class.forName("ifs.fnd.connectserver.ConnectorFramework");
         Object[] obj=new Object[1];
         for (int i=0;i<connectorCnt;i++)
         if (sender[i])
         {
            // Instantiate connector senders
            Constructor con=senderConnClass[i].getConstructor(cl);
            obj[0]=fwObject[i];
            senderConnObject[i]=con.newInstance(obj);
            // Initialize the sender
            java.lang.reflect.Method init=senderConnClass[i].getMethod("init",new Class[0]);
            // init runs right after the sender is created; the next sender is only created once it
            // returns.
            init.invoke(senderConnObject[i],new Object[0]);
            System.out.println(instance[i]+" sender is initialized");
         }
         if (httpPort>0)
         {
            // The listener gets the sender flags, frameworks, classes and instances by shared
            // index so it can reach each sender.
            httpServer=new HTTPServer(httpPort,sServerInstance,sender,fwObject,senderConnClass,senderConnObject,log);
            httpServer.start();
         }
      }
      catch (InvocationTargetException ite)
      {
         throw ite.getTargetException();
      }
   }

	/**
	 * Shuts the HTTP listener down, then calls shutdown on each sender. Exceptions thrown inside it
	 * are logged and the loop continues.
	 */
	public void shutdownSenders() throws Throwable
	{
		if (httpServer!=null) httpServer.shutdown();
		Class[] cl=new Class[0];
		Object[] obj=new Object[0];
		// Only exceptions raised inside a sender's shutdown are caught. A missing shutdown method
		// or reflection failure ends the loop.
		for (int i=0;i<connectorCnt;i++)
		if (sender[i]) try
		{
			// Shut down connector senders
			java.lang.reflect.Method shutdown=senderConnClass[i].getMethod("shutdown",cl);
			shutdown.invoke(senderConnObject[i],obj);
			System.out.println(instance[i]+" is stopped");
		}
		catch (InvocationTargetException ite)
		{
			Logger logger=LogMgr.getIntegrationLogger();
			logger.error(ite,"Error during sender shutdown");
		}
	}

   /**
    * Calls the public no-argument check of each sender, so initializeSenders must have created
    * them first. Errors thrown inside check are logged and the loop continues.
    */
   public void checkSenders() throws Throwable
   {
      Class[] cl=new Class[0];
      Object[] obj=new Object[0];
      for (int i=0;i<connectorCnt;i++)
      if (sender[i]) try
      {
         // Check connector senders
         java.lang.reflect.Method check=senderConnClass[i].getMethod("check",cl);
         check.invoke(senderConnObject[i],obj);
      }
      catch (InvocationTargetException ite)
      {
         Logger logger=LogMgr.getIntegrationLogger();
         logger.error(ite,"Error during sender checking");
      }
   }

   /**
    * Returns the manifest's "Sender-class" attribute, from the JAR or from MANIFEST.MF in the
    * working directory. Any failure, such as a missing file, gives null, which the constructor
    * reads as "no sender".
    */
   private String getSenderClassName(JarLoader jl)
   {
      try
      {
         if (jl!=null) return jl.getSenderClassName();
         else
         {
            Manifest mf=new Manifest(new ByteArrayInputStream(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("MANIFEST.MF"))));
            return mf.getMainAttributes().getValue("Sender-class");
         }
      }
      catch (Exception e)
      {
         return null;
      }
   }

   /**
    * Same lookup as getSenderClassName for the "Receiver-class" attribute; null means the
    * connector has no reader.
    */
   private String getReaderClassName(JarLoader jl)
   {
      try
      {
         if (jl!=null) return jl.getReaderClassName();
         else
         {
            Manifest mf=new Manifest(new ByteArrayInputStream(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("MANIFEST.MF"))));
            return mf.getMainAttributes().getValue("Receiver-class");
         }
      }
      catch (Exception e)
      {
         return null;
      }
   }

   /**
    * A connector without a JAR has its classes resolved by Class.forName.
    */
   private Class findClass(String className,JarLoader jl) throws Exception
   {
      if (jl!=null) return jl.findClass(className);
      else return Class.forName(className);
   }

   /**
    * The placeholder is replaced where it stands, cut by its length (12 for $FNDEXT_HOME, 9 for
    * $IFS_HOME). With IFS_HOME "/opt/ifs", "$IFS_HOME/lib/c.jar" becomes "/opt/ifs/lib/c.jar".
    * Both placeholders map to IFS_HOME.
    */
   private String replaceHomePaths(String jarPath)
   {
      int index1=jarPath.indexOf("$FNDEXT_HOME");
      String fndCnHome=IfsConstants.IFS_HOME;
      int index2=jarPath.indexOf("$IFS_HOME");
      String ifsHome=IfsConstants.IFS_HOME;
      // Only the first placeholder found is replaced, and $FNDEXT_HOME is tried before $IFS_HOME.
      // When IFS_HOME is null the path comes back unchanged.
      if ((index1!=-1)&&(fndCnHome!=null))
      {
         return jarPath.substring(0,index1)+fndCnHome+jarPath.substring(index1+12);
      }
      else if ((index2!=-1)&&(ifsHome!=null))
      {
         return jarPath.substring(0,index2)+ifsHome+jarPath.substring(index2+9);
      }
      return jarPath;
   }

   /**
    * Writes to the server's Debug log under the server instance name; this class uses category 1
    * for the connection notice, 2 for missing configuration and 3 for errors.
    */
   public void writeToLog(String text,int category)
   {
      if (log!=null) log.writeToLog(text,sServerInstance,category);
   }
}
