/*
 * Abstract base for connectors that keep an AppContext and, once started, a Scheduler session;
 * subclasses supply messaging, fetching, availability checks and socket attachment.
 */
package app.core;

import java.net.DatagramSocket;
import java.net.Socket;

public abstract class BaseConnector implements ChartMarker {

    private AppContext context;
    protected Scheduler session;

    protected BaseConnector() {
    }

    public BaseConnector(AppContext context) {
        this.context = context;
    }

    /**
     * The context must come from the one-argument constructor; the no-argument one leaves it null,
     * so start then fails.
     */
    public void start() {
        BaseClient cl = context.getFileHelper();
        this.session = new Scheduler(cl, false, null, false);
    }

    public abstract PopupMenus createMessage(String partnerId, String keyId);
    public abstract void send(PopupMenus msg);
    public abstract Task<PopupMenus> fetch(String path, String uri);
    public abstract Task<Boolean> checkAvailable(String requestId);
    public abstract void attachSocket(Socket link);
    public abstract void attachDatagram(DatagramSocket rawSocket);
}
