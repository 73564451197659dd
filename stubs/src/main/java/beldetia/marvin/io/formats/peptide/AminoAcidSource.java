// Stand-in for the maker's toolkit, written for this project (the toolkit itself cannot be had).
package beldetia.marvin.io.formats.peptide;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The 20 standard L-amino acids. Each SMILES starts at the amino N and ends with the carboxyl
 * "C(=O)O", so residues join into a peptide by dropping that final O before the next residue.
 */
public final class AminoAcidSource {

	private static final AminoAcidSource INSTANCE = new AminoAcidSource();

	private final Map<String, String> smiles = new LinkedHashMap<>();

	private AminoAcidSource() {
		String[] table = {
			"Ala", "N[C@@H](C)C(=O)O",
			"Arg", "N[C@@H](CCCNC(=N)N)C(=O)O",
			"Asn", "N[C@@H](CC(N)=O)C(=O)O",
			"Asp", "N[C@@H](CC(=O)O)C(=O)O",
			"Cys", "N[C@@H](CS)C(=O)O",
			"Gln", "N[C@@H](CCC(N)=O)C(=O)O",
			"Glu", "N[C@@H](CCC(=O)O)C(=O)O",
			"Gly", "NCC(=O)O",
			"His", "N[C@@H](Cc1c[nH]cn1)C(=O)O",
			"Ile", "N[C@@H]([C@@H](C)CC)C(=O)O",
			"Leu", "N[C@@H](CC(C)C)C(=O)O",
			"Lys", "N[C@@H](CCCCN)C(=O)O",
			"Met", "N[C@@H](CCSC)C(=O)O",
			"Phe", "N[C@@H](Cc1ccccc1)C(=O)O",
			"Pro", "N1CCC[C@H]1C(=O)O",
			"Ser", "N[C@@H](CO)C(=O)O",
			"Thr", "N[C@@H]([C@@H](C)O)C(=O)O",
			"Trp", "N[C@@H](Cc1c[nH]c2ccccc12)C(=O)O",
			"Tyr", "N[C@@H](Cc1ccc(O)cc1)C(=O)O",
			"Val", "N[C@@H](C(C)C)C(=O)O",
		};
		for (int i = 0; i < table.length; i += 2) {
			smiles.put(table[i], table[i + 1]);
		}
	}

	public static AminoAcidSource getInstance() {
		return INSTANCE;
	}

	public String[] getImportNamesWithThreeLetters() {
		return smiles.keySet().toArray(new String[0]);
	}

	/** SMILES of the free amino acid with this three-letter code, or null if unknown. */
	public String getSmiles(String threeLetterCode) {
		return smiles.get(threeLetterCode);
	}
}
