package macromedia.jdbc.base;

import java.sql.SQLException;

/**
 * Parse Type 2 and Type 4 URL
 *
 * The format of the URL is expected to be:
 * 
 * jdbc:[merant:[macromedia_direct:]]<driver>://[<serverName>][:<portNumber>][;attribute=value]...
 *
 */
public class BaseURLParserConnectDrivers implements BaseURLParser {

    private static String footprint = "$Revision:   3.4.1.0  $";

    protected String driverName;     //Name of the driver, DB2, MSSQLServer, ...
    protected String url;            //URL to be parsed
    protected BaseConnectionProperties connectProps; //Collection of connection properties
    
    /**
     * Set various data fields used in the API.
     *
     * The format of the URL is expected to be:
     * jdbc:[merant:[macromedia_direct:]]<driver>://[<serverName>][:<portNumber>][;attribute=value]...
     *
     * @param driverName Used to verify the driver name when we parse the URL
     * @param jdbcURL String that points to the database we want to connect with
     * @param cProps The Connection Properties, may be null
     * @return True if the JDBC URL is supported by Connect, false if not.
     */
    public boolean parse(String driverName, String jdbcURL,
                         BaseConnectionProperties cProps) throws SQLException {
        boolean supported = false;
      
        this.driverName = driverName;
        this.url = jdbcURL;
        this.connectProps = cProps;

        // The prefix check ignores case, so "JDBC:" is accepted, and a URL shorter than five
        // characters simply fails the match.
        if ("jdbc:".regionMatches(true, 0, url, 0, 5)) {
			//Chop off "jdbc:" protocol
			url = url.substring(5);
		
			if (parseURLSubProtocol()) {
				// Without a property set only the prefix and driver name are checked, so a URL
				// with a malformed server, port or attribute part is still reported as supported.
				if (null != cProps) {
					if (parseURLSubname() && parseURLProperties()) {
						supported = true;
					}
				} else
					supported = true;
			}
        }

        return supported;
   }

   /**
    * Parse the sub protocol portion of the URL.
    *
    * @return True if we recognize all the parts, false if we don't know them
    */
   protected final boolean parseURLSubProtocol() {
      boolean known = true;
	  String merantProtocol = "merant";
	  String directProtocol = "macromedia_direct";
	  
      // Each prefix must be followed directly by a colon; the direct prefix may follow the
      // merant prefix, as in the URL format above.
      if (url.regionMatches(true, 0, merantProtocol, 0, merantProtocol.length())) {
		url = url.substring(merantProtocol.length());
		if (url.startsWith(":"))
			url = url.substring(1);
		else
			known = false;
      }
      if (known && url.regionMatches(true, 0, directProtocol, 0, directProtocol.length())) {
		url = url.substring(directProtocol.length());
		if (url.startsWith(":"))
			url = url.substring(1);
		else
			known = false;
      }
      if (known) {
		known = false;
		if (url.regionMatches(true, 0, driverName, 0, driverName.length())) {
			url = url.substring(driverName.length());
			//Make sure we match the driver name and the next character is another 
			//separator or we reach the end of the string.
         
			if (url.length() == 0 || url.charAt(0) == ':' || url.charAt(0) == ' ')
				known = true;
		}
      }
      return known;
   }

   /**
    * Parse the subname portion of the URL.
    *
    * @return True if we recognize all the parts, false if we don't know them
    */
   protected final boolean parseURLSubname() {
      boolean gotAllParts = false;
      int endIndex = 0;
      boolean sawColon = false;
      boolean sawSemi = false;

      if (url.regionMatches(true, 0, "://", 0, 3)) {
		url = url.substring(3);

		//If the server supports specifying the port, then the
		//port will be after the serverName/colon if we find a colon,
		//otherwise, we will just look for the semi-colon if he doesn't 
		//specify a port.
		endIndex = url.indexOf(":");
		if (endIndex != -1) 
			sawColon = true;
		else {
			// With no colon the server name ends at the first semicolon, or at the end of the URL,
			// in which case sawSemi records that nothing follows the server name.
			endIndex = url.indexOf(";");
			if (endIndex == -1) {
				//Put endIndex at the end of the string
				endIndex = url.length();
				sawSemi = true;
			}
		}

		// An endIndex of 0, as in "://:50000" or "://;a=b", means an empty server name and the
		// method returns false.
		if (endIndex > 0) {
			//serverName is a required element
			gotAllParts = false;
			String portNumber = null;

			if (null != connectProps) {
				connectProps.put("serverName", 
					url.substring(0, endIndex));
			}
			if (sawSemi)
				url = "";
			else
				url = url.substring(endIndex + 1);

			if (sawColon) {
				endIndex = url.indexOf(";");
				if (endIndex == -1)
					portNumber = url;
				else if (endIndex > 0)
					portNumber = url.substring(0, endIndex);
				// portNumber stays null when the semicolon comes straight after the colon, so an
				// empty port fails, and so does any text that Integer.parseInt rejects.
				if (null != portNumber) {
					boolean okay = true;
					try {
						Integer.parseInt(portNumber);
					} catch(NumberFormatException e) {
						okay = false;
					}
					if (okay) {
						gotAllParts = true;
						if (null != connectProps) {
							connectProps.put("portNumber", portNumber);
						}
						//If semi was found, then chop at the semicolon
						if (endIndex != -1)
							url = url.substring(endIndex+1);
						else
							url = "";
					}
				}
			} else {
				//NO colon found so port number is not provided.
			gotAllParts = true;
			}
		}
      } else {
		//No server part in the URL, nothing to check here
		gotAllParts = true;   //So that we won't think we didn't match
      }
      return gotAllParts;
   }

   /**
    * Parse the properties portion of the URL.
    *
    * @return True if we recognize all the parts, false if we don't know them
    */
   protected boolean parseURLProperties() {
       //Parse the properties
       boolean gotAllKeys = true; //Start out true so we can accept the missing property value
       boolean parsing = true;  //Keep parsing until we have no more properties or until the gotAllKeys is false
       int endIndex = 0; //Index of the = sign for the key
       
       //Start parsing the other properties
       while ((url.length() > 0) && parsing) {
           // Each pass starts as a failure, so text with no '=' or with '=' first ends the loop
           // and the method returns false, e.g. "a=b;c".
           parsing = false;
           gotAllKeys = false;
           endIndex = url.indexOf("=");
           if (endIndex > 0) {
               String key = null;
               String value = null;
               int semiIndex;

               key = url.substring(0, endIndex);
               url = url.substring(endIndex+1);

               // A key with an empty value, as in "a=" at the end or "a=;b=1", is accepted but
               // never stored.
               if (url.length() > 0) {
                   gotAllKeys = false;
                   semiIndex = url.indexOf(";");
                   if (semiIndex == -1) {
                       value = url;
                       url = "";
                       gotAllKeys = true;
                   } else if (semiIndex > 0) {
                       value = url.substring(0, semiIndex);
                       url = url.substring(semiIndex+1);
                       gotAllKeys = true;
                   } else if (semiIndex == 0) {
                       //Skip over the semicolon.
                       url = url.substring(1);
                       gotAllKeys = true;
                   }
                   if ((null != value) && (null != connectProps)) {
                       connectProps.put(key, value);
                   }
               } else {
                   gotAllKeys = true;      //We will have a null value
               }
               parsing = true;     //We parsed this part, we could have more
           } //if (endIndex > 0) 
       }
       
       return gotAllKeys;
   }
}
