// Stand-in for the platform: a language a user can log in with.
package kd.bos.login.model;

public class Language {
    private final String number;
    private final String name;

    public Language(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() { return number; }
    public String getName() { return name; }
}
