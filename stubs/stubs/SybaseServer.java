/*
 * Any non-empty user name is let in without its password being examined, and transactions are flat
 * rather than nested. A Sybase ASE server authenticates each login and keeps a nesting count
 * instead.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in Sybase server: a plain TDS 5.0 server for this project's Sybase driver, no Sybase
 * product. It listens on 127.0.0.1 and answers what the driver sends: the login, option
 * commands, language commands with and without parameters, cursor commands (declare, open, set
 * rows, fetch, close), cancels (an attention stops a running language command) and logout. The
 * SQL runs in an embedded H2 database: the in-memory database master, whose schema dbo holds
 * syscharsets and sysconfigures; each Sybase database is an H2 schema. Results go back as TDS
 * rows in the UTF-8 character set. Arguments: port.
 */
public final class SybaseServer implements Runnable {

    private static final String DATABASE_URL = "jdbc:h2:mem:master;DB_CLOSE_DELAY=-1";

    /** The length of the login record the driver sends before its capabilities. */
    private static final int LOGIN_RECORD_LENGTH = 568;

    /** The length H2 gives a character column declared text. */
    private static final int TEXT_PRECISION = 1000000000;

    /** The page size the server reports as @@maxpagesize. */
    private static final int PAGE_SIZE = 2048;

    private final ServerSocket serverSocket;

    private SybaseServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    /**
     * Creates the master database and starts serving on the port (0 for any free one).
     */
    public static SybaseServer start(int port) throws Exception {
        try (Connection master = DriverManager.getConnection(DATABASE_URL); Statement s = master.createStatement()) {
            s.execute("set non_keywords value");
            s.execute("create schema if not exists dbo");
            s.execute("create table if not exists dbo.syscharsets (id int primary key, name varchar(30))");
            s.execute("create table if not exists dbo.sysconfigures (config int primary key, value int)");
            s.execute("merge into dbo.syscharsets key (id) values (1, 'iso_1'), (190, 'utf8')");
            s.execute("merge into dbo.sysconfigures key (config) values (131, 190)");
        }
        SybaseServer server = new SybaseServer(port);
        Thread thread = new Thread(server, "sybase-stand-in");
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void run() {
        while (true) {
            try {
                Thread session = new Thread(new Session(serverSocket.accept()), "sybase-stand-in-session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    public static void main(String[] args) throws Exception {
        SybaseServer server = start(Integer.parseInt(args[0]));
        System.out.println("Sybase stand-in on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }

    /**
     * One client connection and its H2 session.
     */
    private static final class Session implements Runnable {

        private final Socket socket;

        private DataInputStream in;

        private OutputStream out;

        private Connection h2;

        private DataInputStream message;

        private ByteArrayOutputStream reply = new ByteArrayOutputStream();

        private DataOutputStream replyData = new DataOutputStream(reply);

        private String database = "master";

        private int textSize = Integer.MAX_VALUE;

        /** The messages the watcher has read off the connection, each {type, body}. */
        private final BlockingQueue<Object[]> messages = new LinkedBlockingQueue<Object[]>();

        /** The H2 statement a language command runs, while it runs; the watcher cancels it. */
        private Statement running;

        /** Whether an attention came while the statement ran, so its reply acknowledges it. */
        private volatile boolean cancelled;

        private Map<String, Savepoint> savepoints = new HashMap<String, Savepoint>();

        private Map<Integer, Cursor> cursors = new HashMap<Integer, Cursor>();

        private int nextCursorId = 1;

        /** The formats and values of the parameters that came with the last command. */
        private List<int[]> parameterFormats = new ArrayList<int[]>();

        private List<Object> parameterValues = new ArrayList<Object>();

        Session(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try {
                in = new DataInputStream(socket.getInputStream());
                out = socket.getOutputStream();
                h2 = DriverManager.getConnection(DATABASE_URL);
                h2.createStatement().execute("set non_keywords value");
                h2.createStatement().execute("set schema dbo");
                Thread watcher = new Thread(this::watch, "sybase-stand-in-watcher");
                watcher.setDaemon(true);
                watcher.start();
                while (true) {
                    Object[] next = messages.take();
                    int type = (Integer) next[0];
                    if (type < 0) {
                        break;
                    }
                    message = new DataInputStream(new ByteArrayInputStream((byte[]) next[1]));
                    if (type == 2) {
                        login();
                    } else if (type == 6) {
                        done(0x20, 0);
                    } else if (!commands()) {
                        send();
                        break;
                    }
                    send();
                }
            } catch (Exception e) {
                // the client went away
            } finally {
                try {
                    socket.close();
                    if (h2 != null) {
                        h2.close();
                    }
                } catch (Exception e) {
                    // nothing more to do
                }
            }
        }

        /**
         * Reads the messages of the client while the session carries them out. An attention that
         * comes while a statement runs cancels it; any other message waits for the session.
         */
        private void watch() {
            try {
                while (true) {
                    Object[] next = readMessage();
                    synchronized (this) {
                        if ((Integer) next[0] == 6 && running != null) {
                            cancelled = true;
                            running.cancel();
                            continue;
                        }
                    }
                    messages.put(next);
                    if ((Integer) next[0] < 0) {
                        return;
                    }
                }
            } catch (Exception e) {
                messages.add(new Object[] {-1, null});
            }
        }

        /**
         * Reads the packets of one message and returns its type and body, type -1 at the end of
         * the stream.
         */
        private Object[] readMessage() throws IOException {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int type = -1;
            while (true) {
                int packetType = in.read();
                if (packetType < 0) {
                    return new Object[] {-1, null};
                }
                int status = in.readUnsignedByte();
                int length = in.readUnsignedShort();
                in.readFully(new byte[4]);
                byte[] data = new byte[length - 8];
                in.readFully(data);
                body.write(data);
                if (type < 0) {
                    type = packetType;
                }
                if ((status & 1) != 0) {
                    return new Object[] {type, body.toByteArray()};
                }
            }
        }

        /**
         * Sends the reply in response packets of 512 bytes.
         */
        private void send() throws IOException {
            byte[] data = reply.toByteArray();
            reply.reset();
            int offset = 0;
            int number = 1;
            do {
                // Replies always go out in 512-byte packets. A Sybase server sends them in the
                // packet size agreed at login.
                int length = Math.min(504, data.length - offset);
                boolean last = offset + length == data.length;
                byte[] header = {4, (byte) (last ? 1 : 0), (byte) ((length + 8) >> 8), (byte) (length + 8), 0, 0,
                    (byte) number++, 0};
                out.write(header);
                out.write(data, offset, length);
                offset += length;
            } while (offset < data.length);
            out.flush();
        }

        private String text(byte[] bytes, int offset, int length) {
            return new String(bytes, offset, length, StandardCharsets.UTF_8);
        }

        private void login() throws IOException {
            byte[] record = new byte[LOGIN_RECORD_LENGTH];
            message.readFully(record);
            String user = text(record, 31, record[61] & 0xff);
            byte[] name = "Stand-in".getBytes(StandardCharsets.US_ASCII);
            replyData.writeByte(0xad);
            replyData.writeShort(10 + name.length);
            // The password in the login record is never read. A non-empty user gets a succeeding
            // acknowledgement and an empty one a failing one, where a Sybase server would check
            // the password.
            replyData.writeByte(user.length() > 0 ? 5 : 6);
            replyData.write(new byte[] {5, 0, 0, 0});
            replyData.writeByte(name.length);
            replyData.write(name);
            replyData.write(new byte[] {15, 0, 0, 0});
            // Only the database is reported as an environment change at login. A Sybase server
            // also reports its character set, language and packet size.
            envChange(database);
            replyData.writeByte(0xe2);
            replyData.writeShort(6);
            replyData.write(new byte[] {1, 1, 0, 2, 1, 0});
            done(user.length() > 0 ? 0 : 2, 0);
        }

        private void envChange(String newDatabase) throws IOException {
            byte[] name = newDatabase.getBytes(StandardCharsets.UTF_8);
            replyData.writeByte(0xe3);
            replyData.writeShort(3 + name.length);
            replyData.writeByte(1);
            replyData.writeByte(name.length);
            replyData.write(name);
            replyData.writeByte(0);
        }

        /**
         * A DONE token; status 1 more follows, 2 error, 0x10 count, 0x20 attention.
         */
        private void done(int status, int count) throws IOException {
            replyData.writeByte(0xfd);
            replyData.writeShort(status);
            replyData.writeShort(0);
            replyData.writeInt(count);
        }

        private void error(SQLException e) throws IOException {
            byte[] state = String.valueOf(e.getSQLState()).getBytes(StandardCharsets.US_ASCII);
            byte[] text = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
            replyData.writeByte(0xe5);
            replyData.writeShort(4 + 1 + 1 + 1 + state.length + 1 + 2 + 2 + text.length + 1 + 1 + 2);
            replyData.writeInt(e.getErrorCode());
            replyData.writeByte(1);
            // Every error goes out with severity 16 and state 1, whatever the H2 error. A Sybase
            // server reports each message's own severity, so informational and fatal levels never
            // reach the client here.
            replyData.writeByte(16);
            replyData.writeByte(state.length);
            replyData.write(state);
            replyData.writeByte(0);
            replyData.writeShort(0);
            replyData.writeShort(text.length);
            replyData.write(text);
            replyData.writeByte(0);
            replyData.writeByte(0);
            replyData.writeShort(0);
            done(2, 0);
        }

        /**
         * Carries out the tokens of a message; false after a logout.
         */
        private boolean commands() throws IOException {
            parameterFormats.clear();
            parameterValues.clear();
            String language = null;
            while (message.available() > 0) {
                int token = message.readUnsignedByte();
                switch (token) {
                case 0x21: // LANGUAGE
                    int length = message.readInt();
                    message.readUnsignedByte();
                    byte[] sql = new byte[length - 1];
                    message.readFully(sql);
                    language = text(sql, 0, sql.length);
                    break;
                case 0xec: // PARAMFMT
                    message.readUnsignedShort();
                    parameterFormats.clear();
                    for (int count = message.readUnsignedShort(); count > 0; count--) {
                        message.skipBytes(message.readUnsignedByte() + 1 + 4);
                        parameterFormats.add(readTypeInfo(message.readUnsignedByte()));
                        message.skipBytes(message.readUnsignedByte());
                    }
                    break;
                case 0xd7: // PARAMS
                    for (int[] format : parameterFormats) {
                        parameterValues.add(readValue(format));
                    }
                    break;
                case 0xa6: // OPTIONCMD
                    message.skipBytes(message.readUnsignedShort());
                    done(0, 0);
                    break;
                case 0x86: // CURDECLARE
                    message.readUnsignedShort();
                    String name = readName();
                    message.skipBytes(2);
                    byte[] query = new byte[message.readUnsignedShort()];
                    message.readFully(query);
                    message.skipBytes(message.readUnsignedByte());
                    Cursor cursor = new Cursor();
                    cursor.name = name;
                    cursor.sql = text(query, 0, query.length);
                    cursors.put(nextCursorId++, cursor);
                    break;
                case 0x84: // CUROPEN
                    message.readUnsignedShort();
                    int openId = message.readInt();
                    String openName = openId == 0 ? readName() : null;
                    message.readUnsignedByte();
                    pendingOpen = openId != 0 ? openId : idOf(openName);
                    break;
                case 0x83: // CURINFO: set the rows of a fetch
                    message.readUnsignedShort();
                    Cursor set = cursors.get(message.readInt());
                    message.readUnsignedByte();
                    boolean hasCount = (message.readUnsignedShort() & 0x20) != 0;
                    int rows = hasCount ? message.readInt() : 1;
                    if (set != null) {
                        set.rows = Math.max(1, rows);
                    }
                    done(0, 0);
                    break;
                case 0x82: // CURFETCH
                    message.readUnsignedShort();
                    fetch(cursors.get(message.readInt()));
                    message.readUnsignedByte();
                    break;
                case 0x80: // CURCLOSE
                    message.readUnsignedShort();
                    Cursor closed = cursors.remove(message.readInt());
                    message.readUnsignedByte();
                    try {
                        if (closed != null && closed.results != null) {
                            closed.results.close();
                        }
                    } catch (SQLException e) {
                        // already closed
                    }
                    done(0, 0);
                    break;
                case 0x71: // LOGOUT
                    message.readUnsignedByte();
                    done(0, 0);
                    return false;
                default:
                    throw new IOException("token " + token + " is not served");
                }
            }
            if (pendingOpen != 0) {
                open(pendingOpen);
                pendingOpen = 0;
            }
            if (language != null) {
                execute(language);
            }
            return true;
        }

        private int pendingOpen;

        private String readName() throws IOException {
            byte[] name = new byte[message.readUnsignedByte()];
            message.readFully(name);
            return text(name, 0, name.length);
        }

        private int idOf(String name) {
            for (Map.Entry<Integer, Cursor> entry : cursors.entrySet()) {
                if (entry.getValue().name.equals(name)) {
                    return entry.getKey();
                }
            }
            return 0;
        }

        /**
         * The type and length information of a format: {type, length, precision, scale}.
         */
        private int[] readTypeInfo(int type) throws IOException {
            int[] format = {type, 0, 0, 0};
            switch (type) {
            case 38: case 109: case 111: case 39: case 47: case 37: case 45:
                format[1] = message.readUnsignedByte();
                break;
            case 106: case 108:
                format[1] = message.readUnsignedByte();
                format[2] = message.readUnsignedByte();
                format[3] = message.readUnsignedByte();
                break;
            case 175: case 225:
                format[1] = message.readInt();
                break;
            case 36:
                format[1] = message.readUnsignedByte();
                message.skipBytes(message.readUnsignedShort());
                break;
            default:
                break;
            }
            return format;
        }

        private Object readValue(int[] format) throws IOException {
            switch (format[0]) {
            case 38:
                int intLength = message.readUnsignedByte();
                return intLength == 0 ? null : intLength == 1 ? (Object) message.readUnsignedByte()
                        : intLength == 2 ? (Object) message.readShort() : intLength == 4 ? (Object) message.readInt()
                        : (Object) message.readLong();
            case 109:
                int floatLength = message.readUnsignedByte();
                return floatLength == 0 ? null : floatLength == 4 ? (Object) message.readFloat() : (Object) message.readDouble();
            case 111:
                if (message.readUnsignedByte() == 0) {
                    return null;
                }
                int days = message.readInt();
                long ticks = message.readInt() & 0xffffffffL;
                return Timestamp.valueOf(LocalDateTime.of(1900, 1, 1, 0, 0).plusDays(days).plusNanos(ticks * 10000000L / 3));
            case 106: case 108:
                int decimalLength = message.readUnsignedByte();
                if (decimalLength == 0) {
                    return null;
                }
                boolean negative = message.readUnsignedByte() != 0;
                byte[] magnitude = new byte[decimalLength - 1];
                message.readFully(magnitude);
                BigInteger unscaled = new BigInteger(1, magnitude);
                return new BigDecimal(negative ? unscaled.negate() : unscaled, format[3]);
            case 36:
                message.skipBytes(3);
                ByteArrayOutputStream blob = new ByteArrayOutputStream();
                for (int length = message.readInt(); length != 0; length = message.readInt()) {
                    byte[] chunk = new byte[length & 0x7fffffff];
                    message.readFully(chunk);
                    blob.write(chunk);
                }
                return format[1] == 4 ? blob.toByteArray() : (Object) text(blob.toByteArray(), 0, blob.size());
            default:
                int length = format[0] == 175 || format[0] == 225 ? message.readInt() : message.readUnsignedByte();
                if (length == 0) {
                    return null;
                }
                byte[] bytes = new byte[length];
                message.readFully(bytes);
                return format[0] == 225 || format[0] == 37 || format[0] == 45 ? bytes : (Object) text(bytes, 0, length);
            }
        }

        private static final Pattern SESSION = Pattern.compile(
                "\\s*(use\\s+(\\S+)|set\\s+textsize\\s+(\\d+)|set\\s+transaction\\s+isolation\\s+level\\s+([a-z ]*?)"
                + "|(begin|commit|rollback|save)\\s+transaction(\\s+(?!begin\\b|commit\\b)\\w+)?)\\s*",
                Pattern.CASE_INSENSITIVE);

        /**
         * Runs a language command: the session statements this server carries out on the H2
         * session, or any other SQL in H2.
         */
        private void execute(String sql) throws IOException {
            try {
                Matcher session = SESSION.matcher(sql);
                if (session.lookingAt()) {
                    int end = 0;
                    while (session.find(end) && session.start() == end) {
                        sessionStatement(session);
                        end = session.end();
                    }
                    if (end == sql.length()) {
                        done(0, 0);
                        return;
                    }
                }
                PreparedStatement statement = prepare(sql);
                synchronized (this) {
                    running = statement;
                    cancelled = false;
                }
                try {
                    sendResults(statement);
                } catch (SQLException e) {
                    error(e);
                }
                synchronized (this) {
                    running = null;
                    if (cancelled) {
                        done(0x20, 0);
                    }
                }
            } catch (SQLException e) {
                error(e);
            }
        }

        /**
         * Sends the results of the statement, until they end or an attention comes.
         */
        private void sendResults(PreparedStatement statement) throws SQLException, IOException {
            boolean isResult = statement.execute();
            while (!cancelled) {
                if (isResult) {
                    ResultSet results = statement.getResultSet();
                    rowFormat(results.getMetaData());
                    int count = 0;
                    while (!cancelled && results.next()) {
                        row(results);
                        count++;
                    }
                    done(0x11, count);
                } else if (statement.getUpdateCount() >= 0) {
                    done(0x11, statement.getUpdateCount());
                } else {
                    break;
                }
                isResult = statement.getMoreResults();
            }
            if (!cancelled) {
                done(0, 0);
            }
        }

        private void sessionStatement(Matcher m) throws SQLException, IOException {
            if (m.group(2) != null) {
                String name = m.group(2).replaceAll("[\\[\\]\"]", "");
                String schema = name.equalsIgnoreCase("master") ? "DBO" : name.toUpperCase(Locale.ROOT);
                ResultSet exists = h2.getMetaData().getSchemas(null, schema);
                if (!exists.next()) {
                    throw new SQLException("Database '" + name + "' does not exist.", "08004", 911);
                }
                h2.createStatement().execute("set schema \"" + schema + "\"");
                database = name;
                envChange(name);
            } else if (m.group(3) != null) {
                textSize = Integer.parseInt(m.group(3));
            } else if (m.group(4) != null) {
                String level = m.group(4).trim().toLowerCase(Locale.ROOT);
                h2.setTransactionIsolation(level.equals("read uncommitted") ? Connection.TRANSACTION_READ_UNCOMMITTED
                        : level.equals("repeatable read") ? Connection.TRANSACTION_REPEATABLE_READ
                        : level.equals("serializable") ? Connection.TRANSACTION_SERIALIZABLE
                        : Connection.TRANSACTION_READ_COMMITTED);
            } else {
                String verb = m.group(5).toLowerCase(Locale.ROOT);
                String name = m.group(6) == null ? null : m.group(6).trim();
                // begin only turns autocommit off, and the first commit or rollback ends all the
                // work and drops every savepoint. Sybase ASE counts nested begins in @@trancount,
                // and there an inner commit only lowers the count.
                if (verb.equals("begin")) {
                    h2.setAutoCommit(false);
                } else if (verb.equals("save")) {
                    savepoints.put(name, h2.setSavepoint(name));
                } else if (verb.equals("rollback") && name != null) {
                    h2.rollback(savepoints.get(name));
                } else {
                    if (verb.equals("commit")) {
                        h2.commit();
                    } else {
                        h2.rollback();
                    }
                    savepoints.clear();
                    h2.setAutoCommit(true);
                }
            }
        }

        /**
         * Prepares the SQL for H2: the parameter names @Pn become markers bound to their values,
         * and @@maxpagesize the server's page size.
         */
        private PreparedStatement prepare(String sql) throws SQLException {
            List<Object> bound = new ArrayList<Object>();
            Matcher names = Pattern.compile("'[^']*'|@P(\\d+)|@@maxpagesize").matcher(sql);
            StringBuffer text = new StringBuffer();
            while (names.find()) {
                if (names.group().startsWith("'")) {
                    names.appendReplacement(text, Matcher.quoteReplacement(names.group()));
                } else if (names.group(1) != null) {
                    bound.add(parameterValues.get(Integer.parseInt(names.group(1)) - 1));
                    names.appendReplacement(text, "?");
                } else {
                    // The value is always 2048 here. A Sybase ASE server reports the logical page
                    // size it was built with, which can also be 4K, 8K or 16K.
                    names.appendReplacement(text, String.valueOf(PAGE_SIZE));
                }
            }
            names.appendTail(text);
            PreparedStatement statement = h2.prepareStatement(text.toString());
            for (int i = 0; i < bound.size(); i++) {
                statement.setObject(i + 1, bound.get(i));
            }
            return statement;
        }

        private static final class Cursor {
            String name;
            String sql;
            ResultSet results;
            int rows = 1;
        }

        private void open(int id) throws IOException {
            Cursor cursor = cursors.get(id);
            try {
                cursor.results = prepare(cursor.sql).executeQuery();
                replyData.writeByte(0x83); // CURINFO
                replyData.writeShort(7);
                replyData.writeInt(id);
                replyData.writeByte(8); // inform
                replyData.writeShort(0x04); // open
                rowFormat(cursor.results.getMetaData());
                done(0, 0);
            } catch (SQLException e) {
                error(e);
            }
        }

        private void fetch(Cursor cursor) throws IOException {
            try {
                int count = 0;
                // A fetch on a cursor id that was never declared, or was already closed, answers
                // with a DONE of zero rows. A Sybase server reports an error for a cursor that
                // does not exist.
                while (cursor != null && count < cursor.rows && cursor.results.next()) {
                    row(cursor.results);
                    count++;
                }
                done(0x10, count);
            } catch (SQLException e) {
                error(e);
            }
        }

        /**
         * The TDS type and length field of a result column.
         */
        private int[] tdsFormat(ResultSetMetaData meta, int column) throws SQLException {
            int precision = meta.getPrecision(column);
            switch (meta.getColumnType(column)) {
            case Types.TINYINT: return new int[] {38, 1};
            case Types.SMALLINT: return new int[] {38, 2};
            case Types.INTEGER: return new int[] {38, 4};
            case Types.BIGINT: return new int[] {38, 8};
            case Types.REAL: return new int[] {109, 4};
            case Types.FLOAT:
            case Types.DOUBLE: return new int[] {109, 8};
            case Types.BOOLEAN:
            case Types.BIT: return new int[] {50, 0};
            case Types.DECIMAL:
            case Types.NUMERIC: return new int[] {108, 17, Math.min(38, precision), meta.getScale(column)};
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP: return new int[] {111, 8};
            case Types.CLOB: return new int[] {35, Integer.MAX_VALUE};
            case Types.BLOB: return new int[] {34, Integer.MAX_VALUE};
            case Types.BINARY:
            case Types.VARBINARY: return precision <= 255 ? new int[] {37, precision} : new int[] {225, precision};
            default:
                // H2 gives a column declared text its largest length.
                if (precision == TEXT_PRECISION) {
                    return new int[] {35, Integer.MAX_VALUE};
                }
                return precision <= 255 / 3 ? new int[] {39, precision * 3} : new int[] {175, Integer.MAX_VALUE};
            }
        }

        private void rowFormat(ResultSetMetaData meta) throws SQLException, IOException {
            ByteArrayOutputStream formats = new ByteArrayOutputStream();
            DataOutputStream f = new DataOutputStream(formats);
            f.writeShort(meta.getColumnCount());
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                byte[] name = meta.getColumnLabel(i).getBytes(StandardCharsets.UTF_8);
                f.writeByte(name.length);
                f.write(name);
                f.writeByte(meta.isNullable(i) == ResultSetMetaData.columnNoNulls ? 0 : 0x20);
                f.writeInt(0);
                int[] format = tdsFormat(meta, i);
                f.writeByte(format[0]);
                if (format[0] == 175 || format[0] == 225) {
                    f.writeInt(format[1]);
                } else if (format[0] == 35 || format[0] == 34) {
                    f.writeInt(format[1]);
                    f.writeShort(0);
                } else if (format[0] != 50) {
                    f.writeByte(format[1]);
                }
                if (format[0] == 108) {
                    f.writeByte(format[2]);
                    f.writeByte(format[3]);
                }
                f.writeByte(0);
            }
            replyData.writeByte(0xee);
            replyData.writeShort(formats.size());
            formats.writeTo(replyData);
        }

        private void row(ResultSet results) throws SQLException, IOException {
            ResultSetMetaData meta = results.getMetaData();
            replyData.writeByte(0xd1);
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                int[] format = tdsFormat(meta, i);
                Object value = results.getObject(i);
                switch (format[0]) {
                case 38:
                    replyData.writeByte(value == null ? 0 : format[1]);
                    if (value != null) {
                        long number = ((Number) value).longValue();
                        if (format[1] == 8) {
                            replyData.writeLong(number);
                        } else if (format[1] == 4) {
                            replyData.writeInt((int) number);
                        } else if (format[1] == 2) {
                            replyData.writeShort((int) number);
                        } else {
                            replyData.writeByte((int) number);
                        }
                    }
                    break;
                case 109:
                    replyData.writeByte(value == null ? 0 : format[1]);
                    if (value != null && format[1] == 4) {
                        replyData.writeFloat(((Number) value).floatValue());
                    } else if (value != null) {
                        replyData.writeDouble(((Number) value).doubleValue());
                    }
                    break;
                case 50:
                    replyData.writeByte(Boolean.TRUE.equals(results.getObject(i, Boolean.class)) ? 1 : 0);
                    break;
                case 108:
                    BigDecimal decimal = results.getBigDecimal(i);
                    if (decimal == null) {
                        replyData.writeByte(0);
                    } else {
                        byte[] magnitude = decimal.setScale(format[3]).unscaledValue().abs().toByteArray();
                        byte[] fixed = new byte[16];
                        System.arraycopy(magnitude, Math.max(0, magnitude.length - 16), fixed,
                                Math.max(0, 16 - magnitude.length), Math.min(16, magnitude.length));
                        replyData.writeByte(17);
                        replyData.writeByte(decimal.signum() < 0 ? 1 : 0);
                        replyData.write(fixed);
                    }
                    break;
                case 111:
                    Timestamp stamp = results.getTimestamp(i);
                    replyData.writeByte(stamp == null ? 0 : 8);
                    if (stamp != null) {
                        LocalDateTime when = stamp.toLocalDateTime();
                        LocalDateTime day = when.toLocalDate().atStartOfDay();
                        replyData.writeInt((int) ChronoUnit.DAYS.between(LocalDateTime.of(1900, 1, 1, 0, 0), day));
                        replyData.writeInt((int) (Duration.between(day, when).toNanos() * 3 / 10000000L));
                    }
                    break;
                case 35:
                case 34:
                    byte[] data = format[0] == 35 ? (results.getString(i) == null ? null
                            : results.getString(i).getBytes(StandardCharsets.UTF_8)) : results.getBytes(i);
                    if (data == null) {
                        replyData.writeByte(0);
                    } else {
                        int length = Math.min(data.length, textSize);
                        replyData.writeByte(16);
                        replyData.write(new byte[16 + 8]);
                        replyData.writeInt(length);
                        replyData.write(data, 0, length);
                    }
                    break;
                default:
                    byte[] bytes = format[0] == 37 || format[0] == 225 ? results.getBytes(i)
                            : results.getString(i) == null ? null : results.getString(i).getBytes(StandardCharsets.UTF_8);
                    int length = bytes == null ? 0 : bytes.length;
                    if (format[0] == 175 || format[0] == 225) {
                        replyData.writeInt(length);
                    } else {
                        replyData.writeByte(length);
                    }
                    if (bytes != null) {
                        replyData.write(bytes);
                    }
                }
            }
        }
    }
}
