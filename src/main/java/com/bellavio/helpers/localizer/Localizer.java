/*
 * Keeps the registered languages and a merged key-to-text map that every translation lookup reads
 * from. Setting a default language rebuilds that map: the fallback language's entries go in first
 * and the default's entries go on top, so the default wins on duplicate keys. The new default is
 * then published through the DefaultLanguage observable and a change notification is fired.
 * Languages are matched by exact, case-sensitive name. tryGetProperty and getLocale read the
 * default language, so they rely on a default having been set.
 */
package com.bellavio.helpers.localizer;

import com.bellavio.helpers.Log;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.Mutable;
import com.bellavio.helpers.binding.MyObservable;
import com.bellavio.helpers.binding.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Localizer extends AbstractLocalizer implements Iterable<Language> {
    
    private final List<Language> languages = new ArrayList<>();
    private final Map<String, String> localization = new HashMap<>(); // the current localization (which is a merge of the fallback lang and the selectedlang) - it should not be modified by outside.
    
    private Language fallbackLanguage;
    
    private final MyObservable<Language> defaultLanguage = new MyObservable<>(null);
    /**
     * Read-only view of the private observable above; only setDefaultLanguage changes its value.
     */
    public final Observable<Language> DefaultLanguage = this.defaultLanguage.Getter;
        
    public Localizer() {}
    
    /**
     * Registers the named language, creating it if needed, as the fallback only; no default is
     * set, so the merged map stays empty until one is chosen.
     */
    public Localizer(String fallbackLanguage) {
        this.setFallbackLanguage(this.getOrCreateLanguage(fallbackLanguage));
    }
    
    /**
     * Returns null for keys found in neither the fallback nor the default language.
     */
    @Override public String translateOrNull(String localizeCode) { return this.localization.get(localizeCode); }
    
    @Override public <T> T tryGetProperty(String name) { return this.DefaultLanguage.get().getProperty(name, null); }
    
    @Override public Locale getLocale() { return this.DefaultLanguage.get().getLocale(); }

    /**
     * Calling this twice with "english" returns the same instance, because the second call finds
     * the language added by the first.
     */
    public Language getOrCreateLanguage(String name) {
        Language res = this.tryGetLanguage(name);
        return res != null ? res : this.addLanguage(new Language(name));
    }
    
    /**
     * Names are tried in the given order, so a match on the first name wins even when a later name
     * matches a language registered earlier.
     */
    public Language tryGetLanguage(String... names) {
        Misc.notNull(names);
        for (String name : names) for (Language l : this.languages) {
            if (l.Name.equals(name)) return l;
        }
        return null;
    }
    
    /**
     * Same search as above, but success is reported by the return value and result is written only
     * on a match.
     */
    public boolean tryGetLanguage(Mutable<Language> result, String... names) {
        Misc.notNull(names);
        for (String name : names) for (Language l : this.languages) {
            if (l.Name.equals(name)) {
                result.Value = l;
                return true;
            }
        }
        return false;
    }
    
    public Language getLanguage(String name) {
        Misc.notNull(name);
        for (Language l : this.languages) if (l.Name.equals(name)) return l;
        throw new IllegalArgumentException("Language '" + name + "' not found");
    }

    /**
     * Adds without a duplicate check; callers look the name up first.
     */
    private Language addLanguage(Language lang) {
        this.languages.add(lang);
        return lang;
    }

    public Language getFallbackLanguage() { return this.fallbackLanguage; }
    public void setFallbackLanguage(Language fallback) { this.fallbackLanguage = fallback; }
    
    public void setDefaultLanguage(Language language) {
        Misc.notNull(language);
        
        Log.Developer.info("Setting '" + language.Name + "' as default language");
        // Registering here lets a language created outside this class show up in iteration and in
        // the name lookups.
        if (!languages.contains(language))
            languages.add(language);
        
        // The map is rebuilt before the observable changes, so anything reacting to the new
        // default already finds the matching texts.
        this.refreshLocalizations(language);
        this.defaultLanguage.set(language);
        
        this.fireLocalizationChanged();
    }
    
    /**
     * Fallback language is not considered being the default.
     */
    void refreshLocalizations() {
        // If no default is set yet, the rebuilt map holds only the fallback's entries.
        final Language defaultLanguage = this.DefaultLanguage.get();
        this.refreshLocalizations(defaultLanguage);
        this.fireLocalizationChanged();
    }
    
    /**
     * Fallback language is not considered being the default.
     * @param newDefaultLanguage the new "default" language
     */
    void refreshLocalizations(Language newDefaultLanguage) {
        // Cleared first so that keys present only in the previous default do not linger.
        this.localization.clear();
        // The fallback is skipped when it is the new default, because its entries are added below
        // anyway.
        if (this.fallbackLanguage != null && this.fallbackLanguage != newDefaultLanguage) {
            // A fallback that was not loaded is loaded only long enough to copy its entries and is
            // then unloaded again, so its load state is left as it was.
            final boolean wasLoaded = this.fallbackLanguage.isLoaded();
            if (!wasLoaded) this.fallbackLanguage.load();
            this.localization.putAll(this.fallbackLanguage.Localization);
            if (!wasLoaded) this.fallbackLanguage.unload(false);
        }
        if (newDefaultLanguage != null) {
            // The default stays loaded; because its entries are put after the fallback's, it
            // overrides them, e.g. fallback {ok=OK, cancel=Cancel} plus default {ok=Ja} gives
            // {ok=Ja, cancel=Cancel}.
            newDefaultLanguage.load();
            this.localization.putAll(newDefaultLanguage.Localization);
        }
    }
    
    @Override public Iterator<Language> iterator() { return this.languages.iterator(); }
    
    /**
     * For an en-US system locale, the method tries the names "en-US", "eng", "en" and the display
     * name, then any language whose name starts with "en-". For a German locale it also tries
     * "german". It then tries "english", and finally the first registered language. It returns
     * null only when no language is registered.
     */
    public Language getClosestLanguageToSystemLanguage() {
        
        Mutable<Language> lang = new Mutable<>();
        Locale locale = Locale.getDefault();
        
        String bcp47 = locale.toLanguageTag(); // "en-US"
        String iso3 = Misc.toLower(locale.getISO3Language()); // "eng"
        String iso2 = Misc.toLower(locale.getLanguage()); // "en"
        
        if (this.tryGetLanguage(lang, bcp47, iso3, iso2, locale.getDisplayLanguage()))
            return lang.Value;
        
        String possibleStart = iso2 + '-';
        
        for (Language l : this.languages) {
            if (l.Name.startsWith(possibleStart))
                return l;
        }
        
        switch (iso3) {
            case "deu":
                if (this.tryGetLanguage(lang, "german")) return lang.Value;
                break;
        }
        
        // check if default exists ("just get english")
        if (this.tryGetLanguage(lang, "english")) return lang.Value;
        
        return this.languages.isEmpty() ? null : this.languages.get(0);
    }
    
    /**
     * When no language is registered, the current default is left unchanged and null is returned.
     */
    public Language setDefaultLanguageBySystemLanguage() {
        Language lang = this.getClosestLanguageToSystemLanguage();
        if (lang != null) this.setDefaultLanguage(lang);
        return lang;
    }
    
    /**
     * The unmodifiable wrapper is a live view, so callers see later rebuilds of the map.
     */
    public Map<String, String> listCurrentTranslations() { return Collections.unmodifiableMap(this.localization); }
    
}
