package macromedia.jdbc.db2;

import java.util.StringTokenizer;

import macromedia.jdbc.base.BaseCallEscape;
import macromedia.jdbc.base.BaseEscapeTranslator;
import macromedia.jdbc.base.BaseFunctionEscape;
import macromedia.jdbc.base.BaseTimestampEscape;
import macromedia.util.UtilDebug;
import macromedia.util.UtilStringFunctions;

/**
 * DB2 specific implementation of BaseEscapeTranslator  class
 */


public class DB2EscapeTranslator extends BaseEscapeTranslator{

	private static String footprint = "$Revision:   3.11.1.1  $";

	public final static String PARAM ="?";
	public final static String COMMA =",";


	public String translateFunctionEscape(BaseFunctionEscape functionEscape) {
		
		String translation=null;
		
		switch (functionEscape.getFunctionType()) {
		
			case 5:
				//The parameters are passed to ATAN2 in reverse order
				StringBuffer buff = new StringBuffer("ATAN2(");
				// Parameters are numbered from 1, so for parameters a and b the result is
				// ATAN2(b,a).
				buff.append(functionEscape.getParameter(2));
				buff.append(COMMA);
				buff.append(functionEscape.getParameter(1));
				buff.append(")");
				translation = buff.toString();
				break;
				
			case 8:
				// When serverOS is 8 the escape text is sent unchanged; otherwise all parameters
				// are passed to CHR.
				if (((DB2ImplStatement)implStatement).comm.serverOS==8) 
					translation = functionEscape.getFunctionText();
				else
					translation = "CHR("+ functionEscape.getAllParameters()+ ")";
				break;
				
			case 15:
			case 16:
				translation="DATE(CURRENT DATE)";
				break;

			case 17:
			case 19:
				translation="TIME(CURRENT TIME)";
				break;
				
			case 18:	
			case 44:
				translation="TIMESTAMP(CURRENT TIMESTAMP)";
				break;
				
			case 28:
				//The parameter has the form "<field> FROM <value>" and becomes <field>(<value>)
				String parm= functionEscape.getParameter(1).toString();
				// Tokens are split on spaces only. Fewer than three tokens throws
				// NoSuchElementException, tokens after the third are dropped, and the second is
				// never checked to be FROM.
				StringTokenizer st = new StringTokenizer(parm," ");
				String toReturn = st.nextToken();  //The first token is the function
				st.nextToken();  //The second token is the keyword FROM
				String res = st.nextToken();  //The thid token is the parameter
				translation=toReturn+"("+res+")";  
				break;
				
			case 34:
				// Only when serverOS is 8 is this rewritten as SUBSTR(s, 1, n), the first n
				// characters. Otherwise translation stays null and the original text is kept.
				if (((DB2ImplStatement)implStatement).comm.serverOS==8) {
					buff = new StringBuffer("SUBSTR(");
					buff.append(functionEscape.getParameter(1));
					buff.append(", 1, ");
					buff.append(functionEscape.getParameter(2));
					buff.append(')');
					translation = buff.toString();
				}
				break;
				
			case 47:
				translation = "POSSTR("+ functionEscape.getAllParameters()+ ")";
				break;
				
			case 54:
				// For string s and count n this builds SUBSTR(s, LENGTH(s)+1-(n),n), so with
				// LENGTH 10 and n 3 it starts at 8 and returns the last three characters.
				if (((DB2ImplStatement)implStatement).comm.serverOS==8) {
					buff = new StringBuffer("SUBSTR(");
					buff.append(functionEscape.getParameter(1));
					buff.append(", LENGTH(");
					buff.append(functionEscape.getParameter(1));
					buff.append(")+1-(");
					buff.append(functionEscape.getParameter(2));
					buff.append("),");
					buff.append(functionEscape.getParameter(2));
					buff.append(')');
					translation = buff.toString();
				}
				break;
			
			case 63:
				translation = "SUBSTR("+ functionEscape.getAllParameters()+ ")";
				
				break;

			case 65:
				//Read the interval and convert it to the equivalent DB2 interval, then
				//we can use it in the TIMESTAMP_ISO DB2 function.
				
				String interval = functionEscape.getParameter(1).toString();
				String newInterval = interval;  //Default is to take the interval
				//if no match is found for a given interval
				if (interval.equals("SQL_TSI_FRAC_SECOND"))
					newInterval=")MICROSECONDS";
				else if (interval.equals("SQL_TSI_SECOND"))
					newInterval= ")SECONDS";
				else if (interval.equals("SQL_TSI_MINUTE"))
					newInterval= ")MINUTES";
				else if (interval.equals("SQL_TSI_HOUR"))
					newInterval= ")HOURS";
				else if (interval.equals("SQL_TSI_DAY"))
					newInterval= ")DAYS";
				else if (interval.equals("SQL_TSI_WEEK"))
					newInterval= " * 7) DAYS";
				else if (interval.equals("SQL_TSI_MONTH"))
					newInterval= ")MONTHS";
				else if (interval.equals("SQL_TSI_QUARTER"))
					newInterval= " * 3) MONTHS";
				else if (interval.equals("SQL_TSI_YEAR"))
					newInterval= ")YEARS";
				
				// Each mapped unit closes the parenthesis opened before the count, so SQL_TSI_WEEK
				// with count 2 and timestamp t gives TIMESTAMP(TIMESTAMP_ISO(t)) + (2 * 7) DAYS.
				translation = "TIMESTAMP(TIMESTAMP_ISO("+functionEscape.getParameter(3)+")) + ("+functionEscape.getParameter(2)+newInterval;
				break;
				
			case 66:
				// The difference is parameter 2 minus parameter 3, so with ABS, swapping them
				// gives the same result and the sign is lost.
				String diffInterval = functionEscape.getParameter(1).toString();

				String diffNumder = diffInterval; //Where the DB2 number for the interval will be stored.
				
				// The mapped codes are powers of two from 1 to 256, and an unknown interval name
				// is passed through as written.
				if (diffInterval.equals("SQL_TSI_FRAC_SECOND"))
					diffNumder="1";
				else if (diffInterval.equals("SQL_TSI_SECOND"))
					diffNumder= "2";
				else if (diffInterval.equals("SQL_TSI_MINUTE"))
					diffNumder= "4";
				else if (diffInterval.equals("SQL_TSI_HOUR"))
					diffNumder= "8";
				else if (diffInterval.equals("SQL_TSI_DAY"))
					diffNumder= "16";
				else if (diffInterval.equals("SQL_TSI_WEEK"))
					diffNumder= "32";
				else if (diffInterval.equals("SQL_TSI_MONTH"))
					diffNumder= "64";
				else if (diffInterval.equals("SQL_TSI_QUARTER"))
					diffNumder= "128";
				else if (diffInterval.equals("SQL_TSI_YEAR"))
					diffNumder= "256";
				
				//placed a "ABS" wrapper because if the return of the TIMESTAMPDIFF is a negative value
				//then the JDBC application cannot handle the DB2 char(duration) representation, so I
				//am taking the absolute value of the result of the TIMESTAMP difference applied to the
				//second and third parameters to this function call.
				translation = "ABS(TIMESTAMPDIFF( "+diffNumder+", "+"CHAR("+
					 		  " (TIMESTAMP(TIMESTAMP_ISO("+functionEscape.getParameter(2)+")"+
					 		  ")-TIMESTAMP(TIMESTAMP_ISO("+functionEscape.getParameter(3)+
					 		  ")))))"+ 
					 		  ")";
				break;
				
			default:
				break;
		}
		if (translation==null)
			translation = functionEscape.getFunctionText();

		
		return translation; 
		
		
	}


	public String translateTimestampEscape(BaseTimestampEscape timestampEscape) {
		// Each ? in these templates is filled in turn, and element 0 of every value array is "?",
		// the same placeholder character.
		String timestampDate = "'?-?-?'";
		String timestampTime = "'?.?.?'";
		String timestampTimestamp = "'?-?-?-?.?.?.?'";
		
		String theString[] = new String[8];
		
		StringBuffer newResultBuffer = new StringBuffer();
				
		theString[0]="?";
		theString[1]=timestampEscape.getYear();
		theString[2]=timestampEscape.getMonth();
		theString[3]=timestampEscape.getDay();
		theString[4]=timestampEscape.getHour();
		theString[5]=timestampEscape.getMinutes();
		theString[6]=timestampEscape.getSeconds();
		theString[7]=timestampEscape.getSecondsFraction();
	
		switch (timestampEscape.getEscapeType()) {
			
			case TIME:
				String toSend[] = new String[4];
				toSend[0]=theString[0];
				toSend[1]=theString[4];
				toSend[2]=theString[5];
				toSend[3]=theString[6];		
				UtilStringFunctions.replaceStringDelimiters(timestampTime, toSend, newResultBuffer, false);
			
				break;

			case TIMESTAMP:
				// A missing fraction becomes 0. A fraction containing a dot loses its first
				// character, so ".123" becomes "123" in the last field of the timestamp template.
				if (theString[7]==null) theString[7]="0"; else
				if (theString[7].indexOf(".")!=-1)
						theString[7]=theString[7].substring(1,theString[7].length());
				
				UtilStringFunctions.replaceStringDelimiters(timestampTimestamp, theString, newResultBuffer, false);
				break;	
			case DATE:
				String toSend2[] = new String[4];
				toSend2[0]=theString[0];
				toSend2[1]=theString[1];
				toSend2[2]=theString[2];
				toSend2[3]=theString[3];		
				UtilStringFunctions.replaceStringDelimiters(timestampDate, toSend2, newResultBuffer, false);				
				break;
			// An unlisted escape type leaves the buffer empty, and an empty string is returned.
			default:
				break;
		}
		return newResultBuffer.toString();
	}


	public String translateCallEscape(BaseCallEscape callEscape) {
	
		// implStatement must be a DB2ImplStatement. On serverOS 8 a name without a dot gets the
		// collection ID prefix (C1 and P give C1.P), and the name stored on the statement is
		// upper-cased.
		StringBuffer procName = callEscape.getProcedureName();
	
		//Add a prefix with the collection ID
		if ((((DB2ImplStatement)implStatement).comm.serverOS==8) &&
			procName.toString().indexOf(".")== -1) {
			procName = new StringBuffer(((DB2ImplStatement)implStatement).implConn.collectionId+"."+procName.toString());
		}
		
		((DB2ImplStatement)implStatement).procedureName = procName.toString().toUpperCase();
		((DB2ImplStatement)implStatement).procedureParamList = callEscape.getAllParameters();

		//If the real stored procedure enariable is Set then send the actual stored procedure
		//command
		if (((DB2ImplStatement)implStatement).comm.enableRealStoredProcPrepare)
        	return "CALL "+procName.append("("+callEscape.getAllParameters() + ")").toString();
		else
        	return procName.append("("+callEscape.getAllParameters() + ")").toString();
	
	
	}


	/**
	 * Given the escape type return the translation type.
	 */
	
	public int getTranslationNeeded(int escapeType){
		int toReturn=0;
		switch (escapeType) {
			case TIME:
			case DATE:
			case TIMESTAMP: 
			case FUNCTION: 
			case CALL:
				toReturn =2; break;
			case OUTER_JOIN:
			case LIKE_ESCAPE:
			case RETURN_CALL:
				toReturn =1; break;
			default:
			UtilDebug.assert_("Unknown escape type.",false);
	
		}
		return toReturn;
	}
}
