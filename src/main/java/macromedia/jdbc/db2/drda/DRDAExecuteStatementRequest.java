/*
 * Builds execute requests for a prepared or immediate SQL statement and parses the reply objects
 * that come back. writeEXCSQLSTT and writeEXCSQLIMM append packets and code-point objects through
 * the shared writer, patching each length once its body is written. When the connection is in a
 * global transaction they add sync-control or commit packets around the statement, and LOB
 * parameters are streamed in segments. processCodePoint dispatches reply code points and calls
 * createResultSetCaches when a reply announces result sets, which copies each set's query data
 * into a buffer for a cached result set. updateColumnDescriptions fills existing column
 * descriptions from type data in the reader.
 */
package macromedia.jdbc.db2.drda;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.Arrays;

import macromedia.jdbc.base.BaseData;
import macromedia.jdbc.base.BaseInputStreamWrapper;
import macromedia.jdbc.base.BaseWarnings;
import macromedia.jdbc.db2.DB2ImplConnection;
import macromedia.jdbc.db2.DB2ImplResultSet;
import macromedia.jdbc.db2.DB2ImplStatement;
import macromedia.util.UtilException;

public class DRDAExecuteStatementRequest extends DRDAStatementRequest
{
	private static String footprint="$Revision:   3.1.1.2  $";


	/**
	 * Procedure name, written as a 0x2138 object inside the execute object only when the
	 * communication layer has real stored-procedure prepare turned off.
	 */
	public String spName;

	/**
	 * Statement handle attached to every cached result set built in createResultSetCaches.
	 */
	public DB2ImplStatement implStmt;
	/**
	 * Holds the 16-bit value read from a 0x2111 reply object; only processCodePoint sets it.
	 */
	public short queryProtocol;

	public DRDAExecuteStatementRequest(DB2ImplConnection implConn, DRDACommunication comm, DRDAByteOrderedDataReader reader, DRDAByteOrderedDataWriter writer,
			DB2ImplStatement implStmt,DRDAPkgNamCsn packageConsistencyToken)
	{
	    super(implConn,comm,reader,writer,packageConsistencyToken);
			this.implStmt = implStmt;
	}

	/**
	 * Writes one execute request, then parameter data, any LOB parameters and an optional commit.
	 * writePacketHeader and writeCodePoint return positions that writeCodePointLength and
	 * writePacketLength later patch, so each open must be closed in nesting order. Only the LOB
	 * path calls send here; the other packets stay in the writer.
	 */
	public void writeEXCSQLSTT ()throws SQLException
	{
	    try
	    {
		// Correlation number for the execute packets; it starts at 2 and becomes 3 when the
		// sync-control preamble takes 2.
		int correlId = 2;
	
		// In an XA global transaction a 0x1055 sync-control object goes first under correlation 2,
		// holding a 5-byte 0x1187 entry and two 8-byte entries.
		if (implConn.isXAImplConn && implConn.inGlobalTransaction)
		{
	
		    int syncCtlPosition = writer.writePacketHeader((short)1, (short)0x40, (short)2);
		    int syncCtlCP = writer.writeCodePoint((short)0x1055);
		    writer.writeInt16(5);
		    writer.writeInt16(0x1187);
		    writer.writeInt8(0x09);
		    writer.writeInt16(8);
		    writer.writeInt16(0x1801);
		    writer.writeInt32(0xFFFFFFFF);
		    writer.writeInt16(8);
		    writer.writeInt16(0x1903);
		    writer.writeInt32(0x00000000);
		    writer.writeCodePointLength(syncCtlCP);
		    writer.writePacketLength(syncCtlPosition);
		    correlId++;	
		}
		int codePoint;
		int buildSDAPosition = 0;
	
		// A stored procedure without parameters gets header flag 0x00 and a fixed correlation of
		// 2; every other case uses 0x50 and correlId.
		if (isStoredProcedure)
		{
		    if(parameterDescriptions != null)
			buildSDAPosition = writer.writePacketHeader((short)1, (short)0x50,
									   (short)correlId);
		    else
			buildSDAPosition = writer.writePacketHeader((short)1, (short)0x00,
								    (short)2);
		}
		else
		    buildSDAPosition = writer.writePacketHeader((short)1, (short)0x50,
							       (short)correlId);
		// The 0x200B object holds the package name and consistency token, then fixed-size entries,
		// each a 16-bit length, a 16-bit code point and a value.
		codePoint = writer.writeCodePoint((short)0x200B);
		writer.writePKGNAMCSN(packageConsistencyToken);
	
		writer.writeInt16(0x00000005);
		writer.writeInt16(0x00002111);
	
		// 0xF1 is chosen when LOB locator parameters exist or a stored procedure has parameters,
		// 0xF0 otherwise.
		if ((lobLocParam != null) || ((parameterDescriptions != null) && isStoredProcedure))
		    writer.writeInt8(0xF1); 
		else
		    writer.writeInt8(0xF0);
	
		if (isStoredProcedure)
		{
		    if (!comm.enableRealStoredProcPrepare)
		    {
			int pscp = writer.writeCodePoint((short)0x2138);
			writer.writeString(spName);
			writer.writeCodePointLength(pscp);
		    }
	
		    writer.writeInt16(5);
		    writer.writeInt16(0x2105);
		    writer.writeInt8(0xF1);
	
		    /* QRYBLKSZ */
		    writer.writeInt16(8);
		    writer.writeInt16(0x2114);
		    if ( comm.SQLAMLevel < 7 )
			writer.writeInt32(0x00007fff);
		    else
			writer.writeInt32(0x00007fff);
	
		    writer.writeInt16(6);
		    writer.writeInt16(0x2140);
		    writer.writeInt16(0xFFFF);
	
		    writer.writeInt16(5);
		    writer.writeInt16(0x2142);
		    writer.writeInt8(0xe0);
		}
		// Both lengths are patched only after every optional entry, so the object and packet sizes
		// include the stored-procedure entries.
		writer.writeCodePointLength(codePoint);
		writer.writePacketLength(buildSDAPosition);
	
		if (parameterDescriptions != null)
		{
	
		    int buildParameterStreamPosition = 0;
	
	
		    // The parameter packet takes flag 0x40 only when a chained commit will follow in the
		    // same request.
		    if(implConn.inAutoCommit &&
			    implConn.inGlobalTransaction && chainCommit && !isStoredProcedure)
			    buildParameterStreamPosition = writer.writePacketHeader((short)3,
							   (short)0x40, (short)correlId);
		    else
			    buildParameterStreamPosition = writer.writePacketHeader((short)3,
			                   (short)0x00, (short)correlId);
	
		    // A 0x2412 object wraps a 0x0010 descriptor from writeFDODSC and a 0x147A data row
		    // from writeFDODTA; the inner lengths close before the outer one.
		    int codePointDSS = writer.writeCodePoint((short)0x2412);
	
		    int codePointSQLDTA = writer.writeCodePoint((short)0x0010);
		    writeFDODSC(false);
		    writer.writeCodePointLength(codePointSQLDTA);
	
		    int codePointDR = writer.writeCodePoint((short)0x147A);
		    writeFDODTA();
		    writer.writeCodePointLength(codePointDR);
	
		    writer.writeCodePointLength(codePointDSS);
	
	
		    // With LOB columns pending, the header at buildParameterStreamPosition is rewritten
		    // with flag 0x50 and correlation 2 and its length filled in, instead of only patching
		    // the length.
		    if(lobInsertPos != 0)
			writer.writeNewPacketHeaderWithLen(buildParameterStreamPosition,
			     (short)3, (short)0x50, (short)2);
	
		    else
			writer.writePacketLength(buildParameterStreamPosition);
		    // send out LOB first
		    if(lobInsertPos != 0)
		    {
			// Flushes the parameter packet before any LOB bytes, because each LOB below may go out
			// in several sends.
			writer.send();
			for(int i=0; i< lobInsertPos; i++)
			{
			    int writeSDA = 0;
			    if(implConn.inAutoCommit &&
				    implConn.inGlobalTransaction && chainCommit
				    && !isStoredProcedure)
				writeSDA = writer.writePacketHeader((short)3,
							(short)0x40, (short)correlId);
			    else
				writeSDA = writer.writePacketHeader((short)3,
							(short)0x00, (short)correlId);
			    // lobColumns[i] gives the parameter index of the i-th LOB; its data is cast to
			    // BaseInputStreamWrapper, whose length() sizes the object.
			    BaseData paramData = parameterDescriptions.get(lobColumns[i],
					   1);
			    long tmpLength = ((BaseInputStreamWrapper)paramData.data).length();
	
			    // 32767 - 14 = 32753 is the largest LOB sent as one object. At level 7 or above,
			    // 100 bytes give object length 105 (100 + 4 header + 1 indicator), packet length
			    // 111, then 0x146C, a 0x00 byte and the 100 data bytes.
			    if (tmpLength <= (32767 - 14))
			    {
				if ( comm.SQLAMLevel < 7 )
				{
				    writer.writeInt16((int) tmpLength + 4);
				    int position = writer.getPosition();
				    // Seeks back to the packet header to patch its length, then returns to the
				    // saved position to go on with the body.
				    writer.setPosition(writeSDA);
				    writer.writeInt16((int) tmpLength + 4 + 6);
				    writer.setPosition(position);
				    writer.writeInt16(0x146C);
				}
				else
				{
				    writer.writeInt16((int) tmpLength + 5);
				    int position = writer.getPosition();
				    writer.setPosition(writeSDA);
				    writer.writeInt16((int) tmpLength + 5 + 6);
				    writer.setPosition(position);
				    writer.writeInt16(0x146C);
				    // Levels 7 and up add one indicator byte: 0xFF when the data is null, 0x00
				    // otherwise.
				    if (paramData.data == null)
					writer.writeInt8(0xFF);
				    else
					writer.writeInt8(0x00);
				}
			    }
			    else
			    {
				// need to start a continuation sequence  of 32K segments
				writer.writeInt16(0x8008);
				int position = writer.getPosition();
				writer.setPosition(writeSDA);
				// The packet length becomes 0xFFFF and the object length 0x8008; the real size
				// follows 0x146C as a 4-byte value, plus one for the indicator byte at level 7 and
				// up.
				writer.writeInt16(0xFFFF);
				writer.setPosition(position);
				writer.writeInt16(0x146C);
				if (comm.SQLAMLevel < 7)
				    writer.writeInt32((int) tmpLength);
				else
				{
				    writer.writeInt32((int) tmpLength + 1);
				    if (paramData.data == null)
					writer.writeInt8(0xFF);
				    else
					writer.writeInt8(0x00);
				}
			    }
			    // At level 7 or above, 70000 bytes send a first chunk of 32752 (one byte goes to
			    // the indicator), leaving 37248; one continuation of 32765 leaves 4483; the last
			    // segment header is 4485 and 4483 bytes follow, so 32752 + 32765 + 4483 = 70000.
			    if (tmpLength > 32767 - 14)
			    {
				int chunkLength;
	
				/* There is at least one continuation packet. */
				if (comm.SQLAMLevel >= 7)
				    chunkLength = 32767 - 14 - 1;
				else
				    chunkLength = 32767 - 14;
	
				// Not able to send this large packet
				// into one single send.
				writer.writeStream((BaseInputStreamWrapper)paramData.data, chunkLength);
				tmpLength = tmpLength - chunkLength;
				writer.send();
				// Write continuation packets.
				while (tmpLength > (32767 - 2))
				{
				    // Each continuation segment starts with a 2-byte 0xFFFF header, carries 32765
				    // bytes, and is sent at once.
				    writer.writeInt16(0xFFFF);
				    writer.writeStream((BaseInputStreamWrapper)paramData.data, 32767 - 2);
				    tmpLength  = tmpLength - (32767 - 2);
				    writer.send();
				}
				// The final segment's 2-byte header counts itself, hence tmpLength + 2; this
				// segment stays in the writer and is not sent here.
				chunkLength = (int)tmpLength + 2;
				writer.writeInt16(chunkLength);
				writer.writeStream((BaseInputStreamWrapper)paramData.data, (int)tmpLength);
			    }
			    else
			    {
				// single packet.
	
				long length = ((BaseInputStreamWrapper) paramData.data).length();
				writer.writeStream((InputStream) paramData.data, (int) length);
			    }
			} /* write lob data packet */
	
		    } /* end of writing all lob data*/
		}
	
	
		// Chained commit after a statement that is not a stored procedure: XA connections write a
		// sync-control object under fixed correlation 4 with values unlike the preamble's, others
		// an empty 0x200E object under correlId + 1.
		if (implConn.inAutoCommit && implConn.inGlobalTransaction && chainCommit && !isStoredProcedure)
		{
	
		    if (implConn.isXAImplConn)
		    {
			int syncCtlPosition = writer.writePacketHeader((short)1, (short)0x00, (short)0x04);
			int syncCtlCP = writer.writeCodePoint((short)0x1055);
			writer.writeInt16(5);
			writer.writeInt16(0x1187);
			writer.writeInt8(0x03);
			writer.writeInt16(8);
			writer.writeInt16(0x1801);
			writer.writeInt32(0xFFFFFFFF);
			writer.writeInt16(8);
			writer.writeInt16(0x1903);
			writer.writeInt32(0x10000000);
			writer.writeCodePointLength(syncCtlCP);
			writer.writePacketLength(syncCtlPosition);
	    
		    }
		    else
		    {
			int commitPosition = writer.writePacketHeader((short)1,(short)0x00, (short)(correlId + 1));
			int commitCP = writer.writeCodePoint((short)0x200E);
			writer.writeCodePointLength(commitCP);
			writer.writePacketLength(commitPosition);
		    }
	
		}
	    }
	    catch (Exception e)
	    {
		// A failure inside empty() is swallowed, so the original exception is the one converted
		// and thrown.
		try
		{
		    writer.empty(); // We might have written on the stream before realizing the exception.
				    // So get rid of it.
		    e.printStackTrace();
		}
		catch (UtilException ignore) {/*ignore thrown exception*/}
		// Every error is mapped to SQLException through the connection's exception factory.
		throw comm.exceptions.getException(e);
	    }
	}

	/**
	 * Writes an execute-immediate request: a 0x200A package object, a 0x2414 packet holding stmt,
	 * then an optional chained commit. Correlation starts at 1 and moves to 2 when the XA preamble
	 * is written.
	 */
	public void writeEXCSQLIMM (String stmt) throws SQLException
	{

	    try
	    {
		int correlId = 1;
		
		if (implConn.isXAImplConn && implConn.inGlobalTransaction)
		{
	
		    int syncCtlPosition = writer.writePacketHeader((short)1, (short)0x40, (short)1);
		    int syncCtlCP = writer.writeCodePoint((short)0x1055);
		    writer.writeInt16(5);
		    writer.writeInt16(0x1187);
		    writer.writeInt8(0x09);
		    writer.writeInt16(8);
		    writer.writeInt16(0x1801);
		    writer.writeInt32(0xFFFFFFFF);
		    writer.writeInt16(8);
		    writer.writeInt16(0x1903);
		    writer.writeInt32(0x00000000);
		    writer.writeCodePointLength(syncCtlCP);
		    writer.writePacketLength(syncCtlPosition);
		    correlId++;	
		}
		/*
		* Write the execute-immediate command.
		*/
		int mcp;
		int bdaLoc = writer.writePacketHeader((short)1, (short)0x50, (short)correlId);
		mcp = writer.writeCodePoint((short)0x200A);
		writer.writePKGNAMCSN(packageConsistencyToken);
		writer.writeCodePointLength(mcp);
		writer.writePacketLength(bdaLoc);
	
		/*
		* Write the SQL statement text.
		*/
		bdaLoc = 0;
		if(implConn.inAutoCommit && implConn.inGlobalTransaction && chainCommit)
		    bdaLoc = writer.writePacketHeader((short)3, (short)0x40, (short)correlId);
		else
		    bdaLoc = writer.writePacketHeader((short)3, (short)0x00, (short)correlId);
		mcp = writer.writeCodePoint((short)0x2414);


		// From level 7 the text is framed by a 0 byte, a 32-bit-length encoded string and a
		// trailing 0xFF byte; below 7 by a 16-bit zero and a 16-bit-length string. Both use the
		// single-byte client transliterator.
		if ( comm.SQLAMLevel >= 7 )
		{
		    writer.writeInt8(0);
		    writer.writeEncodedStringWithLength32(stmt, comm.SingleByteClientTransliterator);
		    writer.writeInt8(0xff);
		}
		else
		{
		    writer.writeInt16(0);
		    writer.writeEncodedStringWithLength16(stmt, comm.SingleByteClientTransliterator);
		}
	
	
		writer.writeCodePointLength(mcp);
		writer.writePacketLength(bdaLoc);
	
		// Unlike writeEXCSQLSTT, both commit variants here use correlId + 1, and stored procedures
		// are not excluded.
		if (implConn.inAutoCommit && implConn.inGlobalTransaction && chainCommit)
		{
	
			    if (implConn.isXAImplConn)
			    {
				int syncCtlPosition = writer.writePacketHeader((short)1, (short)0x00, (short)(correlId + 1));
				int syncCtlCP = writer.writeCodePoint((short)0x1055);
				writer.writeInt16(5);
				writer.writeInt16(0x1187);
				writer.writeInt8(0x03);
				writer.writeInt16(8);
				writer.writeInt16(0x1801);
				writer.writeInt32(0xFFFFFFFF);
				writer.writeInt16(8);
				writer.writeInt16(0x1903);
				writer.writeInt32(0x10000000);
				writer.writeCodePointLength(syncCtlCP);
				writer.writePacketLength(syncCtlPosition);
		    
			    }
			    else
			    {
				int commitPosition = writer.writePacketHeader((short)1,(short)0x00, (short)(correlId + 1));
				int commitCP = writer.writeCodePoint((short)0x200E);
				writer.writeCodePointLength(commitCP);
				writer.writePacketLength(commitPosition);
			    }
	
		}
	    }
	    catch (Exception e)
	    {
		try
		{
		    writer.empty(); // We might have written on the stream before realizing the exception.
				    // So get rid of it.
		}
		catch (UtilException ignore) {/*ignore thrown exception*/}
		throw comm.exceptions.getException(e);
	    }
	}

	/**
	 * Handles one reply object whose body of length bytes is next in the reader. Returns false for
	 * a 0x2205 announcing at least one result set and for 0x241B in processMode 0 or 1, true for
	 * the other handled code points, and hands unknown ones to the superclass. UtilException is
	 * mapped to SQLException.
	 */
	public boolean processCodePoint(int length, int codePoint, BaseWarnings warnings) throws SQLException
	{
		try
		{
			switch (codePoint)
			{
				case 0x0010:
					processFDODSC(length, true);
					break;

				// After the SQLCA and parameter update, stored-procedure parameters flagged with
				// extended data not yet read are read in list order.
				case 0x147A:
					int pos = (int)reader.getCurrentReadPosition() + length;
					processSQLCA(warnings);
					updateParameterData();

					int localstoredProcParamSize = storedProcedureParams.size();
					for (int i=0; i < localstoredProcParamSize; i++)
					{
						DRDAParameter dspm =(DRDAParameter)storedProcedureParams.get(i);

						if ((dspm.hasExtendedData) && (!dspm.readExtendedData))
						{
							processEXTDTAParam(dspm, false);
						}
					}

					break;

				case 0x2111:
					queryProtocol = reader.readInt16();
					break;

				case 0x2115:
					reader.readInt8();
					break;

				case 0x211F:
					if (reader.readInt8() == 0xF1)
						isCursorHeldOpen = true;
					break;

				case 0x2139:
					// Each entry is 68 bytes: 4 skipped, three 18-byte names, an 8-byte token read
					// with code page 1252 and a 2-byte section number. A length of 136 gives 2
					// result sets, and integer division drops any partial entry.
					numResultSets = length/68;
					packageNameCsnList = new DRDAPkgNamCsn[numResultSets];
					for (int i=0; i<numResultSets; i++)
					{
						reader.readAndDiscardBytes(4);
						String rdbnam = reader.readEncodedString(18, comm.defaultCCSIDTransliterator);
						String rdbcol = reader.readEncodedString(18, comm.defaultCCSIDTransliterator);
						String pkgid = reader.readEncodedString(18, comm.defaultCCSIDTransliterator);

						String pkgcnstknstr = reader.readEncodedString(8, comm.transliteratorPool.getTransliteratorForCodePage("1252"));
						short pkgsn = reader.readInt16();
						packageNameCsnList[i] = new DRDAPkgNamCsn(rdbnam, rdbcol, pkgid, pkgsn, pkgcnstknstr);
					}
					break;

				case 0x2205:
					// Caches are built only when a 0x2139 object counted at least one set; the
					// cursor is marked open and resultType set to 2 in either case.
					if (numResultSets >= 1) {
						resultSetArray = new DB2ImplResultSet[numResultSets];
						createResultSetCaches(warnings);
					}
					isCursorOpen = true;
					resultType = 2;
					if (numResultSets >= 1)
						return false;
					break;

				// These code points only close the cursor; no body is read here.
				case 0x220B:
				case 0x220C:
				case 0x2212:
					isCursorOpen = false;
					break;

				case 0x220F:
					reader.readAndDiscardBytes(length);
					isCursorOpen = false;
					break;

				case 0x2218:
					// Just read out the data.
					reader.readAndDiscardBytes(length);
					break;

				case 0x2219:
				case 0x2413:
					break;

				case 0x240B:
					processSQLCINRD();
					break;

				case 0x240E:
					reader.readAndDiscardBytes(length);
					break;

				case 0x241A:
					processFDODSC(length, false);
					break;

				case 0x241B:
					this.queryDataLen = length;
					queryDataEndPosition = reader.getCurrentReadPosition() + length;
					// In processMode 0 or 1 the query data is left unread with its length and end
					// position recorded; in other modes the cursor is marked closed.
					if ((processMode == 1) || (processMode == 0))
						return false;
					isCursorOpen = false;
					break;

				default:
					return super.processCodePoint(length, codePoint, warnings);
			}
			return true;
		}
		catch (UtilException e)
		{
			throw comm.exceptions.getException(e);
		}
	} 


	/**
	 * Reads the rest of the reply once per announced result set, in order. Each set copies its
	 * 0x241B query data, plus any later objects up to a 0x2205 header or the end of the reply,
	 * into its own buffer. It stores a 0x215B query instance id on its packageNameCsnList entry
	 * and passes other code points to processCodePoint.
	 */
	private void createResultSetCaches(BaseWarnings warnings) throws UtilException, SQLException
	{
	    for (int i=0; i<numResultSets; i++)
	    {
		boolean rsDataIncomplete = true;
		// Starts each set with a 33000-byte buffer, grown by ensureQueryDataCapacity as objects
		// arrive.
		byte[] queryData = new byte[33000];
		int queryDataOffset = 0;

		while ((rsDataIncomplete) && (! reader.atEndOfReply()))
		{
		    int length = reader.readInt16();
		    short codePoint = reader.readInt16();
		    // From here length counts only the body, since the 4 header bytes are already read.
		    length -= 4;

		    switch (codePoint)
		    {
			    case 0x215B:
				    packageNameCsnList[i].queryInstanceId = new byte[length];
				    reader.readBytes(packageNameCsnList[i].queryInstanceId, 0, length);
				    break;
			    case 0x2205:
				    rsDataIncomplete = false;
				    break;
			    case 0x241B:
				    // Restores the full length so the buffer keeps a 4-byte header, rebuilt
				    // big-endian from length and 0x241B, ahead of the body.
				    length += 4;
				    queryData = ensureQueryDataCapacity(queryData, Math.max(length, 4));
				    queryData[0] = (byte)((length >>> 8) & 0xff);
				    queryData[1] = (byte)((length >>> 0) & 0xff);
				    queryData[2] = (byte)(0x24);
				    queryData[3] = (byte)(0x1B);
				    reader.readBytes(queryData, 4, length-4);
				    queryDataOffset += length;

				    boolean endOfRecords = false;
				    boolean dataComplete = (reader.getRemainingBytes() == 0);
				    // Later objects are copied, header and body, until a 0x2205 header is read
				    // (consumed but not stored) or the reply has no bytes left.
				    while ((! endOfRecords) && (! dataComplete))
				    {
					    length = reader.readInt16();
					    codePoint = reader.readInt16();
					    if (codePoint == 0x2205)
					    {
						    endOfRecords = true;
						    break;
					    }
					    queryData = ensureQueryDataCapacity(queryData, queryDataOffset + Math.max(length, 4));
					    queryData[queryDataOffset++] = (byte)((length >>> 8) & 0xff);
					    queryData[queryDataOffset++] = (byte)((length >>> 0) & 0xff);
					    queryData[queryDataOffset++] = (byte)((codePoint >>> 8) & 0xff);
					    queryData[queryDataOffset++] = (byte)((codePoint >>> 0) & 0xff);
					    reader.readBytes(queryData, queryDataOffset, length-4);
					    queryDataOffset += length - 4;

					    if (reader.getRemainingBytes() == 0)
						dataComplete = true;
				    }
				    rsDataIncomplete = false;
				    break;
			    default:
				    processCodePoint(length, codePoint, warnings);
				    break;
		    }
		}
		resultSetArray[i] = new DB2ImplResultSet(this, comm);
		resultSetArray[i].makeResultSetCached(queryData, queryDataOffset, columnDescriptions, parameterDescriptions, packageNameCsnList[i], true);
		resultSetArray[i].setImplStatement(implStmt);
		// Cleared so the next set does not reuse this set's column descriptions.
		columnDescriptions = null;
	    }
	}

	/**
	 * Returns buffer itself when it already holds required bytes, otherwise a larger copy; 33000
	 * bytes needing 40000 gives 66000, and needing 70000 gives 70000.
	 */
	private static byte[] ensureQueryDataCapacity(byte[] buffer, int required)
	{
	    if (required <= buffer.length)
		return buffer;
	    return Arrays.copyOf(buffer, Math.max(required, buffer.length * 2));
	}

	/**
	 * For each column counted in place 0, reads one type byte and then a length or precision and
	 * scale from the reader into the matching DRDAColumn, which columnDescriptions numbers from 1.
	 */
	public void updateColumnDescriptions (int scrollOption) throws UtilException
	{
		int numColumnsInThisPlace = columnDescriptions.count(0);

		for (int i=0; i<numColumnsInThisPlace; i++)
		{
			// Three bytes are skipped before the entries at index 84, 168 and so on, between
			// groups of 84 column entries.
			if ((i%84 == 0) && (i != 0))
				reader.readAndDiscardBytes(3);
			DRDAColumn column = (DRDAColumn)columnDescriptions.get(i+1);

			column.fdocaType = reader.readInt8();
			column.type = DRDAUtil.Drda2JdbcType(column.fdocaType);
			// Even fdocaType values mark non-nullable columns and odd ones nullable; 4 gives 0 and
			// 5 gives 1.
			if ((column.fdocaType % 2) == 0)
				column.isNullable = 0;
			else
				column.isNullable = 1;

			switch (column.type)
			{
				case java.sql.Types.INTEGER:
					column.fdocaLen = reader.readInt16();
					column.precision = 10;
					column.displaySize = column.precision + 1;
					break;

				case java.sql.Types.SMALLINT:
					column.fdocaLen = reader.readInt16();
					column.precision = 5;
					column.displaySize = column.precision + 1;
					break;

				case java.sql.Types.REAL:
					column.fdocaLen = reader.readInt16();
					column.precision = 7;
					column.displaySize = column.precision + 6;
					break;

				case java.sql.Types.FLOAT:
				case java.sql.Types.DOUBLE:
					column.fdocaLen = reader.readInt16();
					column.precision = 15;
					column.displaySize = column.precision + 7;
					break;

				// Packed decimal takes precision/2 + 1 bytes: precision 7 gives fdocaLen 4 and
				// displaySize 10.
				case java.sql.Types.DECIMAL:
				case java.sql.Types.NUMERIC:
					column.precision = reader.readInt8();
					column.scale = reader.readInt8();
					
					column.displaySize = column.precision + 3;
					column.fdocaLen = ((column.precision/2) + 1);
					break;

				// LONGVARCHAR sets a long-data buffer and falls through to the default length
				// handling, where TIMESTAMP also gets scale 6.
				case java.sql.Types.LONGVARCHAR:
					column.setLongDataBuffer();
				default:
					column.fdocaLen = reader.readInt16();
					column.precision = column.fdocaLen;
					column.displaySize = column.fdocaLen;
					column.fdocaScale = 0;  
					column.scale = column.fdocaScale;
					column.transliterator = comm.SingleByteServerTransliterator;
					if (column.type == java.sql.Types.TIMESTAMP)
						column.scale = 6;
					break;

				// Both cases set a long-data buffer and fall through to BINARY; the display size
				// doubles the length, so 10 bytes give 20 characters.
				case java.sql.Types.LONGVARBINARY:
				case java.sql.Types.VARBINARY:
					column.setLongDataBuffer();
				case java.sql.Types.BINARY:
					column.fdocaLen = reader.readInt16();
					column.precision = column.fdocaLen;
					column.displaySize = column.fdocaLen * 2; //for expansion of binary fields to ascii
					break;
			}
		}
	}
}
