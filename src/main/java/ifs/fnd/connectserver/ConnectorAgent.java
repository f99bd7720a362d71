package ifs.fnd.connectserver;

import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;
import ifs.fnd.util.Str;

/**
 *  Base class for an Agent. The Agent runs its work in a thread of its
 *  own; subclasses implement that work in doRun().
 *
 */

public abstract class ConnectorAgent implements Runnable {
    
    public  ConnectorFramework fw;
    private volatile boolean   stop;
    private Thread             agentThread;

    /**
     *  Create a new Agent.
     *
     *  @param fw the ConnectorFramework object for this connection.
     */
    public ConnectorAgent(ConnectorFramework fw) {
        this.fw     = fw;
        // The thread is created here but not started. start() must be called exactly once, since a
        // Java thread cannot be started twice.
        agentThread = new Thread(this);
    }
    
    /**
     *  The Agent will start all work here.
     */
    public void start() { 
        agentThread.start(); 
        fw.writeInfoToLog("Is started");
    }
    
    /**
     *  The run method have to be final in the object so we can do some
     *  common error handling.
     */
    public final void run() {
        // Any Throwable from doRun is logged here and ends the agent, so no error leaves the agent
        // thread uncaught.
        try {
            
            doRun();
            
        } catch (Throwable t) {
        // Catch any kind of error, even serious JVM errors	        
            
            Logger log = LogMgr.getIntegrationLogger();
            log.error(t, fw.getTag(), "Cought throwable while executing the &1 agent.", new Object[] {fw.getTag().toString()});

            System.out.println(Str.formatMessage ("Stopping agent &1 due to fatal error.",new Object[] {fw.getTag().toString()}));
        }
    }
    
    /**
     *  The work of the Agent, executed in the Agent thread.
     */
    public abstract void doRun();
    
    /**
     *  In case you have to clean up anything at end.
     */
    protected void cleanUp() {}
    
    /**
     * doRun is expected to poll this and return once shutdown has set it.
     */
    public boolean isStopped() { return stop; }
    
    /**
     *  Perform shutdown. Will wait for the Agent thread to stop running and in
     *  worst case if it will not stop in 20 seconds, stop waiting and drop the
     *  reference to the thread.
     */
    public void shutdown() {
        stop = true;

        // Polls every 100 ms up to 200 times, so the wait is at most about 20 seconds. cleanUp
        // runs on both exits.
        for (int delayCnt = 200; delayCnt > 0; delayCnt--) {

            // An interrupted sleep is ignored, so the wait still runs its full count.
            try {
                Thread.sleep(100);
            } catch (Exception e) {}

            if (!agentThread.isAlive()) {
                fw.writeInfoToLog("Is stopped");
                cleanUp();
                return;
            }
        }

        agentThread = null;
        cleanUp();
        fw.writeInfoToLog("Is destroyed");
    }
}
