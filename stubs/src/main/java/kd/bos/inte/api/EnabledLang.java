// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.inte.api;

import java.io.Serializable;

public class EnabledLang implements Serializable {
    private static final long serialVersionUID = 1L;
    public String name;
    public String number;
    public EnabledLang() { }
    public EnabledLang(String number, String name) { this.number = number; this.name = name; }
    public String getNumber() { return number; }
    public String getName() { return name; }
}
