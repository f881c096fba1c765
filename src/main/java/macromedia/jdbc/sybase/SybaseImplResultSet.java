package macromedia.jdbc.sybase;

import java.io.InputStream;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import macromedia.jdbc.base.BaseData;
import macromedia.jdbc.base.BaseImplResultSet;
import macromedia.jdbc.sybase.tds.SybaseTDSCommunication;
import macromedia.jdbc.sybase.tds.SybaseTDSCursorRequest;
import macromedia.jdbc.sybase.tds.SybaseTDSRequest;
import macromedia.util.UtilException;
import macromedia.util.UtilPagedTempBuffer;

///////////////////////////////////////////////////////////////////////////////////
// S Y B A S E
///////////////////////////////////////////////////////////////////////////////////

public class SybaseImplResultSet extends BaseImplResultSet {

    private static String footprint = "$Revision:   3.7.1.1  $";

    ///////////////////////////////////////////////////////////////////////////////////

    SybaseTDSRequest request;

    /**
     * Guards close so completeRowProcessing runs only once.
     */
    boolean isClosed;

    ///////////////////////////////////////////////////////////////////////////////////

    /**
     * Constructor for the SybaseImplResultSet object
     */
    public SybaseImplResultSet(SybaseTDSRequest request) {
        this.request = request;
        this.isClosed = false;
    }

    ///////////////////////////////////////////////////////////////////////////////////

    /**
     * Gets the implConnection attribute of the SybaseImplResultSet object
     *
     * @return The implConnection value
     */
    private SybaseImplConnection getImplConnection() {
        return (SybaseImplConnection) implStatement.implConnection;
    }

    /**
     * Gets the comm object
     *
     * @return The SybaseTDSCommunication value
     */
    public SybaseTDSCommunication getTDSCommObject() {
        return ((SybaseImplStatement) implStatement).comm;
    }

    /**
     * Completes row processing once.
     */
    public void close() throws SQLException {

        if (!isClosed) {
            // isClosed is set only after this succeeds, so a failed completion is tried again on
            // the next close.
            request.completeRowProcessing(warnings);
            isClosed = true;
        }
    }

    /**
     * Fetches the next row; closes the result set when no rows remain.
     *
     * @return True if a row was fetched
     */
    public boolean fetchAtPosition(int position) throws SQLException {

        // position is not used; rows are read strictly in order, and once closed every fetch
        // returns false.
        if (isClosed) {
            return false;
        }

        if ( request.getRow(warnings) ) {
            return true;
        }

        // Reaching the end of the rows closes the result set.
        this.close();
        return false;
    }


    // Determines the mode of a procedure parameter by scanning the procedure's creation text
    // after the parameter name for the OUTPUT or OUT keyword.
    private BaseData getModeForProcedureParam(String parameterName) throws SQLException {

        String baseStatement = getImplConnection().procedureCreationStatement.toString();
        if(baseStatement != null) {
            // The name must not be the start of a longer parameter name.
            Matcher name = Pattern.compile(Pattern.quote(parameterName) + "(?![\\w@#$])").matcher(baseStatement);
            int nameLocation = name.find() ? name.start() : -1;
            if(nameLocation != -1) {
                char current;
                int position = nameLocation + parameterName.length();
                int bracketCount=0;
                while(position < baseStatement.length()){
                    current = baseStatement.charAt(position);
                    if (current == '/' && baseStatement.charAt(position+1) == '*') {
                        // Skip the comment
                        position = baseStatement.indexOf("*/", position+2) + 2;
                        continue;
                    }
                    if( current == '(' ) {
                        // We need to ignore all commas and brackets until a bracket is closed
                        bracketCount++;
                    }
                    else if ((current == 'o') || (current == 'O')) {
                        // here we check if the string contains the "output" keyword
                        // or the "out" keyword
                        if (baseStatement.substring(position, position+6).equalsIgnoreCase("OUTPUT") ||
                            baseStatement.substring(position, position+3).equalsIgnoreCase("OUT")) {
                            return new BaseData(new Short((short) DatabaseMetaData.procedureColumnOut));
                        }

                    }
                    else if ((current == ',') && (bracketCount == 0)) {
                        break; //If this a comma, ie start of next parameter
                    }
                    else if (current == ')')
                        bracketCount--;
                    if(bracketCount < 0) // This is the end of the parameter list
                        break;
                    if((current == 'a' || current == 'A') && (baseStatement.charAt(position+1) == 's' || baseStatement.charAt(position+1) == 'S')  &&
                       baseStatement.charAt(position+2) == ' ') {
                        // Start of the procedure body
                        break;
                    }
                    position++;
                }
                return new BaseData(new Short((short) DatabaseMetaData.procedureColumnIn));
            }
        }

        // Reached only when the parameter name is not in the creation text; the server's own
        // column 5 is used then.
        return new BaseData((Short)request.getColumnData(5));
    }


    /**
     * Returns the data of a column; for database metadata result sets the
     * columns are remapped or filled with constant values first.
     */
    public BaseData getData(int columnIndex, int requestedType) throws SQLException {

        // Metadata result sets are remapped per kind; ordinary result sets go straight to the row
        // data.
        if (implStatement != null) {
            switch (implStatement.databaseMetaDataResultSet) {

            case 1:
                if (columnIndex > 5) {
                    return new BaseData(null);
                }
                break;
                
            // Example: column 5 reads server column 16 (5 -> 14 -> 16). Columns 13 to 18 read 15
            // to 20, and anything above 18 is null.
            case 2:
                if (columnIndex > 18) {
                    return new BaseData(null);
                }
                if (columnIndex == 5) {
                    columnIndex = 14;
                }
                if (columnIndex >= 13) {
                    columnIndex += 2;
                }
                break;

            case 5:
                switch (columnIndex) {
                case 3:
                    // Keeps the text before the first ';', so "proc;1" becomes "proc". A value
                    // without ';' makes substring throw.
                    String value = (String) request.getColumnData(columnIndex);
                    int dv = value.indexOf(";");
                    return new BaseData(value.substring(0, dv));

                case 5:
                case 6:
                case 4:
                    return new BaseData(null);
                case 8:
                    return new BaseData(new Integer(DatabaseMetaData.procedureReturnsResult));
                }
                break;

            case 6:
                switch (columnIndex) {
                case 3:
                    String value = (String) request.getColumnData(columnIndex);
                    int dv = value.indexOf(";");
                    return new BaseData(value.substring(0, dv));

                case 5:
                    return getModeForProcedureParam((String) request.getColumnData(4));
                case 6:
                    // Falls through to default, which only breaks, so column 17 is read.
                    columnIndex = 17;
                default:
                    break;
                }
                break;

            case 7:
                switch (columnIndex) {

                case 8:
                    return new BaseData( new Integer( 1 ) );
                }
                break;

            case 10:
            case 11:
            case 12:
                switch (columnIndex) {
                case 12:
                case 13:
                    return new BaseData(null);
                case 14:
                    return new BaseData(new Integer(5));
                }
                break;

            case 13:
            	switch( columnIndex ) {
            	
            	// A null from the server becomes Boolean.FALSE here and Short 0 for column 8.
            	case 4 : 
            		Object data = request.getColumnData( 4 );
            		if ( data ==  null ) data = Boolean.FALSE;
            		return new BaseData( data );
            		
            	case 8 :
            		data = request.getColumnData( 8 );
            		if ( data ==  null ) data = new Short( (short) 0 );
            		return new BaseData( data );
            		
                case 13:
                    return new BaseData(null);
            	}
            	break;

            case 14:
            	switch( columnIndex ) {
                	case 6:
                	    return new BaseData(null);
            	}
            	break;

            // Columns 1 and 2 are swapped; all others pass through unchanged.
            case 15:
            	if ( columnIndex == 1)
            	{
            		columnIndex = 2;	// swap columns 1 & 2
            		break;
            	}
            	if ( columnIndex == 2)
            	{
            		columnIndex = 1;	// swap columns 2 & 1
            		break;
            	}
            	break;

            default:
                break;
            }
        }

        // Loads the value for the current row; column.data below is read after this.
        request.getColumnDataForRow(columnIndex);    // getting data from server
        SybaseColumn column = request.getNativeColumn(columnIndex);

        Object data = null;
        int type = 0;
        // Stream type: native IMAGE gives 14, otherwise a requested 15 gives 15, and anything else
        // gives 18. Native TEXT is decoded through the charset transliterator, as an ASCII stream
        // for 15 and as a Reader otherwise. Other native types, and null data, return null data
        // with the stream type.
        if (column.isLongColumn()) {
            // Choose the stream type from the native type and the requested type
            int streamType = 0;
            int nativeType = column.metaData.nativeType;
        
    	    if (nativeType == SybaseColumn.IMAGE)
                streamType = 14;
    	    else if (requestedType == 15)
                streamType = 15;
    	    else
                streamType = 18;

            if (column.data != null) {
                InputStream in = ((UtilPagedTempBuffer) column.data).getInputStream();
                try {
                    switch (nativeType) {
                    case SybaseColumn.IMAGE:
                        data = in;
                        break;

                    case SybaseColumn.TEXT:
                        SybaseTDSCommunication comm = getTDSCommObject();
                        if (streamType == 15)
                            data = comm.transliteratorForDefaultCharset.decodeAsAsciiStream(in);
                        else
                            data = comm.transliteratorForDefaultCharset.decodeAsReader(in);
                        break;
                    }
                } catch (UtilException ex) {
                    throw exceptions.getException(ex);
                }
            }

            type = streamType;
        } else {
            data = column.data;
            type = column.baseDataType;
        }

        // data and type overwrite whatever the column's BaseData object held before.
        BaseData baseData = column.getColumnBaseDataObject();
        baseData.data = data;
        baseData.type = type;
        return baseData;
    }


    /**
     * Gets the columnAccess attribute of the SybaseImplResultSet object
     *
     * @return The columnAccess value
     */
    public int getColumnAccess() {
        return 2;
    }


    /**
     * Passes the fetch size on to a cursor request.
     */
    public void setFetchSize(int rowsToFetch) {
        // Only cursor requests take a fetch size, and the statement's max rows go with it; other
        // requests ignore it.
        if ( (this.request != null) && (this.request instanceof SybaseTDSCursorRequest)) {
            ( (SybaseTDSCursorRequest) this.request).setFetchSize(this.implStatement.getMaxRows(), rowsToFetch);
        }

    }


}
