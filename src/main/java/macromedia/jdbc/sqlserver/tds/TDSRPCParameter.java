package macromedia.jdbc.sqlserver.tds;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import macromedia.jdbc.base.BaseCharacterStreamWrapper;
import macromedia.jdbc.base.BaseExceptions;
import macromedia.jdbc.base.BaseInputStreamWrapper;
import macromedia.jdbc.base.BaseParameter;
import macromedia.jdbc.base.BaseParameters;
import macromedia.jdbc.sqlserver.SQLServerByteOrderedDataWriter;
import macromedia.util.UtilByteArray;
import macromedia.util.UtilDebug;
import macromedia.util.UtilException;

/**
 * Utility class to handle Parameter logic.
 * This class needs to match a built-in SQL Server data type,
 * given the input data which can be of any data type.  In addition,
 * for character types, this class needs to 
 * choose between types (such as VARCHAR vs TEXT) so we do not
 * need to change the type more than once per set of rows, that is,
 * we do not want to switch back and forth between types, or
 * every row is a new param type.
 * <P>
 * This class does the following:
 *	<P>
 *	1) maps the input types to the parameters
 *	2) takes all the byte level output of parameters
 *	3) knows about describes versus executes
 */
public class TDSRPCParameter
{
	/** Source revision footprint. */
	private static String footprint = "$Revision:   3.15.1.9  $";
	
	/*
	 *============================================
	 * Local Variables 
	 *============================================
	 */
	
	/** The TDS Version - below 2, BIGINT is sent as varchar. */
	private int  tdsVersion;
	/**
	 * The decimal precision.  28 selects decimal(28,n), any other value
	 * selects decimal(38,n).
	 */
	protected int precision;
	/** Creates the driver's exceptions */
	private BaseExceptions exceptions;
	/** Maximum length of an IMAGE. */
	private int MAX_IMAGE_BYTES = Integer.MAX_VALUE;
	/** Maximum length of a TEXT. */
	private int MAX_TEXT_BYTES = Integer.MAX_VALUE;
	/** Maximum length in bytes of an NTEXT. */
	private int MAX_NTEXT_BYTES = Integer.MAX_VALUE;
	/** Maximum length in characters of an NTEXT. */
	private int MAX_NTEXT_CHARS = Integer.MAX_VALUE / 2;

	/*
	 *============================================
	 * Generated to and from a TDS stream 
	 *============================================
	 */
	/** The TDS local column names (@P1) to be sent to the server */
	protected String paramName;
	/** Store the TDS data type for easy access. */
	protected byte   tdsType;
	/** Readable string type.  This includes length information if needed */
	protected String nativeTypeName;
	/** Is this parameter an input parameter */
	protected boolean isInput;
	/** Is this parameter an output parameter */
	protected boolean isOutput;
	/** The maximum length in bytes of the parameter. */
	protected int maxLength;
	/** 
	 * The actual length in bytes of this parameter. 
	 * -1 for null character and binary values, 0 for other nulls.
	 */
	protected int actualLength;
	/**
	 * It is easier to track the scale of a param and always send the scale to the
	 * server.  Note: we always know the precision.
	 */
	protected int scale;
	/** The parameter value */
	public Object value;

	/*
	 *============================================
	 * Generated from user's JDBC parameters
	 *============================================
	 */
	/** The JDBC data type */
	public int     baseDataType;
	/** The index into nativeTypeNames of the native type. */
	private int nativeTypeNameIndex;
	/** 
	 * The native type index saved by recordState(), so that if the type has
	 * changed we can "redescribe".
	 */
	private int describedNativeTypeNameIndex;
	
	/*
	 *============================================
	 * Constants 
	 *============================================
	 */
	/** index of "bit" */
	static final int BIT        =  0;
	/** index of "tinyint" */
	static final int TINYINT    =  1;
	/** index of "smallint" */
	static final int SMALLINT   =  2;
	/** index of "int" */
	static final int INT        =  3;
	/** index of "bigint" */
	static final int BIGINT     =  4;
	/** index of "datetime" */
	static final int DATETIME   =  5;
	/** index of "varchar(8000)" */
	static final int VARCHAR    =  6;
	/** index of "nvarchar(4000)" */
	static final int NVARCHAR   =  7;
	/** index of "text" */
	static final int TEXT       =  8;
	/** index of "ntext" */
	static final int NTEXT      =  9;
	/** index of "varbinary(8000)" */
	static final int VARBINARY  = 10;
	/** index of "image" */
	static final int IMAGE      = 11;
	/** index of "real" */
	static final int REAL       = 12;
	/** index of "float" */
	static final int FLOAT      = 13;
	/** index of "decimal(28,0)" */
	static final int DECIMAL_28 = 14;
	/**
	 * "decimal(38,n)" types. Then index of "decimal(38,n)" is add "scale"
	 * to DECIMAL_38.
	 */
	static final int DECIMAL_38 = 43;

	/** 
	 * Native type names, indexed by the constants above.
	 */
	static final String[] nativeTypeNames = { 
		"bit",               /*  0 */
		"tinyint",           /*  1 */
		"smallint",          /*  2 */
		"int",               /*  3 */
		"bigint",            /*  4 */
		"datetime",          /*  5 */
		"varchar(8000)",     /*  6 */
		"nvarchar(4000)",    /*  7 */
		"text",              /*  8 */
		"ntext",             /*  9 */
		"varbinary(8000)",   /* 10 */
		"image",             /* 11 */
		"real",              /* 12 */
		"float",             /* 13 */
		// index offset by DECIMAL_28 14
		"decimal(28,0)",     /* 14 */
		"decimal(28,1)",     /* 15 */
		"decimal(28,2)",     /* 16 */
		"decimal(28,3)",     /* 17 */
		"decimal(28,4)",     /* 18 */
		"decimal(28,5)",     /* 19 */
		"decimal(28,6)",     /* 20 */
		"decimal(28,7)",     /* 21 */
		"decimal(28,8)",     /* 22 */
		"decimal(28,9)",     /* 23 */
		"decimal(28,10)",    /* 24 */
		"decimal(28,11)",    /* 25 */
		"decimal(28,12)",    /* 26 */
		"decimal(28,13)",    /* 27 */
		"decimal(28,14)",    /* 28 */
		"decimal(28,15)",    /* 29 */
		"decimal(28,16)",    /* 30 */
		"decimal(28,17)",    /* 31 */
		"decimal(28,18)",    /* 32 */
		"decimal(28,19)",    /* 33 */
		"decimal(28,20)",    /* 34 */
		"decimal(28,21)",    /* 35 */
		"decimal(28,22)",    /* 36 */
		"decimal(28,23)",    /* 37 */
		"decimal(28,24)",    /* 38 */
		"decimal(28,25)",    /* 39 */
		"decimal(28,26)",    /* 40 */
		"decimal(28,27)",    /* 41 */
		"decimal(28,28)",    /* 42 */
		// index offset by DECIMAL_38 43
		"decimal(38,0)",     /* 43 */
		"decimal(38,1)",     /* 44 */
		"decimal(38,2)",     /* 45 */
		"decimal(38,3)",     /* 46 */
		"decimal(38,4)",     /* 47 */
		"decimal(38,5)",     /* 48 */
		"decimal(38,6)",     /* 49 */
		"decimal(38,7)",     /* 50 */
		"decimal(38,8)",     /* 51 */
		"decimal(38,9)",     /* 52 */
		"decimal(38,10)",    /* 53 */
		"decimal(38,11)",    /* 54 */
		"decimal(38,12)",    /* 55 */
		"decimal(38,13)",    /* 56 */
		"decimal(38,14)",    /* 57 */
		"decimal(38,15)",    /* 58 */
		"decimal(38,16)",    /* 59 */
		"decimal(38,17)",    /* 60 */
		"decimal(38,18)",    /* 61 */
		"decimal(38,19)",    /* 62 */
		"decimal(38,20)",    /* 63 */
		"decimal(38,21)",    /* 64 */
		"decimal(38,22)",    /* 65 */
		"decimal(38,23)",    /* 66 */
		"decimal(38,24)",    /* 67 */
		"decimal(38,25)",    /* 68 */
		"decimal(38,26)",    /* 69 */
		"decimal(38,27)",    /* 70 */
		"decimal(38,28)",    /* 71 */
		"decimal(38,29)",    /* 72 */
		"decimal(38,30)",    /* 73 */
		"decimal(38,31)",    /* 74 */
		"decimal(38,32)",    /* 75 */
		"decimal(38,33)",    /* 76 */
		"decimal(38,34)",    /* 77 */
		"decimal(38,35)",    /* 78 */
		"decimal(38,36)",    /* 79 */
		"decimal(38,37)",    /* 80 */
		"decimal(38,38)" };  /* 81 */

	/** Static common param names for faster access */
	static final String[] commonParamNames = { "@P1",  "@P2",  "@P3",  "@P4",  "@P5",
	                                           "@P6",  "@P7",  "@P8",  "@P9",  "@P10",
	                                           "@P11", "@P12", "@P13", "@P14", "@P15",
	                                           "@P16", "@P17", "@P18", "@P19", "@P20" };

	
	/**
	 * Constructor
	 * @param tdsVersion  int
	 * @param precision   int
	 * @param exceptions  BaseExceptions
	 */
	public TDSRPCParameter(int tdsVersion, int precision, BaseExceptions exceptions)
	{
		this.tdsVersion = tdsVersion;
		this.precision  = precision;
		this.exceptions = exceptions;

		value = null;
	}

	/**
	 * Use this method to initialize data from an internal message.  This 
	 * allows params to be used for internal purposes.
	 * 
	 * All comments for this method are in initializeUserParam 
	 */
	public final void initializeInternalParam(byte tdsType, boolean isInput, boolean isOutput, 
		int maxLength, int actualLength, int scale, Object value)
	{
		// Don't send the paramName for an internal message.
		this.tdsType      = tdsType;
		this.isInput      = isInput;
		this.isOutput     = isOutput;
		this.maxLength    = maxLength;
		this.actualLength = actualLength;
		this.scale        = scale;
		this.value        = value;
		// An internal message sends neither a declared type nor a name. nativeTypeNameIndex is
		// left as it was, so hasStateChanged still reflects the last user initialization.
		this.nativeTypeName = null;
		this.paramName      = null;
	}
		
	/**
	 * This method will be called for every param every array element
	 * for every execute for each prepared statement.
	 * <P>
	 * Find out if this is an input type.  Figure out what TDS type should be sent to
	 * the server.
	 * @param  paramIndex     int
 	 * @param  parameters     BaseParameters
 	 * @param  useNationalText boolean
	 * @throws SQLException   if the value can't be converted or the type is unsupported
	 */
	public final void initializeUserParam(int paramIndex, BaseParameters parameters,
		boolean useNationalText)
	throws SQLException
	{
		BaseParameter input = parameters.getInput(paramIndex);
		BaseParameter output = parameters.getOutput(paramIndex);

		// Input and output can both be true, for a parameter that is set and also registered for
		// output.
		this.isInput  = input != null;
		this.isOutput = output != null;

		int sqlType;
		// When a parameter is registered both ways, the output registration's SQL type decides the
		// mapping.
		if (isOutput)
			sqlType = output.sqlType;
		else
			sqlType = input.sqlType;


		//
		// 1st, take care of the parameter name.  If this is not a standard index (@P1) create
		// it the more expensive way.
		//
		if (paramIndex > commonParamNames.length)
		{
			// Parameter indexes are 1-based. Indexes 1 to 20 reuse commonParamNames[paramIndex-1];
			// from 21 up the name is built, so 21 gives "@P21".
			StringBuffer buffer = new StringBuffer("@P");
			buffer.append(paramIndex);
			this.paramName = buffer.toString();
		}
		else
			this.paramName = commonParamNames[paramIndex-1];
		
		//===============================================================
		// 2nd, create the native name, the TDS type and the native index
		//===============================================================
		switch(sqlType)
		{
			//====================================================================
			// Java standard types (java.sql.types)
			//
			// Convert the input data into the value sent to the server and pick
			// the matching native type.
			//====================================================================
			case Types.TINYINT:
			{
				// TINYINT
				if (isInput && input.data != null)
				{
					// The value is converted to the class that write() later casts to. The
					// conversion is skipped when the type code already matches, since the same
					// parameters are initialized again on every execute.
					if (input.type != 1)
					{
						input.data = new Byte(input.getByte(exceptions));
						input.type = 1;
					}
					actualLength = 1;
				}
				else
					actualLength = 0;			
				nativeTypeNameIndex = TINYINT;
				maxLength = 1;
				tdsType   = 38;		// INTN
				break;
			}
			case Types.SMALLINT:
			{
				// SMALLINT
				if (isInput && input.data != null)
				{
					if (input.type != 3)
					{
						input.data = new Short(input.getShort(exceptions));
						input.type = 3;
					}
					actualLength = 2;
				}
				else
					actualLength = 0;			
				nativeTypeNameIndex = SMALLINT;
				maxLength = 2;
				tdsType   = 38;		// INTN
				break;
			}
			case Types.INTEGER:
			{
				// INT
				if (isInput && input.data != null)
				{
					if (input.type != 4)
					{
						input.data = new Integer(input.getInteger(exceptions));
						input.type = 4;
					}
					actualLength = 4;
				}
				else
					actualLength = 0;			
				nativeTypeNameIndex = INT;
				maxLength = 4;
				tdsType   = 38;		// INTN
				break;
			}
			case Types.BIGINT:
			{
				if (tdsVersion < 2)
				{
					// Fall into the special case code where VARCHAR(8000) is used.
					if (isInput && input.data != null)
					{
						if (input.type != 5)
						{
							input.data = new Long(input.getLong(exceptions));
							input.type = 5;
						}
						// Below TDS version 2 the value is first normalized to a Long, then sent
						// as its decimal string in varchar(8000). For example, 123 becomes "123"
						// with actualLength 3.
						input.data = input.getString(-1, exceptions);
						input.type = 10;
						actualLength = ((String)input.data).length();
					}
					else
						actualLength = -1;
					
					nativeTypeNameIndex = VARCHAR;
					maxLength = 8000;
					tdsType   = -89;	// BIGVARCHAR
				}
				else
				{
					// BIGINT
					if (isInput && input.data != null)
					{
						if (input.type != 5)
						{
							input.data = new Long(input.getLong(exceptions));
							input.type = 5;
						}
						actualLength = 8;
					}
					else
						actualLength = 0;			
					nativeTypeNameIndex = BIGINT;
					tdsType = 38;		// INTN
					maxLength = 8;
				}
				break;
			}
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.BLOB:
			{
				if (isInput && input.data != null)
				{
					switch (input.type)
					{
						case 14:	// binary stream
						case 15:	// ascii stream
							// The length is really important as that tells us a 
							// bunch of information (maxLength, nativeTypeName, etc.)
							actualLength = (int) ((BaseInputStreamWrapper) input.data).length();
							// The stream length alone picks the type. 8000 bytes stays
							// varbinary(8000); 8001 becomes image with a 4-byte length. Crossing
							// this line between executes changes nativeTypeNameIndex, which
							// hasStateChanged reports.
							if (actualLength > 8000)
							{
								nativeTypeNameIndex = IMAGE;
								tdsType   = 34;		// IMAGE
								maxLength = MAX_IMAGE_BYTES;
							}
							else
							{
								nativeTypeNameIndex = VARBINARY;
								tdsType   = -91;	// BIGVARBINARY
								maxLength = 8000;
							}
							break;

						case 16:
						case 17:
							UtilDebug.assert_("Unexpected input stream.", false);
							break;

						case 18:	// character stream
							UtilDebug.assert_("Unexpected input stream.", false);
							break;


						case 19:	// Blob
						{
							// The Blob is replaced by its binary stream and tagged as a binary
							// stream (14), so write() takes its InputStream path for IMAGE. The
							// length is read from the Blob before the swap.
							Blob blob = input.getBlob(null, null);
							long longL = blob.length();
							if (longL > MAX_IMAGE_BYTES)
							{
								// Not rejected; the length is narrowed to an int.
							}
							actualLength = (int) longL;
							maxLength = MAX_IMAGE_BYTES;

							input.data = new BaseInputStreamWrapper(blob.getBinaryStream(), longL);
							input.type = 14;
							nativeTypeNameIndex = IMAGE;
							tdsType = 34;		// IMAGE
							break;
						}

						// Any other input kind is read fully into a byte array. Its length then
						// chooses between varbinary(8000) and image, the same way as for streams.
						default:
						{
							// Generic "getBytes(-1)" returns the byte array.
							input.data = input.getBytes(-1, exceptions);
							input.type = 2;
							actualLength = ((byte[]) input.data).length;
							if (actualLength > 8000)
							{
								nativeTypeNameIndex = IMAGE;
								tdsType   = 34;		// IMAGE
								maxLength = MAX_IMAGE_BYTES;
							}
							else
							{
								nativeTypeNameIndex = VARBINARY;
								tdsType   = -91;	// BIGVARBINARY
								maxLength = 8000;
							}
							break;
						}
					}
				}
				else
				{
					// NULL VALUE
					actualLength = -1;
					nativeTypeNameIndex = VARBINARY;
					tdsType   = -91;	// BIGVARBINARY
					maxLength = 8000;
				}

				break;
			}
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.CLOB:
			{
				if (isInput && input.data != null)
				{
					switch (input.type)
					{
						case 14:
						case 16:
						case 17:
							UtilDebug.assert_("Unexpected input stream.", false);
							break;


						case 15:	// ascii stream
						{
							// An ascii stream is measured in bytes against the 8000-byte varchar
							// limit. At 8001 bytes it goes as text.
							actualLength = (int) ((BaseInputStreamWrapper) input.data).length();
							if (actualLength > 8000)
							{
								nativeTypeNameIndex = TEXT;
								maxLength = MAX_TEXT_BYTES;
								tdsType   = 35;		// TEXT
							}
							else
							{
								nativeTypeNameIndex = VARCHAR;
								maxLength = 8000;
								tdsType   = -89;	// BIGVARCHAR
							}
							break;
						}

						case 18:	// character stream
							// The length is really important as that tells us a 
							// bunch of information (maxLength, nativeTypeName, etc.)
							actualLength = (int) ((BaseCharacterStreamWrapper) input.data).length();
							// The limit is in characters. nvarchar(4000) holds 4000 UCS-2
							// characters, which is 8000 bytes, hence maxLength 8000. 4001
							// characters go as ntext.
							if (actualLength > 4000)
							{
								nativeTypeNameIndex = NTEXT;
								maxLength = MAX_NTEXT_BYTES;
								tdsType   = 99;		// NTEXT
							}
							else
							{
								nativeTypeNameIndex = NVARCHAR;
								maxLength = 8000;
								tdsType   = -25;	// BIGNVARCHAR
							}
							break;

						case 20:	// Clob
						{
							// The Clob is always sent as ntext, whatever its length. Its data
							// becomes a character stream (18), so write() takes the Reader path.
							Clob clob = input.getClob(null, null);
							long longL = clob.length();
							if (longL > MAX_NTEXT_CHARS)
							{
								// Not rejected; the length is narrowed to an int.
							}
							actualLength = (int) longL;
							maxLength = MAX_NTEXT_BYTES;

							input.data = new BaseCharacterStreamWrapper(clob.getCharacterStream(), longL);
							input.type = 18;
							nativeTypeNameIndex = NTEXT;
							tdsType = 99;		// NTEXT
							break;
						}

						default:
						{
							// Any other input kind is converted to a String once, so write() can
							// take the String path.
							input.data = input.getString(-1, exceptions);
							input.type = 10;
							actualLength = ((String)input.data).length();

                                                        // If useNationalText then setString should create an NTEXT (if length > 4000) or NVARCHAR 
                                                        // with a maximum length of 8000 (instead of creating text or varchar)
                                                        if (useNationalText)
                                                          {
                                                            // With national text the limit is 4000 characters,
                                                            // because each character takes 2 bytes in nvarchar.
                                                            // Without it the limit is 8000 for varchar.
                                                            if (actualLength > 4000)
                                                              {
								nativeTypeNameIndex = NTEXT;
								maxLength = MAX_NTEXT_BYTES;
                                                                tdsType   = 99;		// NTEXT
                                                              }
                                                            else
                                                              {
                                                                nativeTypeNameIndex = NVARCHAR;
                                                                maxLength = 8000;
                                                                tdsType   = -25;	// BIGNVARCHAR
                                                              }
                                                          }
                                                        else
                                                          {
                                                            if (actualLength > 8000)
                                                              {
								nativeTypeNameIndex = TEXT;
								maxLength = MAX_TEXT_BYTES;
                                                                tdsType   = 35;		// TEXT
                                                              }
                                                            else
                                                              {
                                                                nativeTypeNameIndex = VARCHAR;
                                                                maxLength = 8000;
                                                                tdsType   = -89;	// BIGVARCHAR
                                                              }
						          }
							break;
						}
					}
				}
				else
				  {
                                    // Check the useNationalText variable here.
                                    if (useNationalText)
                                      {
                                        actualLength = -1;
				        nativeTypeNameIndex = NVARCHAR;
        				maxLength = 8000;
                                        tdsType   = -25;	// BIGNVARCHAR
                                      }
                                    else
                                      {
					// NULL VALUE
					actualLength = -1;
					nativeTypeNameIndex = VARCHAR;
					maxLength = 8000;
					tdsType   = -89;	// BIGVARCHAR
                                      }
				  }

				break;
			}
			case Types.BIT:
			{
				// BIT
				if (isInput && input.data != null)
				{
					if (input.type != 9)
					{
						input.data = new Boolean(input.getBoolean(exceptions));
						input.type = 9;
					}
					actualLength = 1;
				}
				else
					actualLength = 0;			
				nativeTypeNameIndex = BIT;
				maxLength = 1;
				tdsType   = 104;	// BITN
				break;
			}
			case Types.TIME:
			case Types.DATE:
			case Types.TIMESTAMP:
			{
				// DATETIME
				nativeTypeNameIndex = DATETIME;
				// datetime always declares 8 bytes. Only the string fallback below changes the
				// type and length.
				maxLength = 8;
				tdsType   = 111;	// DATETIMN
				if (isInput && input.data != null)
				{
					// A value that cannot be read as a Timestamp falls back to a string of up to
					// 23 characters, and the type switches to a character type.
					try
					{
						// First assume DATETIME
						input.data = input.getTimestamp(exceptions); 

						// Save a little time and cache this value
						input.type = 13;
						actualLength = 8;
					}
					catch(SQLException e)
					{
						// Not convertible to a Timestamp; send the value as
						// a character string instead.
						input.data = input.getString(23, exceptions);
						input.type = 10;
						actualLength = ((String)input.data).length();
						
                                                if (useNationalText)
                                                  {
                						actualLength = -1;
        					        nativeTypeNameIndex = NVARCHAR;
        				                maxLength = 8000;
                                                     tdsType   = -25;	// BIGNVARCHAR
                                                  }
                                                else
                                                  {
        					        actualLength = -1;
        					        nativeTypeNameIndex = VARCHAR;
						        maxLength = 8000;
						        tdsType   = -89;	// BIGVARCHAR
                                                  }
					}
					
					// This check runs only while the type is still DATETIMN. After the string
					// fallback, input.data is a String and is not range checked here.
					if (tdsType == 111)
					{
						// Validate this date falls in the SQL Server range.
						TDSDateTime.validateTimestamp(exceptions, 
							(Timestamp) input.data);
					}
				}
                else
					actualLength = 0;			

				break;
			}
			case Types.DOUBLE:
			case Types.FLOAT:
			{
				// FLOAT
				if (isInput && input.data != null)
				{
					if (input.type != 7)
					{
						input.data = new Double(input.getDouble(exceptions));
						input.type = 7;
					}
					actualLength = 8;
				}
				else
					actualLength = 0;			
				nativeTypeNameIndex = FLOAT;
				maxLength = 8;
				tdsType   = 109;	// FLTN
				break;
			}
			case Types.REAL:
			{
				// REAL
				if (isInput && input.data != null)
				{
					if (input.type != 6)
					{
						input.data = new Float(input.getFloat(exceptions));
						input.type = 6;
					}
					actualLength = 4;
				}
				else
					actualLength = 0;			
				nativeTypeNameIndex = REAL;
				maxLength = 4;
				tdsType   = 109;	// FLTN
				break;
			}
			case Types.DECIMAL:
			case Types.NUMERIC:
			{
				// The scale defaults to the registered output scale, if any.
				int scale = 0;
				// Only an output registration supplies a scale. An input-only decimal starts from
				// 0 and takes the scale of its value.
				if (isOutput)
					scale = output.scale;
				
				if (isInput && input.data != null)
				{
					// length is set to actual here after we figure out the scale
					actualLength = 17;		
					
					input.data = input.getBigDecimal(exceptions);
					input.type = 8;
					
					// Dynamically adjust for scale.
					int dataScale = ((BigDecimal)input.data).scale();
					// A registered output scale larger than the value's own scale widens the
					// value. For example, scale 4 with 1.5 gives 1.5000, sent with scale 4. A
					// value with a larger scale than registered keeps its own scale and all its
					// digits, so nothing is rounded here.
					if (scale > dataScale)
					{
						// Bump up scale and change the data.  If we are going backwards,
						// leave the scale alone and send that many digits.
						this.scale = scale;	
						input.data = ((BigDecimal)input.data).setScale(this.scale);
					}
					else
						this.scale = dataScale;

				}
				else
				{
					// null actual length
					actualLength = 0;	
					this.scale = scale;
					
					// Check the scale as this should still be > 0 if specified.
					this.scale = Math.max(this.scale, 0);
				}
				
				// The native index is DECIMAL_28 or DECIMAL_38 plus the scale. With precision 38
				// and scale 2 that is 43 + 2 = 45, "decimal(38,2)". Scale 38 gives 81, the last
				// entry in nativeTypeNames; with precision 28 the scale goes up to 28, index 42.
				if (this.scale > (this.precision == 28 ? 28 : 38))
				{
					String[] messageArgs = new String[1];
					// A parameter with no value, such as one only registered for output, names
					// its scale.
					messageArgs[0] = (isInput && input.data != null) ? input.data.toString() : String.valueOf(this.scale);
					throw exceptions.getException(7013, messageArgs);
				}

				// Now we know just how big the decimal is, calculate the index
				nativeTypeNameIndex = 
					(this.precision == 28 ? 
						DECIMAL_28 : DECIMAL_38) + this.scale;
				maxLength = 17;	
				tdsType   = 106;	// DECIMALN
				break;
			}

			default:	
			// Unsupported SQL type
			throw exceptions.getException(6022);
		}



		//===============================================================
		// Last, set the value field
		//===============================================================
		if (isInput)
			this.value = input.data;
		else
			this.value = null;
			
		// NativeTypeName
		this.nativeTypeName = nativeTypeNames[nativeTypeNameIndex];

		// Add output
		if (isOutput)
			this.nativeTypeName = new StringBuffer().append(nativeTypeName).append(" OUTPUT").toString();
	}


	/**
	 * Writes this parameter in TDS RPC format: the (empty) name, the status
	 * flags, the type information, the collation if needed, and the value.
	 *
	 * @param  connection connection
	 * @param  writer SQLServerByteOrderedDataWriter
	 * @throws SQLException if the value can't be written
	 * @throws UtilException if writing fails
	 */
	final void write(TDSConnection connection,
		SQLServerByteOrderedDataWriter writer)
	throws UtilException, SQLException
	{
		byte flags = 0;

		//=================================================================
		// Write the standard TDS header (always) 
		//=================================================================

		// 1.  The parameter name is sent empty
		writer.writeInt8((byte) 0);

		// 2.  What type is this parameter (input/output)
		if (isOutput)
			flags |= 1;		// output parameter
			
		writer.writeInt8(flags);

		// 3.  What is the TDS type of this parameter 
		writer.writeInt8(tdsType);
		
		// 4.  Write the max Len 
		writeLength(connection, writer, maxLength);

		//=================================================================
		// Write the precision and scale (for decimal and numeric) 
		//=================================================================
		if (tdsType == 106 ||
		    tdsType == 108)
		{
			writer.writeInt8((byte) precision);
			writer.writeInt8((byte) scale);
		}

		//=================================================================
		// Write the Collation (if needed) 
		//=================================================================
		if (connection.getTDSVersion() == 2)
		{
			if (tdsType == -81 ||		// BIGCHAR
				tdsType == -89 ||		// BIGVARCHAR
				tdsType == 35 ||		// TEXT
				tdsType == -17 ||		// NCHAR
				tdsType == -25 ||		// BIGNVARCHAR
				tdsType == 99)			// NTEXT
				writer.writeBytes(connection.getSQLCollation());
		}

		//=================================================================
		// Write the token if necessary 
		//=================================================================
		if (value != null)
		{
			// This block is reached only for a non-null value. A null value is sent as just its
			// actualLength, in the width writeLength picks for the type: -1 for character and
			// binary types, 0 for the nullable fixed types.
			byte[] bytes = null;

			//=================================================================
			// Handle the byte length problem.  There are 2 types of variable types
			// variable length and fixed length.  Don't write out a length if 
			// this param type is a fixed length.
			//=================================================================
			switch (tdsType) 
			{
				case -91:	// BIGVARBINARY
				case -83:	// BIGBINARY
				{
					if (value instanceof InputStream)
					{
						// The stream length sent is the same wrapper length that chose varbinary
						// over image in initializeUserParam, so the two agree.
						writer.writeStreamWithLength16((InputStream) value, 
							(int) ((BaseInputStreamWrapper) value).length());
					}
					else
					{
						writer.writeInt16(this.actualLength);	
						writer.writeBytes((byte[])value);
					}
					break;
				}

				case -89:	// BIGVARCHAR
				{
					// 2 byte length
					writer.transliterator = connection.nonUnicodeTransliterator;
					if (value instanceof String)
					{
						writer.writeStringWithLength16((String) value);
					}
					else
					{
						writer.writeAsciiStreamWithLength16((InputStream) value, 
							(int) ((BaseInputStreamWrapper) value).length());
					}
					writer.transliterator = connection.unicodeTransliterator;
					break;
				}
				
				case -25:	// BIGNVARCHAR
				{
					// 2 byte length
					if (value instanceof String)
					{
						writer.writeStringAsUCS2WithLength16((String) value);
					}
					else
					{
						writer.writeReaderWithLength16((Reader) value, 
							(int) ((BaseCharacterStreamWrapper) value).length());
					}
					
					break;
				}
				case 99:	// NTEXT
				{
					// 4 byte length
					if (value instanceof String)
					{
						writer.writeStringAsUCS2WithLength32((String) value);
					}
					else
					{
						writer.writeReaderWithLength32((Reader) value, 
							(int) ((BaseCharacterStreamWrapper) value).length());
					}
					break;
				}

				case 35:	// TEXT
				{
					// 4 byte length
					writer.transliterator = connection.nonUnicodeTransliterator;
					if (value instanceof String)
					{
						writer.writeStringWithLength32((String) value);
					}
					else
					{
						writer.writeAsciiStreamWithLength32((InputStream) value, 
							(int) ((BaseInputStreamWrapper) value).length());
					}
					writer.transliterator = connection.unicodeTransliterator;
					break;
				}
					

				case 34:	// IMAGE
				{
					if (value instanceof InputStream)
					{
						writer.writeStreamWithLength32((InputStream) value, 
							(int) ((BaseInputStreamWrapper) value).length());
					}
					else
					{
						// 4 byte length
						writer.writeInt32(actualLength);	
						writer.writeBytes((byte[])value);
					}
					break;
				}

				case 38:	// INTN
				{
					// The single length byte also selects the width: 1, 2, 4 or 8, matching the
					// Byte, Short, Integer or Long stored by initializeUserParam.
					writer.writeInt8((byte) actualLength);	// 1 byte length	
					if (actualLength == 1)
					{
						writer.writeInt8(((Byte)value).byteValue());		// TINYINT
					}
					else if (actualLength == 2)
					{
						writer.writeInt16(((Short)value).shortValue()); 	// SMALLINT
					}
					else if (actualLength == 4)
					{
						writer.writeInt32(((Integer)value).intValue()); 	// INT
					}
					else if (actualLength == 8)
					{
						writer.writeInt64(((Long)value).longValue());		// BIGINT
					}
					else
					{
						UtilDebug.assert_("Unexpected TDS_INTN actualLength defined", actualLength == 0);
					}
					break;
				}

				case 104:	// BITN
				{
					// 1 byte length, then the value as a byte
					writer.writeInt8((byte) 0x01);
					// BITN always sends length 1, then 1 for true or 0 for false.
					writer.writeInt8(((Boolean) value).booleanValue()
					? (byte)1: (byte)0);
					break;
				}

				// Fixed length types without a length prefix.
				case 48:			writer.writeInt8(((Byte) value).byteValue()); break;		// INT1
				case 52:			writer.writeInt16(((Short) value).shortValue()); break;	// INT2
				case 56:			writer.writeInt32(((Integer) value).intValue()); break;	// INT4
				case 62:			writer.writeIEEE64BitDouble(((Double) value).doubleValue()); break;	// FLT8
				case 127:			writer.writeInt64(((Long) value).longValue()); break;		// INT8


				//=========================================================================
				// DECIMAL and NUMERIC
				//=========================================================================
				case 106:
				case 108:
				{
					// The length byte holds 17, set in initializeUserParam: one sign byte plus the
					// 16 magnitude bytes written below.
					writer.writeInt8((byte) this.actualLength);

					// sign byte: 0 for negative, 1 for positive
					writer.writeInt8((((BigDecimal) value).signum() == -1 ? (byte)0: (byte)1));
	
					// Take a BigDecimal as a BigInteger and swap the bytes
					BigDecimal bd = ((BigDecimal) value).abs();
					// The magnitude is sent as an unscaled integer: 12.34 has scale 2, so it
					// becomes 1234. Its big-endian bytes [0x04, 0xD2] are reversed below to [0xD2,
					// 0x04], so the least significant byte comes first.
					bytes = bd.movePointRight(bd.scale()).toBigInteger().toByteArray();

					// Swap the order from BigDecimal to TDS
					UtilByteArray.reverse(bytes);
					
					// The value must fit in 16 bytes
					if (bytes.length > 16)
					{
						String [] messageArgs = new String[1];
						messageArgs[0] = ((BigDecimal) value).toString();
						throw exceptions.getException(7013, messageArgs);
					}
					else
					{
						// make sure all 16 bytes are filled
						byte[] tempBytes = UtilByteArray.allocate(16, (byte) 0x0);
						// Copying into the low end of a zeroed 16-byte array pads the
						// little-endian value with high-order zeros, so the value is unchanged.
						// 1234 becomes D2 04 followed by fourteen 00 bytes.
						System.arraycopy(bytes, 0, tempBytes, 0, bytes.length);
						writer.writeBytes(tempBytes);
					}
					break;
				}
				
				case 109:	// FLTN
				{
					writer.writeInt8((byte) this.actualLength);	// 1 byte length	
					
					// A length of 4 means real, sent as Float; 8 means float, sent as Double.
					// These match the classes stored for Types.REAL and Types.DOUBLE.
					if (actualLength == 4)
						writer.writeIEEE32BitFloat(((Float) value).floatValue());
					else if (actualLength == 8)
						writer.writeIEEE64BitDouble(((Double) value).doubleValue());
					else
					{
						UtilDebug.assert_("Unexpected TDS_FLTN actualLength defined", false);
					}
					break;
				}


				//=================================================================
				// Handle the special case types 
				//=================================================================
				case 111:	// DATETIMN
				{
					// Convert the Timestamp to days and fraction of day
					int[] daysFraction = TDSDateTime.toDaysFraction((Timestamp) value);
					// The length byte is 8, followed by two 4-byte ints: the day count and the
					// fraction of the day.
					writer.writeInt8((byte) this.actualLength);	// 1 byte length	
					writer.writeInt32(daysFraction[0]);
					writer.writeInt32(daysFraction[1]);
					break;
				}

				default:
				{
					UtilDebug.assert_("Unexpected tdsType", false);
					break;
				}
			}
			
		}
		else
			writeLength(connection, writer, this.actualLength);
	}
	

	/**
	 * Writes a length in the width used by the TDS type.  Fixed length
	 * types write nothing.
	 * 
	 * @param connection TDSConnection
	 * @param writer SQLServerByteOrderedDataWriter
	 * @param length the length to write
	 * @throws UtilException if writing fails
	 */
	private void writeLength(TDSConnection connection, SQLServerByteOrderedDataWriter writer, int length)
	throws UtilException
	{
		switch (tdsType) 
		{
			case -91:	// BIGVARBINARY
			case -89:	// BIGVARCHAR
			case -83:	// BIGBINARY
			{
				// The same routine writes maxLength in the header and actualLength for a null
				// value. For these types a null arrives here as -1.
				writer.writeInt16(length);	
				break;
			}
				
			case -25:	// BIGNVARCHAR
			{
				writer.writeInt16(length);	
				break;
			}

			// image, text and ntext take a 4-byte length. This width must match the
			// ...WithLength32 writes used for their values.
			case 34:	// IMAGE
			case 35:	// TEXT
			{
				writer.writeInt32(length);	
				break;
			}

			// The nullable fixed types take a 1-byte length. The header gets their maximum size,
			// and a null gets 0.
			case 38:	// INTN
			case 104:	// BITN
			case 106:	// DECIMALN
			case 108:	// NUMERICN
			case 109:	// FLTN
			case 111:	// DATETIMN
			{
				writer.writeInt8((byte) length);	// 1 byte length	
				break;
			}

			//=================================================================
			// Fixed length types without a length
			//=================================================================
			case 48:
			// Types that are not nullable have no length field. Writing one would shift every
			// following byte.
			case 50:
			case 52:
			case 56:
			case 61:
			case 62:
			case 127:
			{
				// Length 0
				break;
			}

			case 99:	// NTEXT
			{
				writer.writeInt32(length);	
				break;
			}

			default:
			{
				UtilDebug.assert_("Unexpected tdsType", false);
				break;
			}
		}
	}


	/**
	 * Return true if this parameter's native SQL string has changed, else false.
	 * @return boolean
	 */
	final boolean hasStateChanged()
	{
		// Only the native type index is compared. A change such as varchar(8000) to text, or
		// decimal scale 2 to 3, counts as a change. A different length within the same native type
		// does not.
		return describedNativeTypeNameIndex != nativeTypeNameIndex;
	}

	/**
	 * Keep track of TDS type in case it changes and we need to redescribe and 
	 * re-prepare the SQL statement.
	 */
	final void recordState()
	{
		// This must be called once the statement has been described with the current types.
		// Otherwise hasStateChanged keeps reporting a change against the older index.
		describedNativeTypeNameIndex = nativeTypeNameIndex;
	}

}
