// Stand-in for the maker's toolkit, written for this project (the toolkit itself cannot be had).
package beldetia.formats;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Describes one option of an import format. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ImportOption {

	String name();

	String description();

	String string();

	int order();
}
