/*
 * Lends one real connection out for XA work. getConnection wraps it in a dynamic proxy handle.
 * Closing a handle only notifies the registered ConnectionEventListeners, while close on this
 * object closes the real connection. getXAResource builds the database-specific XA resource once
 * through the data source and hands out a new BaseXAResource wrapper over it on every call.
 * setGlobalTransaction goes through that same resource, so getXAResource must have been called
 * before it.
 */
package macromedia.jdbcx.base;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.StatementEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

import macromedia.jdbc.base.BaseConnection;
import macromedia.jdbc.base.BaseExceptions;

/**
 * An XA connection over one real connection, opened prepared for XA. getConnection hands out a
 * handle to it; closing the handle tells the listeners and leaves the real connection open.
 */
public class BaseXAConnection implements XAConnection {

    private static String footprint = "$Revision:   1.0  $";

    BaseConnection realConnection;

    private BaseXADataSource dataSource;

    private BaseExceptions exceptions;

    private BaseImplXAResource implXAResource;

    /**
     * Listeners registered through addConnectionEventListener; a listener added twice is kept, and
     * told, twice.
     */
    private ArrayList<ConnectionEventListener> listeners = new ArrayList<ConnectionEventListener>();

    public BaseXAConnection(BaseXADataSource dataSource, BaseConnection realConnection, BaseExceptions exceptions) {
        this.dataSource = dataSource;
        this.realConnection = realConnection;
        this.exceptions = exceptions;
    }

    public Connection getConnection() throws SQLException {
        // A handle is refused once the real connection is closed, with the same exception number a
        // call on a closed handle gets.
        if (realConnection.isClosed()) {
            throw exceptions.getException(6009);
        }
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class},
                new InvocationHandler() {
                    // Kept per handle: each getConnection call gets its own flag, so closing one
                    // handle leaves other handles over the same real connection usable.
                    private boolean closed;

                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("close")) {
                            if (!closed) {
                                closed = true;
                                // The listeners are told from a copy of the list, so one that
                                // removes itself while handling the event does not break the loop;
                                // a second close on the same handle tells no one.
                                for (ConnectionEventListener listener : new ArrayList<ConnectionEventListener>(listeners)) {
                                    listener.connectionClosed(new ConnectionEvent(BaseXAConnection.this));
                                }
                            }
                            return null;
                        }
                        if (method.getName().equals("isClosed")) {
                            // isClosed still answers after close, and also reports true once the
                            // real connection has been closed underneath the handle.
                            return closed || realConnection.isClosed();
                        }
                        if (closed) {
                            throw exceptions.getException(6009);
                        }
                        try {
                            return method.invoke(realConnection, args);
                        } catch (InvocationTargetException e) {
                            // Unwraps the reflection wrapper so the caller sees the real
                            // connection's own SQLException or runtime exception.
                            throw e.getCause();
                        }
                    }
                });
    }

    public void close() throws SQLException {
        realConnection.close();
    }

    public XAResource getXAResource() throws SQLException {
        // Built once and then kept; a null from the data source becomes exception 6023 and nothing
        // is stored, so the next call asks the data source again.
        if (implXAResource == null) {
            implXAResource = dataSource.createImplXAResource(realConnection);
            if (implXAResource == null) {
                throw exceptions.getException(6023);
            }
        }
        return new BaseXAResource(this, implXAResource);
    }

    /**
     * Switches the real connection into or out of a global transaction.
     */
    void setGlobalTransaction(boolean inGlobalTransaction) {
        implXAResource.setGlobalTransaction(inGlobalTransaction);
    }

    public void addConnectionEventListener(ConnectionEventListener listener) {
        listeners.add(listener);
    }

    public void removeConnectionEventListener(ConnectionEventListener listener) {
        listeners.remove(listener);
    }

    public void addStatementEventListener(StatementEventListener listener) {
    }

    public void removeStatementEventListener(StatementEventListener listener) {
    }
}
