// Stand-in for the framework's application server access point, which is not served: a connection string
// and credentials that can be made the current thread's server.
package ifs.fnd.ap;

public class Server {

    private static final ThreadLocal<Server> CURRENT = new ThreadLocal<>();

    private String connectionString;
    private String user;
    private String password;

    public void setConnectionString(String connectionString) {
        this.connectionString = connectionString;
    }

    public void setCredentials(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public void saveToThread() {
        CURRENT.set(this);
    }

    /** The server that saveToThread left on this thread, or null. */
    public static Server getFromThread() {
        return CURRENT.get();
    }

    public String getConnectionString() {
        return connectionString;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
