// Stand-in for the maker's toolkit, written for this project (the toolkit itself cannot be had).
package beldetia.license;

public interface Licensable {

	boolean isLicensed();

	void setLicenseEnvironment(String licenseEnvironment);
}
