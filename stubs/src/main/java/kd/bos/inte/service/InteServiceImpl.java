// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.inte.service;

import java.util.Collections;
import java.util.List;

import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;

/** One enabled language: zh_CN. */
public class InteServiceImpl implements IInteService {
    @Override
    public List<EnabledLang> getEnabledLang() { return Collections.singletonList(new EnabledLang("zh_CN", "简体中文")); }
    @Override
    public List<EnabledLang> getMultiLangEnabledLang() { return getEnabledLang(); }
}
