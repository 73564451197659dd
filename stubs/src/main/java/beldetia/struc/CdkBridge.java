// Stand-in helper for the maker's toolkit, written for this project: converts the stand-in molecular graph
// to and from CDK and hands reading, writing, aromaticity, rings, invariants and layout on to CDK.
package beldetia.struc;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.graph.GraphUtil;
import org.openscience.cdk.graph.invariant.Canon;
import org.openscience.cdk.inchi.InChIGenerator;
import org.openscience.cdk.inchi.InChIGeneratorFactory;
import org.openscience.cdk.inchi.InChIToStructure;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IDoubleBondStereochemistry;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.interfaces.ITetrahedralChirality;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.io.MDLV3000Reader;
import org.openscience.cdk.io.SDFWriter;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.ringsearch.RingSearch;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.stereo.DoubleBondStereochemistry;
import org.openscience.cdk.stereo.StereoElementFactory;
import org.openscience.cdk.stereo.Stereocenters;
import org.openscience.cdk.stereo.TetrahedralChirality;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MolExportException;

public final class CdkBridge {
	private static final IChemObjectBuilder BLD = SilentChemObjectBuilder.getInstance();
	private static final Pattern AP = Pattern.compile("_AP(\\d+)");

	private CdkBridge() {
	}

	public static IAtomContainer toCdk(Molecule m) {
		IAtomContainer c = BLD.newAtomContainer();
		Map<MolAtom, IAtom> map = new HashMap<MolAtom, IAtom>();
		for (MolAtom a : m.atoms) {
			IAtom x;
			int atno = a.getAtno();
			if (atno < 1 || atno > PeriodicSystem.getElementCount()) {
				x = BLD.newInstance(IPseudoAtom.class, "*");
				x.setImplicitHydrogenCount(0);
			} else {
				x = BLD.newInstance(IAtom.class, PeriodicSystem.getSymbol(atno));
				x.setImplicitHydrogenCount(a.getImplicitHcount());
			}
			x.setFormalCharge(a.getCharge());
			if (a.getMassno() > 0) {
				x.setMassNumber(a.getMassno());
			}
			if (a.getAtomMap() > 0) {
				x.setMapIdx(a.getAtomMap());
			}
			c.addAtom(x);
			map.put(a, c.getAtom(c.getAtomCount() - 1));
			for (int k = MolAtom.radicalValence(a.getRadical()); k > 0; k--) {
				c.addSingleElectron(c.getAtomCount() - 1);
			}
		}
		for (MolBond b : m.bonds) {
			IBond y = BLD.newInstance(IBond.class, map.get(b.atom1), map.get(b.atom2));
			switch (b.getType()) {
			case MolBond.DOUBLE:
				y.setOrder(IBond.Order.DOUBLE);
				break;
			case MolBond.TRIPLE:
				y.setOrder(IBond.Order.TRIPLE);
				break;
			case MolBond.AROMATIC:
				y.setOrder(IBond.Order.UNSET);
				y.setIsAromatic(true);
				y.getBegin().setIsAromatic(true);
				y.getEnd().setIsAromatic(true);
				break;
			default:
				y.setOrder(IBond.Order.SINGLE);
			}
			c.addBond(y);
		}
		for (MolAtom a : m.atoms) {
			if (a.tetra != null) {
				MolAtom[] s = Molecule.slots(a);
				// ring atoms whose ligands tie by CIP, such as those of cyclohexane-1,4-diol, are stereocentres too
				if (s != null && (Molecule.cipOrder(a, s) != null || Stereocenters.of(c).isStereocenter(c.indexOf(map.get(a))))) {
					IAtom f = map.get(a);
					IAtom[] l = new IAtom[4];
					for (int i = 0; i < 4; i++) {
						l[i] = s[i] == null ? f : map.get(s[i]);
					}
					c.addStereoElement(new TetrahedralChirality(f, l, a.cw ? ITetrahedralChirality.Stereo.CLOCKWISE
							: ITetrahedralChirality.Stereo.ANTI_CLOCKWISE));
				}
			}
		}
		for (int i = 0; i < m.bonds.size(); i++) {
			MolBond b = m.bonds.get(i);
			int st = m.stereo2(b);
			if (st != 0) {
				MolAtom t1 = Molecule.topLigand(b.atom1, b.atom2), t2 = Molecule.topLigand(b.atom2, b.atom1);
				IBond[] l = {c.getBond(map.get(b.atom1), map.get(t1)), c.getBond(map.get(b.atom2), map.get(t2))};
				c.addStereoElement(new DoubleBondStereochemistry(c.getBond(i), l, st == MolBond.CIS
						? IDoubleBondStereochemistry.Conformation.TOGETHER : IDoubleBondStereochemistry.Conformation.OPPOSITE));
			}
		}
		if (m.getName() != null) {
			c.setTitle(m.getName());
		}
		for (Map.Entry<String, Object> e : m.properties().map.entrySet()) {
			if (e.getValue() instanceof String) {
				c.setProperty(e.getKey(), e.getValue());
			}
		}
		return c;
	}

	/** Title becomes the name, string properties the molecule's properties. Implicit H counts are taken as CDK has them. */
	public static Molecule fromCdk(IAtomContainer c) {
		Molecule m = new Molecule();
		m.setValenceCheckEnabled(false);
		for (IAtom x : c.atoms()) {
			MolAtom a;
			if (x instanceof IPseudoAtom || x.getAtomicNumber() == null || x.getAtomicNumber() == 0) {
				a = new MolAtom(MolAtom.ANY);
				String label = x instanceof IPseudoAtom ? ((IPseudoAtom) x).getLabel() : null;
				Matcher ap = label == null ? null : AP.matcher(label);
				if (ap != null && ap.matches()) {
					a.setAtno(MolAtom.RGROUP_AP);
					a.setRgroupAttachmentPointOrder(Integer.parseInt(ap.group(1)));
				} else if (label != null && !label.equals("*") && !label.equals("R")) {
					a.setExtraLabel(label);
				}
			} else {
				a = new MolAtom(x.getAtomicNumber());
			}
			m.add(a);
			a.setCharge(x.getFormalCharge() == null ? 0 : x.getFormalCharge());
			if (x.getMassNumber() != null) {
				a.setMassno(x.getMassNumber());
			}
			if (x.getMapIdx() > 0) {
				a.setAtomMap(x.getMapIdx());
			}
			int se = c.getConnectedSingleElectronsCount(x);
			a.setRadical(se == 1 ? 1 : se == 2 ? 6 : se == 3 ? 3 : 0);
			a.setImplicitHcount(x.getImplicitHydrogenCount() == null ? 0 : x.getImplicitHydrogenCount());
		}
		for (IBond y : c.bonds()) {
			int type;
			if (y.isAromatic()) {
				type = MolBond.AROMATIC;
			} else if (y.getOrder() == IBond.Order.DOUBLE) {
				type = MolBond.DOUBLE;
			} else if (y.getOrder() == IBond.Order.TRIPLE) {
				type = MolBond.TRIPLE;
			} else {
				type = MolBond.SINGLE;
			}
			m.add(new MolBond(m.getAtom(c.indexOf(y.getBegin())), m.getAtom(c.indexOf(y.getEnd())), type));
		}
		for (IStereoElement<?, ?> se : c.stereoElements()) {
			if (se instanceof ITetrahedralChirality) {
				tetra(m, c, (ITetrahedralChirality) se);
			} else if (se instanceof IDoubleBondStereochemistry) {
				IDoubleBondStereochemistry d = (IDoubleBondStereochemistry) se;
				MolBond b = m.getBond(c.indexOf(d.getStereoBond()));
				IBond[] l = d.getBonds();
				MolAtom r1 = m.getAtom(c.indexOf(l[0].getOther(d.getStereoBond().getBegin())));
				MolAtom r2 = m.getAtom(c.indexOf(l[1].getOther(d.getStereoBond().getEnd())));
				b.setStereo2Flags(r1, r2, d.getStereo() == IDoubleBondStereochemistry.Conformation.TOGETHER ? MolBond.CIS
						: MolBond.TRANS);
			}
		}
		for (MolAtom a : m.atoms) {
			a.checkOnly();
		}
		m.setValenceCheckEnabled(true);
		m.setName(c.getTitle());
		for (Map.Entry<Object, Object> e : c.getProperties().entrySet()) {
			if (e.getKey() instanceof String && e.getValue() != null && !((String) e.getKey()).startsWith("cdk:")) {
				m.setProperty((String) e.getKey(), e.getValue().toString());
			}
		}
		return m;
	}

	/** The atom's configuration from CDK's element; the molecule's atoms are in the container's order. */
	private static void tetra(Molecule m, IAtomContainer c, ITetrahedralChirality t) {
		MolAtom a = m.getAtom(c.indexOf(t.getChiralAtom()));
		IAtom[] l = t.getLigands();
		a.tetra = new MolAtom[4];
		for (int i = 0; i < 4; i++) {
			a.tetra[i] = l[i] == t.getChiralAtom() ? null : m.getAtom(c.indexOf(l[i]));
		}
		a.cw = t.getStereo() == ITetrahedralChirality.Stereo.CLOCKWISE;
	}

	/**
	 * Reads text in the format ("smiles", "cxsmiles", "inchi", "mol"/"sdf", "mrv"/"cml"/"xml"; null = detect) into the molecule.
	 * CXSMILES atom labels ($a;b;c$) become the atoms' extra labels.
	 */
	public static void read(String text, String format, Molecule into) throws MolFormatException {
		if (text == null) {
			throw new MolFormatException("No input");
		}
		String f = format == null ? detect(text) : format.toLowerCase().split(":", 2)[0];
		Molecule m;
		try {
			switch (f) {
			case "smiles":
			case "cxsmiles":
			case "smi":
			case "cxsmi":
				m = readSmiles(text.trim());
				break;
			case "inchi":
				m = readInchi(text.trim());
				break;
			case "mol":
			case "sdf":
			case "mdl":
			case "ctab":
				IAtomContainer c = text.contains("V3000") ? new MDLV3000Reader(new StringReader(text)).read(BLD.newAtomContainer())
						: new MDLV2000Reader(new StringReader(text)).read(BLD.newAtomContainer());
				m = fromCdk(c);
				m.setDim(2);
				break;
			case "mrv":
			case "cml":
			case "xml":
				m = readXml(text);
				break;
			default:
				throw new MolFormatException("Unknown format: " + format);
			}
		} catch (MolFormatException e) {
			throw e;
		} catch (Exception e) {
			throw new MolFormatException(e.getMessage() == null ? e.toString() : e.getMessage(), e);
		}
		into.clearForImport(f);
		into.fuse(m);
		into.setName(m.getName());
		into.setDim(m.getDim());
		for (Map.Entry<String, Object> e : m.properties().map.entrySet()) {
			into.properties().set(e.getKey(), e.getValue());
		}
	}

	private static String detect(String text) {
		String t = text.trim();
		if (t.startsWith("InChI=")) {
			return "inchi";
		}
		if (t.startsWith("<")) {
			return "xml";
		}
		if (t.contains("M  END") || t.contains("V2000") || t.contains("V3000")) {
			return "mol";
		}
		return "cxsmiles";
	}

	private static Molecule readSmiles(String text) throws CDKException {
		int end = 0;
		while (end < text.length() && !Character.isWhitespace(text.charAt(end)) && text.charAt(end) != '|') {
			end++;
		}
		String smi = text.substring(0, end), rest = text.substring(end).trim(), cx = "", title = rest;
		String[] labels = null;
		if (rest.startsWith("|")) {
			int close = rest.indexOf('|', 1);
			if (close < 0) {
				throw new CDKException("Unclosed CXSMILES extension: " + text);
			}
			cx = rest.substring(1, close);
			title = rest.substring(close + 1).trim();
			int d = labelStart(cx);
			if (d >= 0) {
				int e = cx.indexOf('$', d + 1);
				if (e < 0) {
					throw new CDKException("Unclosed atom labels: " + text);
				}
				labels = cx.substring(d + 1, e).split(";", -1);
				cx = (cx.substring(0, d) + cx.substring(e + 1)).replaceAll("^,+|,+$", "").replace(",,", ",");
			}
		}
		SmilesParser sp = new SmilesParser(BLD);
		sp.kekulise(false);
		IAtomContainer c = sp.parseSmiles(cx.isEmpty() ? smi : smi + " |" + cx + "|");
		c.setTitle(title.isEmpty() ? null : title);
		Molecule m = fromCdk(c);
		if (labels != null) {
			for (int i = 0; i < labels.length && i < m.getAtomCount(); i++) {
				String l = unescape(labels[i]);
				MolAtom a = m.getAtom(i);
				Matcher ap = AP.matcher(l);
				if (a.getAtno() == MolAtom.ANY && ap.matches()) {
					a.setAtno(MolAtom.RGROUP_AP);
					a.setRgroupAttachmentPointOrder(Integer.parseInt(ap.group(1)));
				} else if (!l.isEmpty()) {
					a.setExtraLabel(l);
				}
			}
		}
		return m;
	}

	/** Index of the '$' opening the atom-label field of a CXSMILES extension (not the $_AV: atom values), or -1. */
	private static int labelStart(String cx) {
		for (int i = cx.indexOf('$'); i >= 0; i = cx.indexOf('$', i + 1)) {
			if ((i == 0 || cx.charAt(i - 1) == ',') && !cx.startsWith("$_AV:", i)) {
				return i;
			}
			int e = cx.indexOf('$', i + 1);
			if (e < 0) {
				return -1;
			}
			i = e;
		}
		return -1;
	}

	private static String unescape(String s) {
		Matcher mt = Pattern.compile("&#(\\d+);").matcher(s);
		StringBuffer sb = new StringBuffer();
		while (mt.find()) {
			mt.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(mt.group(1)))));
		}
		return mt.appendTail(sb).toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&#38;").replace(";", "&#59;").replace("$", "&#36;").replace("|", "&#124;");
	}

	private static Molecule readInchi(String text) throws CDKException {
		InChIToStructure its = InChIGeneratorFactory.getInstance().getInChIToStructure(text.split("\\s+")[0], BLD);
		switch (its.getStatus()) {
		case SUCCESS:
		case WARNING:
			return fromCdk(its.getAtomContainer());
		default:
			throw new CDKException("InChI not read: " + its.getMessage());
		}
	}

	/** Reads the atomArray/bondArray of a CML or MRV document (first molecule). */
	private static Molecule readXml(String text) throws Exception {
		org.w3c.dom.Document doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new org.xml.sax.InputSource(new StringReader(text)));
		org.w3c.dom.NodeList mols = doc.getElementsByTagName("molecule");
		if (mols.getLength() == 0) {
			throw new MolFormatException("No molecule in XML");
		}
		org.w3c.dom.Element mol = (org.w3c.dom.Element) mols.item(0);
		Molecule m = new Molecule();
		m.setValenceCheckEnabled(false);
		Map<String, MolAtom> ids = new HashMap<String, MolAtom>();
		List<Integer> hcounts = new ArrayList<Integer>();
		List<Map<String, String>> atomAttrs = new ArrayList<Map<String, String>>();
		org.w3c.dom.NodeList al = mol.getElementsByTagName("atom");
		for (int i = 0; i < al.getLength(); i++) {
			org.w3c.dom.NamedNodeMap nm = al.item(i).getAttributes();
			Map<String, String> at = new HashMap<String, String>();
			for (int k = 0; k < nm.getLength(); k++) {
				at.put(nm.item(k).getNodeName(), nm.item(k).getNodeValue());
			}
			atomAttrs.add(at);
		}
		org.w3c.dom.NodeList arrays = mol.getElementsByTagName("atomArray");
		if (al.getLength() == 0 && arrays.getLength() > 0) {
			// compact form: each attribute lists the values of all atoms
			org.w3c.dom.NamedNodeMap nm = arrays.item(0).getAttributes();
			for (int k = 0; k < nm.getLength(); k++) {
				String[] v = nm.item(k).getNodeValue().trim().split("\\s+");
				for (int i = 0; i < v.length; i++) {
					if (atomAttrs.size() <= i) {
						atomAttrs.add(new HashMap<String, String>());
					}
					atomAttrs.get(i).put(nm.item(k).getNodeName().equals("atomID") ? "id" : nm.item(k).getNodeName(), v[i]);
				}
			}
		}
		for (Map<String, String> e : atomAttrs) {
			int atno = PeriodicSystem.getAtomicNumber(e.getOrDefault("elementType", ""));
			MolAtom a = new MolAtom(atno > 0 ? atno : MolAtom.ANY);
			m.add(a);
			ids.put(e.get("id"), a);
			if (e.containsKey("formalCharge")) {
				a.setCharge(Integer.parseInt(e.get("formalCharge")));
			}
			if (e.containsKey("isotope") && !e.get("isotope").equals("0")) {
				a.setMassno(Integer.parseInt(e.get("isotope")));
			}
			if (e.containsKey("mrvAlias") && !e.get("mrvAlias").equals("0")) {
				a.setAliasstr(e.get("mrvAlias"));
			}
			String h = e.getOrDefault("hydrogenCount", "");
			hcounts.add(h.isEmpty() ? -1 : Integer.parseInt(h));
		}
		org.w3c.dom.NodeList bl = mol.getElementsByTagName("bond");
		for (int i = 0; i < bl.getLength(); i++) {
			org.w3c.dom.Element e = (org.w3c.dom.Element) bl.item(i);
			String[] refs = e.getAttribute("atomRefs2").trim().split("\\s+");
			String o = e.getAttribute("order");
			int type = o.equals("2") || o.equals("D") ? 2 : o.equals("3") || o.equals("T") ? 3 : o.equals("A") ? 4 : 1;
			m.add(new MolBond(ids.get(refs[0]), ids.get(refs[1]), type));
		}
		for (int i = 0; i < m.getAtomCount(); i++) {
			MolAtom a = m.getAtom(i);
			a.valenceCheck();
			if (hcounts.get(i) >= 0) {
				a.setImplicitHcount(hcounts.get(i));
				a.checkOnly();
			}
		}
		m.setValenceCheckEnabled(true);
		m.setName(mol.getAttribute("title").isEmpty() ? null : mol.getAttribute("title"));
		return m;
	}

	/**
	 * Writes "smiles" or "cxsmiles" (options after ':'; u = unique/canonical, others ignored; cxsmiles writes extra
	 * labels as $...$), "mol"/"sdf"/"mrv" (MDL molfile) or "inchi".
	 */
	public static String write(Molecule m, String format) throws MolExportException {
		if (format == null) {
			throw new MolExportException("No format");
		}
		String[] fp = format.split(":", 2);
		String f = fp[0].toLowerCase(), opts = fp.length > 1 ? fp[1] : "";
		try {
			IAtomContainer c = toCdk(m);
			switch (f) {
			case "smiles":
			case "cxsmiles":
			case "smi":
			case "cxsmi":
				return writeSmiles(m, c, f.startsWith("cx"), opts);
			case "sdf": {
				StringWriter sw = new StringWriter();
				try (SDFWriter w = new SDFWriter(sw)) {
					w.write(c);
				}
				return sw.toString();
			}
			case "mol":
			case "mrv":
			case "mdl": {
				StringWriter sw = new StringWriter();
				try (MDLV2000Writer w = new MDLV2000Writer(sw)) {
					w.write(c);
				}
				return sw.toString();
			}
			case "inchi": {
				InChIGenerator g = InChIGeneratorFactory.getInstance().getInChIGenerator(c);
				switch (g.getStatus()) {
				case SUCCESS:
				case WARNING:
					return g.getInchi();
				default:
					throw new MolExportException("InChI not made: " + g.getMessage());
				}
			}
			default:
				throw new MolExportException("Unknown format: " + format);
			}
		} catch (MolExportException e) {
			throw e;
		} catch (Exception e) {
			throw new MolExportException(e.getMessage() == null ? e.toString() : e.getMessage(), e);
		}
	}

	private static String writeSmiles(Molecule m, IAtomContainer c, boolean cx, String opts) throws CDKException {
		int flavor = SmiFlavor.Stereo | SmiFlavor.AtomicMass;
		if (opts.indexOf('u') >= 0) {
			flavor |= SmiFlavor.Canonical;
		}
		boolean unique = opts.indexOf('u') >= 0;
		if (hasUnset(c) || unique) {
			flavor |= SmiFlavor.UseAromaticSymbols;
			try {
				// bond orders for the canonical labelling; the aromatic flags stay and are written
				if (hasUnset(c)) {
					Kekulization.kekulize(c);
				}
				if (unique) {
					// unique SMILES do not depend on the Kekule or aromatic form given
					new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6))).apply(c);
				}
			} catch (CDKException e) {
				flavor &= ~SmiFlavor.Stereo;
			}
		}
		if (cx) {
			flavor |= SmiFlavor.CxRadical;
		}
		int[] order = new int[c.getAtomCount()];
		String s = new SmilesGenerator(flavor).create(c, order);
		if (!cx) {
			return s;
		}
		String[] labels = new String[order.length];
		boolean any = false;
		for (int i = 0; i < order.length; i++) {
			MolAtom a = m.getAtom(i);
			String l = a.getExtraLabel();
			if (l == null && a.getAtno() == MolAtom.RGROUP_AP) {
				l = "_AP" + a.getRgroupAttachmentPointOrder();
			}
			any |= l != null;
			labels[order[i]] = l == null ? "" : escape(l);
		}
		if (!any) {
			return s;
		}
		String field = "$" + String.join(";", labels) + "$";
		int bar = s.indexOf(" |");
		return bar < 0 ? s + " |" + field + "|" : s.substring(0, bar + 2) + field + "," + s.substring(bar + 2);
	}

	// ---- work handed on to CDK for Molecule ----------------------------------------------------

	static void aromatize(Molecule m) {
		IAtomContainer c = toCdk(m);
		try {
			if (hasUnset(c)) {
				Kekulization.kekulize(c);
			}
			new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6))).apply(c);
		} catch (CDKException e) {
			return;
		}
		boolean check = m.isValenceCheckEnabled();
		m.setValenceCheckEnabled(false);
		for (int i = 0; i < c.getBondCount(); i++) {
			if (c.getBond(i).isAromatic()) {
				m.getBond(i).setType(MolBond.AROMATIC);
			}
		}
		keepHydrogens(m, check);
	}

	/** The hydrogens stay as they were when only the bond notation changes; the error flags follow. */
	private static void keepHydrogens(Molecule m, boolean check) {
		for (MolAtom a : m.atoms) {
			a.checkOnly();
		}
		m.setValenceCheckEnabled(check);
	}

	static boolean dearomatize(Molecule m) {
		IAtomContainer c = toCdk(m);
		if (!hasUnset(c)) {
			return true;
		}
		try {
			Kekulization.kekulize(c);
		} catch (CDKException e) {
			return false;
		}
		boolean check = m.isValenceCheckEnabled();
		m.setValenceCheckEnabled(false);
		for (int i = 0; i < c.getBondCount(); i++) {
			MolBond b = m.getBond(i);
			if (b.getType() == MolBond.AROMATIC) {
				b.setType(c.getBond(i).getOrder() == IBond.Order.DOUBLE ? MolBond.DOUBLE : MolBond.SINGLE);
			}
		}
		keepHydrogens(m, check);
		return true;
	}

	private static boolean hasUnset(IAtomContainer c) {
		for (IBond b : c.bonds()) {
			if (b.getOrder() == IBond.Order.UNSET) {
				return true;
			}
		}
		return false;
	}

	static int[][] sssrBonds(Molecule m) {
		IAtomContainer c = toCdk(m);
		int[][] paths = Cycles.sssr(c).paths();
		int[][] r = new int[paths.length][];
		for (int i = 0; i < paths.length; i++) {
			r[i] = new int[paths[i].length - 1];
			for (int j = 0; j + 1 < paths[i].length; j++) {
				r[i][j] = c.indexOf(c.getBond(c.getAtom(paths[i][j]), c.getAtom(paths[i][j + 1])));
			}
		}
		return r;
	}

	/** Symmetry classes (equal numbers for equivalent atoms, 1..k). */
	static int[] grinv(Molecule m) {
		IAtomContainer c = toCdk(m);
		long[] sym = Canon.symmetry(c, GraphUtil.toAdjList(c));
		long[] sorted = sym.clone();
		java.util.Arrays.sort(sorted);
		int[] r = new int[sym.length];
		for (int i = 0; i < sym.length; i++) {
			int rank = 1;
			for (int j = 1; j < sorted.length && sorted[j] <= sym[i]; j++) {
				if (sorted[j] != sorted[j - 1]) {
					rank++;
				}
			}
			r[i] = rank;
		}
		return r;
	}

	static boolean[] ringBonds(Molecule m) {
		IAtomContainer c = toCdk(m);
		RingSearch rs = new RingSearch(c);
		boolean[] r = new boolean[c.getBondCount()];
		for (int i = 0; i < r.length; i++) {
			IBond b = c.getBond(i);
			r[i] = rs.cyclic(c.indexOf(b.getBegin()), c.indexOf(b.getEnd()));
		}
		return r;
	}

	/**
	 * 2D layout by CDK's structure diagram generator (the coordinates stay with CDK). Bonds marked up (0x10) or down (0x20)
	 * are read against the layout as wedges from atom1, which gives those atoms their tetrahedral stereo.
	 */
	public static void layout(Molecule m) {
		try {
			IAtomContainer c = toCdk(m);
			new StructureDiagramGenerator().generateCoordinates(c);
			for (int i = 0; i < c.getBondCount(); i++) {
				int ud = m.getBond(i).getFlags() & 0x30;
				c.getBond(i).setStereo(ud == 0x10 ? IBond.Stereo.UP : ud == 0x20 ? IBond.Stereo.DOWN : IBond.Stereo.NONE);
			}
			for (IStereoElement<?, ?> se : StereoElementFactory.using2DCoordinates(c).createAll()) {
				if (se instanceof ITetrahedralChirality) {
					tetra(m, c, (ITetrahedralChirality) se);
				}
			}
		} catch (CDKException | RuntimeException e) {
			// a structure CDK cannot lay out keeps no coordinates
		}
	}
}
