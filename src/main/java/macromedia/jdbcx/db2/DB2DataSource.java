/*
 * Holds the DB2-specific connection settings for an XA-capable data source and writes them out in
 * two forms: as JNDI Reference address entries in implAddProperties, and as a name=value; list in
 * implGetPropertyNameValuePairs. Both writers follow the same skip rules. Strings go out only when
 * non-null, booleans only when true, dynamicSections only when positive, and stripNewlines every
 * time. DB2DataSourceFactory reads the entries back, so each key written here must match the key
 * it looks up there. createImplXAResource overrides the base hook and decides, per connection,
 * whether an implementation XA resource is built.
 */
package macromedia.jdbcx.db2;

import java.sql.SQLException;

import javax.naming.Reference;
import javax.naming.StringRefAddr;

import macromedia.jdbc.base.BaseConnection;
import macromedia.jdbc.db2.DB2Connection;
import macromedia.jdbcx.base.BaseImplXAResource;
import macromedia.jdbcx.base.BaseXADataSource;
import macromedia.util.UtilStringFunctions;

/**
 * DB2 data source with XA access
 */
public class DB2DataSource extends BaseXADataSource
{
	/**
	 * CVS version for this class.
	 */
    private static String footprint = "$Revision:   3.5.1.2  $";


	// Connection properties
	String collectionId;
	String locationName;
	String packageName;
	String conversationType;
	int maxCachedBlobLen;
	int bufferSize;
	/**
	 * Booleans default to false and ints to 0. With those defaults the fields are skipped by both
	 * property writers, so an untouched setting leaves no trace in a reference or property list.
	 */
	boolean withHoldCursors;
	String addToCreateTable;
	boolean forceFixRow;
	boolean createDefaultPackage;
	boolean dropDefaultPackage;
	boolean grantExecute;
	String grantee;
	String decimalDelimiter;
	int decimalPrecision;
	String stringDelimiter;
	String isolationLevel;
	String resourceRelease;
	int dynamicSections;
	boolean replacePackage;
	String packageOwner;
	String defaultQualifier;
	String versionName;
	boolean stripNewlines;
	boolean catalogIncludesSynonyms;
	String alternateID;

	/**
	 * Constructor
	 */
	public	DB2DataSource()
	{
		super();
		// Port 50000 replaces whatever the base constructor set. The factory calls setPortNumber
		// again when a reference carries a portNumber entry.
		super.setPortNumber(50000);
		// stripNewlines is the only boolean that starts as true. The factory repeats this default
		// when a reference has no stripNewlines entry, so the setting stays on across a round
		// trip.
		stripNewlines = true;
	}
	
	/* Getters */
	public String getCollectionId()
	{
		return collectionId;
	}

	public boolean getForceFixRow()
	{
		return forceFixRow;
	}

	public String getLocationName()
	{
		return locationName;
	}

	public String getPackageName()
	{
		return packageName;
	}

	public boolean getWithHoldCursors()
	{
		return withHoldCursors;
	}

	public boolean getCatalogIncludesSynonyms()
	{
		return catalogIncludesSynonyms;
	}

	public boolean getCreateDefaultPackage()
	{
		return createDefaultPackage;
	}

	public boolean getDropDefaultPackage()
	{
		return dropDefaultPackage;
	}

	public String getAddToCreateTable()
	{
		return addToCreateTable;
	}

	public boolean getStripNewlines()
	{
		return stripNewlines;
	}

	public String getAlternateID()
	{
		return alternateID;
	}

	public boolean getGrantExecute()
	{
		return grantExecute;
	}

	public String getGrantee()
	{
		return grantee;
	}

	public String getIsolationLevel()
	{
		return isolationLevel;
	}

	public int getDynamicSections()
	{
		return dynamicSections;
	}

	public boolean getReplacePackage()
	{
		return replacePackage;
	}

	public String getVersionName()
	{
		return versionName;
	}

	public String getPackageOwner()
	{
		return packageOwner;
	}

	public String getDefaultQualifier()
	{
		return defaultQualifier;
	}

	/* Setters */
	public void setCatalogIncludesSynonyms(boolean flag)
	{
		catalogIncludesSynonyms = flag;
	}

	/**
	 * Setting false still leaves a stripNewlines entry in both writers, because that key is
	 * written unconditionally. Without it, a reloaded data source would fall back to true.
	 */
	public void setStripNewlines(boolean flag)
	{
		stripNewlines = flag;
	}
	
	public void setAlternateID(String alternateID)
	{
		this.alternateID = alternateID;
	}

	public void setCollectionId(String collectionId)
	{
		this.collectionId = collectionId;
	}
	
	public void setForceFixRow(boolean forceFixRow)
	{
		this.forceFixRow = forceFixRow;
	}

	public void setLocationName(String locationName)
	{
		this.locationName = locationName;
	}

	public void setPackageName(String packageName)
	{
		this.packageName = packageName;
	}

	public void setWithHoldCursors(boolean withHoldCursors)
	{
		this.withHoldCursors = withHoldCursors;
	}

	public void setCreateDefaultPackage(boolean createDefaultPackage)
	{
		this.createDefaultPackage = createDefaultPackage;
	}

	public void setDropDefaultPackage(boolean dropDefaultPackage)
	{
		this.dropDefaultPackage = dropDefaultPackage;
	}	

	public void setGrantExecute(boolean grantExecute)
	{
		this.grantExecute = grantExecute;
	}

	public void setGrantee(String grantee)
	{
		this.grantee = grantee;
	}

	public void setIsolationLevel(String isolationLevel)
	{
		this.isolationLevel = isolationLevel;
	}

	public void setAddToCreateTable(String addToCreateTable)
	{
		this.addToCreateTable = addToCreateTable;
	}

	/**
	 * There is no range check here. Zero or a negative count is treated as unset by both writers,
	 * so it is not carried into a reference or property list.
	 */
	public void setDynamicSections(int dynamicSections)
	{
		this.dynamicSections = dynamicSections;
	}
	
	public void setReplacePackage(boolean replacePackage)
	{
		this.replacePackage = replacePackage;
	}

	public void setVersionName(String versionName)
	{
		this.versionName = versionName;
	}

	public void setPackageOwner(String packageOwner)
	{
		this.packageOwner = packageOwner;
	}

	public void setDefaultQualifier(String defaultQualifier)
	{
		this.defaultQualifier = defaultQualifier;
	}

	/**
	 * Add the "name=value" items - for db2, this is used when creating a
	 * reference to this object.
	 *
	 * @param ref - the reference to add properties to
	 */
	protected void implAddProperties(Reference ref)
	{
		// A false flag is left out rather than written as false, so the factory makes no setter
		// call for it and the reloaded flag keeps its existing value.
		if (forceFixRow) ref.add(new StringRefAddr("forceFixRow", String.valueOf(forceFixRow)));
		// Null strings are skipped, so a value that was never set produces no entry. An empty
		// string is not null and is still added.
		if (locationName != null)	ref.add(new StringRefAddr("locationName", locationName));
		if (collectionId != null) ref.add(new StringRefAddr("collectionId",collectionId));
		if (packageName != null) ref.add(new StringRefAddr("packageName", packageName));
		if (withHoldCursors) ref.add(new StringRefAddr("withHoldCursors", String.valueOf(withHoldCursors)));
		if (createDefaultPackage) ref.add(new StringRefAddr("createDefaultPackage", String.valueOf(createDefaultPackage)));
		if (grantExecute) ref.add(new StringRefAddr("grantExecute", String.valueOf(grantExecute)));
		if (grantee != null) ref.add(new StringRefAddr("grantee", grantee));
		if (isolationLevel != null) ref.add(new StringRefAddr("isolationLevel", isolationLevel));
		// Zero is the field default, so only a positive count is recorded. For example, 0 or -1
		// adds nothing, while 8 adds the entry dynamicSections with text 8.
		if (dynamicSections > 0) ref.add(new StringRefAddr("dynamicSections", String.valueOf(dynamicSections)));
		if (addToCreateTable != null) ref.add(new StringRefAddr("addToCreateTable", addToCreateTable));
		if (replacePackage) ref.add(new StringRefAddr("replacePackage", String.valueOf(replacePackage)));
		if (packageOwner != null) ref.add(new StringRefAddr("packageOwner", packageOwner));
		if (defaultQualifier != null) ref.add(new StringRefAddr("defaultQualifier", defaultQualifier));
		if (versionName != null) ref.add(new StringRefAddr("versionName", versionName));
		if (dropDefaultPackage) ref.add(new StringRefAddr("dropDefaultPackage", String.valueOf(dropDefaultPackage)));
		if (alternateID != null) ref.add(new StringRefAddr("alternateID", alternateID));
		if (catalogIncludesSynonyms) ref.add(new StringRefAddr("catalogIncludesSynonyms", String.valueOf(catalogIncludesSynonyms)));
		// Written even when false, because the factory turns a missing stripNewlines entry into
		// true.
		ref.add(new StringRefAddr("stripNewlines", String.valueOf(stripNewlines)));
	}

	/**
	 * Build the "name=value;" property list of this data source.
	 *
	 * @return connection-specific property list
	 */
	protected String implGetPropertyNameValuePairs() throws SQLException
	{
		// replaceWith pairs the placeholder keyword with its value for a template of the form
		// name=?;. The same two-element array is reused for every property, so element 1 must be
		// set before each call or it would carry the previous property's value.
		String keyword = "?";
		String replaceWith[] = {keyword, ""};		// used by replaceStringDelimiters
		StringBuffer newStr = new StringBuffer();

		// Items are appended to newStr in the order of these checks, using the same skip rules as
		// implAddProperties.
		if (forceFixRow)
		{
			replaceWith[1] = String.valueOf(forceFixRow);
			// Fix row overflow failures?
			UtilStringFunctions.replaceStringDelimiters("forceFixRow=" + keyword + ";", replaceWith, newStr, false);
		}
		// Only null is skipped, so an empty location name still produces an item.
		if (locationName != null)
		{
			// Location Name
			replaceWith[1] = locationName;
			UtilStringFunctions.replaceStringDelimiters("locationName=" + keyword + ";", replaceWith, newStr, false);
		}
		if (collectionId != null)
		{
			// Collection id
			replaceWith[1] = collectionId;
			UtilStringFunctions.replaceStringDelimiters("collectionId=" + keyword + ";", replaceWith, newStr, false);
		}
		if (packageName != null)
		{
			// Package name
			replaceWith[1] = packageName;
			UtilStringFunctions.replaceStringDelimiters("packageName=" + keyword + ";", replaceWith, newStr, false);
		}
		if (withHoldCursors)
		{
			// With Hold override
			replaceWith[1] = String.valueOf(withHoldCursors);
			UtilStringFunctions.replaceStringDelimiters("withHoldCursors=" + keyword + ";", replaceWith, newStr, false);
		}
		if (createDefaultPackage)
		{
			// Create default package
			replaceWith[1] = String.valueOf(createDefaultPackage);
			UtilStringFunctions.replaceStringDelimiters("createDefaultPackage=" + keyword + ";", replaceWith, newStr, false);
		}
		if (grantExecute)
		{
			// Grant execute
			replaceWith[1] = String.valueOf(grantExecute);
			UtilStringFunctions.replaceStringDelimiters("grantExecute=" + keyword + ";", replaceWith, newStr, false);
		}
		if (grantee != null)
		{
			// Grantee
			replaceWith[1] = grantee;
			UtilStringFunctions.replaceStringDelimiters("grantee=" + keyword + ";", replaceWith, newStr, false);
		}
		if (isolationLevel != null)
		{
			// Isolation level override
			replaceWith[1] = isolationLevel;
			UtilStringFunctions.replaceStringDelimiters("isolationLevel=" + keyword + ";", replaceWith, newStr, false);
		}
       	// As in implAddProperties, a count of 0 (the field default) or below is omitted.
       	if (dynamicSections > 0)
        {
            // Dynamic sections
			replaceWith[1] = String.valueOf(dynamicSections);
            UtilStringFunctions.replaceStringDelimiters("dynamicSections=" + keyword + ";", replaceWith, newStr, false);
        }
		if (addToCreateTable != null)
		{
			// Create table statements additional information
			replaceWith[1] = addToCreateTable;
			UtilStringFunctions.replaceStringDelimiters("addToCreateTable=" + keyword + ";", replaceWith, newStr, false);
		}
		if (replacePackage)
		{
			// Replace package?
			replaceWith[1] = String.valueOf(replacePackage);
			UtilStringFunctions.replaceStringDelimiters("replacePackage=" + keyword + ";", replaceWith, newStr, false);
		}
		if (packageOwner != null)
		{
			// Package owner
			replaceWith[1] = packageOwner;
			UtilStringFunctions.replaceStringDelimiters("packageOwner=" + keyword + ";", replaceWith, newStr, false);
		}
		if (defaultQualifier != null)
		{
			// Default Qualifier
			replaceWith[1] = defaultQualifier;
			UtilStringFunctions.replaceStringDelimiters("defaultQualifier=" + keyword + ";", replaceWith, newStr, false);
		}
		if (versionName != null)
		{
			// Version name
			replaceWith[1] = versionName;
			UtilStringFunctions.replaceStringDelimiters("versionName=" + keyword + ";", replaceWith, newStr, false);
		}
		if (dropDefaultPackage)
		{
			// Drop default package?
			replaceWith[1] = String.valueOf(dropDefaultPackage);
			UtilStringFunctions.replaceStringDelimiters("dropDefaultPackage=" + keyword + ";", replaceWith, newStr, false);
		}
		if (alternateID != null)
		{
			// AlternateID
			replaceWith[1] = alternateID;
			UtilStringFunctions.replaceStringDelimiters("alternateID=" + keyword + ";", replaceWith, newStr, false);
		}

		if (catalogIncludesSynonyms)
		{
			// CatalogIncludesSynonyms
			replaceWith[1] = String.valueOf(catalogIncludesSynonyms);
			UtilStringFunctions.replaceStringDelimiters("catalogIncludesSynonyms=" + keyword + ";", replaceWith, newStr, false);
		}

		// This step has no condition, so the returned text always holds a stripNewlines item and
		// is never empty, even when every other setting is at its default.
		replaceWith[1] = String.valueOf(stripNewlines);
		UtilStringFunctions.replaceStringDelimiters("stripNewlines=" + keyword + ";", replaceWith, newStr, false);

		return newStr.toString();
	}

	/**
	 * Create the implementation XA resource; one is only created when
	 * the DB2 connection's server type is 9.
	 * @return a DB2 XA resource, or null
	 */
	protected BaseImplXAResource createImplXAResource(BaseConnection con)
	{
		// The cast assumes the connection is a DB2Connection and throws ClassCastException
		// otherwise. When serverType is anything but 9 the method returns null, the same as the
		// base class hook, and no implementation resource is made.
		if (((DB2Connection)con).implCon.comm.serverType == 9)
			return new DB2ImplXAResource(con);

		return null;
	}

}
