package ifs.fnd.connectserver;

/** A reader agent that ConnectorServerTest packs into a JAR of its own. */
public class ProbeAgent extends ConnectorAgent {

    public ProbeAgent(ConnectorFramework fw) {
        super(fw);
    }

    @Override
    public void doRun() {
        fw.writeInfoToLog("Probe agent runs");
        while (!isStopped()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
