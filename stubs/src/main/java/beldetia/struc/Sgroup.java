// Stand-in for the maker's toolkit class, written for this project: a group of atoms of a molecule.
package beldetia.struc;

public class Sgroup {
}
