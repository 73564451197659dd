package beldetia.naming.n2s.parse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Modifier interface definition. Modifier functions altering chemical structure
 * which rerpresented by a fragment or a suffix. Modifiers are for example unsaturation
 * changing infix modifiers OR suffixes altering terminal atom of a chain.
 *
 *
 */
public interface Modifier<Parent> {

	/**
	 * Returns the priority of this modifier.
	 *
	 * @return          The priority of this modifier.
	 */
	public int priority();

	/**
	 * Apply the modification represented by this modifier to the specified parent.
	 *
	 * @param parent            The parent to be modified.
	 * @param onChainTermination Level indicating the behaviour of the suffix applications.
	 * @return          True if the modification is done.
	 */
	public boolean apply(Parent parent, int onChainTermination);


	/**
	 * Model for storing and handling a set of modifiers.
	 * The specified parent can be modified with all the
	 * {@link #apply} modifier methods by {@link #applyAll}, maintaining the set of unapplied
	 * and applied modifiers.
	 *
	 *
	 */
	public static class Set<Parent> implements Cloneable {

		/**
		 * Modifiers which were not applied yet.
		 */
		private ArrayList<Modifier<Parent>> unappliedModifiers = new ArrayList<Modifier<Parent>>();

		/**
		 * Modifiers which were already applied.
		 */
		private ArrayList<Modifier<Parent>> appliedModifiers = new ArrayList<Modifier<Parent>>();


		/**
		 * Modifier priority comparator.
		 */
		private static final Comparator<Modifier> comp = new Comparator<Modifier>() {
			// Sorts by descending priority. For example, priorities 10 and 5 give 5 - 10 = -5, so
			// the modifier with 10 comes first.
			@Override
			public int compare(Modifier o1, Modifier o2) {
				return o2.priority() - o1.priority();
			}
		};


		/**
		 * Add a new modifier to the set.
		 *
		 * @param m         The modifier to be added.
		 */
		public void add(Modifier<Parent> m) {
			// The unapplied list must stay sorted with comp for binarySearch to work. A negative
			// result encodes the insertion point as -(point) - 1. Among equal priorities the new
			// modifier goes at whichever match is found, so their relative order is not fixed.
			int index = Collections.binarySearch(unappliedModifiers, m, comp);
			if (index < 0) {
				index = -index - 1;
			}
			unappliedModifiers.add(index, m);	// insert the new one to keep the order
		}


		/**
		 * Set the specified modifier as applied.
		 *
		 * @param modifier  The modifier.
		 */
		public void hasBeenApplied(Modifier<Parent> modifier) {
			// Removes only the first equal element. The modifier is recorded as applied even if it
			// was not in the unapplied list.
			unappliedModifiers.remove(modifier);
			appliedModifiers.add(modifier);
		}


		/**
		 * Returns the unapplied modifiers of this set.
		 *
		 * @return          The unapplied modifiers of this set.
		 */
		public List<Modifier<Parent>> getUnapplied() {
			// This is the live list, so changes made by the caller alter this set.
			return unappliedModifiers;
		}


		/**
		 * Apply all the modifiers to a parent.
		 *
		 * @param parent            The parent to be modified.
		 * @param onChainTermination Level indicating the behaviour of the suffix
		 *          applications.
		 */
		public void applyAll(Parent parent, int onChainTermination) {
			// Modifiers run in descending priority. Removing through the iterator keeps the loop
			// valid. A modifier that returns false stays unapplied and is tried again on a later
			// call, for example with a higher onChainTermination.
			Iterator<Modifier<Parent>> it = unappliedModifiers.iterator();
			while (it.hasNext()) {
				Modifier<Parent> m = it.next();
				if (m.apply(parent, onChainTermination)) {
					it.remove();
					appliedModifiers.add(m);
				}
			}
		}


		/**
		 * Returns all the unapplied modifiers of the specified type.
		 *
		 * @param type      The type of the expected modifiers.
		 * @return          All the unapplied modifiers of the specified type.
		 */
		public <T extends Modifier<Parent>> List<T> getUnapplied(Class<T> type) {
			// Results keep the priority order of the unapplied list.
			ArrayList<T> result = new ArrayList<T>();
			for (Modifier<Parent> modifier : unappliedModifiers) {
				if (type.isInstance(modifier)) {
					result.add((T)modifier);
				}
			}
			return result;
		}


		/**
		 * Returns all modifiers of the specified type.
		 *
		 * @param type      The type of the expected modifiers.
		 * @return          All modifiers of the specified type.
		 */
		public <T extends Modifier<Parent>> List<T> getAll(Class<T> type) {
			// Unapplied matches come first in priority order, then applied ones in the order they
			// were applied.
			ArrayList<T> result = new ArrayList<T>();
			for (Modifier<Parent> modifier : unappliedModifiers) {
				if (type.isInstance(modifier)) {
					result.add((T)modifier);
				}
			}
			for (Modifier<Parent> modifier : appliedModifiers) {
				if (type.isInstance(modifier)) {
					result.add((T)modifier);
				}
			}
			return result;
		}


		/**
		 * {@inheritDoc}
		 */
		@SuppressWarnings("unchecked")
		@Override
		public Set<Parent> clone() {
			try {
				// The lists are copied so each set can move modifiers independently, but the
				// modifier objects themselves are shared.
				Set<Parent> result = (Set<Parent>)super.clone();
				result.unappliedModifiers = new ArrayList<Modifier<Parent>>(unappliedModifiers);
				result.appliedModifiers = new ArrayList<Modifier<Parent>>(appliedModifiers);
				return result;
			} catch (CloneNotSupportedException ex) {
				throw new RuntimeException(ex);
			}
		}


		/**
		 * Reset all the applied modifiers by adding them
		 * to the unapplied modifiers.
		 */
		public void resetToUnapplied() {
			// add re-inserts each modifier at its priority position, so the merged list stays
			// sorted.
			for (Modifier<Parent> m : appliedModifiers) {
				add(m);
			}
			appliedModifiers.clear();
		}
	}
}
