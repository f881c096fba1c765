package macromedia.jdbc.db2;

import java.util.MissingResourceException;

import macromedia.jdbc.base.BaseLocalMessages;
import macromedia.util.UtilJDKVersionChecker;

////////////////////////////////////
// This is a derivation of the properties object in that it stores the
//  resource bundle for DB2 local to this object.
//////////////
//This class provides keys for looking up the resources bundles as well
// as functionality for returning the string corresponding to the exception
//////////////
public class DB2LocalMessages extends BaseLocalMessages
{
   private static String footprint = "$Revision:   3.14.1.0  $";

   public DB2LocalMessages ()
   {

   }

  // The CPC exceptions
  public static final int PERMANENT_AGENT_ERROR =  7001;
  /**
   * Each value is the bundle key of its message, looked up as its decimal string. All of them fall
   * in 6000 to 11000, so a missing entry throws rather than falling back.
   */
  public static final int NOT_AUTH_TO_COMMAND = 7002;
  public static final int COMMAND_CHECK_ERROR = 7003;
  public static final int COMMAND_NOT_SUPPORTED = 7004;
  public static final int MANAGER_DEPENDENCY_ERROR = 7005;
  public static final int MANAGER_LEVEL_CONFLICT = 7006;
  public static final int PROTOCOL_ERROR = 7007;
  public static final int PARAMETER_NOT_SUPPORTED = 7008;
  public static final int RESOURCE_LIMITS_REACHED = 7009;
  public static final int DATA_STREAM_SYNTAX_ERROR =  7010;
  public static final int TARGET_NOT_SUPPORTED = 7011;
  public static final int PARAMETER_VALUE_NOT_SUPPORTED = 7012;
  public static final int UNHANDLED_CODEPOINT =7013;
  public static final int UNEXPECTED_CODEPOINT = 7014;

  // The agnctnf exceptions
  public static final int DATABASE_NOT_FOUND = 7015;
  public static final int SECMEC_INVALID = 7016;

  // The Security Exceptions
  public static final int DCE_INFO = 7017;
  public static final int DCE_RETRYABLE = 7018;
  public static final int DCE_NONRETRYABLE = 7019;
  public static final int GSSAPI_INFO = 7020;
  public static final int GSSAPI_RETRYABLE = 7021;
  public static final int GSSAPI_NONRETRYABLE = 7022;
  public static final int LOCAL_SEC_INFO = 7023;
  public static final int LOCAL_SEC_RETRYABLE = 7024;
  public static final int LOCAL_SEC_NONRETRYABLE = 7025;

  // The Security Exceptions (Uncommon)
  public static final int SECTKN_INVALID = 7026;
  public static final int PWD_EXPIRED = 7027;
  public static final int PWD_INVALID = 7028;
  public static final int PWD_MISSING = 7029;
  public static final int UID_MISSING = 7030;
  public static final int UID_INVALID = 7031;
  public static final int UID_REVOKED = 7032;
  public static final int NEW_PWD_INVALID = 7033;

  // The RDB Exceptions
  public static final int OBJECT_NOT_SUPPORTED = 7034;
  public static final int DATABASE_AUTH_FAILED = 7035;
  public static final int DATABASE_ACCESS_FAILED = 7036;
  public static final int ACCRDB_FAILED = 7037;

  // The Bind Exceptions (Uncommon)
  public static final int TRANS_FAILED = 7038;
  public static final int BIND_PROCESS_ACTIVE = 7039;
  public static final int BEGIN_BIND_FAILED = 7040;
  public static final int BIND_PROCESS_NOT_ACTIVE = 7041;

  // DRDA Protocol Exceptions
  public static final int DRIVER_NOT_LICENSED = 7042;
  public static final int DSS_HEADER_INCORRECT = 7043;
  public static final int INCORRECT_OBJECT_LENGTH = 7044;
  public static final int INCORRECT_LARGE_LENGTH = 7045;
  public static final int OBJECT_INDEX_NOT_SUPPORTED =7046;
  public static final int REQUIRED_OBJECT_NOT_FOUND = 7047;
  public static final int TOO_MANY_COMMAND_OBJECTS = 7048;
  public static final int MUTUALLY_EXCLUSIVE_OBJECTS = 7049;
  public static final int TOO_FEW_COMMAND_OBJECTS = 7050;
  public static final int DUPLICATE_OBJECTS_PRESENT = 7051;
  public static final int INVALID_REQUEST_CORRELATOR = 7052;
  public static final int REQUIRED_VALUE_NOT_FOUND = 7053;
  public static final int RESERVED_VALUE_SET= 7054;
  public static final int DSS_CONTINUATION_ERROR = 7055;
  public static final int OBJECTS_NOT_IN_ORDER = 7056;
  public static final int DSS_CHAIN_NOT_CORRECT = 7057;
  public static final int DIFFERENT_REQUEST_CORRELATORS = 7058;
  public static final int ERROR_CONTINUATION_NOT_ALLOWED = 7059;
  public static final int MUTUALLY_EXCLUSIVE_PARAMS = 7060;

 // Exceptions that can occur inside a listener thread
  public static final int SERVER_LISTENER_ERROR = 7061;
  public static final int NO_DETAILED_INFORMATION = 7062;
  public static final int DATA_DESCRIPTOR_MISMATCH = 7063;

  // Execution Failures Exceptions (Uncommon)
  public static final int ABNORMAL_EUOW =  7064;
  /**
   * SQLWARN, SQLERR and PARAMS are also used as the prefixes getString builds for server codes
   * that have no bundle entry.
   */
  public static final int SQLWARN = 7065;
  public static final int SQLERR = 7066;
  public static final int PARAMS = 7067;
  public static final int SQLERRM = 7068;
  public static final int DYNAMIC_ENDUOW = 7069;

  // End of Data and END-QRYRM
  public static final int NO_MORE_STATEMENTS = 7070;
  public static final int INVALID_DATA_DESCRIPTOR = 7071;

  //Added for XA 
  public static final int INVALID_TRANSACTION_LEVEL = 7072;

  //these errors are specific for the Prepared Statement and the Callable Statement
  public static final int INVALID_FDOCA_DESCRIPTOR = 7073;
  public static final int INVALID_SP_PARAMS = 7074;

  //added for dynamic transaction isolation level
  public static final int DYN_TRANSLVL_NOT_SUPPORTED = 7075;

  //added for Stream Lengths and Null Value Issues
  public static final int STREAM_CANNOT_BE_RESET = 7076;

  //added for large objects with DB2 on the mainframe
  public static final int MAXIMUM_CLOB_LENGTH_EXCEEDED = 7077;
  public static final int MAXIMUM_BLOB_LENGTH_EXCEEDED = 7078;
  public static final int MAXIMUM_SCALE_EXCEEDED = 7079;
  public static final int CURSOR_PREVIOUSLY_CLOSED= 7080;
  public static final int INVALID_CLOB_OFFSET= 7081;
  public static final int INVALID_BLOB_OFFSET = 7082;

  //added for new connection props
  public static final int INVALID_DBNAME = 7083;
  public static final int INVALID_PACKAGENAME = 7084;
  public static final int DATABASEPROP_INVALID = 7085;
  public static final int INVALID_NEWLINE = 7086;
   public static final int SLQDIAGGRP_NOT_NULL = 7087;
   public static final int COMMAND_VIOLATION = 7088;
   public static final int XA_EXCEPTION = 7089;
   public static final int CANCEL_FAILED = 7090;
   public static final int INVALID_USERID = 7091;
   public static final int INVALID_PASSWORD = 7092;

  /**
   * overrides the method in BaseLocalMessages class
   *
   * @param key key for retrieving the string from the resource bundle
   * @exception MissingResourceException thrown when the key is not in the resource bundle
   */
  public String getString (String key) throws MissingResourceException  {

	   // Throws MissingResourceException when the key is absent, which the numeric overload below
	   // relies on.
	   return messages.getString(key);

  } //getString

  /**
   * overrides the method in BaseLocalMessages class
   *
   * @param messageNumber key for retrieving string for a certain exception
   * @param substitutions the values to be substituted into the message
   * @return returns the string corresponding to the error message
   * @exception MissingResourceException thrown when a driver message is not in the resource bundle
   */

  public String getString(int messageNumber, String []substitutions)
											throws MissingResourceException {

	  String currentMessageString = null;

	  int InstanceDB2Exceptions = 6000;
	  int VisibleAPIExceptions = 5000;
	  // Driver messages are 6000 through 11000 inclusive; numbers outside that range are treated
	  // as server SQL codes.
	  int MaxExceptions = InstanceDB2Exceptions + VisibleAPIExceptions;

      int stubNumOfParams = 0;      
      if(substitutions != null) stubNumOfParams = substitutions.length;

        try
        {
          //try looking up the exception
          currentMessageString = this.getString(Integer.toString(messageNumber));
	    }
        catch(MissingResourceException e)
	    {
          //driver messages in this range have to be in the resource bundle
	      if((messageNumber >= InstanceDB2Exceptions && (MaxExceptions >= messageNumber)))
	        throw e;

	      //else build a message from the server's SQL code
	      if(messageNumber > 0)
	      {
	        currentMessageString = this.getString(Integer.toString(SQLWARN));
	        currentMessageString += " " + messageNumber;
	      }
	      else if (messageNumber < 0)
	      {
		    currentMessageString = this.getString(Integer.toString(SQLERR));
	        currentMessageString += " " + messageNumber;
	      }

	      // Placeholders are built from the substitution count. Example: three substitutions give
	      // "{0}, {1}, {2}", appended after the PARAMS text.
	      if(stubNumOfParams > 0)
	      {
	        String errorMessage = "";

	        //older JVMs always get ten placeholders
	        if (UtilJDKVersionChecker.getJVMVersion() <= 1.3)
	          stubNumOfParams = 10;

	    	for (int i=0; i < stubNumOfParams; i++) {
		      //need the seperator for the substitutions
		      if(i > 0 && (i != stubNumOfParams))
			     errorMessage += ", ";
		      errorMessage += "{" + i + "}";
		    }

		    //need to append that this is the error message for the parameters
		    //substituted
		    String seperator = this.getString(Integer.toString(PARAMS));

		    // The placeholders are left in the string; they are not filled from substitutions
		    // here.
		    return currentMessageString + " " + seperator + " " + errorMessage;
	      }
	    }

      	    // A bundle hit is returned as is, even when substitutions were passed.
      	    return currentMessageString;
  } //getString

}; //DB2LocalMessages
