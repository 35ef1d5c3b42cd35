package app.transfer;

import internal.Checks;

import files.PathUtils;

import functions.UnaryFunction;

import java.io.File;
import java.util.Locale;
import java.util.Set;

/** Predicate matching non-hidden files whose lowercase extension (e.g. ".png") is in the given set. */
public final class ExtensionFilter implements UnaryFunction {

    public final Set extensions;

    public ExtensionFilter(Set extensions) {
        this.extensions = extensions;
    }

    @Override
    public Object accept(Object value) {
        File file = (File) value;
        Checks.checkParameterNotNull(file, "f");
        boolean matches;
        if (file.isFile()) {
            String name = file.getName();
            Checks.checkExpressionNotNull(name, "getName(...)");
            if (!name.startsWith(".")) {
                String extension = PathUtils.extensionOf(file);
                Locale locale = Locale.ROOT;
                String lower = extension.toLowerCase(locale);
                Checks.checkExpressionNotNull(lower, "toLowerCase(...)");
                lower = "." + lower;
                if (this.extensions.contains(lower)) {
                    matches = true;
                    return matches;
                }
            }
        }

        matches = false;
        return matches;
    }
}
