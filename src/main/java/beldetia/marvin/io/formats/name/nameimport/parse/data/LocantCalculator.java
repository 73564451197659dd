/*
 * Chooses locant numbers for the substituents and suffixes of one Structure, using a per-locant
 * occupancy table to tell which atom numbers still have room. calcLocantsForLigands splits the
 * ligand list into groups and hands each group to assignSuffixLocants and assignLocants.
 * calcLocantForSuffixes routes one suffix to chain, connection-point or general placement. Both
 * entry points build locantCounts lazily, raise it through addLocantCount as locants are handed
 * out, and set it to null at the end so the next call rebuilds it. ligandCount carries across
 * calls; once it is above zero, single suffixes on chains look for a terminal atom first.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.common.util.IntVector;
import beldetia.marvin.io.formats.name.nameimport.NameImportException;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.BondNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.SimpleLocant;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class LocantCalculator {

    Structure structure;
    int atomCount = 0;

    /**
     * Working candidate list; assignSuffixLocants replaces it with a fresh list, and both entry
     * points clear it when they finish.
     */
    IntVector candidates = new IntVector();
    /**
     * Occupancy per locant, indexed by locant value and sized to the largest atom number plus one.
     * A negative entry marks a locant reserved by an R-group, and 10 is the weight for a fully
     * used position.
     */
    int[] locantCounts;

    /**
     * Running total of ligands and suffix locants placed so far.
     */
    int ligandCount = 0;

    boolean initialized = false;

    private void computeAtomCount() {
        // Recomputes only on the first call or while the count is still zero, so a size that could
        // not be found is tried again on later calls.
        if (initialized && atomCount != 0) return;

        initialized = true;
        // Priority: the built molecule's basic atom count, then the size of the atom map, then the
        // atom count parsed from a SimpleStructure value.
        if (structure.molecule != null) {
            atomCount = structure.basicAtomCount;
        } else if (!structure.atomMap.isEmpty()) {
            atomCount = structure.atomMap.size();
        } else if (structure instanceof SimpleStructure) {
            atomCount = Util.atomCount(((SimpleStructure) structure).getValue());
        } else {
            atomCount = 0;
        }
    }

    protected LocantCalculator(Structure structure) {
        this.structure = structure;
    }

    private void initLocantCounts(boolean addSuffixLocants) {
        // Runs only while the table is null, so existing counts survive until an entry point sets
        // it to null; with no atom numbers the table stays null.
        if (locantCounts == null) {
            IntVector candidates = new IntVector();
            structure.getAtomNumbers(candidates);
            candidates.sort();
            if (candidates.size() > 0) {
                // The candidates were sorted, so the last entry is the largest atom number; e.g.
                // numbers 1..6 give a table of length 7.
                locantCounts = new int[candidates.get(candidates.size() - 1) + 1];
            }

            // Without suffix preloading the table is only sized, with every count zero.
            if (!addSuffixLocants) return;

            // R-group locants are decremented first, which makes them negative so
            // getCandidateLocants treats them as reserved.
            discountRgroupLocants();

            if (structure.molecule == null || structure.suffixList.isEmpty()) {
                return;
            }

            for (int i = 0; i < structure.suffixCount(); i++) {
                Suffix s = structure.suffixList.get(i);

                // A suffix without a locant is counted at locant 1.
                Locant locant = (!s.hasLocant()) ? new SimpleLocant(1, 0) : s.getLocant().getLocant(0);
                boolean cond = !s.hasLocant()
                        || isTerminalAtomAt(structure.molecule, structure.getAtomIndex(locant.getValue())) || locant.getValue() == 1;
                // Only suffix values starting with "|" occupy a locant, and only when the
                // structure has a parent. A bare "|" counts only if it has no locant, sits on a
                // terminal atom or is at locant 1.
                if (structure.getParent() != null && locant != null && locant.getValue() < locantCounts.length
                        && s.getValue().startsWith("|") && (s.getValue().length() > 1 || cond)) {
                    locantCounts[locant.getValue()]++;
                }
            }
        }
    }

    private boolean isTerminalAtomAt(Molecule molecule, int i) {
        if (molecule != null && molecule.getAtomCount() > i) {
            MolAtom a = molecule.getAtom(i);
            if (a.isTerminalAtom()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private void discountRgroupLocants() {
        if (structure.rgroups.isEmpty()) return;

        for (int i = 0; i < structure.rgroups.size(); i++) {
            // Each R-group uses the first locant it carries; values outside 1 to length-1 are
            // skipped.
            int locant = structure.rgroups.get(i).getLocantValue(0);
            if (locant > 0 && locantCounts.length > locant) {
                locantCounts[locant]--;
            }
        }
    }

    /**
     * Only creates the table when it is null; existing counts are kept, not zeroed.
     */
    private void resetLocantCounts() {
        initLocantCounts(false);
    }

    private void applyOnBonus(String name) {
        if (name == null) return;

        // For the "on" suffix on a chain, both ends get the full-use weight 10, which lowers their
        // capacity in getCandidateLocants; e.g. a 5-atom chain gets +10 at locants 1 and 5.
        if (name.equals("on") && isChainStructure()) {
            locantCounts[1] += 10;
            locantCounts[atomCount] += 10;
        }

    }

    private void addLocantCount(int locant, int maxMultiplicity) {
        resetLocantCounts();
        if (locantCounts != null && locantCounts.length > locant) {
            // A non-positive multiplicity, such as the -1 that bridges pass, counts as full use
            // (10).
            if (maxMultiplicity > 0) {
                locantCounts[locant] += maxMultiplicity;
            } else {
                locantCounts[locant] += 10;
            }
        }
    }

    protected void calcLocantsForLigands(ArrayList<Structure> ligands) {
        // Both the empty-list return and the normal end leave ligandCount unchanged for an empty
        // list; the table is built with suffix preloading so suffix locants already count as
        // occupied.
        if (ligands.isEmpty()) return;

        computeAtomCount();
        initLocantCounts(true);
        int i = 0;
        int bridgeCount = 0;

        while (i < ligands.size()) {

            ArrayList<Structure> myLigands = new ArrayList<Structure>();
            Structure ligand = ligands.get(i++);
            myLigands.add(ligand);
            // A group continues with clones of its first ligand, or with any space-separated
            // ligands when the first is space-separated, and it ends before a Bridge.
            while (i < ligands.size() && !(ligands.get(i) instanceof Bridge) &&
                    (ligands.get(i).isCloneOf(ligand) || myLigands.get(0).isSpaceSeparated() && ligands.get(i).isSpaceSeparated())) {
                myLigands.add(ligands.get(i++));
            }

            assignGroupLocants(myLigands);

            ligandCount += myLigands.size();
            if (ligand instanceof Bridge) {
                bridgeCount++;
                // Each bridge is handled twice in a row. For a bridge at index 2, i becomes 3 and
                // bridgeCount 1, so i steps back to 2. On the second pass bridgeCount is 2, so i
                // stays 3 and the loop moves on, giving the bridge two locants.
                i -= bridgeCount % 2;
            }
        }

        // Dropping the table forces the next entry call to rebuild it.
        candidates.clear();
        locantCounts = null;
    }

    protected void calcLocantForSuffixes(Suffix currentSuffix) {

        computeAtomCount();

        resetLocantCounts();
        // The table here is built without suffix preloading.
        applyOnBonus(currentSuffix.getName());
        currentSuffix.setLocantCalculated(true);

        int maxMultiplicity = currentSuffix.getRadicalMultiplicity();
        // Only the locants the suffix still lacks are placed; e.g. multiplicity 3 with one given
        // locant leaves 2.
        int numberOfLocants = currentSuffix.getMultiplicity() - currentSuffix.getLocantCount();

        ArrayList<Locant> suffixLocants = new ArrayList<Locant>();

        // "=" and "#" mark unsaturation; they are placed as bond pairs and do not discount R-group
        // locants.
        boolean isInsaturation = currentSuffix.getValue().equals("=") || currentSuffix.getValue().equals("#");
        boolean isGroup = true;
        // The character class allows +, | or - on either side of h. A matching suffix skips the
        // hydrogen check and draws its candidates from hetero-atom numbers.
        boolean protonated = currentSuffix.getValue().matches("[+|-]h[+|-]");
        boolean saturate = !protonated;

        if (!isInsaturation && currentSuffix.getType() != 2 && currentSuffix.getType() != 7) {
            discountRgroupLocants();
        }

        // Chains use end-first placement, and a connection-point suffix takes the connection
        // point's first locant. Everything else goes through the general placement, with
        // hydrogen-attach handling when the suffix is space-separated.
        if (!isInsaturation && isChainStructure()) {
            isGroup = calcLocantsForChain(currentSuffix, maxMultiplicity, saturate);
        } else if (isConnectionPointSuffix(currentSuffix)) {
            currentSuffix.addLocant(structure.connectionPoint.getLocant().getLocant(0));
        } else {
            isGroup = assignSuffixLocants(suffixLocants, maxMultiplicity, numberOfLocants, currentSuffix.isSpaceSeparated(), saturate, isInsaturation, false, protonated);

            for (int i = 0; i < suffixLocants.size(); i++) {
                currentSuffix.addLocant(suffixLocants.get(i));
            }
        }

        candidates.clear();
        locantCounts = null;

        ligandCount += numberOfLocants;
    }

    private boolean isConnectionPointSuffix(Suffix currentSuffix) {
        return currentSuffix.getType() == -1 && currentSuffix.getMultiplicity() == 1 && structure.hasConnectionPoint() && structure.isConnectionPointDefaultForSuffix;
    }

    private boolean assignSuffixLocants(ArrayList<Locant> suffixLocants, int maxMultiplicity,
            int numberOfLocants, boolean hydrogenAllowed, boolean isSaturated, boolean isMulitplet, boolean isBridge, boolean hetero) {

        boolean isGroup = true;

        // Space-separated placement cycles through spaceAttach; e.g. 3 locants with spaceAttach
        // [2, 5] give 2, 5, 2, all tied to the parent index.
        if (hydrogenAllowed && !structure.spaceAttach.isEmpty()) {

            int parentIndex = structure.calcParentIndex();

            for (int i = 0; i < numberOfLocants; i++) {
                suffixLocants.add(new SimpleLocant(structure.spaceAttach.get(i % structure.spaceAttach.size()), parentIndex));
            }

            return true;
        }

        candidates = getCandidateLocants(maxMultiplicity, isSaturated, isMulitplet, hetero);
        if (candidates.isEmpty()) throw new NameImportException("Cannot calculate ligands.");
        // A single candidate cannot form a pair, so pair placement is switched off.
        if (candidates.size() == 1) isMulitplet = false;

        // In pair mode each pair uses two consecutive entries, so lengthOfSet counts pairs.
        int lengthOfSet = (isMulitplet) ? candidates.size() / 2 : candidates.size();
        // When the candidates exactly match the need, they are taken in order.
        if (lengthOfSet == numberOfLocants) {

            if (isMulitplet) {
                int l1;
                int l2;
                for (int i = 0; i < numberOfLocants; i++) {
                    l1 = candidates.remove(0);
                    l2 = candidates.remove(0);
                    suffixLocants.add(new BondNumber(new SimpleLocant(l1, 0), new SimpleLocant(l2, 0)));
                    addLocantCount(l1, maxMultiplicity);
                    addLocantCount(l2, maxMultiplicity);
                }
            } else {
                int l1;
                for (int i = 0; i < numberOfLocants; i++) {
                    l1 = candidates.remove(0);
                    suffixLocants.add(new SimpleLocant(l1, 0));
                    addLocantCount(l1, maxMultiplicity);
                }
            }
        } else if (lengthOfSet > numberOfLocants) {
            // Special chain placement puts the chain ends first and then fills from locant 2. E.g.
            // 3 locants on a 6-atom chain give 1, 6, 2. A single locant gets only the last atom.
            if (!isMulitplet && !isBridge && needsSpecialLocants(candidates, numberOfLocants)) {
                // place on the chain ends first, then fill from the start
                if (numberOfLocants > 1) {
                    suffixLocants.add(new SimpleLocant(1, 0));
                    addLocantCount(1, maxMultiplicity);
                }
                suffixLocants.add(new SimpleLocant(atomCount, 0));
                addLocantCount(atomCount, maxMultiplicity);
                for (int i = 1; i < numberOfLocants - 1; i++) {
                    suffixLocants.add(new SimpleLocant(i % atomCount + 1, 0));
                    addLocantCount(i % atomCount + 1, maxMultiplicity);
                }
                candidates.clear();

            } else {
                // isGroup turns false when the candidates do not all share one graph-invariant
                // rank.
                int[] ranks = getCanonicalRanks(candidates);
                int l1 = ranks[0];
                for (int i = 1; i < ranks.length; i++) {
                    if (l1 != ranks[i]) {
                        isGroup = false;
                        break;
                    }
                }

                if (isMulitplet) {
                    for (int i = 0; i < numberOfLocants; i++) {
                        l1 = candidates.remove(0);
                        int l2 = candidates.remove(0);
                        suffixLocants.add(new BondNumber(new SimpleLocant(l1, 0), new SimpleLocant(l2, 0)));
                        addLocantCount(l1, maxMultiplicity);
                        addLocantCount(l2, maxMultiplicity);
                    }

                } else {
                    for (int i = 0; i < numberOfLocants; i++) {
                        l1 = candidates.remove(0);
                        suffixLocants.add(new SimpleLocant(l1, 0));
                        // Bridges pass -1 so that each placed locant is counted as fully used.
                        addLocantCount(l1, (isBridge) ? -1 : maxMultiplicity);
                    }
                }
            }
        } else {
            // Fewer candidates than needed: the set is reused cyclically. E.g. 3 locants from [2,
            // 4] give 2, 4, 2. In pair mode, pair k sits at positions 2k and 2k + 1.
            int l, l1, l2;
            if (isMulitplet) {
                for (int i = 0; i < numberOfLocants; i++) {
                    // Pair k sits at positions 2k and 2k + 1.
                    l1 = candidates.get(2 * (i % lengthOfSet));
                    l2 = candidates.get(2 * (i % lengthOfSet) + 1);
                    suffixLocants.add(new BondNumber(new SimpleLocant(l1, 0), new SimpleLocant(l2, 0)));
                    addLocantCount(l1, maxMultiplicity);
                    addLocantCount(l2, maxMultiplicity);
                }
            } else {
                for (int i = 0; i < numberOfLocants; i++) {
                    l = candidates.get(i % lengthOfSet);
                    suffixLocants.add(new SimpleLocant(l, 0));
                    addLocantCount(l, maxMultiplicity);
                }
            }
            candidates.clear();
        }

        return isGroup;
    }

    private void assignGroupLocants(ArrayList<Structure> myLigands) {
        // The first ligand of the group decides the multiplicity, the hetero flag and whether it
        // is a bridge for the whole group.
        Structure ligand = myLigands.get(0);
        int numberOfLigands = myLigands.size();
        int maxMultiplicity = ligand.getRadicalMultiplicity();

        ArrayList<Locant> locants = new ArrayList<Locant>();
        boolean hetero = Util.isHetero(ligand);
        assignSuffixLocants(locants, maxMultiplicity, numberOfLigands, ligand.isSpaceSeparated(), true, false, ligand instanceof Bridge, hetero);
        // Ligand-by-ligand assignment is used for HeteroAtom ligands and for any group whose first
        // ligand is not hetero.
        assignLocants(locants, myLigands, ligand instanceof HeteroAtom || !hetero);
    }

    private void assignLocants(ArrayList<Locant> locants, ArrayList<Structure> ligands, boolean lazy) {
        // Lazy assignment gives the i-th locant to the i-th ligand.
        if (lazy || structure.molecule == null) {
            for (int i = 0; i < locants.size(); i++) {
                Structure ligand = ligands.get(i);
                ligand.addLocant(locants.get(i));
                ligand.setLocantCalculated(true);
            }
        } else {
            // Otherwise, each locant atom takes one ligand per oxygen bonded to it, in bond order.
            // An atom with two oxygen neighbours gets two ligands, one with none gets none, and
            // ligands left after all locants get no locant here.
            int ligandIndex = 0;
            int atomIndex;
            MolAtom locantAtom;
            for (int locantIndex = 0; locantIndex < locants.size() && ligandIndex < ligands.size(); locantIndex++) {
                atomIndex = structure.getAtomIndex(locants.get(locantIndex).getValue());
                locantAtom = structure.molecule.getAtom(atomIndex);
                for (int i = 0; i < locantAtom.getBondCount(); i++) {
                    if (Util.isOxygen(locantAtom.getBond(i).getOtherAtom(locantAtom))
                            && ligandIndex < ligands.size()) {

                        Structure ligand = ligands.get(ligandIndex++);
                        ligand.addLocant(locants.get(locantIndex));
                        ligand.setLocantCalculated(true);
                    }
                }
            }
        }
    }

    /**
     * Builds the list of usable locants, with each locant repeated once for every ligand it can
     * still take. In pair mode, entries are then paired by adjacency.
     */
    private IntVector getCandidateLocants(int maxMultiplicity, boolean hydrogenAllowed,
            boolean isDoublet, boolean hetero) {
        IntVector ret = new IntVector();
        IntVector multiplicities = new IntVector();

        IntVector locants = new IntVector();
        if (hetero) {
            structure.getAtomNumbersForHeteroAtom(locants);
        } else {
            structure.getAtomNumbers(locants, maxMultiplicity);
        }

        int reserved = 0;
        int multiplicity;
        int locant;
        for (int i = 0; i < locants.size(); i++) {
            locant = locants.get(i);
            multiplicity = (locant < locantCounts.length) ? locantCounts[locant] : 0;
            // Reserved (negative) locants go to the front in the order found, repeated by the size
            // of the reservation, and skip the capacity filter.
            if (multiplicity < 0) {
                ret.add(reserved, locant);
                multiplicities.add(reserved++, -multiplicity);
            } else {
                // Capacity is the implicit H count at the locant minus its use, plus 1 in pair
                // mode. E.g. a CH3 with no prior use has capacity 3; without a molecule it is 0. A
                // zero capacity at a fully used position becomes -1.
                int capacity = (structure.molecule == null) ? 0 : structure.ImplicitHCount(0, locant) - multiplicity + (isDoublet ? 1 : 0);
                if (capacity == 0 && multiplicity >= 10) capacity = -1;
                capacity = (hetero) ? 1 : capacity;
                if (!isLocantAllowed(locant, maxMultiplicity, hydrogenAllowed, false, capacity)) continue;

                ret.add(locant);
                // With maxMultiplicity 1, capacity 3 repeats the locant three times; any capacity
                // below maxMultiplicity still yields one entry.
                multiplicities.add((maxMultiplicity > 0 && !isDoublet) ? Math.max(capacity / maxMultiplicity, 1) : 1);
            }
        }

        // When nothing passes the filter, the first atom number, or 1 if there is none, is used
        // once.
        if (ret.isEmpty()) {
            ret.add(locants.isEmpty() ? 1 : locants.get(0));
            multiplicities.add(1);
        }

        ret = expandByCounts(ret, multiplicities);
        if (!isDoublet) {
            return ret;
        }

        // Pairs consecutive numbers first, then bonded neighbours further on. E.g. [1, 2, 3, 4]
        // pairs 1 with 2 and removes 2, leaving [1, 3, 4]; then 3 pairs with 4, giving [1, 2, 3,
        // 4]. With no pair found, the result is [1].
        IntVector doublets = new IntVector();
        int partner;
        for (int i = 0; i < ret.size() - 1; i++) {
            if (ret.get(i) == ret.get(i + 1) - 1) {
                doublets.add(ret.get(i));
                doublets.add(ret.get(i + 1));
                ret.remove(i + 1);
            } else if ((partner = findNeighbourLocant(ret, i)) > 0) {
                doublets.add(ret.get(i));
                doublets.add(ret.get(partner));
                ret.remove(partner);
            }
        }

        if (doublets.isEmpty()) doublets.add(1);
        return doublets;
    }

    /**
     * Returns the list index of a candidate, after position i, that is the locant of an atom
     * bonded to candidate i. It returns -1 when there is no such candidate or no molecule.
     */
    private int findNeighbourLocant(IntVector candidates, int i) {
        if (structure.molecule == null) {
            return -1;
        }

        int locant = candidates.get(i);
        MolAtom atom = structure.molecule.getAtom(structure.getAtomIndex(locant));
        MolAtom neighbour;
        for (int j = 0; j < atom.getBondCount(); j++) {
            neighbour = atom.getBond(j).getOtherAtom(atom);
            int neighbourLocant = structure.getMappedIndex(structure.getMolecule().indexOf(neighbour));
            if (candidates.indexOf(neighbourLocant) > i) {
                return candidates.indexOf(neighbourLocant);
            }
        }
        return -1;
    }

    private boolean isLocantAllowed(int locant, int maxMultiplicity,
            boolean hydrogenAllowed, boolean allowNoAttach, int capacity) {

        // The only call here passes false for allowNoAttach, so a noAttach locant is rejected
        // whenever hydrogen is allowed.
        if (hydrogenAllowed && structure.noAttach.contains(locant)
                && (!allowNoAttach || !structure.spaceAttach.contains(locant))) {
            return false;
        }

        // Zero multiplicity needs an unused locant, and a negative one accepts any locant. Without
        // a molecule the count must stay below the full-use weight 10; otherwise the capacity must
        // cover the multiplicity.
        if (maxMultiplicity == 0) {
            return (locantCounts[locant] == 0);
        } else if (maxMultiplicity < 0) {
            return true;
        } else if (structure.molecule == null) {
            return (locantCounts[locant] < 10);
        } else {
            return capacity >= maxMultiplicity;
        }
    }

    private int[] getCanonicalRanks(IntVector locants) {

        if (structure.molecule == null) {
            // Without a molecule all ranks are 0, so the caller's equality check keeps isGroup
            // true.
            return new int[locants.size()];
        }

        int[] ranks = new int[locants.size()];
        int[] grinv = new int[structure.molecule.getAtomCount()];
        structure.molecule.getGrinv(grinv);

        for (int i = 0; i < locants.size(); i++) {
            ranks[i] = grinv[structure.getAtomIndex(locants.get(i))];
        }

        return ranks;
    }

    /**
     * Repeats each locant by its count; e.g. locants [2, 5] with counts [1, 3] give [2, 5, 5, 5].
     */
    private IntVector expandByCounts(IntVector locants, IntVector multiplicities) {
        IntVector expanded = new IntVector();

        for (int i = 0; i < locants.size(); i++) {
            for (int c = 0; c < multiplicities.get(i); c++) {
                expanded.add(locants.get(i));
            }
        }
        return expanded;
    }

    private boolean isChainStructure() {
        // A chain is a HeteroChain or a carbon-chain value, and it must have more than one atom
        // counted from the value.
        boolean isChain = structure instanceof HeteroChain;
        String value = (structure instanceof SimpleStructure) ? ((SimpleStructure) structure).getValue() : "";
        isChain = isChain || Util.isCharbonChain(value);
        int atomCount = (isChain) ? Util.atomCount(value) : 0;
        return isChain && atomCount > 1;
    }

    private boolean needsSpecialLocants(IntVector candidates, int numberOfLocants) {
        // False unless this is a chain and its last atom number is among the candidates. False for
        // zero locants, true for one.
        if (!isChainStructure() || !candidates.contains(atomCount)) {
            return false;
        }
        if (numberOfLocants < 1) {
            return false;
        }
        if (numberOfLocants < 2) {
            return true;
        }

        // If a suffix has locant 1 and a name ending in "oic acid", the answer depends on the
        // first two substituents: Util.canBeBasic, or a single substituent that has none of its
        // own.
        for (int i = 0; i < structure.suffixCount(); i++) {
            Suffix suffix = structure.getSuffix(i);
            if (suffix.getLocant().contains(new SimpleLocant(1, 0)) && suffix.getName().endsWith("oic acid")) {
                Structure first, second;
                first = (structure.substituentCount() > 0) ? structure.getSubstituent(0) : null;
                second = (structure.substituentCount() > 1) ? structure.getSubstituent(1) : null;

                return Util.canBeBasic(first, second)
                        || (second == null && first != null && first.substituentCount() == 0);
            }
        }

        return true;
    }

    protected boolean calcLocantsForChain(Suffix currentSuffix, int maxMultiplicity, boolean saturate) {
        // Candidates are taken without the pair mode.
        IntVector candidates = getCandidateLocants(maxMultiplicity, saturate, false, false);
        LocantList locants = new LocantList();
        int candidateLocant = -1;

        // A single suffix placed after other ligands, and not of type 2, goes to a free terminal
        // chain end when findChainLocant finds one.
        if (currentSuffix.getMultiplicity() == 1 && ligandCount > 0 && currentSuffix.getType() != 2
                && (candidateLocant = findChainLocant(candidates, currentSuffix)) > -1) {
            locants.tryAddLocant(new SimpleLocant(candidateLocant, 0));
        } else {
            // Otherwise locants alternate between the front and back of the candidates. E.g.
            // multiplicity 3 with candidates [1, 2, 3, 4, 5] gives 1, 5, then 2.
            for (int i = 0; !candidates.isEmpty() && i < currentSuffix.getMultiplicity(); i += 2) {
                candidateLocant = candidates.remove(0);
                locants.tryAddLocant(new SimpleLocant(candidateLocant, 0));
                if (!candidates.isEmpty() && i < currentSuffix.getMultiplicity() - 1) {
                    candidateLocant = candidates.removeLast();
                    locants.tryAddLocant(new SimpleLocant(candidateLocant, 0));
                }
            }
        }

        if (currentSuffix.getName().equals("on")) {
            // A two-atom chain with a multiple "on" suffix also gets locant 2.
            if (atomCount == 2 && currentSuffix.getMultiplicity() > 1) {
                locants.addLocant(new SimpleLocant(2, 0));
            }

            if (locants.size() < currentSuffix.getMultiplicity()) {
                throw new NameImportException("Cannot place ligand: \"one\"");
            }
        }
        currentSuffix.setLocant(locants);

        // Compares the candidates left after the removals above with the suffix multiplicity.
        return candidates.size() == currentSuffix.getMultiplicity();
    }

    private int findChainLocant(IntVector candidates, Suffix currentSuffix) {
        // Prefers locant 1 when it is not the connection point and its atom has exactly one bond,
        // then the last chain atom under the same single-bond test.
        if (candidates.contains(1)
                && !isConnectionAtLocant(structure, 1, currentSuffix)) {
            MolAtom a1 = structure.getMolecule().getAtom(structure.getAtomIndex(1));
            if (a1 != null && a1.getBondCount() == 1) return 1;
        }

        if (candidates.contains(atomCount)) {
            MolAtom a2 = structure.getMolecule().getAtom(structure.getAtomIndex(atomCount));
            if (a2 != null && a2.getBondCount() == 1) return atomCount;
        }

        return -1;
    }

    private boolean isConnectionAtLocant(Structure structure, int locant, Suffix currentSuffix) {

        Suffix suffix;
        // A structure without a parent has no connection, and suffix types 1, 2 and 5 never count
        // as one.
        if (structure.getParent() == null) return false;

        if (currentSuffix.getType() == 2
                || currentSuffix.getType() == 5
                || currentSuffix.getType() == 1) {
            return false;
        }

        // The first type-2 suffix decides from its first locant; with none, the connection is
        // taken to be at locant 1.
        for (int i = 0; i < structure.suffixCount(); i++) {
            suffix = structure.getSuffix(i);
            if (suffix.getType() == 2) {
                return suffix.getLocant().getLocant(0).getValue() == locant;
            }
        }

        return locant == 1;
    }
}
