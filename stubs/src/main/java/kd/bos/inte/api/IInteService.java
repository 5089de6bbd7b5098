// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.inte.api;

import java.util.List;

public interface IInteService {
    List<EnabledLang> getEnabledLang();
    List<EnabledLang> getMultiLangEnabledLang();
}
