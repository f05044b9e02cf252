package unnamed;

/**
 * MainActivity's companion object. It has no members.
 */
public final class ActivityCompanion {
}
