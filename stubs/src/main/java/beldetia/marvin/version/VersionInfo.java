// Stand-in for the maker's toolkit, written for this project (the toolkit itself cannot be had).
package beldetia.marvin.version;

public final class VersionInfo {

	/** Version of this stand-in. */
	public static final String MARVIN_VERSION = "1.0-standin";

	private VersionInfo() {
	}
}
