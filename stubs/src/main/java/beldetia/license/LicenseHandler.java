// Stand-in for the maker's toolkit, written for this project (the toolkit itself cannot be had).
// No licence can be had for this stand-in: every check refuses.
package beldetia.license;

public final class LicenseHandler {

	private static final LicenseHandler INSTANCE = new LicenseHandler();

	private LicenseHandler() {
	}

	public static LicenseHandler getInstance() {
		return INSTANCE;
	}

	public boolean isLicensed(String product, String environment) {
		return false;
	}

	public void checkLicense(String product, String environment) {
		throw new LicenseException("No license for " + product);
	}
}
