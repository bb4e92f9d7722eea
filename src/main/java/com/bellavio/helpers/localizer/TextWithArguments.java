/*
 * Pairs a text key with its format arguments so that translation can happen later, against
 * whichever translator is passed in.
 */
package com.bellavio.helpers.localizer;

import com.bellavio.helpers.Misc;

public class TextWithArguments {
    
    public final String Text;
    public final Object[] Args;
    
    public TextWithArguments(String text, Object... args) {
        this.Text = Misc.notNull(text);
        this.Args = Misc.notNull(args);        
    }
    
    public String translate(ITranslator translator) {
        return translator.translate(this.Text, this.Args);
    }
    
    @Override
    public String toString() {
        // Without arguments, only the raw key is shown; otherwise the joined arguments follow it
        // in parentheses.
        if (this.Args.length == 0) return this.Text;
        else return this.Text + ": (" + Misc.join(",", this.Args) + ")";
    }
    
}
