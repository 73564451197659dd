package beldetia.naming.n2s;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.NameConverter;
import beldetia.naming.NameConverters;
import beldetia.naming.NameFormatException;
import beldetia.naming.n2s.util.FormatRecognizer;
import beldetia.naming.util.HTTP;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;
import beldetia.util.LoggingUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WebserviceNameConverter implements NameConverter, FormatRecognizer {
	
	final String URL;
	
	//initial value is null to ensure removal is executed
	private static WebserviceNameConverter fromProperty = null;
	private static String previousProperty = null;

    //Caching of the last conversion
	private String cachedName = null;
	/**
	 * Single-entry cache: only the most recent name and its structure are kept.
	 */
	private Molecule cachedMolecule = null;
	
	private final String KEY = "[NAME]";

	private static final Logger log = LoggingUtil.getLogger(WebserviceNameConverter.class);

	static {
		init(); // before the first update(), which reads the property init() sets
	}

	public WebserviceNameConverter(String URL) {
		this.URL = URL;
	}

    /** Load system property if not set. */
    static void init() {
        // An explicitly set system property takes precedence over the file.
        String n2swebservice = System.getProperty("beldetia.naming.n2s.webservice");
        if(n2swebservice != null) {
            return;
        }

        try {
        	File proFile = DotfileUtil.getDotFileWithEnsuredPath("marvin.properties");
        	if(!proFile.exists()) {
        		return;
        	}
        	Properties prop = new Properties();
        	try (BufferedReader br = new BufferedReader(new FileReader(proFile))) {
				prop.load(br);
			}
			
			String serviceURL = prop.getProperty("nameIOServiceURL");
			if(serviceURL != null) {
				// Copied into the system property, where update() reads it. Read failures are
				// logged and never thrown.
				System.setProperty("beldetia.naming.n2s.webservice", serviceURL);
			}
        } catch (RuntimeException ex) {
        	log.log(Level.WARNING, "Exception while reading naming webservice configuration", ex);
        } catch (IOException ioex) {
        	log.log(Level.WARNING, "Exception while reading naming webservice configuration", ioex);
		}
    }
    
	public static void update() {
		String property = System.getProperty("beldetia.naming.n2s.webservice");

		// Compared by reference, so an equal but distinct string is treated as a change and the
		// converter is registered again.
		if(property == previousProperty) { //has not changed
			return;
		}

		//Remove currently registered name converter if exist
		if(fromProperty != null) {
			NameConverters.remove(fromProperty);
		}
		previousProperty = property;
		
		// A null or empty property leaves no web service registered.
		if(property == null || property.isEmpty()) { //no property given
			return;
		}
		fromProperty = addWebService(property);
	}
	
	@Override
	public Molecule convert(String name) throws NameFormatException {
		if (N2S.getOptions().dataMining) {
			return null;
		}
		
		synchronized (this) {
			if(name.equals(cachedName)) {
				// A cache hit returns the same Molecule instance, not a copy.
				return cachedMolecule;
			}
		}
		
		String encodedName = TextUtils.URLencode(name);
		String url = combine(URL, encodedName);
		String body = null;
		try {
			body = HTTP.readURL(url);
		} catch (IOException e) {
			log.log(Level.WARNING, "Failure to use webservice " + url,e);
			// Network failures give null; an unparsable response throws instead.
			return null;
		}
		
		Molecule ret = null;
		try {
			ret = MolImporter.importMol(body);
		} catch (MolFormatException mfex) {
			String prob = "Invalid structure received from " + url;
			if(log.isLoggable(Level.WARNING)) {
				log.log(Level.WARNING, prob + "\nBody:\n" + body, mfex);
			}
			throw new NameFormatException(prob,mfex);
		}
		
		//two threads working with this NameConverter simultaneously can collide
		//this prevents it
		synchronized (this) {
			cachedName = name;
			cachedMolecule = ret;
		}
		
		return ret;
	}

	/**
	 * Combine url with the <b>enc</b>oded name. If the url contains the
	 * [NAME] placeholder, it is replaced, otherwise the name is appended.
	 * 
	 * @param begin to url
	 * @param enc is the encoded name
	 * @return merged string
	 */
	private String combine(String begin, String enc) {
		// Every "[NAME]" is replaced; without one the encoded name is simply appended.
		if(begin.contains(KEY)) {
			return begin.replace(KEY, enc);
		}
		return begin + enc;
	}

	@Override
	public boolean setPrefixMode(boolean prefix) {
		return true;
	}
	
	static WebserviceNameConverter addWebService(String property) {
		
		// Only the first whitespace-separated token is used as the location; the remaining tokens
		// are ignored.
		String[] split = TextUtils.splitWhitespaceSeparated(property);
		int priority = -10000;
		String location = split[0];
		
		WebserviceNameConverter wsnc = new WebserviceNameConverter(location);
		NameConverters.add(wsnc, priority);
		return wsnc;
	}

	public boolean recognize(String input) {
		try {
			// Performs a full web conversion, whose result is also cached for a following convert
			// of the same input.
			Object mol = convert(input);

			if(mol == null) {
				return false;
			}
		} catch (NameFormatException nfex) {
			return false;
		}
		
		return true;
	}


}
