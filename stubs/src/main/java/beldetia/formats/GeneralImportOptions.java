// Stand-in for the maker's toolkit, written for this project (the toolkit itself cannot be had).
package beldetia.formats;

public abstract class GeneralImportOptions {

	protected GeneralImportOptions(Builder<?> builder) {
	}

	public static abstract class Builder<T extends Builder<T>> {

		public abstract T self();

		public abstract GeneralImportOptions build();
	}
}
