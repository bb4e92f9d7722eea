package com.bellavio.helpers.localizer;

import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.binding.Binding;
import com.bellavio.helpers.binding.MyObservable;
import com.bellavio.helpers.binding.Observable;

import java.util.function.Consumer;

/**
 * Keeps a translated text up to date: retranslates on every localization change and pushes the
 * result to Text and any bound consumer. Must be disposed to stop listening.
 */
public class LocalizedString implements IDisposable {
	
	private String _untranslatedText;
	
	private String _defaultText;
	
	private Object[] _args;
	
	private Binding<?> _binding;
	
	/**
	 * Starts as "" so listeners see a string before the first translation.
	 */
	private final MyObservable<String> _translatedText = new MyObservable<>("");
	
	private final ILocalizer _localizer;
	
	private final Runnable _registerHandle;
	
	public final Observable<String> Text = _translatedText.Getter;
	
	// CONSTRUCTION
	
	public LocalizedString(ILocalizer translator) {
		// Delegates to the varargs constructor with no arguments.
		this(translator, "");
	}
	
	public LocalizedString(ILocalizer translator, Observable<String> observable) {
		this(translator);
		
		// Binding is made after registration, so each update of the observable retranslates.
		_binding = observable.bind(this::setText);
	}
	
	public LocalizedString(ILocalizer translator, String text, Object... args) {
		_localizer = translator;
		
		// Kept in a field so dispose() can unregister the same instance.
		_registerHandle = this::translate;
		translator.eventLocalizationChanged().register(_registerHandle);
		
		set(text, args);
	}
	
	public LocalizedString(ILocalizer translator, String text, Consumer<String> setText) {
		this(translator, text);
		
		// Bound after the first translation so setText receives the current value right away.
		_binding = Text.bind(setText);
	}
	
	public LocalizedString(ILocalizer translator, String text, Consumer<String> setText, Object... args) {
		this(translator, text, args);
		
		_binding = Text.bind(setText);
	}
	
	// PROPERTY ACCESS
	
	public void set(String text, Object... args) {
		_untranslatedText = text;
		setArguments(args);
	}
	
	public void setText(String text) {
		_untranslatedText = text;
		translate();
	}

	public void setTexts(String untranslatedText, String defaultText) {
		_untranslatedText = untranslatedText;
		setDefaultText(defaultText);
	}
	
	public void setArguments(Object... args) {
		_args = args;
		translate();
	}
	
	public void setDefaultText(String defaultText) {
		_defaultText = defaultText;
		translate();
	}
	
	// FUNCTIONALITY
	
	public void translate() {
		final String translatedText;
		
		// Without a default text a missing translation shows the code followed by the arguments;
		// with one, the default is formatted with the arguments.
		if (_defaultText == null)
			translatedText = _localizer.translate(_untranslatedText, _args);
		else
			translatedText = _localizer.translateOrFallback(_untranslatedText, _defaultText, _args);

		_translatedText.set(translatedText);
	}

	@Override
	public void dispose() {
		// Without this the localizer's event keeps this object reachable and updating.
		_localizer.eventLocalizationChanged().unregister(_registerHandle);
		
		if (_binding != null) {
			_binding.dispose();
			_binding = null;
		}
	}
}
