/*
 * Creates Swing labels whose text is kept in step with the translator, which binds the text key to
 * the label's setText.
 */
package com.bellavio.helpers.localizer;

import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.Pair;

import javax.swing.JLabel;

public final class MiscTranslator {
    
    private MiscTranslator() {}
    
    public static Pair<JLabel, IDisposable> createDisposableJLabel(ILocalizer translator, String text) {
        final JLabel label = new JLabel(text);
        return new Pair<>(label, translator.bind(text, label::setText));
    }
    
    public static JLabel createJLabel(ILocalizer translator, String text) {
        // The IDisposable returned by bind is discarded, so the caller has no handle to end the
        // binding.
        return createDisposableJLabel(translator, text).V1;
    }
    
    
    
}
