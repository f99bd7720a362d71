/*
 * Runs the connector server as a StaServer. At startup it loads connectors from the command-line
 * arguments, starts their agents, initializes their senders, and then starts a thread that checks
 * the senders every ten seconds until the inherited stop flag is set. Shutdown stops agents before
 * senders. Log calls that arrive before the loader exists are dropped.
 */
package ifs.fnd.connectserver;

import ifs.fnd.connectserver.setup.ConnectorLoader;
import ifs.fnd.ifw.sta.StaServer;
import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;

public class ConnectorServer extends StaServer {

    private ConnectorLoader cnLoader;
    private Thread checker = new SenderChecker();

    private ConnectorServer () {
    }
  
    protected void initializeServer(String args[]) throws Throwable {
        cnLoader = new ConnectorLoader(args);
        cnLoader.startAgents();
        cnLoader.initializeSenders();
        // The checker starts only after the senders are initialized, so its first checkSenders
        // call finds them ready.
        checker.start();
    }

    protected void performShutdown() {
        if (cnLoader!=null) {
            // Each shutdown step has its own catch, so a failing agent shutdown does not prevent
            // the senders from shutting down.
            try {cnLoader.shutdownAgents();} catch (Throwable any) {}
            try {cnLoader.shutdownSenders();} catch (Throwable any) {}
        }
    }

    protected void writeToLog(String message, Throwable t, int level) {
        if (cnLoader!=null) {
            cnLoader.writeToLog(message+(t==null?"":t.toString()), level);  
        }
    }

    /**
     *  Checks the senders every ten seconds until the server is stopped.
     */
    private class SenderChecker extends Thread {
        public void run(){
            while (!stop) {
                try {
                    // Sleeping before checking gives a ten-second delay before the first check. A
                    // failure is logged and the loop continues.
                    sleep(10000);
                    cnLoader.checkSenders();
                } catch (Throwable t) {
                    System.err.println(t);
                    Logger log = LogMgr.getIntegrationLogger();
                    log.error(t, "Error while checking senders", new Object[0]);
                    if (cnLoader!=null) {
                        cnLoader.writeToLog("Error while checking senders: "+t, 3);  
                    }
                }
            }
        }
    }

    public static void main (String args[]) {
        main(new ConnectorServer(), args);
    }    
}
