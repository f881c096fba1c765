package macromedia.jdbc.base;

import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * JDBC warnings helper class
 */


public final class BaseWarnings{

	private static String footprint = "$Revision:   3.1.1.0  $";


	//Warnings are kept in a linked list and turned into a SQLWarning chain
	//when they are requested.
	private BaseWarning firstWarning;
	private BaseMessages messages;
	/**
	 * Keeping the tail lets addToList append in constant time, and firstWarning and lastWarning
	 * are either both null or both set.
	 */
	private BaseWarning lastWarning;
	
	
	private class BaseWarning{
		int reasonKey;
		String[] reasonArgs;
		String SQLstate;
		/**
		 * A null vendorCode marks a warning added without one, and createSQLWarning then uses the
		 * SQLWarning constructor that takes no vendor code.
		 */
		Integer vendorCode;
		BaseWarning nextWarning;

		public BaseWarning(int reasonKey, String[] reasonArgs, String SQLstate, Integer vendorCode){
			nextWarning=null;
			this.reasonKey=reasonKey;
			this.reasonArgs=reasonArgs;
			this.SQLstate=SQLstate;
			this.vendorCode=vendorCode;
		}
		
		public void setNextWarning(BaseWarning nextWarning){
			this.nextWarning=nextWarning;
		}
				
	}
	
	
	/**
	 * Creates an empty warning list.
	 * @param msgs is used to look up the warning messages.
	 */
	public BaseWarnings(BaseMessages msgs) throws SQLException{
		messages = msgs;
		firstWarning=null;
		lastWarning=null;
	}


	/**
	 * Add a SQL warning, all parameters passed to the SQLException constructor can also be used here
	 */
	public void add(int reasonKey, String[] reasonArgs, String SQLstate, int vendorCode){
		addToList(new BaseWarning(reasonKey, reasonArgs, SQLstate, new Integer(vendorCode)));
	}

	
	/**
	 * Add a SQL warning, all parameters passed to the SQLException constructor can also be used here
	 */
	
	public void add(int reasonKey){
		addToList(new BaseWarning(reasonKey, null, null, null));
	}

	public void add(int reasonKey, String[] reasonArgs){
		addToList(new BaseWarning(reasonKey, reasonArgs, null, null));
	}

	public void add(int reasonKey, String[] reasonArgs, String SQLstate){
		addToList(new BaseWarning(reasonKey, reasonArgs, SQLstate, null));
	}
	
	
	public void add(int reasonKey, String SQLstate){
		addToList(new BaseWarning(reasonKey, null, SQLstate, null));
	}

	
	public void add(int reasonKey, String SQLstate, int vendorCode){
		addToList(new BaseWarning(reasonKey, null, SQLstate, new Integer(vendorCode)));
	}
	

	private void addToList(BaseWarning warning){
		if (null == firstWarning) 
			firstWarning=warning;
		if (null != lastWarning)
			lastWarning.setNextWarning(warning);
		lastWarning=warning;

	}

	/**
	 * This method will create a SQLWarning Chain from the BaseWarning linked list
	 */
	public SQLWarning createSQLWarning(BaseWarning warning){
		SQLWarning firstSQLWarning=null;
		if (warning==null)
			return firstSQLWarning;
		// A missing SQLstate becomes an empty string rather than null.
		String state="";
		if (warning.SQLstate!=null)
			state=warning.SQLstate;
		
		if (warning.vendorCode!=null)
			firstSQLWarning = new SQLWarning (messages.getMessage(warning.reasonKey, warning.reasonArgs, true)
											  ,state, warning.vendorCode.intValue());
		else
			firstSQLWarning = new SQLWarning (messages.getMessage(warning.reasonKey, warning.reasonArgs, false)
											  ,state);
		
		// The chain is built by recursion, one call per warning, and ends with null after the last
		// node.
		firstSQLWarning.setNextWarning(createSQLWarning(warning.nextWarning));
		
		return firstSQLWarning;
	}

	/**
	 * Returns the SQLWarning for this new warning list
	 */
	public SQLWarning get(){
		// Each call builds new SQLWarning objects, and the list itself is kept until clear is
		// called.
		return ( createSQLWarning(firstWarning));
	}
	
	public void clear(){
		firstWarning=null;
		lastWarning=null;
	}

}
