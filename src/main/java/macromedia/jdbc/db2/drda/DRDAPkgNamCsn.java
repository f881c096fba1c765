/*
 * Holds the identifiers a request writes to name a statement section on the server (database,
 * collection, package, section number and consistency token), together with the query instance id
 * of the cursor open there. Requests update the instance in place as replies arrive.
 */
package macromedia.jdbc.db2.drda;

/**
 * A package name, consistency token and section number (PKGNAMCSN): the statement slot on the
 * server a request works on, and the query instance of the cursor open in it.
 */
public class DRDAPkgNamCsn {

    private static String footprint = "$Revision:   1.0  $";

    /** The token of the packages this driver binds. */
    public static final String DEFAULT_CONSISTENCY_TOKEN = "DRDA0001";

    public String rdbnam;

    public String collectionId;

    public String packageName;

    public int sectionNumber;

    public String consistencyToken;

    /** QRYINSID of the cursor opened in this section, from its OPNQRYRM. */
    public byte[] queryInstanceId = new byte[8];

    public DRDAPkgNamCsn(String rdbnam, String collectionId, String packageName, int sectionNumber,
            String consistencyToken) {
        this.rdbnam = rdbnam;
        this.collectionId = collectionId;
        this.packageName = packageName;
        this.sectionNumber = sectionNumber;
        // A null token falls back to the driver's own token, so writers never see null.
        this.consistencyToken = consistencyToken == null ? DEFAULT_CONSISTENCY_TOKEN : consistencyToken;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setSectionNumber(int sectionNumber) {
        this.sectionNumber = sectionNumber;
    }
}
