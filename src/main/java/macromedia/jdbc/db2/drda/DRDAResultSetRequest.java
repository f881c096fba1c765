/*
 * Reads DB2 query result rows from a DRDA reply stream and writes the follow-up continue-query,
 * close-query and lob-override requests. getNextRow moves the stream to the next row. It first
 * consumes whatever columns and pending extended lob data the caller left unread, and
 * moreRowsToProcess sends continueQuery when the current query data block runs out.
 * getColumnDataForRow decodes columns lazily and strictly in order, tracking progress in
 * lastColumnProcessedForCurrentRow, and processEXTDTA pulls lob bytes that arrive after the row.
 * writeOUTOVRdesc marks lob columns with fdocaType 25 or 27, which getColumnDataForRow then reads
 * as 4-byte locators.
 */
package macromedia.jdbc.db2.drda;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

import macromedia.jdbc.base.BaseColumns;
import macromedia.jdbc.base.BaseData;
import macromedia.jdbc.base.BaseWarnings;
import macromedia.jdbc.db2.DB2ImplBlob;
import macromedia.jdbc.db2.DB2ImplClob;
import macromedia.jdbc.db2.DB2ImplConnection;
import macromedia.jdbc.db2.DB2LargeImplClob;
import macromedia.util.UtilException;
import macromedia.util.UtilPagedTempBuffer;
import macromedia.util.UtilTransliterator;

/**
 * Holds per-row cursor state shared by the reading methods; getNextRow must start a row before its
 * columns are read, and each call resets the column progress.
 */
public class DRDAResultSetRequest extends DRDAStatementRequest {
	private static String footprint = "$Revision:   3.3.1.3  $";
	/**
	 * Set true once no further row can be read (end of reply, reason 1001 or a closed cursor) and
	 * false after each row is started.
	 */
	private boolean lastRowReturned;
	/**
	 * Set by closeQuery after the close request is written; together with isCursorOpen being false
	 * it makes a later closeQuery return at once.
	 */
	public boolean explicitlyClosedCursor;
	/**
	 * Reset per row; once getColumnBaseDataObject has read the rest of the row to reach extended
	 * lob data, this keeps it from repeating that read.
	 */
	private boolean processedBaseDataForRow=false;
	/**
	 * Column metadata indexed from 1 to count(0); each DRDAColumn also holds the decoded value of
	 * the current row in baseDataObj.
	 */
	public BaseColumns columnDescriptions;
	/**
	 * Counts rows started by getNextRow; non-zero means a previous row may still have unread bytes
	 * that must be passed first.
	 */
	private int numRowsFetched;
	/**
	 * Highest column index already decoded for the current row, 0 right after a row starts;
	 * columns can only be read forward.
	 */
	int lastColumnProcessedForCurrentRow;
	/**
	 * Set for stored procedure result sets so DATE text in mm-dd-yyyy form is reordered before
	 * parsing.
	 */
	public boolean isStoredProcedureRS;
	/**
	 * Temporary storage for the latest copied extended lob; processEXTDTA assigns a new buffer
	 * each time, so values built earlier keep the buffer they were given.
	 */
	public UtilPagedTempBuffer lobBuffer;

	public DRDAResultSetRequest(DB2ImplConnection implConn, 
				      DRDACommunication comm, 
				      DRDAByteOrderedDataReader reader,
				      DRDAByteOrderedDataWriter writer,
				      DRDAPkgNamCsn packageConsistencyToken) {
		super (implConn, comm, reader, writer, packageConsistencyToken);

	}

	/**
	 * A short length read as signed comes out negative above 32767, so negative lengths and
	 * lengths beyond the destination buffer are rejected with SQLState 08S01; a null buffer allows
	 * only the negative check.
	 */
	private static void checkDataLength(int len, byte[] buffer) throws SQLException {
		if (len < 0 || (buffer != null && len > buffer.length))
			throw new SQLException("Invalid column data length: " + len, "08S01");
	}

	/**
	 * Returns true while the reader is inside a query data block. At the block end, or before any
	 * data (position 0), an unfinished reply is processed to its end and no more rows are
	 * reported; a fully consumed reply instead fetches the next block.
	 */
	private boolean moreRowsToProcess(BaseWarnings curWarnings) throws UtilException, SQLException {
		if (reader.getCurrentReadPosition() >= queryDataEndPosition ||
			reader.getCurrentReadPosition()==0) {
			if ( !reader.atEndOfReply() ) {
				processReply(curWarnings);
				lastRowReturned=true;
				resultType = 1 ;
				return false;
			}
			else {
				// The order is required: continueQuery only writes the request, submitRequest
				// sends it, and processReply reads the reply, resetting queryDataEndPosition
				// through processCodePoint.
				continueQuery(curWarnings);
				submitRequest();
				processReply(curWarnings);
			}
		}
		return true;
	}

	//table read -- a non local cursor; discard the remaining data
	public void discardRemainingRows() throws SQLException {
		// Skips from the current position to the end of the query data block, e.g., position 1200
		// with end 4096 drops 2896 bytes; position 0 means no block was read, so nothing is
		// skipped.
		try {
			if (reader.getCurrentReadPosition() != 0)
				reader.readAndDiscardBytes((int)queryDataEndPosition - (int)reader.getCurrentReadPosition());
		}
		catch (UtilException ex) {
			// Reason 1001 is tolerated here, as in getNextRow, where it marks the end of the rows.
			if (ex.getReason() != 1001)
				throw comm.exceptions.getException(ex);
		}
	}

	//must do an override to check if cursor has been closed
	public boolean processCodePoint(int cpLength, int codePoint, BaseWarnings curWarnings) throws SQLException {
	   	try {
			switch (codePoint) {
				// Reads and drops a single byte, consuming this code point here rather than in the
				// parent.
				case 0x2115:
					reader.readInt8();
					return true;
				//cursor was closed
				case 0x220B:
				// Any of these three code points marks the cursor closed, which getNextRow checks
				// before and after reading the SQLCA.
				case 0x220C:
				case 0x2212:
					isCursorOpen = false;
					return true;
				case 0x241B:
					//save length of query data - used in last packet checking
					queryDataLen = cpLength;
					// The end position is absolute in the reader, e.g., position 100 with length
					// 500 gives 600; moreRowsToProcess and discardRemainingRows compare against
					// it.
					queryDataEndPosition = reader.getCurrentReadPosition() + queryDataLen;
					if (processMode == 1 || processMode == 0)
						return false;
					return true;
				default: 
					// All other code points are handled by DRDAStatementRequest.
					return super.processCodePoint(cpLength, codePoint, curWarnings);
			}
		}
		catch (UtilException ex) {
			throw comm.exceptions.getException(ex);
		}
	}
    
    /** Process the next row from the result set. <li>
     * Continue query if at end of query data <li>
     * */
	public boolean getNextRow(BaseWarnings curWarnings) throws SQLException {
		// Order matters: leftovers of the previous row are consumed first, then the block boundary
		// is checked, then the SQLCA decides whether a row follows.
		try {
			processedBaseDataForRow = false;
			// From SQLAM level 7 lob values follow the row as extended data; any the caller did
			// not read sit in the sequential stream before the next row and must be skipped.
			if (comm.SQLAMLevel>=7  && hasLobCols) {
				//discard the EXTDTA of lob columns of the previous row that was not read yet
				int totalCols = columnDescriptions.count(0);
                for (int i=1; i<=totalCols; i++) {
					DRDAColumn col = (DRDAColumn)columnDescriptions.get(i);
                    if (numRowsFetched>0 && (col.type==java.sql.Types.CLOB  || col.type==java.sql.Types.BLOB)) {
                        // Reads columns up to i so its lob length and hasExtendedData are known;
                        // columns already read are not read again.
                        getColumnDataForRow(i, 20, implConn.warnings);
						if (col.hasExtendedData && ! col.readExtendedData) {
                            // Passing true drops the lob bytes instead of copying them into a
                            // buffer.
                            processEXTDTA(col, true);
                        }
					}
				}			   
			}
			
			if (! isCursorOpen) return false;
			if (numRowsFetched>0) {
				// Index 0 reads every column still unread in the previous row, moving the reader
				// to where the next row starts.
				getColumnDataForRow(0, 0, curWarnings); //get all columns
			}

			if (! moreRowsToProcess(curWarnings)) return false;
			processSQLCA(curWarnings);
			if (exception != null) throw exception;
			if (hasWarnings) {
				// SQLState 02000 signals no more data, so the rows end here.
				for (java.sql.SQLWarning w = curWarnings.get(); w != null; w = w.getNextWarning())
					if (w.getSQLState().equals("02000")) return false;
			}

			if (! isCursorOpen) {
				lastRowReturned=true;
				return false;
			}

			// One byte is read and dropped before each row's column data.
			ensureBytes(1, curWarnings);
			reader.readInt8();
			// Resetting progress to 0 makes the next column request start at column 1 of this row.
			lastColumnProcessedForCurrentRow=0;
			numRowsFetched++;
			lastRowReturned=false;
			if (!isCursorOpen && reader.atEndOfReply())
				return false;
			return true;
		}
	    catch (UtilException ex) {
			// Reason 1001 from the reader is taken as the end of the rows rather than an error;
			// any other reason becomes an SQLException.
			if (ex.getReason() == 1001) {
				lastRowReturned=true;
				resultType = 1 ;
				return false;
			}
			throw comm.exceptions.getException(ex);
		}
	}
	                                  
	//Extract lob data for a particular column(index start from 1) 
	public BaseData getColumnBaseDataObject(int index, int typeAsked, BaseWarnings curWarnings) throws SQLException {
		// Decodes columns up to index; afterwards colAsked holds either its value or a pending
		// extended lob length.
		getColumnDataForRow(index, typeAsked, curWarnings);
		
		DRDAColumn colAsked = (DRDAColumn) columnDescriptions.get(index);
		if (colAsked.hasExtendedData && ! colAsked.readExtendedData) {
			//catch all columns preceeding index, that are lobs and get Extended data for them
            //but before that, make sure all the rest of the columns are processed for this row. 
			if (!processedBaseDataForRow) {
				getColumnDataForRow(columnDescriptions.count(0), typeAsked, curWarnings);
				processedBaseDataForRow=true;
			}
			// Extended data arrives in column order, so earlier unread lobs must be copied first;
			// e.g., asking for column 4 with lobs in 2 and 4 copies column 2, then column 4.
			for (int i=1; i<=index; i++) {
				DRDAColumn col = (DRDAColumn)columnDescriptions.get(i);
				if (col.hasExtendedData && ! col.readExtendedData) {
					processEXTDTA(col, false);
				}
			}
		}

		return colAsked.baseDataObj;
	}
	
	private void getColumnDataForRow(int index, int typeAsked, BaseWarnings curWarnings) throws SQLException {
		try {
			// Example: with columns 1 to 3 read, index 5 reads columns 4 and 5, index 2 returns at
			// once, and index 0 reads from 4 to the last column.
			int firstCol = lastColumnProcessedForCurrentRow + 1;
			int lastCol = 0;
			if (0<index && index<=lastColumnProcessedForCurrentRow)  return; //already caught that column

            int totalCols = columnDescriptions.count(0);
            lastCol = (index==0) ? totalCols : index; //get all columns?
			//read nullable indicator byte followed by data
			for (int i=firstCol; i<=lastCol; i++) {
	  			DRDAColumn col = (DRDAColumn)columnDescriptions.get(i);
				boolean isNull=false; 
				// Nullable columns carry an indicator byte before the value; 0xff means null and
				// no value bytes follow.
				if (col.isNullable==1) {
					ensureBytes(1, curWarnings);
					if (reader.readUnsignedInt8() == 0xff) {
						isNull=true;
					}
				}
				if (isNull==false) {
				  	switch(col.type) {
				  		case java.sql.Types.BIGINT:
							ensureBytes(8, curWarnings);
							// Numbers from a little-endian server are read with the byte order
							// switched; after the column the reader is set back to big-endian.
							if (!comm.isServerBigEndianOS) reader.setToLittleEndian();
							col.baseDataObj.setData(5, new Long(reader.readInt64()));
				   			break;
				   		case java.sql.Types.INTEGER:
				   			ensureBytes(4, curWarnings);
							if (!comm.isServerBigEndianOS) reader.setToLittleEndian();
							col.baseDataObj.setData(4, new Integer(reader.readInt32()));
				   			break;
				  		case java.sql.Types.SMALLINT:
				  			ensureBytes(2, curWarnings);
							if (!comm.isServerBigEndianOS) reader.setToLittleEndian();
							col.baseDataObj.setData(3, new Short(reader.readInt16()));
							break;
						case java.sql.Types.DOUBLE:
						case java.sql.Types.FLOAT:
							ensureBytes(8, curWarnings);
							if (!comm.isServerBigEndianOS) reader.setToLittleEndian();
							// For serverOS 3 the 64 raw bits pass through
							// drdaUtil.ibm2IeeeDoubleFloat before being read as an IEEE double;
							// other servers send IEEE bits directly.
							if (comm.serverOS == 3) {
								long result = drdaUtil.ibm2IeeeDoubleFloat(reader.readInt64());
								col.baseDataObj.setData(7, new Double(Double.longBitsToDouble(result)));
							} else col.baseDataObj.setData(7, new Double(reader.readIEEE64BitDouble()));
							if (comm.serverOS == 3) {
								col.isKey = false;
								columnDescriptions.resetCount();
							}
							break;
						case java.sql.Types.REAL:
							ensureBytes(4, curWarnings);
							if (!comm.isServerBigEndianOS) reader.setToLittleEndian();
							if (comm.serverOS == 3) {
								int result = drdaUtil.ibm2IeeeSingleFloat(reader.readInt32());
								col.baseDataObj.setData(6, new Float(Float.intBitsToFloat(result)));
							} else col.baseDataObj.setData(6, new Float(reader.readIEEE32BitFloat()));
							break;
						case java.sql.Types.BINARY:
							// BINARY has a fixed width of fdocaLen bytes, copied into a fresh
							// array for each row.
							ensureBytes(col.fdocaLen, curWarnings);
							byte s[] = new byte[col.fdocaLen];
							reader.readBytes(s, 0, col.fdocaLen);
							col.baseDataObj.setData(2, s);
							break;
						case java.sql.Types.LONGVARBINARY:
						case java.sql.Types.VARBINARY: {
							ensureBytes(2, curWarnings);
							// The 2-byte length is checked against longDataBuffer, which is reused
							// for every row of this column.
							short len = reader.readInt16();
							checkDataLength(len, col.longDataBuffer);
							ensureBytes(len, curWarnings);
							reader.readBytes(col.longDataBuffer, 0, len);
							col.baseDataObj.setData(14, 
							 	new ByteArrayInputStream(col.longDataBuffer,0,len));
							//reset the key information after reading long data
							if (comm.serverOS == 3) { 
								col.isKey = false;
								columnDescriptions.resetCount();
							}
							break;
						}
							
						case java.sql.Types.TIMESTAMP:
							ensureBytes(col.fdocaLen, curWarnings);                                                   
						   	StringBuffer sDateTime = new StringBuffer(reader.readEncodedString(col.fdocaLen, comm.SingleByteServerTransliterator));
							//Format is y-m-d-h.m.s.fff
							sDateTime.setCharAt(10,' ');
							sDateTime.setCharAt(13,':');
							sDateTime.setCharAt(16,':');
							// After the replacements the text reads yyyy-mm-dd hh:mm:ss.fff…, the
							// layout Timestamp.valueOf needs; any other layout makes valueOf throw
							// IllegalArgumentException.
							col.baseDataObj.setData(13, Timestamp.valueOf(sDateTime.toString()));
							break;
							
						case java.sql.Types.TIME:
							ensureBytes(col.fdocaLen, curWarnings);
						    char sTime[] = reader.readEncodedString(col.fdocaLen, comm.SingleByteServerTransliterator).toCharArray();
							//Format is: hh.mm.ss (java Time expects hh:mm:ss)
							sTime[2] = ':';
							sTime[5] = ':';
							col.baseDataObj.setData(12, Time.valueOf(new String(sTime)));
							break;
						case java.sql.Types.DATE: {
							ensureBytes(col.fdocaLen, curWarnings);
							String sDate=null; Date dateVal=null;
							//a stored procedure may return the date as mm-dd-yyyy -- we will parse ourselves
							if (isStoredProcedureRS) {
								sDate = reader.readEncodedString(col.fdocaLen, comm.SingleByteServerTransliterator);
							    // When neither position 4 nor 7 holds a dash, the text is taken as
							    // mm-dd-yyyy: substring(6) is the year, 0..2 the month and 3..5
							    // the day, rebuilt as yyyy-mm-dd.
							    if ((sDate.charAt(4) != '-') && (sDate.charAt(7) != '-')) {
									StringBuffer sb = new StringBuffer(10);
									sb.append(sDate.substring(6));
									sb.append('-');
									sb.append(sDate.substring(0, 2));
									sb.append('-');
									sb.append(sDate.substring(3, 5));
									dateVal = Date.valueOf(sb.toString());
								} else
								  dateVal = Date.valueOf(sDate);
							} else {
								sDate = reader.readEncodedString(col.fdocaLen, comm.SingleByteServerTransliterator);
								dateVal = Date.valueOf(sDate);
							}                                       
							 col.baseDataObj.setData(11, dateVal);
						}
						break;

						case java.sql.Types.NUMERIC: {
							int len = col.fdocaLen;
							ensureBytes(len, curWarnings);
							if (!comm.isServerBigEndianOS) reader.setToLittleEndian();
							//zoned decimal: digits as characters, the last byte holds the sign and the last digit
							StringBuffer digits = new StringBuffer(reader.readEncodedString(len - 1, col.transliterator));
							byte lastByte = reader.readInt8();
							if (((lastByte>>>4)&0xf) == 0x0D) digits.insert(0, '-');
							digits.append(String.valueOf(lastByte&0xf));
							col.baseDataObj.setData(8, 
									new BigDecimal(new BigInteger(digits.toString()), col.scale));
							break;
						}
						case java.sql.Types.DECIMAL: {
							int len = col.fdocaLen;
							ensureBytes(len, curWarnings);	
							byte[] packedBytes = new byte[len];
							if (!comm.isServerBigEndianOS) reader.setToLittleEndian();
							reader.readBytes(packedBytes, 0, len);
							sb.setLength(0);
							int h2,l2;
							// Packed decimal holds two digits per byte, the last byte holding one
							// digit and the sign nibble. Example: bytes 12 34 5D with scale 2 give
							// "-", then 1,2,3,4, then 5, so unscaled -12345 becomes -123.45.
							if ((packedBytes[len-1]&0xf) == 0x0D) sb.append('-');
							int lastByteIndex = len-1; //last byte has 1 nibble and sign nibble
							for (int j=0; j<lastByteIndex; j++) {
								h2=(packedBytes[j]>>>4)&0xf; //higher 4 bits (nibble1)
								sb.append(h2);
								l2 = (packedBytes[j]&0xf); //lower 4 bits (nibble2)
								sb.append(l2);
							}
							sb.append((packedBytes[lastByteIndex]>>>4)&0xf); //higher 4 bits (nibble1) -- one nibble left
							col.baseDataObj.setData(8, 
									new BigDecimal(new BigInteger(sb.toString()), col.scale));
							break;
						}
						case java.sql.Types.CHAR:
							ensureBytes(col.fdocaLen, curWarnings);
							col.baseDataObj.setData(10, reader.readEncodedString(col.fdocaLen, col.transliterator));
							break;
						case java.sql.Types.VARCHAR: {
							ensureBytes(2, curWarnings);
							short len = reader.readInt16(); 
							checkDataLength(len, null);
							ensureBytes(len, curWarnings);
							col.baseDataObj.setData(10, reader.readEncodedString(len, col.transliterator));
							break;
						}
						case java.sql.Types.LONGVARCHAR: {
							ensureBytes(2, curWarnings);
							short len = reader.readInt16();
							checkDataLength(len, col.longDataBuffer);
							ensureBytes(len, curWarnings);
							reader.readBytes(col.longDataBuffer, 0, len);
							// typeAsked 15 yields an ASCII stream over the raw bytes; any other
							// request yields a character reader.
							if (typeAsked == 15) {
								col.baseDataObj.setData(15, 
										col.transliterator.decodeAsAsciiStream(new ByteArrayInputStream(col.longDataBuffer,0,len)));
							}
							else {
								//switch the transliterator of the reader temporarily
								UtilTransliterator savedTransliterator=reader.getTransliterator();
								// The reader's transliterator is swapped for the column's while
								// the value is built and restored afterwards.
								reader.setTransliterator(col.transliterator);
								col.baseDataObj.setData(18, 
										col.transliterator.decodeAsReader(new ByteArrayInputStream(col.longDataBuffer,0,len)));
								//restore it
								reader.setTransliterator(savedTransliterator);
							}
							break;
						}
						case java.sql.Types.BLOB:
							// fdocaType 24 or 25 (writeOUTOVRdesc sets 25) means the row holds a
							// 4-byte locator, wrapped with the connection into a DB2ImplBlob.
							if (col.fdocaType == 25 || col.fdocaType == 24) {
								//4 byte lob locator
								byte[] locatorData = new byte[4];
								reader.readBytes(locatorData, 0, 4);
								DB2ImplBlob blob = new DB2ImplBlob(locatorData, implConn);
								col.baseDataObj.setData(19, blob);
							}
							else {
								// From SQLAM 7 the row holds only a 4-byte length; the bytes
								// follow as extended data that processEXTDTA copies or getNextRow
								// discards.
								if (comm.SQLAMLevel >= 7) {
									col.lobLength = reader.readInt32();
									col.hasExtendedData = true;
									col.readExtendedData=false;
								}
								else {	
									Long data = new Long(reader.readInt32());
									col.baseDataObj.setData(5, data);
								}
							}
					 		break;                   
						case java.sql.Types.CLOB:
							// Only with enableFullSizeLobs are CLOBs handled like BLOBs (locator,
							// extended data or length); otherwise the value comes inline with a
							// 2-byte length and is wrapped in DB2ImplClob.
							if (comm.enableFullSizeLobs) {
								if (col.fdocaType == 27 || col.fdocaType == 26) {
									//4 byte lob locator
									byte[] locatorData = new byte[4];
									reader.readBytes(locatorData, 0, 4);
									DB2LargeImplClob largeClob = new DB2LargeImplClob(locatorData, implConn, col.transliterator);
									col.baseDataObj.setData(20, largeClob);
								}
								else {
									if (comm.SQLAMLevel >= 7) {
										col.lobLength = reader.readInt32();
										col.hasExtendedData = true;
										col.readExtendedData=false;
									}
									else {
										Long data = new Long(reader.readInt32());
										col.baseDataObj.setData(5, data);
									}
								}
						   	}
						   	else {
						   		ensureBytes(2, curWarnings);
						   		short len = reader.readInt16();
								checkDataLength(len, col.longDataBuffer);
								ensureBytes(len, curWarnings);
								reader.readBytes(col.longDataBuffer, 0, len);
								
								UtilTransliterator savedTransliterator=reader.getTransliterator();
								reader.setTransliterator(col.transliterator); 
								col.implClobObj = new DB2ImplClob(col.transliterator.decodeAsReader(new ByteArrayInputStream(col.longDataBuffer,0,len)), comm.implConn);
								//restore the transliterator
								reader.setTransliterator(savedTransliterator);				
							
								col.baseDataObj.setData(20, col.implClobObj);
							}
							break;
						default:
							break;
				  }
					// Every non-null column ends in big-endian mode, so later length prefixes and
					// reply parsing use big-endian order.
					reader.setToBigEndian();
				}
				else col.baseDataObj.setData(typeAsked, null);
				
				ensureBytes(0, curWarnings);//releases the stream for next reader 
				// Advancing after each column keeps the count equal to the number of columns whose
				// bytes the reader has passed.
				lastColumnProcessedForCurrentRow++;
			}
		}
		catch (UtilException ex) {
				throw comm.exceptions.getException(ex);
		}
		finally {
			// The finally block releases the stream even when decoding throws, like the per-column
			// call above.
			ensureBytes(0, curWarnings);
		}
	}
    
    /** Get data of a LOB column sent as EXTDTA. Unless the data is discarded, it is copied
     *  into a temporary buffer, so the reader is free to read the next element. */ 
    public void processEXTDTA(DRDAColumn column, boolean discard) throws SQLException {
         try {
			// lobLength comes from the row data; 0 means no extended data follows, and an empty
			// lob is built.
			int lobLen = column.lobLength;
			boolean isNull=false;
            int bytesReadSoFar=0;
	    	if (lobLen != 0) {
		        //remove indicators 
		        int offset = 2;
			    int len=0;

                // The first 2 bytes are read as signed: -32760 means a 4-byte length follows after
                // 2 skipped bytes; otherwise 2 bytes are skipped and lobLength is used.
                short lengthField = reader.readInt16();
                if (lengthField == -32760) { //the length follows as extended length
                    reader.readAndDiscardBytes(offset);
                    len = reader.readInt32();	
                    // The extended length counts the null indicator of a nullable column, so one
                    // is taken off, e.g., 1001 becomes 1000 data bytes.
                    if (column.isNullable==1) len--;
                }
                else {
                    reader.readAndDiscardBytes(offset);
                    len = lobLen;
                    // 0x8004 marks a streamed object, whose data runs to the end of its DSS; the
                    // row then holds no length either.
                    if (lengthField == -32764) {
                        len = reader.getRemainingDSSLength();
                        if (column.isNullable==1) len--;
                        lobLen = len;
                    }
                }

                // The indicator comes after the length fields and before the data.
                if (column.isNullable==1) {
					isNull = (reader.readUnsignedInt8() == 0xff); //is null
		        }

                // Discarding still reads all the bytes so the stream moves past them.
                if (discard) { //just discard
                    reader.readAndDiscardBytes(len);
                }
                else {
				    long currentPos=0;

				    lobBuffer = new UtilPagedTempBuffer();
				    // Copies in chunks of at most 16384 bytes; e.g., 40000 bytes take reads of
				    // 16384, 16384 and 7232, with currentPos advanced by what the buffer reports
				    // written.
				    byte[] buffer = new byte[16384];
			        //copy extdta data to the stream, so the reader is free to read the next element.
					if (isNull==false) {
						while (len>0) {
							bytesReadSoFar = reader.readBytes(buffer,0, Math.min(16384, len));
							currentPos+=lobBuffer.write(currentPos, buffer, 0, bytesReadSoFar);
							len = len - bytesReadSoFar;
						}
						// CLOB columns get a DB2LargeImplClob using the column's transliterator
						// and all others a DB2ImplBlob, both over lobBuffer with lobLen as length.
						if (column.type==java.sql.Types.CLOB) column.baseDataObj.setData(20, new DB2LargeImplClob(lobLen, implConn, lobBuffer, column.transliterator));
						else column.baseDataObj.setData(19, new DB2ImplBlob(lobLen, implConn, lobBuffer));
					}
					else { //data is null						
						// A null lob still gets an object, of length 0, over an empty buffer.
						if (column.type==java.sql.Types.CLOB) column.baseDataObj.setData(20, new DB2LargeImplClob(0L, implConn, lobBuffer, column.transliterator));
						else column.baseDataObj.setData(19, new DB2ImplBlob(0L, implConn, lobBuffer));
					}
                }
            }
			else { //no lob data received - empty lob
				lobBuffer = new UtilPagedTempBuffer();
				if (column.type==java.sql.Types.CLOB) column.baseDataObj.setData(20, new DB2LargeImplClob(0L, implConn, lobBuffer, column.transliterator));
				else column.baseDataObj.setData(19, new DB2ImplBlob(0L, implConn, lobBuffer));
			}
			// Marking the column read keeps getNextRow and getColumnBaseDataObject from handling
			// its extended data twice.
			column.readExtendedData=true;
		}
		catch (UtilException ex) {
				throw comm.exceptions.getException(ex);
		}
    }

	//Send a continueQuery command
	public void continueQuery(BaseWarnings curWarnings) throws SQLException {
		try {
			// Nothing is written for a closed cursor.
			if (! isCursorOpen) return;
			// continuingQuery stays set until closeQuery clears it.
			continuingQuery=true;
			int chainedPacketStartPosition =0;

			if (useOUTOVRlob) {
				//chained with the following OUTOVR request
				chainedPacketStartPosition = writer.writePacketHeader((short) 1, (short) 0x50, (short) 1);
			}
			else {
				chainedPacketStartPosition = writer.writePacketHeader((short) 1, (short) 0, (short) 1);
			}

			// Request body: package name and consistency token, then the fetch size parameter and,
			// from SQLAM 7, the query instance id; writeCodePointLength fills in the length once
			// the body is complete.
			int codePointPosition = writer.writeCodePoint((short) 0x2006);
			writer.writePKGNAMCSN(packageConsistencyToken);
			//Write the fetch section
			writer.writeInt16(8);  //length
			writer.writeInt16(0x2114);
			//fetch size
			if (comm.SQLAMLevel < 7) writer.writeInt32(0x7fff);
			else {
				// Both branches send 0x7fff (32767) as the 4-byte fetch size; the 8 before it is 2
				// length, 2 code point and 4 value bytes.
				writer.writeInt32(0x7fff);
				//Need the instance Id
				writer.writeInt16(packageConsistencyToken.queryInstanceId.length + 4);
				writer.writeInt16(0x215B);
				writer.writeBytes(packageConsistencyToken.queryInstanceId);
			}
			writer.writeCodePointLength(codePointPosition);
			writer.writePacketLength(chainedPacketStartPosition);

			// The chained lob override is a second packet whose body writeOUTOVRdesc fills.
			if (useOUTOVRlob) {
				chainedPacketStartPosition = writer.writePacketHeader((short) 3, (short) 0, (short) 1);
			
				int outOVRPosition = writer.writeCodePoint((short) 0x2415);
				writeOUTOVRdesc();
				writer.writeCodePointLength(outOVRPosition);
				writer.writePacketLength(chainedPacketStartPosition);
			}
		}
		//let method who called this terminate the request and handle any UtilExceptions
		catch (Exception ex) {
			// writer.empty() drops the partly built request before the error goes to the caller,
			// which ends the request.
			try { writer.empty(); }	catch (UtilException ignor) {}
			if (ex instanceof UtilException)
				throw comm.exceptions.getException(ex);
			else
				throw (SQLException)ex;
		}
	}

	//Send a close Cursor command
	public void closeQuery(BaseWarnings curWarnings) throws SQLException {
		try {
			continuingQuery=false;
			// Returns early only when the cursor is closed and a close was already written; a
			// cursor closed by the server still gets one close request.
			if (!isCursorOpen && explicitlyClosedCursor)  return;
			int chainedPacketStartPosition;
			// In auto-commit inside a global transaction with chainCommit, the close packet is
			// flagged as chained and a commit request is written right after it.
			if (implConn.inAutoCommit && implConn.inGlobalTransaction && chainCommit) {
				//chained with the following commit request
				chainedPacketStartPosition = writer.writePacketHeader((short) 1, (short) 0x40, (short) 1);
			}
			else {
				chainedPacketStartPosition = writer.writePacketHeader((short) 1, (short) 0, (short) 1);
			}
			
			int codePointPosition = writer.writeCodePoint((short) 0x2005);
			writer.writePKGNAMCSN(packageConsistencyToken);
			// From SQLAM 7 the query instance id is added, with the same length rule as in
			// continueQuery.
			if (comm.SQLAMLevel>=7) {
				writer.writeInt16(packageConsistencyToken.queryInstanceId.length + 4);
				writer.writeInt16(0x215B);
				writer.writeBytes(packageConsistencyToken.queryInstanceId);
			}
			writer.writeCodePointLength(codePointPosition);
			writer.writePacketLength(chainedPacketStartPosition);

			if (implConn.inAutoCommit && implConn.inGlobalTransaction && chainCommit) {
				//write commit command
				if (implConn.isXAImplConn) {
					chainedPacketStartPosition = writer.writePacketHeader((short) 1, (short) 0, (short) 1);
					codePointPosition = writer.writeCodePoint((short) 0x1055);
					writer.writeInt16(5);
					writer.writeInt16(0x1187);
					writer.writeInt8(3);
					writer.writeInt16(8);
					writer.writeInt16(0x1801);
					writer.writeInt32(0xFFFFFFFF);
					writer.writeInt16(8);
					writer.writeInt16(0x1903);
					writer.writeInt32(0x10000000);
					writer.writeCodePointLength(codePointPosition);
					writer.writePacketLength(chainedPacketStartPosition);
				}
				else {
					chainedPacketStartPosition = writer.writePacketHeader((short) 1, (short) 0, (short) 2);
					codePointPosition = writer.writeCodePoint((short) 0x200E);
					writer.writeCodePointLength(codePointPosition);
					writer.writePacketLength(chainedPacketStartPosition);
				}
			}
		}
		catch (Exception ex) { //let caller terminate the request
			try { writer.empty(); }	catch (UtilException ignor) {}
			if (ex instanceof UtilException)
				throw comm.exceptions.getException(ex);
			else
				throw (SQLException)ex;
		}
		// Set only after the request is written without error, so a failed close can be attempted
		// again.
		explicitlyClosedCursor=true;
	}


	final public void writeOUTOVRdesc() throws UtilException{
		// The first group's length byte counts itself, two fixed bytes and three bytes per column,
		// e.g., 4 columns give 3 + 12 = 15.
		int totalCols = columnDescriptions.count(0); 
		int envColumnLen=3; //objLength(1) + objCP(1) + commandCP(1)
		int colType=3; 

		writer.writeInt8(envColumnLen + colType * totalCols);
		writer.writeInt8(0x76);
		writer.writeInt8(0xd0);
		for (int i=0; i< totalCols; i++) {
			DRDAColumn col = (DRDAColumn)columnDescriptions.get(i+1); //i.e. 1-based index
			// CLOB and BLOB columns get type 27 or 25 with a 2-byte length of 4, and fdocaType is
			// changed to match, so getColumnDataForRow later reads 4-byte locators for them.
			if (col.type==java.sql.Types.CLOB) {
				writer.writeInt8(27);
				writer.writeInt16(4);
				col.fdocaType=27;
			}
			else if (col.type==java.sql.Types.BLOB) {
				writer.writeInt8(25);
				writer.writeInt16(4);
				col.fdocaType=25;
			}
			else writer.writeFillerBytes((byte)0x0, 3); //for nonlobs 0x00
		}
		// Two fixed groups follow, each led by its own length byte, 9 and 6, for 15 bytes in all.
		writer.writeInt8(9);
		writer.writeInt8(0x71);
		writer.writeInt8(0xe0);
		writer.writeInt8(0x54);
		writer.writeInt8(0);
		writer.writeInt8(0x01);
		writer.writeInt8(0xd0);
		writer.writeInt8(0);
		writer.writeInt8(1);
		writer.writeInt8(6);
		writer.writeInt8(0x71);
		writer.writeInt8(0xf0);
		writer.writeInt8(0xe0);
		writer.writeInt8(0);
		writer.writeInt8(0);
	}

}
