/*
 * Kotlin Function1 predicate over File objects that returns a boxed Boolean. A file passes when it
 * is a regular file, its name does not start with a dot, and its dotted, Locale.ROOT-lowercased
 * extension is in the supplied set.
 */
package app.transfer;

import kotlin.jvm.internal.Intrinsics;

import kotlin.io.FilesKt;

import kotlin.jvm.functions.Function1;

import java.io.File;
import java.util.Locale;
import java.util.Set;

/** Predicate matching non-hidden files whose lowercase extension (e.g. ".png") is in the given set. */
public final class ExtensionFilter implements Function1 {

    public final Set extensions;

    public ExtensionFilter(Set extensions) {
        this.extensions = extensions;
    }

    @Override
    public Object invoke(Object value) {
        File file = (File) value;
        Intrinsics.checkNotNullParameter(file, "f");
        boolean matches;
        // Directories and nonexistent paths fail isFile, so they never match.
        if (file.isFile()) {
            String name = file.getName();
            Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
            if (!name.startsWith(".")) {
                String extension = FilesKt.getExtension(file);
                Locale locale = Locale.ROOT;
                String lower = extension.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(lower, "toLowerCase(...)");
                // The set must hold dotted lowercase entries: "Photo.PNG" yields "png", becomes
                // ".png" and matches only if ".png" is present. A name with no dot yields an empty
                // extension and tests ".".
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
