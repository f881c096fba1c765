/*
 * Rebuilds a DB2 data source's settings from the string entries of a JNDI Reference, the reverse
 * of DB2DataSource.implAddProperties, and also loads user, password, serverName and portNumber.
 * Each entry is read in its own try block, so a missing key skips only that setter and the rest
 * still load.
 */
package macromedia.jdbcx.db2;

import javax.naming.Reference;

import macromedia.jdbcx.base.BaseDataSource;
import macromedia.jdbcx.base.BaseDataSourceFactory;

/**
 * DB2DataSourceFactory - DataSource supporting factory.
 */
public class DB2DataSourceFactory extends BaseDataSourceFactory
{
	/**
	 * CVS version for this class.
	 */
    private static String footprint = "$Revision:   3.4.1.1  $";


	/**
	 * Load the DB2-specific properties from the reference into the data source.
	 * @param ref - the reference
	 * @param ds - the data source
	 */
	protected void implLoadProperties(Reference ref, BaseDataSource ds)
	{
		// The cast throws ClassCastException if the data source passed in is not a DB2DataSource.
		DB2DataSource dataSource = (DB2DataSource) ds;
		
		// a missing property makes ref.get return null; the resulting
		// NullPointerException is ignored
		try{ dataSource.setCollectionId((String) ref.get("collectionId").getContent()); }
		catch( NullPointerException npe ) {}
		// Boolean.parseBoolean gives true only for "true", ignoring case. Any other text gives
		// false.
		try{ dataSource.setCreateDefaultPackage(Boolean.parseBoolean((String) ref.get("createDefaultPackage").getContent())); }
		catch( NullPointerException npe ) {}
		try{ dataSource.setForceFixRow(Boolean.parseBoolean((String) ref.get("forceFixRow").getContent())); }
		catch( NullPointerException npe ) {}
		try{ dataSource.setLocationName((String) ref.get("locationName").getContent());}
		catch( NullPointerException npe ) {}
		try{ dataSource.setPassword((String) ref.get("password").getContent());}
		catch( NullPointerException npe ) {}
		// portNumber arrives as text and is parsed as a decimal int, so "50000" gives 50000. When
		// the key is absent, the port already on the data source remains.
		try{ dataSource.setPortNumber((Integer.parseInt((String) ref.get("portNumber").getContent())));}
		catch( NullPointerException npe ) {}
		try{ dataSource.setPackageName((String) ref.get("packageName").getContent());}
		catch( NullPointerException npe ) {}
		try{ dataSource.setServerName((String) ref.get("serverName").getContent());}
		catch( NullPointerException npe ) {}
		try{ dataSource.setUser((String) ref.get("user").getContent());}
		catch( NullPointerException npe ) {}
		try{ dataSource.setWithHoldCursors(Boolean.parseBoolean((String) ref.get("withHoldCursors").getContent())); }
		catch( NullPointerException npe ) {}
		try{ dataSource.setIsolationLevel((String) ref.get("isolationLevel").getContent());}
		catch( NullPointerException npe ) {}
		try{ dataSource.setAddToCreateTable((String) ref.get("addToCreateTable").getContent());}
		catch( NullPointerException npe ) {}
		try
		{
			// Unlike the other flags, a missing stripNewlines entry is set explicitly to true
			// rather than skipped. This matches the DB2DataSource constructor default, so an
			// absent key and a fresh data source agree.
			if (ref.get("stripNewlines") == null)
				dataSource.setStripNewlines(true);
			else
				dataSource.setStripNewlines(Boolean.parseBoolean((String) ref.get("stripNewlines").getContent()));
		}
		catch( NullPointerException npe ) {}
		// DB2DataSource writes no dynamicSections entry when its count is 0 or less, so in that
		// case this field keeps its current value.
		try{ dataSource.setDynamicSections(Integer.parseInt((String) ref.get("dynamicSections").getContent()));}
		catch( NullPointerException npe ) {}
        try{ dataSource.setGrantExecute(Boolean.parseBoolean((String) ref.get("grantExecute").getContent()));}
        catch( NullPointerException npe ) {}
		try{ dataSource.setGrantee((String) ref.get("grantee").getContent());}
		catch( NullPointerException npe ) {}
		try{ dataSource.setPackageOwner((String) ref.get("packageOwner").getContent());}
		catch( NullPointerException npe ) {}
		try{ dataSource.setDefaultQualifier((String) ref.get("defaultQualifier").getContent());}
		catch( NullPointerException npe ) {}
		// Boolean flags are written only when true, so an absent key here leaves the flag as it
		// was instead of forcing it to false.
		try{ dataSource.setReplacePackage(Boolean.parseBoolean((String) ref.get("replacePackage").getContent())); }
		catch( NullPointerException npe ) {}
		try{ dataSource.setVersionName((String) ref.get("versionName").getContent());}
		catch( NullPointerException npe ) {}
		try{ dataSource.setDropDefaultPackage(Boolean.parseBoolean((String) ref.get("dropDefaultPackage").getContent())); }
		catch( NullPointerException npe ) {}
		try{ dataSource.setAlternateID((String) ref.get("alternateID").getContent());}
		catch( NullPointerException npe ) {}
		try{ dataSource.setCatalogIncludesSynonyms(Boolean.parseBoolean((String) ref.get("catalogIncludesSynonyms").getContent())); }
		catch( NullPointerException npe ) {}
	}

}
