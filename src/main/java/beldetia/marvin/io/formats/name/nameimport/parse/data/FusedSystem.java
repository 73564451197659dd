package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.common.util.IntVector;
import beldetia.marvin.io.formats.name.nameexport.NamingCentral;
import beldetia.marvin.io.formats.name.nameimport.NameImportException;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AtomLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AzaLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.FusedLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Hydro;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class FusedSystem extends Structure {
	Structure firstComponent;
	Structure secondComponent;
	LocantList fusionLocants;
	
	// Indexes of the overlapping atoms in 
	// [0-1] fusion atoms of first component 
	// [2-3] edge atoms of second component
	int[] fusionAtoms;
	/**
	 * Component molecules are built lazily in getMol and then reused.
	 */
	Molecule firstMol;
	Molecule secondMol;
	
	/**
	 * Filled by getLocantInParent when the parent locant list has more than one entry.
	 * transferSubstituents consumes it one locant at a time.
	 */
	LocantList extraLocants;
	
	// For dearomatization purposes to keep default hydros clean
	ArrayList<Hydro> firstHydros;
	ArrayList<Hydro> secondHydros;
	
	public FusedSystem(final Structure firstComponent, final Structure secondComponent, final LocantList fusionLocants) {
		super();
		this.firstComponent = firstComponent;
		this.secondComponent = secondComponent;
		this.fusionLocants = fusionLocants;
		
		// Components are reparented before initComponents, which rejects nested fused systems.
		this.firstComponent.setParent(this);
		this.secondComponent.setParent(this);
		initComponents();
	}
	
	public boolean checkSyntax(ArrayList<Token> tokens) {
		return true;
	}

	public Structure cloneStructure() {
		final Structure firstComponentClone = firstComponent.cloneStructure();
		final Structure secondComponentClone = secondComponent.cloneStructure();
		// Every fusion locant must be a FusedLocant, or the cast fails.
		final LocantList fusionLocantsClone = copyLocants(fusionLocants);
		FusedSystem fusedSystem = new FusedSystem(firstComponentClone, secondComponentClone, fusionLocantsClone);
		cloneProperties(fusedSystem);
		return fusedSystem;
	}
	
	private LocantList copyLocants(LocantList fusionLocants) {
		LocantList copy = new LocantList();
		FusedLocant old;
		for (int i = 0; i < fusionLocants.size(); i++) {
			old = (FusedLocant)fusionLocants.getLocant(i);
			copy.addLocant(new FusedLocant(old.getFirst(), old.getSecond(), old.getValue()));
		}
		return copy;
	}
	
	protected Molecule getMol() {
		// Hydros and substituents leave the first component before it is built, so they apply to
		// the fused system instead. prepareHydros must run before the component molecules are
		// built so default hydros are left out of them.
		transferHydros(firstComponent);
		transferSubstituents(firstComponent);
		prepareHydros();
		if (firstMol == null)
			firstMol = firstComponent.buildMolecule();
		if (secondMol == null)
			secondMol = secondComponent.buildMolecule();
		final int defaultFusion = 0;
		// Site 0 is the real edge fusion. Each further site only adds a spiro connection to the
		// already fused molecule.
		selectFusionSite(defaultFusion);
		Molecule mol = fuseComponents();
		for (int i = 1; i < fusionLocants.size(); i++) {
			selectFusionSite(i);
			connectSpiro(mol);
		}
		// The atom map is rebuilt from the numbering of the whole fused molecule.
		setAtomIndexMap(NamingCentral.getNumbering(mol, true));
		return mol;
	}

	protected Molecule buildMolecule() {
		if (molecule == null) {
			molecule = super.buildMolecule();
			// Default hydros cleared in prepareHydros are applied only after the fused molecule
			// exists.
			restoreHydros(molecule);
			if (hasNon4nAromaticRing(firstComponent)) 
				fixDoubleBondStereo(firstMol);			
		}
		return molecule;
	}

	protected Structure getStructure(int index) {
		return this;
	}
	
	protected String printValue() {
		String f = firstComponent.printValue();
		String s = secondComponent.printValue();
		return f + " " + fusionLocants + " " + s;
	}
	
	protected String toSmiles() {
		return getMolecule().toFormat("smiles");
	}
	
	@Override
	public LocantList getLocantInParent() {
		// More than one parent locant: all of them are parked in extraLocants and the own list is
		// emptied, so a later call finds it empty.
		if (locantInParent != null && locantInParent.size() > 1) {
			extraLocants = locantInParent;
			locantInParent = new LocantList();			
		}
		return super.getLocantInParent();
	}
	
	/**
	 * Returns with the two (or one (Spiro) if structure is a SimpleStructure) edge atom 
	 * of ant Structure. 
	 * @param site The identifier of the fusion locant
	 * @param structure The topMost structure
	 */
	private int[] getEdgeAtoms(final char site, Structure structure) {
		// The site letter maps to an edge: 'a' (97) is index 0. Edge id joins atomOrder[id] and
		// atomOrder[id+1], and the last edge wraps to atomOrder[0]; with 6 atoms, 'f' joins
		// order[5] and order[0]. id must be below atomOrder.size().
		int id = site - 97;
        IntVector atomOrder = getAtomOrder(structure);
		int second;
		if (id < atomOrder.size() - 1)
			second = id + 1;
		else
			second = 0;
		return new int[] {atomOrder.get(id), atomOrder.get(second)};
	}

    /**
     * Returns with an IntVector of atom indexes except
     * not-main atom indexes of spiro bridgehead atoms (e.g. 701 -> 1)
     *
     * @param structure can be any type of structure
     * @return atom Numbering
     */
    private IntVector getAtomOrder(final Structure structure) {
        if (structure instanceof FusedSystem) {
            return getSubSystemAtomOrder((FusedSystem)structure);
        }
        ArrayList order = new ArrayList();
        if (structure.atomMap.isEmpty()) {
            structure.buildAtomMap();
        }
        // NOTICE: Atom indexes have to be addressed
        // as they correspond to atoms in the atomMap
        order.addAll(structure.atomMap.keySet());
        IntVector atoms = new IntVector();
        int atomIndex;
        for (int i = 0; i < order.size(); i++) {
            // Plain indexes (below 100) are kept, and higher indexes only when they end in 01.
            // Plain ones are scaled by 100 so sorting places 701 right after 7. For keys 1..8 and
            // 701 the result is 1..7, 701, 8.
            if ((atomIndex = ((Integer)order.get(i)).intValue()) < 100 || atomIndex % 100 == 1) {
                if (atomIndex < 100) {
                    atomIndex *= 100;
                }
                atoms.add(atomIndex);
            }
        }
        atoms.sort();
        for (int i = 0; i < atoms.size(); i++) {
            if (atoms.get(i) % 100 == 0) {
                atomIndex = atoms.get(i) / 100;
                atoms.remove(i);
                atoms.add(i, atomIndex);
            }
        }
        return atoms;
    }

    private IntVector getSubSystemAtomOrder(final FusedSystem fusedSystem) {
        Structure subSystem = fusedSystem.firstComponent;
        IntVector subSystemOrder = getAtomOrder(subSystem);
        IntVector fusedSystemOrder = new IntVector();
        for (int i = 0; i < subSystemOrder.size(); i++) {
            // Maps each atom of the nested first component to its index in the fused system
            // through the shared MolAtom object.
            MolAtom molAtom = subSystem.getMolecule().getAtom(subSystem.getAtomIndex(subSystemOrder.get(i)));
            fusedSystemOrder.add(fusedSystem.getMappedIndex(fusedSystem.getMolecule().indexOf(molAtom)));
        }
        return fusedSystemOrder;
    }

	/**
	 * Fuses the two component molecules at the current fusion site
	 */
	private Molecule fuseComponents() {
        Molecule fused = new Molecule();
        fused.fuse(firstMol);
        fused.fuse(secondMol);
		// Aromatization happens before the edge bond is removed.
		fused.aromatize();
		final MolAtom firstFirstAtom  = firstMol.getAtom(firstComponent.getAtomIndex(fusionAtoms[0]));
		final MolAtom secondFirstAtom = secondMol.getAtom(secondComponent.getAtomIndex(fusionAtoms[2]));
		final MolAtom firstSecondAtom  = firstMol.getAtom(firstComponent.getAtomIndex(fusionAtoms[1]));
		final MolAtom secondSecondAtom = secondMol.getAtom(secondComponent.getAtomIndex(fusionAtoms[3]));
		// The second component's edge atoms must be bonded. That bond is removed and each end is
		// merged with the matching first-component atom, giving two shared atoms. Otherwise the
		// numbering is rejected.
		if (secondFirstAtom.isBoundTo(secondSecondAtom)) {
			fused.removeBond(secondFirstAtom.getBondTo(secondSecondAtom));
			RingUtil.createSpiroConnection(fused, firstFirstAtom, secondFirstAtom);
			RingUtil.createSpiroConnection(fused, firstSecondAtom, secondSecondAtom);
		} else {
			throw new NameImportException("Invalid fused numbering: " + fusionLocants);
		}
		return fused;
	}
	
	/**
	 * Connects a spiro system to the molecule at the current site
	 * Should be only called after a basic component building and fusion at the current fusion site
	 * @param mol	A molecule with at least one previous fusion already performed
	 */
	private void connectSpiro(final Molecule mol) {
		// Extra sites share just one atom: first-component atom [1] with second-component atom
		// [3].
		final MolAtom a1 = firstMol.getAtom(firstComponent.getAtomIndex(fusionAtoms[1]));
		final MolAtom a2 = secondMol.getAtom(secondComponent.getAtomIndex(fusionAtoms[3]));
		RingUtil.createSpiroConnection(mol, a1, a2);
	}
	
	private void selectFusionSite(final int site) {
		// Overwrites fusionAtoms for the given site: [0] and [1] come from the first component's
		// numbers, [2] and [3] from the second component's edge letter.
		final FusedLocant loc = (FusedLocant)fusionLocants.getLocant(site);
		fusionAtoms = new int[4];
		fusionAtoms[0] = new Integer(loc.getFirst());
		fusionAtoms[1] = new Integer(loc.getSecond());
		int[] edge = getEdgeAtoms((char)loc.getValue(), secondComponent);
		fusionAtoms[2] = new Integer(edge[0]);
		fusionAtoms[3] = new Integer(edge[1]);
	}
	
	/**
	 * Clears atoMap and fills it based on the indexation
	 * @param indexation index[indexInMolecule] = indexOfAtom
	 */
	private void setAtomIndexMap(int[] indexation) {
		// With no numbering, the atom map becomes null. Otherwise the indexation array is
		// normalized in place.
		if (indexation == null) {
			atomMap = null;
			return;
		}
		atomMap.clear();
		for (int i = 0; i < indexation.length; i++) {
			indexation[i] = normalizeAtomIndex(indexation[i]);
			// Fused atom index is a 5 digit number in the getAtomIndex
			atomMap.put(new Integer(indexation[i]), new Integer(i));
		}
	}

	/**
	 * Private method for converting the fused atom indexes (above 100) to a plain index, 
	 * while the base components have normal indexes (two digit)
	 */
	private int normalizeAtomIndex(int atomIndex) {
		// Worked number: 30512 gives mul = 305 % 10 = 5 and sum = 3, so the result is 8. When mul
		// is 0, sum is further divided by 100. Values up to 100 are returned unchanged.
		if (atomIndex > 100) {
			int mul = atomIndex / 100 % 10;
			int sum = atomIndex / 10000;
			if (mul == 0)
				sum /= 100;
			atomIndex = sum + mul;
		}
		return atomIndex;
	}

	private void initComponents() {
		// Throws if either component is fused. A von Baeyer system with a single numbering entry
		// becomes aromatic, and chromen names get default hydro 1.
		if (firstComponent instanceof FusedSystem || secondComponent instanceof FusedSystem) {
			throw new NameImportException("More than one fusion in a name is not supported.");
		} else if (firstComponent instanceof VonBaeyerSystem)
			applyAromaticity((VonBaeyerSystem)firstComponent);
		else if (firstComponent instanceof SimpleStructure)
			addChromenHydro((SimpleStructure)firstComponent);
		if (secondComponent instanceof VonBaeyerSystem)
			applyAromaticity((VonBaeyerSystem)secondComponent);
		else if (secondComponent instanceof SimpleStructure)
			addChromenHydro((SimpleStructure)secondComponent);
		
		/* setting the locantInParent
		 * fused>fused is not allowed, the first structure might to have preexisting locant
		 */
		if (firstComponent.getLocantInParent() != null && this.getLocantInParent() == null) {
			// Only a single locant moves from the first component up to the fused system. Its
			// non-standard valences move even when it has several locants.
			if (firstComponent.getLocantInParent().size() == 1) {
				locantInParent = firstComponent.locantInParent;
				firstComponent.locantInParent = new LocantList();				
			}
			nonStdValence.tryAddLocant(firstComponent.nonStdValence);
			firstComponent.nonStdValence = new LocantList();
		}
	}

	/**
	 * Moves the non-default hydros of the structure to the fused system
	 */
	private void transferHydros(Structure structure) {
		final int hydroSize = structure.hydroCount();
		// default hydros can also called in substituent, therefore should skipping only those
		int skip = structure.defaultHydro == null ? 0 : structure.defaultHydro.size();
		// Always takes index 0, so the first hydroSize - skip hydros move and the last skip stay.
		// For example, 5 hydros with 2 default moves 3.
		for (int i = skip; i < hydroSize; i++) {
			this.addHydro(structure.getHydro(0));
			structure.removeHydro(0);
		}
	}
	
	private void transferSubstituents(Structure structure) {
		boolean extraLocantUsed = false;
		Structure substituent;
		// Non-hetero substituents move up, and i-- compensates for each removal. Extra locants are
		// handed out first; once one is used, the fused system's own locant is no longer given
		// away.
		for (int i = 0; i < structure.substituentCount(); i++) {
			substituent = structure.getSubstituent(i);
			if (!Util.isHetero(substituent)) {
				addSubstituent(substituent);
				substituent.parent = this;
				structure.removeSubstituent(i);
				if (substituent.getLocantInParent() == null) {
					if (extraLocants != null && extraLocants.size() > 0) {
						substituent.setLocantInParent(extraLocants.getLocant(0));
						extraLocants.removeLocant(0);
						extraLocantUsed = true;
					} else if (this.getLocantInParent() != null && !extraLocantUsed) {
						substituent.setLocantInParent(this.getLocantInParent().getLocant(0));
						this.removeLocant(0);						
					}
					// Under an Amine, a substituent with an aza locant moves further up to the
					// amine.
					if (this.getParent() instanceof Amine && substituent.getLocantInParent() != null 
							&& substituent.getLocantInParent().getLocant(0) instanceof AzaLocant) {
						this.getParent().addSubstituent(substituent);
						substituent.parent = this.getParent();
						this.removeSubstituent(substituent);
					}
				}
				i--;
			}
		}
	}
	
	private void applyAromaticity(VonBaeyerSystem vbs) {
		if (vbs.getNumbering().size() == 1)
			vbs.setAromatic(true);
	}

	/**
	 * Adds a default hydro to the chromen component
	 */
	private void addChromenHydro(SimpleStructure str) {
		if (str.getName().startsWith("chromen")) {
			if (str.defaultHydro == null)
				str.defaultHydro = new ArrayList<Hydro>();
			str.defaultHydro.add(new Hydro(1));
			str.parent = this;
		}
	}
	
	/**
	 * Chromen default hydro should be dearomatized just at the node (1) to evade unsheared bonds
	 * Any other default hydro should be delivered at the related molecule
	 */
	private void prepareHydros() {
		// With no indicated hydros, default hydros are saved and cleared so the components build
		// without them. restoreHydros reapplies them. Otherwise only an indene or pyrazole first
		// component drops its default hydros.
		if (hydroList == null || hydroList.size() <= 0) {
			// Temp saving
			firstHydros = firstComponent.defaultHydro;
			secondHydros = secondComponent.defaultHydro;
			// Apply hydro at first node
			firstComponent.defaultHydro = null;
			secondComponent.defaultHydro = null;
		} else {
			// tricky [+]indene/pyrazole unnecessary hydro avoiding (in hydro list)
			// e.g. [+]indeno[4,5-e]indolizin-9-ium
			if (isIndenOrPyrazol(firstComponent))
				firstComponent.defaultHydro = null;
		}
	}
	
	/**
	 * Returns true if structure is an indene or pyrazole base component
	 */
	private boolean isIndenOrPyrazol(Structure structure) {		
		if (structure instanceof SimpleStructure 
				&& (((SimpleStructure)structure).getName().startsWith("inden") || ((SimpleStructure)structure).getName().startsWith("pyrazol")))
			return true;
		return false;
	}
	
	private void restoreHydros(Molecule mol) {
		dearomatizeAt(firstComponent, firstHydros, mol);
		dearomatizeAt(secondComponent, secondHydros, mol);
	}
	
	private void dearomatizeAt(Structure structure, ArrayList<Hydro> hydros, Molecule mol) {
		// Nothing to do if the component molecule dearomatizes on its own or no hydros were saved.
		// Otherwise false aromatic bonds are removed at the saved hydro positions.
		if (structure.getMolecule().dearomatize() || hydros == null) return;
		ArrayList atoms = new ArrayList();
		for (int i = 0; i < hydros.size(); i++) {
			SimpleLocant loc = hydros.get(i).getLocant();
			atoms.add(structure.getMolecule().getAtom(structure.getAtomIndex(loc.getValue(), loc.getParent())));
		}
		structure.removeFalseAromaticBonds(atoms);
	}
	
    /**
     * Returns true if some kind of non 4n aromatic ring was initialized with the Structure
     */
    private boolean hasNon4nAromaticRing(final Structure structure) {
        if (!(structure instanceof VonBaeyerSystem)) {
            return false;
        }
        if (!((VonBaeyerSystem) structure).aromatic) {
            return false;
        }
        int atomCount = structure.molecule == null ? 0 : structure.molecule.getAtomCount();
        // Worked number: 6 atoms gives 4 % 4 = 0, so false; 8 atoms gives true. An unbuilt
        // molecule counts as 0 atoms, and -2 % 4 is -2, so the result is true.
        return (atomCount - 2) % 4 != 0;
    }
	
	private void fixDoubleBondStereo(Molecule m) {
		for (int i = 0; i < m.getBondCount(); i++) {
			MolBond bond = m.getBond(i);
			// Reference atoms are each end's first other bond neighbour. Each double-bond atom
			// needs at least two bonds.
			if (bond.getType() == MolBond.DOUBLE && bond.calcStereo2() == 128) {
				MolAtom a1 = bond.getAtom1();
				MolAtom a2 = bond.getAtom2();
				int first  = a1.getBond(0) == bond ? 1 : 0;
				int second = a2.getBond(0) == bond ? 1 : 0;
				bond.setStereo2Flags(a1.getBond(first).getOtherAtom(a1), a2.getBond(second).getOtherAtom(a2), 128);
			}
		}
		
	}

	public boolean hasLocant(Locant l) {
		if (l instanceof AtomLocant)
			return hasAtom(((AtomLocant)l).getAtomSymbol(), true);
		// Without a built molecule, a clone is built once and cached so this system stays unbuilt.
		// The cached clone is never refreshed.
		if (molecule != null)
			return atomMap.containsKey(Util.locantToInt(l));
		if (atomLocantClone == null) {
			atomLocantClone = (FusedSystem)cloneStructure();
			atomLocantClone.getMol();
		}
		return atomLocantClone.atomMap.containsKey(Util.locantToInt(l));
	}

	public boolean hasAtom(String str) {
		return firstComponent.hasAtom(str) || secondComponent.hasAtom(str) || getHeteroAtomCountOf(str) > 0;
	}

	protected boolean canSetHydrogenCount(Molecule mol, IntVector hydrogenCounts, int index) {
		return true;
	}
	
	private FusedSystem atomLocantClone;

	public boolean hasSubSystem(Structure structure) {
		if (structure == null)
			return false;
		return structure.equals(firstComponent) || structure.equals(secondComponent);
	}
	
}
