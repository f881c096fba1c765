/*
 * Runs a SQL statement through a server-side cursor. openCursor sends the declare and open tokens
 * in one message, reads the reply that supplies cursorId, sets the fetch size, then starts the
 * first fetch. getRow drains rows and fetches again when a batch runs out, and closeCursor ends
 * the cursor. Each message is written and sent while holding comm.cancelInfo, so a cancel cannot
 * interleave with it.
 */
package macromedia.jdbc.sybase.tds;

import java.sql.SQLException;

import macromedia.jdbc.base.BaseWarnings;
import macromedia.util.UtilByteOrderedDataReader;
import macromedia.util.UtilByteOrderedDataWriter;
import macromedia.util.UtilException;

public class SybaseTDSCursorRequest extends SybaseTDSRequest {

    private static String footprint = "$Revision:   3.7.1.0  $";
    String sql;
    boolean isOpen;
    int cursorId;
    private int fetchSize;
    private static final int DEFAULT_FETCH_SIZE = 1024;
    /**
     * Shared by all instances and bumped on every openCursor, giving the names S1000, S1001 and so
     * on.
     */
    static int cursorNumber = 1000;

    public SybaseTDSCursorRequest(SybaseTDSCommunication comm,
            UtilByteOrderedDataReader reader, UtilByteOrderedDataWriter writer,
            String sql) {
        super(comm, reader, writer, 15);
        this.sql = sql;
        // Stays -1 until the 0x83 reply to the declare and open supplies the server's id.
        cursorId = -1;
        processMode = 2;
        fetchSize = DEFAULT_FETCH_SIZE;
        isOpen = false;
    }

    /**
     * A non-positive size falls back to 1024, and a positive fetchLimit smaller than the result
     * wins. Example: fetchLimit 100 with size 0 gives 1024, then 100; fetchLimit 5000 with size
     * 200 keeps 200.
     */
    public void setFetchSize(int fetchLimit, int size) {
        if (size > 0) {
            fetchSize = size;
        } else {
            fetchSize = DEFAULT_FETCH_SIZE;
        }
        if (fetchLimit > 0 && fetchLimit < fetchSize) {
            fetchSize = fetchLimit;
        }
    }

    public void openCursor(BaseWarnings sqlWarnings) throws SQLException {
        String cursorName = "S" + cursorNumber++;

        try {
            int[] sqlLen = new int[1];
            // Only the encoded byte count is kept, because the length fields below count bytes,
            // not characters.
            writer.getTransliterator().encode(sql, sqlLen);
            int sqlLength = sqlLen[0];
            clearReplyChannel();

            // Don't let a cancel request be sent while this request is being
            // written
            synchronized (comm.cancelInfo) {
                comm.setMessageType(messageType);

                // length of the cursor declare token
                int totalSize = 1 + cursorName.length() + 1 + 1 + 2 + sqlLength
                        + 1;
                // The wide form adds 3 because the SQL length grows from 2 to 4 bytes and the
                // trailer from 1 to 2, so the example becomes 34.
                if (comm.supportsWideTables) {
                    writer.writeInt8(0x23);
                    totalSize += 3;
                    writer.writeInt32(totalSize);
                } else {
                    writer.writeInt8(0x86);
                    writer.writeInt16(totalSize);
                }

                // cursor name len + cursor name
                writer.writeStringWithLength8(cursorName);

                // options
                writer.writeInt8(1);

                // status: parameters follow
                writer.writeInt8(hasParameters() ? 1 : 0);

                // the sql statement
                if (comm.supportsWideTables) {
                    writer.writeStringWithLength32(sql);
                    writer.writeInt16(0);
                } else {
                    writer.writeStringWithLength16(sql);
                    writer.writeInt8(0);
                }

                if (hasParameters()) {

                    /*
                     * TDS: TDS_PARAMS
                     */
                    writeParamFormats();
                }
                // --------------------- cursor open ---------------------

                writer.writeInt8(0x84);
                // Open body: 4-byte id, name length byte, name and status byte, so 6 plus the name
                // length. The id is 0 because none is assigned yet, so the name identifies the
                // cursor, and the parameter tokens that follow are not counted.
                writer.writeInt16(5 + cursorName.length() + 1);
                writer.writeInt32(0); // cursor id

                // cursor name len + cursor name
                writer.writeStringWithLength8(cursorName);

                // status: parameters follow
                if (hasParameters()) {
                    writer.writeInt8(1);

                    /*
                     * TDS: TDS_PARAMS
                     */
                    writeParamFormats();

                    /*
                     * TDS: TDS_PARAMS
                     */
                    writeParamData();
                } else {
                    writer.writeInt8(0);
                }
                writer.send();
            }

            // --------------------- receive Reply ---------------------
            reader.receive();
            processReply(sqlWarnings);

            /*
             * SET THE CURSOR NUMBER
             */
            clearReplyChannel();
            // Set before the set and fetch steps, so from here on closeCursor sends a close rather
            // than returning early.
            isOpen = true;
            // --------------------- cursor set ---------------------
            synchronized (comm.cancelInfo) {
                comm.setMessageType(messageType);
                writer.writeInt8(0x83);
                // 11 bytes: 4-byte id, one byte, 2-byte status, 4-byte fetch size. Status 32 is
                // the 0x20 bit that, in replies, flags a following 32-bit row count.
                writer.writeInt16(11);
                writer.writeInt32(cursorId);
                writer.writeInt8(1);
                writer.writeInt16(32);
                writer.writeInt32(fetchSize);
                writer.send();
            }

            // --------------------- receive Reply ---------------------
            reader.receive();
            processReply(sqlWarnings);

            // ---------------------- fetch first row ---------------------
            sendCursorFetch();
            // Reads one byte of the fetch reply and pushes it back, so any read failure is raised
            // here while getRow still sees the whole token stream.
            reader.pushByte(reader.readInt8());

            resultType = 0; // initialized to resultSet

        } catch (UtilException ex) {
            throw comm.exceptions.getException(ex);
        }

    }

    private void sendCursorFetch() throws SQLException {
        try {
            clearReplyChannel();
            synchronized (comm.cancelInfo) {
                comm.setMessageType(messageType);
                writer.writeInt8(0x82);
                writer.writeInt16(5);
                writer.writeInt32(cursorId);
                writer.writeInt8(1);
                writer.send();
            }
            // --------------------- receive Reply ---------------------
            reader.receive();
        } catch (UtilException ex) {
            throw comm.exceptions.getException(ex);
        }
    }

    public boolean getRow(BaseWarnings sqlWarnings) throws SQLException {
        boolean gotRow = false;
        if (isOpen) {
            try {
                gotRow = super.getRow(sqlWarnings);
            } catch (SQLException ex) {
                closeCursor(sqlWarnings);
                throw ex;
            }
            // When the current batch runs out, one more fetch is sent and read once. With fetch
            // size 1024, row 1025 triggers the second fetch, and a second false is returned as is.
            if (!gotRow) {
                /*
                 * fetch one more
                 */
                sendCursorFetch();
                gotRow = super.getRow(sqlWarnings);
            }
        }
        return gotRow;
    }

    public void completeRowProcessing(BaseWarnings sqlWarnings)
            throws SQLException {
        closeCursor(sqlWarnings);
    }

    public void closeCursor(BaseWarnings sqlWarnings) throws SQLException {
        // Repeated closes, and closes of a cursor that was never opened, do nothing.
        if (!isOpen) {
            return; // nothing to close
        }
        try {
            clearReplyChannel();
            /*
             * SEND THE CURSOR CLOSE REQUEST TO THE DATABASE
             */
            synchronized (comm.cancelInfo) {
                comm.setMessageType(messageType);
                writer.writeInt8(0x80);
                writer.writeInt16(5);
                writer.writeInt32(cursorId);
                writer.writeInt8(1);
                writer.send();
            }
            // --------------------- receive Reply ---------------------
            exception = null;
            reader.receive();
            processReply(sqlWarnings);
            // Cleared only after the close reply is processed without an exception; otherwise the
            // cursor stays marked open.
            isOpen = false;
        } catch (UtilException ex) {
            throw comm.exceptions.getException(ex);
        }
    }

    public boolean processReplyToken(byte tokenType, BaseWarnings sqlWarnings)
            throws SQLException {
        try {
            switch (tokenType) {
            case (byte) 0x83:
                reader.readInt16(); // length
                cursorId = reader.readInt32();
                // A zero id means a cursor name with a 1-byte length prefix follows.
                if (cursorId == 0) {
                    reader.readString(reader.readInt8()); // cursor name
                }
                reader.readInt8(); // flags
                // Status bit 0x20 means a 32-bit row count follows, which is skipped.
                if ((reader.readInt16() & 0x20) != 0) {
                    reader.readInt32(); // row count
                }
                return true;
            default: {
                return super.processReplyToken(tokenType, sqlWarnings);
            }
            }
        } catch (UtilException ex) {
            throw comm.exceptions.getException(ex);
        }
    }
}
