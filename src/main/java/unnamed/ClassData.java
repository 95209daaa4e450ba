/*
 * Immutable value object grouping a name resolver, class proto, metadata version and source
 * element. Its constructor, equals and hashCode all use the same four fields, so two instances
 * with equal fields compare equal and hash alike.
 */
package unnamed;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ClassData {
    @NotNull
    public final db1 nameResolver;

    @Override
    @NotNull
    public final String toString() {
        StringBuilder builder = g6.d("ClassData(nameResolver=");
        builder.append(this.nameResolver);
        builder.append(", classProto=");
        builder.append(this.classProto);
        builder.append(", metadataVersion=");
        builder.append(this.metadataVersion);
        builder.append(", sourceElement=");
        builder.append(this.sourceElement);
        builder.append(")");
        return builder.toString();
    }

    /**
     * Each argument is passed to px3.x with its name before any field is assigned.
     */
    public ClassData(@NotNull db1 nameResolver, @NotNull gn1 classProto, @NotNull hf metadataVersion, @NotNull j72 sourceElement) {
        px3.x(nameResolver, "nameResolver");
        px3.x(classProto, "classProto");
        px3.x(metadataVersion, "metadataVersion");
        px3.x(sourceElement, "sourceElement");
        this.nameResolver = nameResolver;
        this.classProto = classProto;
        this.metadataVersion = metadataVersion;
        this.sourceElement = sourceElement;
    }

    @NotNull
    public final gn1 classProto;

    @NotNull
    public final hf metadataVersion;

    @NotNull
    public final j72 sourceElement;

    @Override
    public final boolean equals(@Nullable Object obj) {
        // The same reference counts as equal without comparing fields.
        if (this != obj) {
            if (!(obj instanceof ClassData)) {
                return false;
            }
            ClassData classData = (ClassData) obj;
            // Fields are compared in declaration order through px3.l, and the first mismatch
            // returns false.
            if (!px3.l(this.nameResolver, classData.nameResolver) || !px3.l(this.classProto, classData.classProto) || !px3.l(this.metadataVersion, classData.metadataVersion) || !px3.l(this.sourceElement, classData.sourceElement)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        db1 resolver = this.nameResolver;
        int i = 0;
        // A null field contributes 0. With field hashes a, b, c, d the result is
        // ((a*31+b)*31+c)*31+d. For example, 1, 2, 3, 4 gives 1058.
        int nameHash = (resolver != null ? resolver.hashCode() : 0) * 31;
        gn1 proto = this.classProto;
        int protoHash = (nameHash + (proto != null ? proto.hashCode() : 0)) * 31;
        hf version = this.metadataVersion;
        int versionHash = (protoHash + (version != null ? version.hashCode() : 0)) * 31;
        j72 source = this.sourceElement;
        if (source != null) {
            i = source.hashCode();
        }
        return versionHash + i;
    }
}
