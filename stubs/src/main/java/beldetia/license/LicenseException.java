// Stand-in for the maker's toolkit, written for this project (the toolkit itself cannot be had).
package beldetia.license;

public class LicenseException extends RuntimeException {

	public LicenseException(String message) {
		super(message);
	}
}
