/*
 * Immutable three-part version whose components are packed into one int at construction. Ordering,
 * equality and hashing use only that packed value, and toString prints major.minor.patch. DEFAULT
 * is taken from CurrentVersion when the class loads.
 */
package unnamed;

public final class Version2 implements Comparable<Version2> {
    public static final Companion Companion = new Companion(null);
    public static final Version2 DEFAULT = CurrentVersion.get();
    public final int major;
    public final int minor;
    public final int packed;
    public final int patch;

    public Version2(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.packed = pack(major, minor, patch);
    }

    // Packs the three components (each 0..255) into one int used for ordering and equality
    public final int pack(int major, int minor, int patch) {
        // The range check keeps components from spilling into each other: without it, 0.256.0 and
        // 1.0.0 would both pack to 65536.
        if (new IntRange(0, 255).contains(major) && new IntRange(0, 255).contains(minor) && new IntRange(0, 255).contains(patch)) {
            // Example: 1.2.3 packs to 65536 + 512 + 3 = 66051.
            return (major << 16) + (minor << 8) + patch;
        }
        throw new IllegalArgumentException(("Version components are out of range: " + major + '.' + minor + '.' + patch).toString());
    }

    @Override
    public int compareTo(Version2 other) {
        Intrinsics.checkNotNullParameter(other, "other");
        // Packed values lie in 0 to 16777215, so the difference cannot overflow, and its sign
        // orders by major, then minor, then patch.
        return this.packed - other.packed;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Version2)) {
            // A non-Version2 argument becomes null, so the check below returns false instead of
            // the cast failing.
            obj = null;
        }
        Version2 version2 = (Version2) obj;
        return version2 != null && this.packed == version2.packed;
    }

    @Override
    public int hashCode() {
        return this.packed;
    }

    @Override
    public String toString() {
        return this.major + "." + this.minor + "." + this.patch;
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
