/*
 * Carries a name and email as final public fields, stored unchecked.
 */
package profile;

/**
 * The profile as the user typed it on the auth screen.
 */
public class ProfileModel {
    public final String name;
    public final String email;

    public ProfileModel(String name, String email) {
        this.name = name;
        this.email = email;
    }
}
