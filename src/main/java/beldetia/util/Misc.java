/*
 * Null-safe equality: two nulls are equal, exactly one null is unequal.
 */
package beldetia.util;

public class Misc {

	public static boolean isEqual(Object a, Object b){
		if(a == b){
			return true;
		}
		if(a == null || b == null){
			return false;
		}
		return a.equals(b);
	}
}
