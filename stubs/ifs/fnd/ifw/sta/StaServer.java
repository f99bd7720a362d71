// Stand-in for the framework's standalone-server base, which is not served: starts a server, runs it until
// Ctrl+C or SIGTERM, then shuts it down. CONFIG reads the application server connection from settings.
package ifs.fnd.ifw.sta;

public abstract class StaServer {

    public static final Config CONFIG = new Config();

    protected volatile boolean stop;

    protected StaServer() {
    }

    protected abstract void initializeServer(String[] args) throws Throwable;

    protected abstract void performShutdown();

    protected abstract void writeToLog(String message, Throwable t, int level);

    /** Initializes the server; a failure is printed and ends the program with exit code 1. */
    protected static void main(StaServer server, String[] args) {
        try {
            server.initializeServer(args);
        } catch (Throwable t) {
            System.err.println("Server could not be started: " + t);
            System.exit(1);
        }
        server.writeToLog("Server is started", null, 1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop = true;
            server.performShutdown();
            server.writeToLog("Server is stopped", null, 1);
        }));
    }

    /** The connection to the application server, from system properties read at each call. */
    public static class Config {

        public String getConnectionUrl() {
            return System.getProperty("fnd.connection.url");
        }

        public String getConnectUser() {
            return System.getProperty("fnd.connect.user");
        }

        public String getConnectPassword() {
            return System.getProperty("fnd.connect.password");
        }

        public String getLocale() {
            return System.getProperty("fnd.locale", "en-US");
        }
    }
}
