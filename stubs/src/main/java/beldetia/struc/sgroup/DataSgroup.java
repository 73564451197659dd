// Stand-in for the maker's toolkit class, written for this project: a group carrying data.
package beldetia.struc.sgroup;

import beldetia.struc.Sgroup;

public class DataSgroup extends Sgroup {
}
