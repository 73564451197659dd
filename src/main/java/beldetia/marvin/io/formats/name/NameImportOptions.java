/*
 * Declares the settings of the "name" import format as annotated fields, with a comma separator
 * given at class level. Instances are made only through the Builder: builder() returns a concrete
 * Builder2, its setters record values, and build() hands the builder to the protected constructor,
 * which copies each field. The fields have getters and no setters, so an instance keeps its values
 * after construction. Each string attribute matches a token that NameImport.applyOption accepts.
 */
package beldetia.marvin.io.formats.name;

import beldetia.formats.GeneralImportOptions;
import beldetia.formats.ImportFormat;
import beldetia.formats.ImportOption;

import java.io.File;

@ImportFormat(
        name = "name",
        separator = ","
)
public class NameImportOptions extends GeneralImportOptions {

    @ImportOption(
            name = "ocrCorrection",
            description = "Converts names containig OCR (optical character recognition) error.",
            string = "ocr",
            order = 1
    )
    private boolean ocrCorrection;

    /**
     * Its token "systematic" and the "-systematic" token below both set the same systematic flag
     * in applyOption, to true and false respectively.
     */
    @ImportOption(
            name = "convertOnlySystematicNames",
            description = "Convert only systematic names.",
            string = "systematic",
            order = 2
    )
    private boolean convertOnlySystematicNames;

    @ImportOption(
            name = "disableSystematicNames",
            description = "Disable conversion of systematic names.",
            string = "-systematic",
            order = 3
    )
    private boolean disableSystematicNameConversion;

    @ImportOption(
            name = "disableElementNames",
            description = "Disable conversion of the name of chemical elements, for instance carbon, sodium",
            string = "-elements",
            order = 4
    )
    private boolean disableElementNameConversion;

    @ImportOption(
            name = "disableIonSyntax",
            description = "Disable conversion of ion syntax, for instance \"Ca2+\".",
            string = "-ions",
            order = 5
    )
    private boolean disableIonSyntaxConversion;

    @ImportOption(
            name = "disableGroups",
            description = "Disable conversion of groups and fragments, such as \"oxo\" or \"methyl\".",
            string = "-groups",
            order = 6
    )
    private boolean disableGroupConversion;

    /**
     * %s takes the file path; applyOption stores whatever follows "dict=" as the user dictionary
     * path.
     */
    @ImportOption(
            name = "dictionaryPath",
            description = "Specify the location of the custom dictionary.",
            string = "dict=%s",
            order = 7
    )
    private File dictionaryPath;

    public static Builder<?> builder() {
        return new Builder2();
    }

    /**
     * Protected so that subclasses with their own builders can chain into it. Every option comes
     * from the builder, and the general options are handled by the super call.
     */
    protected NameImportOptions(Builder<?> builder) {
        super(builder);
        this.ocrCorrection = builder.ocrCorrection;
        this.convertOnlySystematicNames = builder.convertOnlySystematicNames;
        this.disableSystematicNameConversion = builder.disableSystematicNameConversion;
        this.disableElementNameConversion = builder.disableElementNameConversion;
        this.disableIonSyntaxConversion = builder.disableIonSyntaxConversion;
        this.disableGroupConversion = builder.disableGroupConversion;
        this.dictionaryPath = builder.dictionaryPath;
    }

    /**
     * Gives the defaults of a fresh builder: all flags false and dictionaryPath null.
     */
    public NameImportOptions() {
        this(builder());
    }

    public boolean ocrCorrection() {
        return ocrCorrection;
    }

    public boolean convertOnlySystematicNames() {
        return convertOnlySystematicNames;
    }

    public boolean disableSystematicNameConversion() {
        return disableSystematicNameConversion;
    }

    public boolean disableElementNameConversion() {
        return disableElementNameConversion;
    }

    public boolean disableIonSyntaxConversion() {
        return disableIonSyntaxConversion;
    }

    public boolean disableGroupConversion() {
        return disableGroupConversion;
    }

    public File dictionaryPath() {
        return dictionaryPath;
    }

    /**
     * Closes the recursive generic with T = Builder2, so self() can simply return this.
     */
    private static class Builder2 extends Builder<Builder2> {
        @Override
        public Builder2 self() {
            return this;
        }
    }


    /**
     * T is the concrete builder type, so each setter returns T through self(). This lets a chain
     * started with these setters continue with setters a subclass adds.
     */
    public static abstract class Builder<T extends Builder<T>>
            extends GeneralImportOptions.Builder<T> {

        /**
         * Defaults are false and null until a setter is called; build() copies whatever is set at
         * that moment.
         */
        private boolean ocrCorrection;
        private boolean convertOnlySystematicNames;
        private boolean disableSystematicNameConversion;
        private boolean disableElementNameConversion;
        private boolean disableIonSyntaxConversion;
        private boolean disableGroupConversion;
        private File dictionaryPath;

        public T ocrCorrection(boolean ocrCorrection) {
            this.ocrCorrection = ocrCorrection;
            return self();
        }

        public T convertOnlySystematicNames(boolean convertOnlySystematicNames) {
            this.convertOnlySystematicNames = convertOnlySystematicNames;
            return self();
        }

        public T disableSystematicNameConversion(boolean disableSystematicNameConversion) {
            this.disableSystematicNameConversion = disableSystematicNameConversion;
            return self();
        }

        public T disableElementNameConversion(boolean disableElementNameConversion) {
            this.disableElementNameConversion = disableElementNameConversion;
            return self();
        }

        public T disableIonSyntaxConversion(boolean disableIonSyntaxConversion) {
            this.disableIonSyntaxConversion = disableIonSyntaxConversion;
            return self();
        }

        public T disableGroupConversion(boolean disableGroupConversion) {
            this.disableGroupConversion = disableGroupConversion;
            return self();
        }

        public T dictionaryPath(File dictionaryPath) {
            this.dictionaryPath = dictionaryPath;
            return self();
        }

        /**
         * Each call creates a new NameImportOptions from the builder's current values, so one
         * builder can produce several instances.
         */
        @Override
        public NameImportOptions build() {
            return new NameImportOptions(this);
        }

    }
}
