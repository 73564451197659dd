/*
 * Holds the mutable public switches read by the name converters; for example, OpsinConverter
 * checks opsin, which defaults to Off here. Both constructors create the ambiguity settings, and
 * the package-private one uses level 5.
 */
package beldetia.naming.n2s;

public class Options implements Cloneable {
	public boolean ocrCorrection;
	public boolean dataMining;
	/**
	 * Boxed, so it can hold null as well as true and false; the public constructor stores whatever
	 * it receives.
	 */
	public Boolean systematic;
	public OnOffDefault opsin = OnOffDefault.Off;
	public boolean common = true;
	public boolean candidate = false;
	public OnOffDefault convertElements = OnOffDefault.On;
	public boolean convertIons;
	public boolean convertGroups = true;
	public boolean specificOnly = false;
	public Ambiguity.Settings ambiguitySettings;
	public boolean useRGroupAttachments;
	public boolean expectGroup;
	public boolean casNames = true;
	public boolean casNumbers = true;
	public boolean valenceCheck = true;
	public String userDictPath;
	public String webservice;
	public String termDictionary;
	public boolean displayEnglish = false;
	public boolean exemplified = false;

	Options() {
		ambiguitySettings = new Ambiguity.Settings(5);
	}

	public Options(Boolean systematic, boolean ocrCorrection, boolean dataMining,
			int ambiguousLevel, boolean convertIons, boolean rGroups) {
		this.systematic = systematic;
		this.ocrCorrection = ocrCorrection;
		this.dataMining = dataMining;
		this.convertIons = convertIons;
		ambiguitySettings = new Ambiguity.Settings(ambiguousLevel);
		useRGroupAttachments = rGroups;
	}

	/**
	 * super.clone is shallow, so a copy shares the same Ambiguity.Settings object. setAmbiguous
	 * replaces that object rather than mutating it, which leaves the other copy's settings
	 * unchanged.
	 */
	@Override
	public Options clone() {
		try {
			return (Options)super.clone();
		} catch (CloneNotSupportedException ex) {
			// can't happen
			throw new RuntimeException("Cannot happen, implements Cloneable", ex);
		}
	}

	public void setAmbiguous(int level) {
		ambiguitySettings = new Ambiguity.Settings(level);
	}

	public enum OnOffDefault {
		On,
		Off,
		Default;

		/**
		 * Maps a flag to On or Off only; Default is never produced here.
		 */
		public static OnOffDefault create(boolean onoff) {
			return onoff ? On : Off;
		}
	}
}
