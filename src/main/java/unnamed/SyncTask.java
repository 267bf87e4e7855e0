/*
 * Plain holder that VersionChecker.check fills from the JSON fields of the same names.
 */
package unnamed;

/** The newest version offered by the update address, as VersionChecker.check() read it. */
public class SyncTask {
    public int versionCode;
    public String versionName;
    public String notes;
    /** Where the new version is downloaded from. */
    public String url;
}
